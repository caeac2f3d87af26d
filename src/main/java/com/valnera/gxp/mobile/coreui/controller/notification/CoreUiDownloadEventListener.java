package com.valnera.gxp.mobile.coreui.controller.notification;

import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadStatus;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;

/**
 * Provides controller registration for receiving CoreUI product download events.
 */
public interface CoreUiDownloadEventListener {
    /**
     * A product download started.
     */
    void onProductDownloadStarted();

    /**
     * A product download progressed.
     * @param downloadStatus the progress of the download
     */
    void onProductDownloadStatusUpdate(ProductDownloadStatus downloadStatus);

    /**
     * A product download ended.
     * @param requestedProduct the product as requested from the remote source
     * @param downloadedProduct the product as stored on the device, or null if the download failed
     * @param exception the cause of the failure, or null
     * @param autoDisplay whether the downloaded product is displayed at once
     */
    void onProductDownloadComplete(ProductInfo requestedProduct, ProductInfo downloadedProduct, Exception exception,
            boolean autoDisplay);
}
