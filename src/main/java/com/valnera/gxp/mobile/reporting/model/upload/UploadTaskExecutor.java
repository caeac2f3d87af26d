/*
 * Runs queued media uploads one at a time. execute stores a task through UploadQueueAccessor and
 * announces it with a local UPLOAD_QUEUED broadcast. executeNextTask takes the next stored task
 * and starts an UploadTaskRunnable on its own low-priority thread once there is Internet
 * connectivity and a connected Xplorer client. mUploadInProgress acts as a single-slot lock: it is
 * set when a thread starts and cleared in onUploadCompleted, which also deletes the task's row and
 * starts the next task. When the client is not connected, executeNextTask asks it to connect, and
 * the connection callbacks call executeNextTask again. The three setters must run before execute,
 * which otherwise only logs and returns.
 */
package com.valnera.gxp.mobile.reporting.model.upload;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.client.GXPXplorerClient;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.UploadTask;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.UploadTaskRunnable;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.AbstractGXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerEventType;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerUploadEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.HTTPSHelper;
import com.valnera.gxp.mobile.reporting.rdbms.UploadQueueAccessor;

import java.net.SocketException;

public class UploadTaskExecutor extends AbstractGXPXplorerListener
        implements
        GXPXplorerConnectionEventListener,
        GXPXplorerUploadEventListener {

    private static final String LOG_TAG = UploadTaskExecutor.class.getSimpleName();

    /**
     * Supplies the content resolver, the local broadcasts and the user preferences; it must be set
     * before execute.
     */
    private Context mApplicationContext;

    private GXPXplorerClient mGXPXplorerClient;

    /**
     * The task whose upload thread is running, or null when none is; executeNextTask starts
     * nothing while this is set.
     */
    private UploadTask mUploadInProgress;

    /**
     * Persistent queue; a task stays here until onUploadCompleted deletes it.
     */
    private UploadQueueAccessor mUploadQueueAccessor;

    public void execute(final UploadTask uploadTask) {
        if (mGXPXplorerClient == null) {
            Log.e(LOG_TAG, "GXPXplorerClient not initialized");
        } else if (mApplicationContext == null) {
            Log.e(LOG_TAG, "Application context not initialized");
        } else if (mUploadQueueAccessor == null) {
            Log.e(LOG_TAG, "UploadQueueAccessor not initialized");
        } else if (uploadTask == null) {
            Log.e(LOG_TAG, "UploadTask cannot be null");
        } else {
            // Add corresponding record to the database
            long affectedRows = 0;
            ContentResolver contentResolver = mApplicationContext.getContentResolver();
            // The task is written to the queue first, so it is kept even if no upload can start
            // now.
            affectedRows = mUploadQueueAccessor.addUploadTask(contentResolver, uploadTask);
            if (affectedRows == 0) {
                Log.e(LOG_TAG, "Failed to add database record for " + uploadTask.getIdentifier());
            } else {
                // Save uploadQueueId to uploadTask
                uploadTask.setUploadQueueId(mUploadQueueAccessor.getUploadQueueId(contentResolver, uploadTask));

                // Contexts whose class name contains "Mock" skip clearing the location and the
                // broadcast; the stored record is written either way.
                if (!mApplicationContext.getClass().getSimpleName().contains("Mock")) {
                    // The location is cleared after the record is stored and before the task is
                    // put into the broadcast Intent.
                    uploadTask.nullifyLocation();

                    final Intent intent = new Intent();
                    intent.setAction(GXPXplorerEventType.UPLOAD_QUEUED.name());
                    intent.putExtra(UploadTask.class.getSimpleName(), uploadTask);
                    LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(intent);
                }
            }
            // Called even when the insert failed, so tasks already in the queue still get a chance
            // to run.
            executeNextTask();
        }
    }

    /**
     * synchronized so that two callers cannot both see no upload in progress and start two threads
     * for the queue.
     */
    private synchronized void executeNextTask() {
        if (mGXPXplorerClient == null) {
            Log.e(LOG_TAG, "GXPXplorerClient not initialized");
        } else if (isUploadInProgress() == true) {
            // Do nothing.
            // executeNextTask() will be called again from onUploadCompleted() callback
        } else {
            final int uploadQueueTaskCount = getUploadQueueTaskCount();
            if (uploadQueueTaskCount == 0) {
                // Nothing to do
            } else {
                ContentResolver contentResolver = mApplicationContext.getContentResolver();
                UploadTask uploadTask = mUploadQueueAccessor.getNextUploadTask(contentResolver);
                if (uploadTask != null) {
                    try {
                        // Throws SocketException when there is no connectivity. The task then
                        // stays in the queue until the next execute or connection callback calls
                        // this method again.
                        HTTPSHelper.validateInternetConnectivity(mApplicationContext);
                        if (mGXPXplorerClient.isXplorerConnected() == true) {
                            UploadTaskRunnable uploadRunnable = new UploadTaskRunnable();
                            uploadRunnable.setApplicationContext(mApplicationContext);
                            uploadRunnable.setUploadTask(uploadTask);
                            setXplorerValues(uploadRunnable, mApplicationContext, mGXPXplorerClient);
                            Thread uploadThread = new Thread(uploadRunnable);
                            uploadThread.setPriority(Thread.MIN_PRIORITY);
                            // Set before start so that a concurrent call or an early callback sees
                            // the slot as taken.
                            mUploadInProgress = uploadTask;
                            uploadThread.start();
                        } else if (CoreUiUserPreferences.readyToConnect(CoreUiUserPreferences.getInstance(mApplicationContext), DataSource.GXP_XPLORER)) {
                            Log.i(LOG_TAG, "Starting GXPXplorerClient's connection to GXP Xplorer");
                            mGXPXplorerClient.connectToXplorer(this);
                        } else {
                            // Without credentials, the task simply waits in the queue.
                            Log.w(LOG_TAG, "Credentials not ready for connection to GXP Xplorer");
                        }
                    } catch (SocketException e) {
                        Log.w(LOG_TAG, "No Internet connectivity for upload of " + uploadTask.getIdentifier());
                    }
                }
            }
        }

    }

    public UploadTask getUploadInProgress() {
        return mUploadInProgress;
    }

    /**
     * Returns 0 when no accessor has been set.
     */
    public int getUploadQueueTaskCount() {
        int uploadQueueTaskCount = 0;
        if (mUploadQueueAccessor != null) {
            ContentResolver contentResolver = mApplicationContext.getContentResolver();
            uploadQueueTaskCount = mUploadQueueAccessor.getUploadQueueTaskCount(contentResolver);
        }
        return uploadQueueTaskCount;
    }

    public boolean isUploadInProgress() {
        boolean isUploadInProgress = false;
        if (mUploadInProgress != null) {
            isUploadInProgress = true;
        }
        return isUploadInProgress;
    }

    @Override
    public void onConnectToXplorer(SystemInfo systemInfo) {
        executeNextTask();
    }

    @Override
    public void onExceptionFromGXPXplorer(Exception exception) {
        Log.w(LOG_TAG, exception.toString());
    }

    @Override
    public void onUploadCompleted(UploadTask uploadTask, boolean uploadSuccessful, Exception exception) {
        // The slot is cleared first so that the executeNextTask call at the end can start the next
        // task.
        mUploadInProgress = null;
        ContentResolver contentResolver = mApplicationContext.getContentResolver();
        // The row is deleted whatever uploadSuccessful says, so a failed upload is not picked up
        // again from the queue.
        long affectedRows = mUploadQueueAccessor.deleteUploadTask(contentResolver, uploadTask);
        if (uploadTask != null && affectedRows == 0) {
            Log.e(LOG_TAG, "Failed to delete database record for " + uploadTask.getIdentifier());
        }
        executeNextTask();
    }

    @Override
    public void onUploadQueued(UploadTask uploadTask) {

    }

    @Override
    public void onUploadStarted(UploadTask uploadTask) {
        // mUploadInProgress is set before the thread starts and again here, when the upload reports its start.
        uploadTask.setUploadStartTimestamp(System.currentTimeMillis());
        mUploadInProgress = uploadTask;
    }

    @Override
    public void onXplorerConnected() {
        executeNextTask();
    }

    @Override
    public void onXplorerConnectionException(Exception exception) {

    }

    @Override
    public void onXplorerConnectionInfoChanged(ConnectionInfo connectionInfo) {
        // Forwards the new connection details to the client so that later uploads use them.
        mGXPXplorerClient.setConnectionInfo(connectionInfo);
    }

    @Override
    public void onXplorerDisconnected() {

    }

    public void setApplicationContext(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    public void setGXPXplorerClient(GXPXplorerClient gxpXplorerClient) {
        mGXPXplorerClient = gxpXplorerClient;
    }

    public void setUploadQueueAccessor(UploadQueueAccessor anAccessor) {
        mUploadQueueAccessor = anAccessor;
    }

    /**
     * Fills in, from the user's preferences, only the task fields that are still missing: catalog
     * and token when null, creator when null or empty. Values already on the task are kept.
     */
    private static void setXplorerValues(UploadTaskRunnable uploadRunnable, Context applicationContext,
            GXPXplorerClient gxpXplorerClient) {
        uploadRunnable.setGXPXplorerClient(gxpXplorerClient);
        UploadTask uploadTask = uploadRunnable.getUploadTask();
        CoreUiUserPreferences userPreferences = CoreUiUserPreferences.getInstance(applicationContext);
        if (uploadTask.getGxpXplorerCatalog() == null) {
            uploadTask.setGxpXplorerCatalog(userPreferences.getGxpXplorerCatalogId());
        }
        if (uploadTask.getCreator() == null) {
            uploadTask.setCreator(userPreferences.getGxpXplorerUsername());
        } else if (uploadTask.getCreator().isEmpty()) {
            uploadTask.setCreator(userPreferences.getGxpXplorerUsername());
        }
        if (uploadTask.getGxpXplorerToken() == null) {
            uploadTask.setGxpXplorerToken(userPreferences.getGxpXplorerToken());
            Log.d(LOG_TAG, "Token set for upload task");
        }
    }

}
