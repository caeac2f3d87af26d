package com.valnera.gxp.mobile.coreui.controller.files;

import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;

import java.net.SocketException;

/**
 * Requests, confirms and cancels the download of a product.
 */
public interface ProductDownloadRequester {

    /**
     * Download a product.
     *
     * @param requester the object asking for the download
     * @param product the product to download
     * @param autoDisplay whether the product is displayed once downloaded
     * @return true if the download was started
     * @throws IllegalStateException if the download cannot be started in the current state
     * @throws SocketException if the network cannot be reached
     */
    boolean downloadProduct(Object requester, ProductInfo product, boolean autoDisplay)
            throws IllegalStateException, SocketException;

    /**
     * Ask for any needed permission, then download a product.
     *
     * @param product the product to download
     * @param autoDisplay whether the product is displayed once downloaded
     * @return true if the download was started
     * @throws IllegalStateException if the download cannot be started in the current state
     * @throws SocketException if the network cannot be reached
     */
    boolean requestPermissionAndDownloadProduct(ProductInfo product, boolean autoDisplay)
            throws IllegalStateException, SocketException;

    /**
     * Ask the user to confirm the download of a product.
     *
     * @param requester the object asking for the download
     * @param product the product to download
     */
    void confirmProductDownloadRequest(Object requester, ProductInfo product);

    /**
     * Cancel the product download in progress.
     */
    void cancelDownloadProduct();
}
