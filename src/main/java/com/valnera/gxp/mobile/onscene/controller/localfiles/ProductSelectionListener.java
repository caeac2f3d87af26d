package com.valnera.gxp.mobile.onscene.controller.localfiles;

import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;

/**
 * Provides services for product selection.
 */
public interface ProductSelectionListener {
    /**
     * Display this product on the map.
     * @param pProduct The selected product.
     */
    void onProductSelectedForMap(ProductInfo pProduct);
}
