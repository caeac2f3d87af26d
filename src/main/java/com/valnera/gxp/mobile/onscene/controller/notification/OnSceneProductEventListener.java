package com.valnera.gxp.mobile.onscene.controller.notification;

import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;

/**
 * Provides controller registration for receiving OnSceneEvents.
 */
public interface OnSceneProductEventListener {
    /* Product events. */
    /**
     * Called when product deletion is complete.
     * @param pProduct The ProductInfo instance passed along with the notification.
     * @param pAllFilesDeleted True if the deletion succeeded, or false otherwise.
     */
    void onProductDeletionComplete(ProductInfo pProduct, boolean pAllFilesDeleted);
}
