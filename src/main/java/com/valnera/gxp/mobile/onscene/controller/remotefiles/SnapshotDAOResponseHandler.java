package com.valnera.gxp.mobile.onscene.controller.remotefiles;

import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;

import java.util.Map;

/**
 * Callbacks for the results of snapshot saves, product queries and product record deletions.
 */
public interface SnapshotDAOResponseHandler {
    /**
     * Called when a snapshot has been saved.
     *
     * @param productsFetched Number of asset products fetched by API
     */
    void onSnapshotSaved(int productsFetched);

    /**
     * Receives a map of all products.
     */
    void receiveAllProducts(Map<String, ProductInfo> productMap);

    /**
     * Called when product records have been deleted.
     *
     * @param success result of the deletion
     */
    void onProductRecordsDeleted(int success);
}
