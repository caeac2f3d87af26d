package com.valnera.gxp.mobile.coreui.controller.files;

import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;

import java.util.List;
import java.util.Set;

/**
 * Receives product metadata from a {@link ProductMetadataRetriever}.
 */
public interface ProductMetadataReceiver {

    /**
     * @param product one product
     */
    void receive(ProductInfo product);

    /**
     * @param products all the products
     */
    void receive(Set<ProductInfo> products);

    /**
     * @param products the products that are new
     */
    void receiveNew(List<ProductInfo> products);

    /**
     * @param products the products that were modified
     */
    void receiveModified(List<ProductInfo> products);

    /**
     * @param products the unique ids of the products that were deleted
     */
    void receiveDeleted(List<String> products);

    /**
     * @param products the products that were deleted
     */
    void receiveDeletedProducts(List<ProductInfo> products);
}
