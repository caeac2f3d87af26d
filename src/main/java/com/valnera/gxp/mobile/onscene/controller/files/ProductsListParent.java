package com.valnera.gxp.mobile.onscene.controller.files;

import com.valnera.gxp.mobile.coreui.model.products.ProductLocation;

/*
 * Defines methods required to be implemented by the owner of this class.
 */

public interface ProductsListParent {

    /**
     * Update the list of products.
     *
     * @param productLocation
     *            The product location
     */
    void updateProductsList(ProductLocation productLocation);
}
