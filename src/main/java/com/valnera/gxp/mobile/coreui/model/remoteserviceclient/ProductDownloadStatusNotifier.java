/*
 * Three setters supply the task, file and product before run. run then posts ProductDownloadStatus
 * objects carrying the output file's current length straight to the download task's
 * onProgressUpdate, on whatever thread runs this object. Polling stops once the length reaches the
 * product's file size or the task reports AsyncTask.Status.FINISHED.
 */
package com.valnera.gxp.mobile.coreui.model.remoteserviceclient;

import android.os.AsyncTask;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadStatus;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;

import java.io.File;

/**
 * Reports the progress of a product download by polling the size of the output file.
 * Gives up after 5 seconds if the output file has not appeared by then.
 */
public class ProductDownloadStatusNotifier implements Runnable {

    private static final String LOG_TAG = ProductDownloadStatusNotifier.class
            .getSimpleName();
    /**
     * Shared by the wait for the file and by the progress loop: 50 naps of 100 ms give the 5000 ms
     * quoted in the failure log.
     */
    private static final int SLEEP_MILLIS = 100;

    private RequestProductDownloadTask mDownloadTask;
    private File mOutputFile;
    private ProductInfo mProduct;

    private boolean findFile(File file) {

        int count = 0;

        if (file == null) {
            Log.e(LOG_TAG, "Failed to reference " + mProduct.getPath());
            return false;
        }

        boolean exists = file.exists();
        while (!exists && count < 50) {
            takeANap();
            count++;
            exists = file.exists();
        }

        if (!exists) {
            String message = "Failed to find " + mProduct.getPath();
            message += " after searching for ";
            message += count * SLEEP_MILLIS;
            message += " milliseconds";
            Log.e(LOG_TAG, message);
        }

        return exists;
    }

    @Override
    public void run() {

        if (findFile(mOutputFile)) {
            // Each pass reports before sleeping, so at least one update is sent, and a file that
            // reaches full size is reported at that size once before the loop exits.
            while (true) {
                long bytesDownloaded = mOutputFile.length();
                ProductDownloadStatus status = new ProductDownloadStatus(mProduct);
                status.setBytesDownloaded(bytesDownloaded);
                mDownloadTask.onProgressUpdate(status);

                takeANap();

                if (bytesDownloaded >= mProduct.getFileSize()
                        || mDownloadTask.getStatus() == AsyncTask.Status.FINISHED) {
                    break;
                }
            }
        }
    }

    public void setDownloadTask(RequestProductDownloadTask downloadTask) {
        mDownloadTask = downloadTask;
    }

    public void setOutputFile(File outputFile) {
        mOutputFile = outputFile;
    }

    public void setProduct(ProductInfo product) {
        mProduct = product;
    }

    private void takeANap() {
        try {
            Thread.sleep(SLEEP_MILLIS);
        }
        catch (InterruptedException interruptedException) {
            // An interrupt only cuts one nap short and is logged, and polling carries on.
            Log.w(LOG_TAG, interruptedException.toString());
        }
    }

}
