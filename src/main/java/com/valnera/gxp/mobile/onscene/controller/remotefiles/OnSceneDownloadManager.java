package com.valnera.gxp.mobile.onscene.controller.remotefiles;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadRequester;
import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadStatus;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiDownloadEventListener;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.ConnectionStatus;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.CoreUiGxpXplorerClient;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.RemoteFileDAO;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.HTTPSHelper;
import com.valnera.gxp.mobile.onscene.controller.activity.OnSceneDialogManager;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;
import com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.dao.RemoteFileDAOFactory;

import java.net.SocketException;

/**
 * Single shared instance that allows at most one outstanding product download. The flag is set
 * when a download starts and cleared on completion, on cancel, or when starting fails.
 */
public class OnSceneDownloadManager
        implements CoreUiDownloadEventListener, ProductDownloadRequester {

    private static final String LOG_TAG = OnSceneDownloadManager.class.getSimpleName();

    /**
     * Created on the first getInstance call. The context passed then is the one kept.
     */
    private static OnSceneDownloadManager mInstance;

    private boolean isProductDownloadRequestOutstanding = false;

    private OnSceneDialogManager mDialogManager;
    private Context mAppContext;
    private Activity mActivity;

    /**
     * Private so that instances can only come from getInstance.
     */
    private OnSceneDownloadManager(Context appContext) {
        mAppContext = appContext;
    }

    /**
     * Get instance of the Download Manager.
     *
     * @param appContext Application Context
     * @return Download Manager instance
     */
    public static synchronized OnSceneDownloadManager getInstance(Context appContext) {
        // The method is static synchronized, so only one instance is ever created and subscribed.
        // Later calls ignore their appContext argument.
        if (mInstance == null) {
            mInstance = new OnSceneDownloadManager(appContext);
            // Subscribed only when the instance is created, so repeated getInstance calls never
            // register it twice.
            OnSceneSubscriptionHelper.subscribe(mInstance);
        }

        return mInstance;
    }

    @Override
    public void onProductDownloadStarted() {
        // A start reported through the listener also blocks new requests made through
        // downloadProduct.
        isProductDownloadRequestOutstanding = true;
    }

    @Override
    public boolean requestPermissionAndDownloadProduct(
            ProductInfo productInfo, boolean doUnzipAfterDownload)
            throws IllegalStateException, SocketException {
        return false;
    }

    /**
     * Calls the download Product method on the appropriate DAO based on the Activity.
     *
     * @param activity       The activity
     * @param dialogManager  Contains the alert dialog to be used through this activity
     * @param requester      The object requesting the download
     * @param productInfo    Object containing information about the Product to be downloaded
     * @param doUnzipAfterDownload Whether to extract the zip file contents after downloading
     * @return Returns true if the Product Download Request was started
     * @throws IllegalStateException Throws if unable to establish a connection with GXP Xplorer
     * @throws SocketException       Throws if unable to establish a connection with the internet
     */
    public synchronized boolean downloadProduct(
            Activity activity,
            OnSceneDialogManager dialogManager,
            Object requester,
            ProductInfo productInfo,
            boolean doUnzipAfterDownload)
            throws IllegalStateException, SocketException {
        // Both fields are stored before delegating. The overload below reads mActivity for its
        // context, and the private overload reads mDialogManager to show error dialogs.
        this.mActivity = activity;
        this.mDialogManager = dialogManager;
        return downloadProduct(requester, productInfo, doUnzipAfterDownload);
    }

    /**
     * Precondition: mActivity must already have been set through the Activity overload, because it
     * is dereferenced without a null check.
     */
    @Override
    public boolean downloadProduct(Object requester, ProductInfo productInfo,
                                   boolean doUnzipAfterDownload) throws IllegalStateException, SocketException {
        boolean isProductDownloadRequestStarted = false;

        // Only one download runs at a time. A second request while the flag is set logs a warning
        // and returns false.
        if (isProductDownloadRequestOutstanding) {
            Log.w(LOG_TAG, "Cannot start download while another download in progress");

        } else {
            Context context = mActivity.getApplicationContext();
            // A SocketException thrown here reaches the caller before any DAO is used, and the
            // flag stays unchanged.
            HTTPSHelper.validateInternetConnectivity(context);

            RemoteFileDAO remoteFileDAO =
                    RemoteFileDAOFactory.accessRemoteService(context, productInfo.getDataSource());
            ConnectionStatus connectionStatus =
                    remoteFileDAO.getConnectionStatus(productInfo.getDataSource());

            // Only CONNECTED starts a download. Any other status returns false without setting the
            // flag and without telling the user.
            switch (connectionStatus) {
                case CONNECTED:
                    isProductDownloadRequestStarted = downloadProduct(requester,
                                                                      remoteFileDAO,
                                                                      productInfo,
                                                                      doUnzipAfterDownload);
                    break;

                default:
                    break;
            }
        }

        return isProductDownloadRequestStarted;
    }

    /**
     * Start download of Product and handle any exceptions.
     *
     * @param requester      The object requesting the download
     * @param remoteFileDAO  The data source for the download
     * @param productInfo    Information about the Product to be downloaded
     * @param doUnzipAfterDownload Whether to extract the zip file contents after downloading
     * @return TRUE if download initiated successfully
     */
    private boolean downloadProduct(Object requester, RemoteFileDAO remoteFileDAO,
                                    ProductInfo productInfo, boolean doUnzipAfterDownload) {
        // The flag is set before the DAO call. A completion callback that fires during the call
        // then clears it, rather than being overwritten afterwards.
        isProductDownloadRequestOutstanding = true;

        try {
            remoteFileDAO.downloadProduct(requester, productInfo, doUnzipAfterDownload);

        } catch (IllegalStateException illegalStateException) {
            // The message may be null, which the check below allows for.
            String exceptionMessage = illegalStateException.getMessage();
            Log.d(LOG_TAG, "Caught IllegalStateException " + exceptionMessage);

            // Only a client disconnected by request is reported to the user
            if (exceptionMessage != null
                    && exceptionMessage.contains(CoreUiGxpXplorerClient.class.getSimpleName())
                    && exceptionMessage.contains(
                    ConnectionStatus.DISCONNNECTED_BY_REQUEST.name())) {
                if (mDialogManager == null) {
                    Log.e(LOG_TAG, "OnSceneDialogManager not initialized");
                } else {
                    mDialogManager.showDialogOnException(illegalStateException);
                }

            } else {
                Log.e(LOG_TAG, illegalStateException.toString());
            }

            // The flag is cleared on failure so that the next request is not blocked.
            isProductDownloadRequestOutstanding = false;

        } catch (SocketException socketException) {
            Log.d(LOG_TAG, "Caught SocketException " + socketException.getMessage());
            if (mDialogManager == null) {
                Log.e(LOG_TAG, "OnSceneDialogManager not initialized");
            } else {
                mDialogManager.showDialogOnException(socketException);
            }

            isProductDownloadRequestOutstanding = false;
        }

        // The flag doubles as the result. If completion already arrived during the DAO call, this
        // returns false even though the download ran.
        return isProductDownloadRequestOutstanding;
    }

    /**
     * Whether there is a product download active.
     *
     * @return True if a product download is in progress
     */
    public boolean isProductDownloadRequestOutstanding() {
        return isProductDownloadRequestOutstanding;
    }

    /**
     * Implements the onProductDownloadComplete method from CoreUiDownloadEventListener
     */
    @Override
    public void onProductDownloadComplete(final ProductInfo productInfo,
                                          final ProductInfo updatedProductInfo, Exception lastException,
                                          final boolean doUnzipAfterDownload) {
        // Cleared whatever the outcome, including when lastException is set.
        isProductDownloadRequestOutstanding = false;
    }

    @Override
    public void confirmProductDownloadRequest(Object requester, ProductInfo productInfo) {
    }

    @Override
    public void cancelDownloadProduct() {
        // Cancel only clears the flag, which allows the next request.
        isProductDownloadRequestOutstanding = false;
    }

    @Override
    public void onProductDownloadStatusUpdate(ProductDownloadStatus productDownloadStatus) {
    }
}
