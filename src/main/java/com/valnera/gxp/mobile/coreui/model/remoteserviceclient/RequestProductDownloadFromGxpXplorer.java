/*
 * Downloads a product's file in the background through the GXPXplorer SDK and saves it under a
 * local or public storage directory. doInBackground checks the dataset id and connectivity and
 * broadcasts the start. It then runs the publish-for-download request on the worker thread and
 * passes a successful response to downloadProduct, which streams the primary file URI into the
 * path built by getOutputFileName. If the request returns an exception and retry is enabled,
 * requestNewToken and waitForNewToken obtain a fresh token through the listener callbacks, and the
 * whole procedure runs once more. mXplorerToken and the volatile mCountOfCompletedTasks are shared
 * between the waiting worker thread and those callbacks, and setOnFailReconnectAndRetry must be
 * called before the task executes to have any effect.
 */
package com.valnera.gxp.mobile.coreui.model.remoteserviceclient;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.model.files.LocalFileDirectoryFactory;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.coreui.model.utils.StreamUtils;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ApiInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.DatasetMetadata;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.FilesMetadata;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.HTTPSResponseInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.Incident;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.MarkerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.PublishFileForDownloadResponse;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SyncResponse;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.SetLocationService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskPublishFileForDownload;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.HTTPSHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Download product task for GxpXplorer.
 */
