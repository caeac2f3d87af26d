/*
 * Keeps a local content-provider copy of the Xplorer file metadata in step with the remote service
 * and caches WEBP thumbnails for those files. When a connection event arrives, local rows are
 * wiped and a paged search starts at offset 0. Each page comes back through onGetFiles, which
 * stores it through receiveFiles and asks for the next offset until the whole remote set has been
 * seen. After that, local rows missing from the remote set are deleted, the optional secondary
 * receiver is told, and a background task downloads thumbnails. The unique-ID set is shared across
 * pages and cleared only after that cleanup; a polling service can repeat the fetch every 30
 * seconds, and disconnecting empties the Xplorer cache directory.
 */
package com.valnera.gxp.mobile.onscene.dataaccess.rdbms;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.model.files.FilesInfo;
import com.valnera.gxp.mobile.coreui.model.files.LocalFileDirectoryFactory;
import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.FilesMetadata;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.ServiceGenerator;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.ThumbnailClient;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.AbstractGXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.GXPXplorerClientService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskSearchFiles;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * This is the main class arbitrating access to Xplorer files metadata.
 */
public class FilesMetadataPersister extends AbstractGXPXplorerListener implements GXPXplorerConnectionEventListener {

    private static final String LOG_TAG = FilesMetadataPersister.class.getSimpleName();

    /**
     * @return the instance of this class
     */
    public static synchronized FilesMetadataPersister getInstance(final Context applicationContext) {
        // The single instance is created lazily and subscribed to connection events only once. The
        // method is synchronized so two callers cannot create two instances. Only the context from
        // the first call is kept; contexts passed later are ignored.
        if (mInstance == null) {
            mInstance = new FilesMetadataPersister(applicationContext);
            OnSceneSubscriptionHelper.subscribe(mInstance);
        }
        return mInstance;
    }

    private static FilesMetadataPersister mInstance;
    private Context mApplicationContext;
    /**
     * Built on first use from the current connection info by getRetrofit and reused after that, so
     * a later change of URL does not rebuild it here.
     */
    Retrofit mRetrofit;
    private ContentResolver mContentResolver;
    ThumbnailClient mThumbnailClient;
    DownloadThumbnailsTask mThumbnailDownloadTask;
    FetchRemoteFilesService mFetchRemoteFilesService;
    /**
     * Unique IDs gathered over every page of the current fetch, with duplicates counted once. They
     * are compared with the remote total and with the local IDs to find stale rows.
     */
    private Set<String> mNewlyRetrievedUniqueIds;
    /**
     * Optional listener that gets each page as FilesInfo objects and, after a complete fetch, the
     * removed files and the update time; null when none is registered.
     */
    private FilesMetadataReceiver mSecondaryReceiver;

    private FilesMetadataPersister(final Context applicationContext) {
        mApplicationContext = applicationContext;
        mContentResolver = applicationContext.getContentResolver();
        mNewlyRetrievedUniqueIds = new LinkedHashSet<>();
    }

    public List<FilesInfo> getAllFiles() {
        return FilesMetadataAccessor.getFiles(mContentResolver);
    }

    public List<FilesInfo> getFilesByFileFormat(final String fileFormat) {
        return FilesMetadataAccessor.getFilesByFileFormat(mContentResolver, fileFormat);
    }

    public List<FilesInfo> getFilesByTag(final String tag) {
        return FilesMetadataAccessor.getFilesByTag(mContentResolver, tag);
    }

    public List<FilesInfo> getFilesBySearchString(final String searchString) {
        return FilesMetadataAccessor.getFilesBySearchString(mContentResolver, searchString);
    }

    public List<FilesInfo> getFilesByFormatAndSearchString(final String fileFormat, final String searchString) {
        return FilesMetadataAccessor.getFilesByFormatAndSearchString(mContentResolver, fileFormat, searchString);
    }

    public void deleteAllFiles() {
        FilesMetadataAccessor.deleteAllFiles(mContentResolver);
    }

