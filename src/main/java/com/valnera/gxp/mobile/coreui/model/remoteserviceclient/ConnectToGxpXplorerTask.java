/*
 * Connects to the remote Xplorer service from a worker thread and, when that succeeds, requests a
 * product download. run starts an API-info task and a token request, both reporting back to this
 * object as listener, then blocks until callbacks have raised mCountOfCompletedTasks to two or ten
 * seconds pass. The callbacks record the received SystemInfo and the first exception. Afterwards
 * run downloads only if no exception was recorded, SystemInfo arrived and a
 * ProductDownloadRequester was set, so the setters must be called before run.
 */
package com.valnera.gxp.mobile.coreui.model.remoteserviceclient;

import android.content.Context;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadRequester;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ApiInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.client.GXPXplorerClient;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.AbstractGXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTask;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskGetApiInfo;

import java.util.ArrayList;
import java.util.List;

public class ConnectToGxpXplorerTask extends AbstractGXPXplorerListener implements Runnable {

    private static final String LOG_TAG = ConnectToGxpXplorerTask.class
            .getSimpleName();
    /**
     * One callback is expected from the API-info task and one from the token request, and run
     * waits for this many.
     */
    private static final int COUNT_OF_PARALLEL_TASKS = 2;

    private Context mApplicationContext;
    private ConnectionInfo mConnectionInfo;
    /**
     * Written by the listener callbacks and read by the polling loop in waitForCallbacks, so it is
     * volatile.
     */
    private volatile int mCountOfCompletedTasks;
    private ProductDownloadRequester mProductDownloadRequester;
    private GXPXplorerClient mGXPXplorerClient;
    private CoreUiGxpXplorerClient mCoreUiGxpXplorerClient;
    private Exception mConnectionException;
    private ProductInfo mProductToDownload;
    private SystemInfo mSystemInfo;

    public ConnectToGxpXplorerTask(Context applicationContext,
                                   GXPXplorerClient gxpXplorerClient,
                                   CoreUiGxpXplorerClient coreUiGxpXplorerClient) {
        mApplicationContext = applicationContext;
        mGXPXplorerClient = gxpXplorerClient;
        mCoreUiGxpXplorerClient = coreUiGxpXplorerClient;
    }

    private void connectToXplorer() {

        TokenManager tokenManager = TokenManager.getInstance(mApplicationContext);
        // When no TokenManager is available no token request is sent and no callback comes from
        // it, so the wait depends on the API-info callback and the timeout.
        if (tokenManager != null) {
            mConnectionInfo = CoreUiGxpXplorerClient.initConnectionInfo(mConnectionInfo, mApplicationContext);

            List<GXPXplorerListener> listenerList = new ArrayList<GXPXplorerListener>();
            listenerList.add(this);
            Log.d(LOG_TAG, "connectToXplorer: calling tokenManager.generateNewToken");
            tokenManager.generateNewToken(mConnectionInfo, listenerList);
        }
    }