public class RequestProductDownloadFromGxpXplorer
        extends RequestProductDownloadTask
        implements GXPXplorerListener {

    /**
     * Number of parallel tasks
     */
    private static final int COUNT_OF_PARALLEL_TASKS = 1;

    /**
     * Log tag
     */
    private static final String LOG_TAG = RequestProductDownloadFromGxpXplorer.class.getSimpleName();
    /**
     * Connection info
     */
    private ConnectionInfo mConnectionInfo;
    /**
     * Xplorer Token
     */
    private String mXplorerToken;
    /**
     * Dataset Id
     */
    private String mDatasetId;
    /**
     * System info
     */
    private SystemInfo mSystemInfo;
    /**
     * Count of completed tasks
     */
    private volatile int mCountOfCompletedTasks;
    /**
     * Flag - reconnect and retry on failure
     */
    private boolean mOnFailReconnectAndRetry;

    /**
     * Get a remote product
     *
     * @param context          Application context
     * @param remoteProduct    Remote product
     * @param autoDisplay      Flag used to auto open display activity when download is complete
     * @param connectionInfo   Connection info
     * @param xplorerToken     Xplorer Token
     * @param associatedItemId Associated item ID
     */
    public RequestProductDownloadFromGxpXplorer(final Context context, final ProductInfo remoteProduct,
                                                final boolean autoDisplay, final ConnectionInfo connectionInfo,
                                                final String xplorerToken, final String associatedItemId) {
        super(context, remoteProduct, autoDisplay);
        mConnectionInfo = connectionInfo;
        mXplorerToken = xplorerToken;
        // The associated item id serves as the dataset id of the publish request; doInBackground
        // refuses to download when it is null or empty.
        mDatasetId = associatedItemId;
        mSystemInfo = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object doInBackground(final Void... params) {
        // FALSE is the default result, so the completion broadcast carries no local product and no
        // exception when the dataset id is missing or the server reports an error message.
        Object response = Boolean.FALSE;
        try {
            // This early exit happens before notifyProductDownloadStarted, so no start broadcast
            // is sent for a missing dataset id.
            if (mDatasetId == null || mDatasetId.isEmpty()) {
                Log.e(LOG_TAG, "Cannot download product with missing dataset id");
            } else {
                // Any exception raised by the connectivity check is caught at the bottom and
                // returned as the task result.
                HTTPSHelper.validateInternetConnectivity(mContext);
                super.notifyProductDownloadStarted();

                // The publish task receives the same context, connection, dataset id and current
                // token as this task, and its result is read directly from executeInCurrentThread
                // rather than through onPublishFileForDownload.
                GXPXplorerTaskPublishFileForDownload publishFileForDownloadTask =
                        new GXPXplorerTaskPublishFileForDownload();
                publishFileForDownloadTask.setApplicationContext(mContext);
                publishFileForDownloadTask.setConnectionInfo(mConnectionInfo);
                publishFileForDownloadTask.setDatasetId(mDatasetId);
                publishFileForDownloadTask.setXplorerToken(mXplorerToken);

                Object publishFileForDownloadResponse = publishFileForDownloadTask.executeInCurrentThread();

                if (publishFileForDownloadResponse instanceof Exception) {
                    // Retry path: the token is cleared and refreshed. If it is still null or empty
                    // afterwards, because of a failure callback or the 10 second timeout, the
                    // original publish exception becomes the result.
                    if (mOnFailReconnectAndRetry) {
                        this.requestNewToken();
                        this.waitForNewToken();
                        if (mXplorerToken == null || mXplorerToken.isEmpty()) {
                            response = publishFileForDownloadResponse;
                            Log.e(LOG_TAG, ((Exception) response).toString());
                        } else {
                            // The flag is cleared before recursing, so there is at most one retry.
                            // The recursive call checks connectivity again and sends a second
                            // start broadcast.
                            this.mOnFailReconnectAndRetry = false;
                            response = doInBackground();
                        }
                    } else {
                        response = publishFileForDownloadResponse;
                        Log.e(LOG_TAG, ((Exception) response).toString());
                    }
                } else if (publishFileForDownloadResponse instanceof PublishFileForDownloadResponse) {
                    PublishFileForDownloadResponse downloadResponse =
                            (PublishFileForDownloadResponse) publishFileForDownloadResponse;
                    if (downloadResponse.getErrorMessage() != null) {
                        Log.e(LOG_TAG, downloadResponse.getErrorMessage());
                    } else { // No error
                        // The boolean from downloadProduct is autoboxed; only TRUE makes the base
                        // class attach mLocalProduct to the completion broadcast.
                        response = downloadProduct(downloadResponse);
                    }
                }
            }
        } catch (Exception exception) {
            // Every exception, including an IOException rethrown by downloadProduct or a rejected
            // output path, becomes the result, which the base class adds to the completion
            // broadcast as an extra.
            Log.e(LOG_TAG, exception.toString());
            response = exception;
        }
        return response;
    }

    /**
     * Download the published file.
     *
     * @param downloadResponse PublishFileForDownload response
     * @return Outcome is successful
     * @throws Exception Download failed
     */
    private boolean downloadProduct(final PublishFileForDownloadResponse downloadResponse) throws Exception {
        boolean success = false;

        // The output path is resolved outside the try block, so a rejected path throws straight to
        // doInBackground without creating or deleting any file.
        String fileNameWithoutPath = getFileNameWithoutPath(downloadResponse);
        String outputFileName = getOutputFileName(fileNameWithoutPath);

        File outputFile = null;
        FileOutputStream fileOutputStream = null;
        InputStream inputStream = null;
        try {
            outputFile = new File(outputFileName);
            File parentDirectory = outputFile.getParentFile();
            // The result of mkdirs is ignored; if the directory still does not exist, the
            // FileOutputStream constructor throws and is handled below.
            if (parentDirectory != null && !parentDirectory.exists()) {
                parentDirectory.mkdirs();
            }
            fileOutputStream = new FileOutputStream(outputFile);

            // The status notifier thread starts with the output file before the remote stream is
            // opened, so it can watch the file grow while the loop below writes.
            startStatusNotificationThread(mRemoteProduct, outputFile);

            inputStream = new URL(downloadResponse.getPrimaryFileUri()).openStream();

            byte[] buffer = new byte[1024]; // a blank array byte of 1024 bytes
            int bytesRead;
            // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, bytesRead);
            }

            // Success only checks that a regular file exists, so a zero-byte download still counts
            // as success.
            success = outputFile.exists() && outputFile.isFile();
            if (success) {
                // mLocalProduct is set only here, and the base class clones it only when the
                // result is TRUE.
                mLocalProduct = buildLocalProductInfo(mRemoteProduct, outputFile.getPath());
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, e.toString());
            // Only an IOException removes the partial file before being rethrown; other exceptions
            // propagate with just the streams closed by the finally block.
            if (outputFile != null && outputFile.exists() && !outputFile.delete()) {
                Log.e(LOG_TAG, "Failed to delete " + outputFile.getPath());
            }
            throw e;
        } finally {
            StreamUtils.close(fileOutputStream);
            StreamUtils.close(inputStream);
        }

        return success;
    }

    /**
     * Get the file name without path from the response.
     *
     * @param downloadResponse Response
     * @return File name
     */
    private static String getFileNameWithoutPath(final PublishFileForDownloadResponse downloadResponse) {
        // Only one leading slash or backslash is stripped and inner directories are kept:
        // "/a/b.txt" gives "a/b.txt", and "//x" gives "/x".
        String fileName = downloadResponse.getPrimaryRelativePath();
        if (fileName.startsWith("/") || fileName.startsWith("\\")) {
            fileName = fileName.substring(1);
        }
        return fileName;
    }

    /**
     * Get the output file name.
     *
     * @param fileNameWithoutPath File name without path
     * @return Output file name
     */
    private String getOutputFileName(final String fileNameWithoutPath) throws IOException {
        // The relative path from the response is kept only for MIME types outside image, video,
        // application and text, which go to the factory's directory.
        String outputFileName = fileNameWithoutPath;

        File localPublicFileDirectory = null;
        final String mimeType = mRemoteProduct.getMimeType();

        // if the file is an image, video, application or text file, save it in a public directory
        // (DCIM or Downloads) under a name carrying the product's unique id.
        if (mimeType != null && (mimeType.contains("image") || mimeType.contains("video")
                || mimeType.contains("application") || mimeType.contains("text"))) {

            localPublicFileDirectory = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM), "GxpOnScene");

            // An application or text type replaces the DCIM choice with Downloads, so image and
            // video files are the ones that stay under DCIM.
            if (mimeType.contains("application") || mimeType.contains("text")) {
                localPublicFileDirectory = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), "GxpOnScene");
            }
            // mkdir creates only this last level, and its result is ignored.
            if (!localPublicFileDirectory.exists()) {
                localPublicFileDirectory.mkdir();
            }

            // Public files are named from the product's own file name with the unique id inserted
            // before the last dot: "report.pdf" with id 42 gives "report_42.pdf", "archive.tar.gz"
            // gives "archive.tar_42.gz", and "notes" gives "notes_42".
            String fileName = mRemoteProduct.getFileName();
            int pos = fileName.lastIndexOf('.');
            if (pos < 0) {
                pos = fileName.length();
            }
            String firstHalf = fileName.substring(0, pos);
            Log.d(LOG_TAG, " unique id is " + mRemoteProduct.getUniqueId());
            firstHalf = firstHalf + "_" + mRemoteProduct.getUniqueId();
            String secondHalf = fileName.substring(pos);
            outputFileName = firstHalf + secondHalf;

        }
        // get the directory
        File localFileDirectory = localPublicFileDirectory == null ?
                LocalFileDirectoryFactory.getLocalFileDirectory(mContext, mRemoteProduct) : localPublicFileDirectory;
        // get the full output file path
        final String directoryPath = localFileDirectory.getCanonicalPath();
        // The directory path is already canonical, so the prefix test below compares two canonical
        // paths.
        final String outputPath = directoryPath + System.getProperty("file.separator") + outputFileName;
        // A name such as "../x" resolves outside the directory and fails this prefix test, so an
        // IOException is thrown before any file is opened.
        if (!new File(outputPath).getCanonicalPath().startsWith(directoryPath + File.separator)) {
            throw new IOException("Output file " + outputFileName + " is not within " + directoryPath);
        }
        return outputPath;
    }

    /**
     * Request a new xplorer token.
     */
    private void requestNewToken() {
        // The token is cleared first so that doInBackground can tell whether onConnectToXplorer
        // delivered a new one; only this object is registered as a listener.
        mXplorerToken = null;
        TokenManager tokenManager = TokenManager.getInstance(mContext);
        List<GXPXplorerListener> listeners = new ArrayList<>();
        listeners.add(this);
        Log.d(LOG_TAG, "requestNewToken : calling generate new token");
        tokenManager.generateNewToken(mConnectionInfo, listeners);
    }

    /**
     * Wait for a new token.
     */
    private void waitForNewToken() {
        // Polls every 500 ms until one callback has counted itself, or gives up at 10000 ms, which
        // is about 20 sleeps; interrupts are swallowed and polling continues.
        long startTime = System.currentTimeMillis();

        while (mCountOfCompletedTasks < COUNT_OF_PARALLEL_TASKS) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Do nothing
            }

            long duration = System.currentTimeMillis() - startTime;
            // Integer division in the message turns, for example, 10012 ms into "10 seconds".
            if (duration >= 10000) {
                Log.w(LOG_TAG, "Waited " + (duration / 1000) + " seconds for " + TokenManager.class.getSimpleName());
                break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConnectToXplorer(final SystemInfo systemInfo) {
        // The token is written before the volatile counter is incremented, so the waiting thread
        // that sees the new count also sees the token.
        mXplorerToken = systemInfo.getXplorerToken();
        mCountOfCompletedTasks++;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onGetApiInfo(final ApiInfo apiInfo) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onListSystems(final SystemInfo systemInfo) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSetLocation(final HTTPSResponseInfo httpsResponseInfo) {
        // do nothing
    }

    /**
     * Ignored: only onConnectToXplorer and onExceptionFromGXPXplorer affect the token wait.
     */
    @Override
    public void onGetMarkers(final Set<MarkerInfo> markers) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateMarkers(final Set<MarkerInfo> markerInfos) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDeleteMarkers(final Set<MarkerInfo> markerInfos) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onGetIncidents(final List<Incident> list) {
        // do nothing
    }

    @Override
    public void onGetLocations(final List<GeolocatedPerson> geolocatedPersons) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onGetUserLocation(final GeolocatedPerson geolocatedPerson) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEditUser(final String message) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onGetWhoAmI(final UserWhoAmI userWhoAmI) {
        // ignore
    }

    @Override
    public void onGetDatasetMetadata(final DatasetMetadata datasetMetadata) {
        // ignore
    }

    @Override
    public void onInitializeSync(final SyncResponse syncResponse) {
        // ignore
    }

    @Override
    public void onSync(final SyncResponse syncResponse) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onExceptionFromGXPXplorer(final Exception exception) {
        // A failure still counts as a completion so the wait ends early, but the token stays null
        // and doInBackground returns the original publish exception.
        mCountOfCompletedTasks++;
        Log.e(LOG_TAG, exception.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPublishFileForDownload(final PublishFileForDownloadResponse publishFileForDownloadResponse) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onGetFiles(final List<FilesMetadata> filesMetadata, final int hitCount, final int nextOffset) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStartSetLocationService(final SetLocationService setLocationService) {
        // ignore
    }

    /**
     * <p>Set the flag to reconnect and retry on failure.</p>
     *
     * @param onFailReconnectAndRetry Reconnect and retry on failure
     */
    public void setOnFailReconnectAndRetry(final boolean onFailReconnectAndRetry) {
        // The flag is read only in doInBackground's exception branch and is cleared there after
        // one retry.
        mOnFailReconnectAndRetry = onFailReconnectAndRetry;
    }
}
