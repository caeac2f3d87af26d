package com.valnera.gxp.mobile.coreui.controller.files;

import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;

import java.io.Serializable;

/**
 * Progress of one product download. It travels as an intent extra, so it is Serializable.
 */
public class ProductDownloadStatus implements Serializable {

    private static final long serialVersionUID = 100L;

    private final ProductInfo mProduct;

    private long mBytesDownloaded;

    /**
     * @param product the product being downloaded; its file size is the total
     */
    public ProductDownloadStatus(final ProductInfo product) {
        mProduct = product;
    }

    /**
     * @param bytesDownloaded the number of bytes downloaded so far
     */
    public void setBytesDownloaded(final long bytesDownloaded) {
        mBytesDownloaded = bytesDownloaded;
    }

    /**
     * Percentage of the product's file size downloaded so far, from 0 to 100. With no product or
     * an unknown (zero) size the result is 0.
     *
     * @return the percentage downloaded
     */
    public int calculatePercentComplete() {
        if (mProduct == null || mProduct.getFileSize() <= 0) {
            return 0;
        }
        final long percent = mBytesDownloaded * 100 / mProduct.getFileSize();
        return (int) Math.min(100, Math.max(0, percent));
    }
}
