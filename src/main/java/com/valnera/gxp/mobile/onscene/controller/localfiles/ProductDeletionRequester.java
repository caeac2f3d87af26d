package com.valnera.gxp.mobile.onscene.controller.localfiles;

import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;

/**
 * Provides services for product deletion.
 */
public interface ProductDeletionRequester {
    /**
     * Go ahead and delete the product.
     * @param pToDelete The product to be deleted.
     */
    void deleteProduct(ProductInfo pToDelete);

    /**
     * Put up a confirmation dialog for product deletion request.
     * @param pToDelete The product to be deleted.
     */
    void confirmProductDeletionRequest(ProductInfo pToDelete);
}