    /**
     * A fetch always restarts from offset 0, so every poll re-reads the whole remote list.
     */
    private void fetchRemoteFilesMetadata() {
        requestAllRemoteFiles();
    }

    private Retrofit getRetrofit() {
        if (mRetrofit != null) {
            return mRetrofit;
        }
        try {
            final TokenManager tokenManager = TokenManager.getInstance(mApplicationContext);
            final String xplorerUrl = tokenManager.getConnectionInfo().getXplorerUrl();
            if (xplorerUrl != null && !xplorerUrl.isEmpty()) {
                final String baseUrl = tokenManager.getConnectionInfo().getXplorerUrl()
                        + "/api/v"
                        + tokenManager.getConnectionInfo().getXplorerApiVersion()
                        + "/";

                mRetrofit = ServiceGenerator.buildRetrofit(baseUrl);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Caught exception creating Retrofit " + e.getMessage());
        }
        return mRetrofit;
    }

    /**
     * Stays null until a Retrofit can be built, so every caller checks for null before starting a
     * thumbnail task.
     */
    private ThumbnailClient getThumbnailClient() {
        if (mThumbnailClient == null) {
            Retrofit retrofit = getRetrofit();
            if (retrofit != null) {
                mThumbnailClient = retrofit.create(ThumbnailClient.class);
            }
        }
        return mThumbnailClient;
    }

    private void requestAllRemoteFiles() {
        final TokenManager tokenManager = TokenManager.getInstance(mApplicationContext);
        final CoreUiUserPreferences coreUiUserPreferences = CoreUiUserPreferences.getInstance(mApplicationContext);
        // The search is scoped to the catalog ID from user preferences, and its results come back
        // asynchronously through onGetFiles on this listener.
        final GXPXplorerTaskSearchFiles searchFilesTask = new GXPXplorerTaskSearchFiles(
                coreUiUserPreferences.getGxpXplorerCatalogId(), tokenManager.getToken(), 0);
        searchFilesTask.addListener(this);
        searchFilesTask.setConnectionInfo(tokenManager.getConnectionInfo());
        searchFilesTask.setApplicationContext(mApplicationContext);
        searchFilesTask.execute();
    }

    private void requestMoreRemoteFiles(final int nextOffset) {
        final TokenManager tokenManager = TokenManager.getInstance(mApplicationContext);
        final CoreUiUserPreferences coreUiUserPreferences = CoreUiUserPreferences.getInstance(mApplicationContext);
        // Same as requestAllRemoteFiles except that the search starts at the offset reported by
        // the previous page.
        final GXPXplorerTaskSearchFiles searchFilesTask = new GXPXplorerTaskSearchFiles(
                coreUiUserPreferences.getGxpXplorerCatalogId(), tokenManager.getToken(), nextOffset);
        searchFilesTask.addListener(this);
        searchFilesTask.setConnectionInfo(tokenManager.getConnectionInfo());
        searchFilesTask.setApplicationContext(mApplicationContext);
        searchFilesTask.execute();
    }

    /**
     * Register a secondary receiver to handle the files list.
     */
    public void setSecondaryReceiver(final FilesMetadataReceiver filesReceiver) {
        mSecondaryReceiver = filesReceiver;
    }

    /**
     * Remove secondary receiver.
     */
    public void removeSecondaryReceiver() {
        mSecondaryReceiver = null;
    }

    public void receiveFile(final FilesMetadata file) {
        // Only stages the row; nothing is written until receiveFiles calls addAllFiles after the
        // whole page has been staged.
        FilesMetadataAccessor.addFileMetadataToContentValues(file);
        mNewlyRetrievedUniqueIds.add(file.getUniversallyUniqueId());
    }

    /**
     * Converts and stages each file, then writes the page in one bulk call. The secondary receiver
     * is called even when files is null or empty, and then gets an empty list.
     */
    public void receiveFiles(final List<FilesMetadata> files) {
        List<FilesInfo> listForSecondaryReceiver = new ArrayList<>();
        if (files != null && files.size() > 0) {
            for (FilesMetadata fileMetadata : files) {
                listForSecondaryReceiver.add(new FilesInfo(fileMetadata));
                receiveFile(fileMetadata);
            }
            FilesMetadataAccessor.addAllFiles(mContentResolver);
        }
        if (mSecondaryReceiver != null) {
            Log.d(LOG_TAG, "sending data to secondary receiver");
            mSecondaryReceiver.receiveFiles(listForSecondaryReceiver);
        }
    }

    /**
     * @param recentFiles   the most recent files that are in Xplorer
     * @param totalFiles    the number of files that are in Xplorer
     * @param nextResultSet the first result index of the next resultSet
     */
    @Override
    public void onGetFiles(final List<FilesMetadata> recentFiles, final int totalFiles, final int nextResultSet) {
        // Take the most recent files received from Xplorer and add them to the local database
        receiveFiles(recentFiles);

        // Pages are chained until the next index reaches the total. For example, with totalFiles
        // 250 and pages of 100, the next results are requested from 100, then 200, and the cleanup
        // below runs when nextResultSet is 250.
        if (nextResultSet < totalFiles) {
            // More files remain in Xplorer so request the next result set
            Log.d(LOG_TAG, "requesting more files " + totalFiles);
            requestMoreRemoteFiles(nextResultSet);
            return;
        }

        // The early return leaves the ID set uncleared, so the IDs seen by this incomplete fetch
        // are kept and added to by the next one.
        if (mNewlyRetrievedUniqueIds.size() < totalFiles) {
            // Fewer files were received than are in Xplorer, so skip the cleanup for now
            return;
        }

        Long timeOfUpdate = System.currentTimeMillis();
        Date newFilesDate = null;
        if (timeOfUpdate > 0){
            newFilesDate = new Date(timeOfUpdate);
        }
        // Local IDs minus the IDs just received leaves the rows that no longer exist remotely.
        List<String> uniqueIdsNotInRemoteDb = FilesMetadataAccessor.getExistingUniqueIds(mContentResolver);
        uniqueIdsNotInRemoteDb.removeAll(mNewlyRetrievedUniqueIds);
        // The FilesInfo objects are read before the rows are deleted so the receiver can still be
        // given their details.
        List<FilesInfo> filesInfoNotInRemoteDb = FilesMetadataAccessor.getFilesByUniqueIDs(mContentResolver, uniqueIdsNotInRemoteDb);
        if (mSecondaryReceiver != null) {
            mSecondaryReceiver.removeFiles(filesInfoNotInRemoteDb);
            mSecondaryReceiver.updateDateTime(newFilesDate);
        }
        FilesMetadataAccessor.deleteFiles(mContentResolver, uniqueIdsNotInRemoteDb);

        // Thumbnails are requested for every stored file, not only the new ones. Because
        // forceOverwrite is false, files whose thumbnail already exists on disk are skipped.
        if(getThumbnailClient() != null) {
        // We have the file details so we can download the file thumbnails
            mThumbnailDownloadTask = new DownloadThumbnailsTask(
                    getAllFiles(), mApplicationContext, false, getThumbnailClient());
            mThumbnailDownloadTask.execute();
        }

        // The set is emptied only after a complete fetch, ready for the next cycle.
        mNewlyRetrievedUniqueIds.clear();
    }

    @Override
    public void onXplorerConnected() {
        // While the polling service is STARTED it runs the fetches itself, so a connect event does
        // not start a second one. Otherwise the local rows are wiped and a full fetch begins.
        if (mFetchRemoteFilesService != null && mFetchRemoteFilesService.getRunStatus() == GXPXplorerClientService.RunStatus.STARTED) {
            // Don't start the files metadata task while the periodic thread is running
            return;
        }
        deleteAllFiles();
        fetchRemoteFilesMetadata();
    }

    @Override
    public void onXplorerDisconnected() {

        // cancel(true) stops the last thumbnail task started through this object; requests it has
        // already enqueued are handled by Retrofit.
        if (mThumbnailDownloadTask != null) {
            mThumbnailDownloadTask.cancel(true);

        }

        // Remove all files downloaded from Xplorer
        File xplorerFilesRootDirectory =
                LocalFileDirectoryFactory.getLocalCacheDirectory(mApplicationContext, DataSource.GXP_XPLORER);
        // Each entry under the Xplorer cache root is removed recursively, while the root directory
        // itself is kept.
        File[] fileList = xplorerFilesRootDirectory.listFiles();
        for (File file : fileList) {
            deleteDirectory(file);
        }
    }

    /**
     * Deletes files directly. A directory is deleted only if it is empty once its children have
     * been handled, so an entry that could not be deleted keeps its parent.
     */
    private void deleteDirectory(File file) {
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File currentFile : files) {
                deleteDirectory(currentFile);
            }

            if (file.list().length == 0) {
                file.delete();
            }
        }
    }

    /**
     * Runs on an AsyncTask thread, but each download is only enqueued. doInBackground returns true
     * once every request is queued, before the thumbnails are written.
     */
    private static class DownloadThumbnailsTask extends AsyncTask<Void, Void, Object> {
        List<FilesInfo> mFiles;
        Context mApplicationContext;
        ThumbnailClient mThumbnailClient;
        /**
         * When true, an existing thumbnail file is downloaded and written again; when false it is
         * skipped.
         */
        boolean mForceOverwrite = false;


        public DownloadThumbnailsTask(final List<FilesInfo> newFiles, final Context applicationContext, final boolean forceOverwrite, final ThumbnailClient thumbnailClient) {
            mFiles = newFiles;
            mApplicationContext = applicationContext;
            mForceOverwrite = forceOverwrite;
            mThumbnailClient = thumbnailClient;
        }

        @Override
        protected Object doInBackground(final Void... voids) {
            for (FilesInfo file : mFiles) {
                downloadThumbnail(file);
            }
            return true;
        }

        private void downloadThumbnail(final FilesInfo file) {
            final File outputFile = createThumbnailOutputFilePath(file.getUniqueId(), file.getName(), mApplicationContext);
            // No request is sent when no path could be built, or when the file already exists and
            // overwriting was not requested.
            if (outputFile != null && (!outputFile.exists() || mForceOverwrite)) {
                sendNetworkRequest(file, outputFile);
            }
        }

        private void sendNetworkRequest(FilesInfo file, final File outputFile) {
            final Call<ResponseBody> call = mThumbnailClient.getThumbnail(file.getPublishedThumbnail());

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                    // The decode and write are moved off the callback thread onto a new thread. If
                    // the response or its body is null, nothing is written.
                    if (response != null && response.body() != null) {
                        // The stream is closed by BitmapCompress once it has been read
                        final InputStream inputStream = response.body().byteStream();
                        Runnable thumbnailContextCompression = new BitmapCompress(outputFile, inputStream);
                        new Thread(thumbnailContextCompression).start();
                    }
                }

                @Override
                public void onFailure(final Call<ResponseBody> call, final Throwable t) {
                    // A failed request is only logged and no output file is opened, so the
                    // thumbnail is requested again on the next full fetch.
                    Log.e(LOG_TAG, "Error downloading thumbnail: " + t.getMessage());
                }
            });
        }

        /**
         * this function creates the output file to save the data to
         *
         * @param uniqueID    root drive unique ID for the file
         * @param name        name of the file, required to create the filename of the thumbnail
         * @param applicationContext required to create the path to the files local cache
         * @return returns the thumbnail file, or null if it could not be created
         */
        private static  File createThumbnailOutputFilePath(String uniqueID, String name, Context applicationContext){
            // The path has the form <cache root>/<uniqueID>/thumbnail/<name without last
            // extension>.WEBP. For example, ID "abc" and name "report.v2.pdf" give
            // .../abc/thumbnail/report.v2.WEBP.
            File thumbnailFullPath = null;
            try{
                // get the root cache
                File rootCacheFolder = LocalFileDirectoryFactory.getLocalCacheDirectory(applicationContext, DataSource.GXP_XPLORER);
                // extend to include thumnail folder
                String folderpath = rootCacheFolder.getCanonicalPath()+ System.getProperty("file.separator")+uniqueID+
                        System.getProperty("file.separator")+"thumbnail";
                // make sure directory exists
                File folder = new File(folderpath);
                // The canonical-path check rejects a uniqueID whose ".." segments or separators
                // would place the folder outside the cache root.
                if (!isInsideDirectory(rootCacheFolder, folder)) {
                    Log.e(LOG_TAG, "Thumbnail folder is outside the cache directory: " + folder);
                    return null;
                }
                // A failed mkdirs is only logged and the path is still returned. Writing to it
                // will then fail in BitmapCompress.
                if(!folder.exists()){
                    if(!folder.mkdirs()){
                        Log.e(LOG_TAG, "Failed to create " + folder);
                    }
                }

                // strip of any previous extension to the filename -- replace with webp
                String trimmedName = name;
                // Only the last extension is removed, and a name with no dot is used whole. A name
                // such as ".hidden" becomes an empty base, which gives "thumbnail/.WEBP".
                int position = name.lastIndexOf('.');
                if (position != -1){
                    trimmedName = name.substring(0,position);
                }

                // append filename
                String newfilename = folderpath+ System.getProperty("file.separator")+trimmedName+".WEBP";
                File candidateFile = new File(newfilename);
                // Rejects file names whose separators or ".." segments would lead out of the
                // thumbnail folder.
                if (!isInsideDirectory(folder, candidateFile)) {
                    Log.e(LOG_TAG, "Thumbnail file is outside the thumbnail folder: " + candidateFile);
                    return null;
                }
                thumbnailFullPath = candidateFile;
            }catch (Exception e){
                // Any exception, including one from the canonical-path checks, makes this method
                // return null, so no request is sent for that file.
                Log.e(LOG_TAG, "Caught exception " + e.getMessage());
            }
            return thumbnailFullPath;

        }

        /**
         * A separator is added to the base before the prefix test so that "/cache/abc" does not
         * match "/cache/abcd/x". getCanonicalPath resolves ".." and symbolic links before the
         * comparison.
         */
        private static boolean isInsideDirectory(File base, File candidate) throws IOException {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return candidate.getCanonicalPath().startsWith(basePath);
        }


    }

    /**
     * Opens the output file when constructed, then on its own thread decodes the downloaded image
     * and writes it as WEBP. Both streams are closed whether or not that succeeded.
     */
    private static class BitmapCompress implements Runnable {
        InputStream mInputStream;
        FileOutputStream mFileOutStream;
        File mFile;

        BitmapCompress(File file, InputStream inputStream) {
            try {
                // If the file cannot be opened, mFileOutStream stays null, so run skips decoding
                // but still closes the input stream.
                mFileOutStream = new FileOutputStream(file);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
            mInputStream = inputStream;
            mFile = file;
        }

        @Override
        public void run() {
            try {
                if (mFileOutStream != null) {
                    // WEBP at quality 50. If decodeStream returns null, the resulting exception is
                    // caught below.
                    BitmapFactory.decodeStream(mInputStream).compress(Bitmap.CompressFormat.WEBP, 50, mFileOutStream);
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Error compressing thumbnail: " + ex.getMessage());
                if (mFile != null) {
                    // The partially written file is deleted so that the existence check in
                    // downloadThumbnail does not treat it as a finished thumbnail.
                    mFile.delete();
                }
            }

            // The streams are closed in separate try blocks so a failure closing one still lets
            // the other be closed.
            try {
                if (mInputStream != null) {
                    mInputStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            try {
                if (mFileOutStream != null) {
                    mFileOutStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Forces a single file's thumbnail to be downloaded again. The task replaces
     * mThumbnailDownloadTask, so a disconnect cancels this task rather than an earlier one.
     */
    public void updateThumbnail(final FilesInfo file) {
        final List<FilesInfo> files = new ArrayList<>();
        files.add(file);
        if(getThumbnailClient() != null) {
            mThumbnailDownloadTask = new DownloadThumbnailsTask(files,
                    mApplicationContext, true, getThumbnailClient());
            mThumbnailDownloadTask.execute();
        }
    }

    /**
     * A new service instance is created on each call; the old one is first set to STOPPED, and its
     * loop ends after its current sleep.
     */
    public void startFetchingFiles() {
        if (mFetchRemoteFilesService != null) {
            mFetchRemoteFilesService.stopService();
        }
        mFetchRemoteFilesService = new FetchRemoteFilesService(mApplicationContext);
        mFetchRemoteFilesService.startService();
    }

    public void stopFetchingFiles() {
        if (mFetchRemoteFilesService != null) {
            mFetchRemoteFilesService.stopService();
        }
    }

    @Override
    public void onXplorerConnectionInfoChanged(final ConnectionInfo connectionInfo) {
        // Do nothing but required by the interface
    }

    @Override
    public void onXplorerConnectionException(final Exception e) {
        // Do nothing but required by the interface
    }


    /**
     * This class defines a thread that periodically fetches data from the Xplorer database
     */
    private static class FetchRemoteFilesService implements GXPXplorerClientService {
        /**
         * Written by startService, pauseService and stopService from callers' threads, and read by
         * the polling loop on its own thread.
         */
        private RunStatus mThreadStatus = RunStatus.NOT_STARTED;
        private Context mApplicationContext;

        public FetchRemoteFilesService(final Context applicationContext) {
            mApplicationContext = applicationContext;
        }

        @Override
        public void run() {
            // Fetch the data from remote
            do {
                // While PAUSED the loop keeps sleeping without fetching; STOPPED ends it after the
                // current 30-second sleep. Each fetch goes through the singleton, so its results
                // reach the same ID set and receiver.
                if (mThreadStatus == RunStatus.STARTED) {
                    FilesMetadataPersister.getInstance(mApplicationContext).fetchRemoteFilesMetadata();
                }
                try {
                    // Wait 30 seconds before checking for changes again
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, e.toString());
                    // An interrupt marks the service STOPPED and leaves the loop at once.
                    mThreadStatus = RunStatus.STOPPED;
                    break;
                }
            } while (mThreadStatus != RunStatus.STOPPED);
        }

        @Override
        public RunStatus getRunStatus() {
            return mThreadStatus;
        }

        @Override
        public void pauseService() {
            mThreadStatus = RunStatus.PAUSED;
        }

        @Override
        public void setConnectionInfo(ConnectionInfo connectionInfo) {

        }

        @Override
        public void startService() {
            // A new polling thread is started only when the status is not already STARTED.
            if (mThreadStatus != RunStatus.STARTED) {
                mThreadStatus = RunStatus.STARTED;
                new Thread(this).start();
            }
        }

        @Override
        public void stopService() {
            mThreadStatus = RunStatus.STOPPED;
        }
    }

    /**
     * receiveFiles is called for every page, while removeFiles and updateDateTime are called only
     * after a fetch has seen all remote files.
     */
    public interface FilesMetadataReceiver {

        void receiveFiles(final List<FilesInfo> files);

        void updateDateTime(final Date newDateTime);

        void removeFiles(final List<FilesInfo> filesInfo);
    }

    public static final String FORMAT_TYPE_APPLICATION = "application";
    public static final String FORMAT_TYPE_TEXT = "text";
    public static final String FORMAT_TYPE_IMAGE = "image";
    public static final String FORMAT_TYPE_VIDEO = "video";
}
