package com.valnera.gxp.mobile.coreui.model.remoteserviceclient;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadStatus;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiEventExtraKey;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiEventType;
import com.valnera.gxp.mobile.coreui.model.files.LocalFileDirectoryFactory;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.coreui.model.products.ProductLocation;

import java.io.File;

/**
 * <p>Abstract class for product downloads.</p>
 */
public abstract class RequestProductDownloadTask
        extends AsyncTask<Void, ProductDownloadStatus, Object> {

    /**
     * Log tag
     */
    private static final String LOG_TAG = RequestProductDownloadTask.class.getSimpleName();

    /**
     * Flag used to auto open display activity when download is complete
     */
    private boolean mAutoDisplay;

    /**
     * Application context
     */
    protected Context mContext;
    /**
     * The remote product
     */
    protected ProductInfo mRemoteProduct;
    /**
     * The local product
     */
    protected ProductInfo mLocalProduct;


    /**
     * Constructor for a product download task.
     *
     * @param context       Application context
     * @param remoteProduct Remote product
     * @param autoDisplay   Flag used to auto open display activity when download is complete
     */
    public RequestProductDownloadTask(final Context context, final ProductInfo remoteProduct,
                                      final boolean autoDisplay) {
        mContext = context;
        mRemoteProduct = remoteProduct;
        mAutoDisplay = autoDisplay;
    }

    /**
     * <p>Create a new ProductInfo object based on a remote product.</p>
     *
     * @param remoteProduct Remote product
     * @param filePath      File path
     */
    public static ProductInfo buildLocalProductInfo(final ProductInfo remoteProduct, final String filePath) {
        // Works on a clone so the remote product keeps its remote location and path.
        final ProductInfo localProduct = remoteProduct.clone();
        localProduct.setProductLocation(ProductLocation.getLocalProductLocation(remoteProduct.getDataSource()));
        final String mimeType = remoteProduct.getMimeType();
        //to save the product in the public directories
        if (mimeType != null && (mimeType.contains("image") || mimeType.contains("video")
                || mimeType.contains("application") || mimeType.contains("text"))) {
            localProduct.setPath(filePath);
        } else {
            // Keeps the path from the separator just before DOWNLOAD_SUBDIRECTORY onward, making
            // it relative to the app's download area.
            localProduct.setPath(filePath
                    .substring(filePath.indexOf(LocalFileDirectoryFactory.DOWNLOAD_SUBDIRECTORY) - 1));
        }
        return localProduct;
    }

    /**
     * Notify the registered BroadcastReceivers that a product download is complete.
     *
     * @param response Response
     */
    protected void notifyProductDownloadComplete(final Object response) {
        Intent intent = new Intent();
        intent.setAction(CoreUiEventType.PRODUCT_DOWNLOAD_COMPLETE.name());

        // Clones are attached so receivers do not share the task's objects.
        ProductInfo remoteProduct = mRemoteProduct.clone();
        intent.putExtra(CoreUiEventExtraKey.REMOTE_PRODUCT.name(), remoteProduct);
        intent.putExtra(CoreUiEventExtraKey.AUTODISPLAY.name(), mAutoDisplay);

        // A local product is attached only for TRUE. FALSE attaches neither a product nor an
        // exception.
        if ((response instanceof Boolean) && (Boolean) response) {
            ProductInfo localProduct = mLocalProduct.clone();
            intent.putExtra(CoreUiEventExtraKey.LOCAL_PRODUCT.name(), localProduct);
        } else if (response instanceof Exception) {
            intent.putExtra(Exception.class.getSimpleName(), (Exception) response);
        }

        // Delivered only to receivers registered in this process.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Notify the registered BroadcastReceivers that a product download has started.
     */
    protected void notifyProductDownloadStarted() {

        Intent intent = new Intent();
        intent.setAction(CoreUiEventType.PRODUCT_DOWNLOAD_STARTED.name());

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * <p>Notify the registered BroadcastReceivers that the status of a product download has been updated.</p>
     *
     * @param downloadStatus Download status
     */
    protected void notifyProductDownloadStatusUpdate(final ProductDownloadStatus downloadStatus) {

        Intent intent = new Intent();
        intent.setAction(CoreUiEventType.PRODUCT_DOWNLOAD_STATUS_UPDATE.name());
        intent.putExtra(ProductDownloadStatus.class.getSimpleName(), downloadStatus);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    protected void onPostExecute(final Object response) {
        // Runs on the main thread after doInBackground, so every outcome, including FALSE, sends
        // exactly one completion broadcast.
        notifyProductDownloadComplete(response);
    }

    @Override
    protected void onProgressUpdate(final ProductDownloadStatus... values) {
        for (ProductDownloadStatus value : values) {
            // Null statuses are skipped so receivers never get an update without a status.
            if (value == null) {
                Log.w(LOG_TAG, ProductDownloadStatus.class.getSimpleName() + " is null");
            } else {
                notifyProductDownloadStatusUpdate(value);
            }
        }
    }

    /**
     * Start a status notification thread.
     *
     * @param product    Product info
     * @param outputFile Output file to be updated
     */
    protected void startStatusNotificationThread(final ProductInfo product, final File outputFile) {
        ProductDownloadStatusNotifier productDownloadStatusNotifier = new ProductDownloadStatusNotifier();
        productDownloadStatusNotifier.setDownloadTask(this);
        productDownloadStatusNotifier.setOutputFile(outputFile);
        productDownloadStatusNotifier.setProduct(product);

        // The notifier runs on its own thread. No reference is kept here, so this task does not
        // stop or join it.
        Thread notificationThread = new Thread(productDownloadStatusNotifier);
        notificationThread.start();
    }

}