    private void downloadProduct() {

        try {
            // The first argument is passed as null and the last as false; any exception is logged
            // rather than thrown out of run.
            mProductDownloadRequester.downloadProduct(null, mProductToDownload, false);
        }
        catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    private void getApiInfo() {

        GXPXplorerTask getApiInfoTask = new GXPXplorerTaskGetApiInfo();
        initializeAndExecuteTask(getApiInfoTask);
    }

    private void initializeAndExecuteTask(GXPXplorerTask getApiInfoTask) {

        mConnectionInfo = CoreUiGxpXplorerClient.initConnectionInfo(mConnectionInfo, mApplicationContext);
        getApiInfoTask.setApplicationContext(mApplicationContext);
        getApiInfoTask.setConnectionInfo(mConnectionInfo);
        getApiInfoTask.addListener(this);
        // The listener is added before execute so that a result the task delivers reaches this
        // object's callback methods.
        getApiInfoTask.execute();
    }

    @Override
    public void run() {

        if (mApplicationContext == null) {
            Log.e(LOG_TAG, "Application context not initialized");
        }
        else if (mGXPXplorerClient == null) {
            Log.e(LOG_TAG, "GXPXplorerClient not initialized");
        }
        else {
            mConnectionInfo = CoreUiGxpXplorerClient.initConnectionInfo(mConnectionInfo, mApplicationContext);
            try {
                getApiInfo();
                connectToXplorer();
                // Both requests are started before waiting so they proceed in parallel; if one is
                // still outstanding when the wait ends, mSystemInfo may be null and the download
                // is skipped.
                waitForCallbacks();

                if (mConnectionException == null && mSystemInfo != null && mProductDownloadRequester != null ) {
                    downloadProduct();
                }
            }
            catch (IllegalStateException e) {
                // The user preferences may not have been configured
                String message = e.toString() + " - Are user preferences set?";
                // An IllegalStateException from starting either request ends run with only this
                // warning.
                Log.w(LOG_TAG, message);
            }
        }
    }

    @Override
    public void onConnectToXplorer(SystemInfo systemInfo) {

        mSystemInfo = systemInfo;
        // Any callback counts toward the two, so one success plus one exception also ends the
        // wait.
        ++mCountOfCompletedTasks;
    }

    private void onException(Exception exception) {

        mConnectionException = exception;

        if (mCoreUiGxpXplorerClient != null) {
            mCoreUiGxpXplorerClient.onException(exception);
        }

        ++mCountOfCompletedTasks;
    }

    @Override
    public void onExceptionFromGXPXplorer(Exception exception) {

        // Only the first exception received is reported
        if (mConnectionException == null) {
            mConnectionException = exception;

            if (mCoreUiGxpXplorerClient != null) {
                mCoreUiGxpXplorerClient.onExceptionFromGXPXplorer(exception);
            }
        }

        // The count rises even for exceptions after the first, which are neither stored nor
        // forwarded.
        ++mCountOfCompletedTasks;
    }

    @Override
    public void onGetApiInfo(ApiInfo apiInfo) {

        mConnectionInfo = CoreUiGxpXplorerClient.initConnectionInfo(mConnectionInfo, mApplicationContext);

        try {
            String urlOfRemoteService = mConnectionInfo.getXplorerUrl();
            mCoreUiGxpXplorerClient.verifyApiInfo(apiInfo, urlOfRemoteService);
        }
        catch (Exception exception) {
            // A verification failure is recorded and forwarded here, and onException adds to the
            // count before the line below adds again, so this callback alone brings the count to
            // two and ends the wait.
            onException(exception);
        }

        ++mCountOfCompletedTasks;
    }

    public void setProductDownloadRequester(ProductDownloadRequester productDownloadRequester) {
        mProductDownloadRequester = productDownloadRequester;
    }

    public void setProductToDownload(ProductInfo productToDownload) {
        mProductToDownload = productToDownload;
    }

    private void waitForCallbacks() {

        long timeOfRequest = System.currentTimeMillis();

        // Checks every 500 ms; with a callback outstanding the loop sleeps about 20 times, then at
        // roughly 10 s logs "Waited 10 seconds for TokenManager and GXPXplorerTaskGetApiInfo" and
        // stops waiting.
        while (mCountOfCompletedTasks < COUNT_OF_PARALLEL_TASKS) {
            try {
                Thread.sleep(500);
            }
            catch (InterruptedException interruptedException) {
                // Ignore
            }

            // Interrupts are swallowed, so only the elapsed time or the count ends the loop.
            long millisElapsed = System.currentTimeMillis() - timeOfRequest;
            if (millisElapsed < 10000) {
                continue ;
            }

            String message = "Waited " + millisElapsed / 1000;
            message += " seconds for ";
            message += TokenManager.class.getSimpleName();
            message += " and ";
            message += GXPXplorerTaskGetApiInfo.class.getSimpleName();
            Log.w(LOG_TAG, message);

            // Don't block forever
            break;
        }
    }

}
