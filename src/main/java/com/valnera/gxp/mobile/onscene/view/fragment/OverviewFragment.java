/*
 * Shows a preview of the file described by the "fileInfo" parcelable in the host activity's
 * intent, as an image, a plain video or an HLS stream. onCreateView reads that info, wires the
 * download button and builds a cache path of the form root/uniqueId/overview/name. A non-HLS file
 * already at that path is shown at once; otherwise a DownloadTask fetches it on a background
 * thread and reports back through the FileOverivewDownloadEventListener callbacks, which fill the
 * views or show placeholders. For HLS items the ExoPlayer is built in onCreateView before any
 * download, receives the cached manifest in populateImageView, follows onResume and onPause, and
 * is released on error or in onDestroy.
 */
package com.valnera.gxp.mobile.onscene.view.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.valnera.gxp.mobile.coreui.model.files.FilesInfo;
import com.valnera.gxp.mobile.coreui.model.files.LocalFileDirectoryFactory;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.utils.StreamUtils;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.HLSManifestResponseBody;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.Primary;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.ExceptionExtractor;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.ServiceGenerator;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.ThumbnailClient;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.view.listener.DownloadFileOnClickListener;
import com.valnera.gxp.mobile.onscene.view.listener.FileOverivewDownloadEventListener;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class OverviewFragment extends Fragment implements FileOverivewDownloadEventListener {

    private static final String LOG_TAG = OverviewFragment.class.getSimpleName();
    /**
     * Local name used for every HLS item's manifest in place of the file's own name, so an HLS
     * overview is cached as .../overview/manifest.m3u8.
     */
    private static final String HLS_MANIFEST_FILE_NAME = "manifest.m3u8";

    /**
     * Metadata copied from the intent's FilesInfo; the fields stay null or zero when the intent
     * carries no info.
     */
    private String mFileName;
    private String mFileResource;
    private String mHLSVideoAdaptiveStreamingURI;
    private String mPublishedOverview;
    private long mFileSize;
    private String mFileFormat;
    private String mUniqueId;

    private View mRootView;
    private ProgressBar mProgressBar;
    private ImageView mImageView;
    private VideoView mVideoView;
    private PlayerView mHLSVideoView;
    /**
     * Non-null only from initExoPlayer until releasePlayer, and only built for HLS items.
     */
    private SimpleExoPlayer mExoPlayer = null;

    private boolean mIsHLSFileFormat;
    /**
     * Playback state filled by releasePlayer and reset by initExoPlayer.
     */
    private boolean mPlayWhenReady = true;
    private int mCurrentWindow = 0;
    private long mPlaybackPosition = 0L;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mRootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_overview, container, false);
        mProgressBar = mRootView.findViewById(R.id.overview_download_progress_bar);
        // The bar stays visible until populateImageView or showPlaceHolders hides it.
        if (null != mProgressBar) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        mImageView = mRootView.findViewById(R.id.id_files_overview_image);
        mVideoView = mRootView.findViewById(R.id.id_files_overview_video);
        mHLSVideoView = mRootView.findViewById(R.id.id_files_hls_overview_video);
        final Intent intent = getActivity().getIntent();
        if (null != intent) {
            final FilesInfo info = intent.getParcelableExtra("fileInfo");
            if (null != info) {
                ((TextView) mRootView.findViewById(R.id.fileDescription)).setText(info.getDescription());
                ((TextView) mRootView.findViewById(R.id.fileDateTimeCreated)).setText(info.getFormattedDateTime());
                ((TextView) mRootView.findViewById(R.id.fileCreatedBy)).setText("by " + info.getCreator());
                mFileName = info.getName();
                mFileResource = info.getResource();
                mPublishedOverview = info.getPublishedOverview();
                mUniqueId = info.getUniqueId();
                mFileSize = info.getFileSize();
                mFileFormat = info.getFileFormat();
                mHLSVideoAdaptiveStreamingURI = info.getAdaptiveStreamingURI();
                // A non-empty adaptive streaming URI is the only thing that marks an item as HLS.
                // The player has to exist before the download completes, because populateImageView
                // hands the manifest straight to mExoPlayer.
                if (null != mHLSVideoAdaptiveStreamingURI && !mHLSVideoAdaptiveStreamingURI.isEmpty()) {
                    mIsHLSFileFormat = true;
                    initExoPlayer();
                }
            }

        }

        ImageButton downloadButton = (ImageButton) mRootView.findViewById(R.id.downloadFileButton);
        // Built from the fields as read above, so without file info the listener receives null
        // values and a zero size.
        downloadButton.setOnClickListener(new DownloadFileOnClickListener(
                getActivity(), mFileName, mFileSize, mFileResource, mFileFormat, mUniqueId));

        File outputFile = null;
        // HLS items are looked up under the manifest name and all others under the file name,
        // matching the names DownloadTask writes.
        if (mIsHLSFileFormat) {
            outputFile = createOutPutFilePath(mUniqueId, HLS_MANIFEST_FILE_NAME, getActivity().getApplicationContext());
        } else {
            outputFile = createOutPutFilePath(mUniqueId, mFileName, getActivity().getApplicationContext());
        }

        if (null != outputFile) {
            // Only non-HLS files are reused from the cache; an HLS item always goes through
            // DownloadTask, so its manifest is requested and rewritten each time the view is
            // created.
            if (outputFile.exists() && !mIsHLSFileFormat) {
                populateImageView(mFileFormat, mIsHLSFileFormat, outputFile);
            } else {
                final DownloadTask downloadOverviewTask = new DownloadTask(mPublishedOverview, mUniqueId, mFileName,
                        mHLSVideoAdaptiveStreamingURI, mFileResource, getActivity().getApplicationContext(), mFileFormat, OverviewFragment.this);
                downloadOverviewTask.execute();
            }
        } else {
            // A null path means there is no cache root, the path left the cache directory, or
            // building it threw.
            OnSceneActivityHelper.showToast(getActivity(), "Error downloading overview");
            showPlaceHolders(mFileFormat);
        }
        return mRootView;
    }

    /**
     * Limits track selection to standard-definition video and prepares the player with no media
     * item; populateImageView sets the manifest later and starts playback.
     */
    public void initExoPlayer() {
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(getActivity());
        trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoSizeSd());
        mPlayWhenReady = true;
        mCurrentWindow = 0;
        mPlaybackPosition = 0;

        mExoPlayer = new SimpleExoPlayer.Builder(getActivity())
                .setTrackSelector(trackSelector)
                .build();

        mExoPlayer.setPlayWhenReady(mPlayWhenReady);
        mExoPlayer.seekTo(mCurrentWindow, mPlaybackPosition);
        mExoPlayer.prepare();

        // Playback errors are only logged here and never reach onFileOverviewDownloadError, so the
        // HLS view stays visible.
        mExoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.d(LOG_TAG, "HLS ERROR!");
            }
        });
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null for non-HLS items and after a release.
        if (mExoPlayer != null) {
            mExoPlayer.play();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mExoPlayer != null) {
            mExoPlayer.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the player when the fragment is destroyed, whether or not a download is still
        // running.
        releasePlayer();
    }

    /**
     * Declared static, so the task holds no implicit reference to the fragment; it still holds the
     * fragment as its listener, which is why both callbacks check isAdded.
     */
    private static class DownloadTask extends AsyncTask<Void, Void, Object> {
        private String mPublishedOverview;
        private String mUniqueId;
        private Context mApplicationContext;
        private String mFileName;
        /**
         * Set by downloadURL only when a file was written, then read by publishHLSManifestSync and
         * onPostExecute.
         */
        private File mOverviewFile;
        private FileOverivewDownloadEventListener mFileDownloadEventListener;
        private boolean mIsHLSFormat = false;
        private String mFileFormat;
        private String mHLSAdaptiveStreamURI;
        private String mFileResource;

        public DownloadTask(final String mPublishedOverview, final String mUniqueId, final String mFileName,
                            final String hlsAdaptiveStreamURI, final String mFileResource, final Context mContext,
                            final String fileFormat, final FileOverivewDownloadEventListener fileEventListener) {
            this.mPublishedOverview = mPublishedOverview;
            this.mUniqueId = mUniqueId;
            this.mFileName = mFileName;
            this.mHLSAdaptiveStreamURI = hlsAdaptiveStreamURI;
            this.mFileResource = mFileResource;
            this.mFileFormat = fileFormat;
            this.mFileDownloadEventListener = fileEventListener;
            this.mApplicationContext = mContext;

            // Same HLS test as onCreateView, so the task and the fragment agree on the format.
            if (null != hlsAdaptiveStreamURI && !hlsAdaptiveStreamURI.isEmpty()) {
                mIsHLSFormat = true;
            } else {
                mIsHLSFormat = false;
            }
        }

        @Override
        protected Object doInBackground(final Void... params) {
            boolean success = false;
            // HLS items first publish the manifest through the API and then download its first
            // primary; other items download the published overview URL directly.
            if (mIsHLSFormat) {
                //The overview file is an .m3u8 HLS format
                //Need to GET the hls manifest descriptor file
                success = publishHLSManifestSync();
            } else {
                success = downloadURL(mPublishedOverview);
            }
            return success;
        }

        @Override
        protected void onPostExecute(final Object result) {
            super.onPostExecute(result);

            // onPostExecute runs on the main thread; a false result sends the error callback.
            if (result instanceof Boolean && (boolean) result) {
                if (mFileDownloadEventListener != null) {
                    mFileDownloadEventListener.onFileOverviewDownloadComplete(mFileFormat, mIsHLSFormat, mOverviewFile);
                }
            } else {
                if (mFileDownloadEventListener != null) {
                    mFileDownloadEventListener.onFileOverviewDownloadError(mFileFormat);
                }
            }
        }

        /**
         * Copies the URL's stream into the cache path in 1 KB chunks and reports success only if a
         * regular file exists afterwards. The loop stops at end of stream, where read returns -1.
         */
        private boolean downloadURL(final String stringURL) {
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            File outFile = null;
            boolean success = false;
            try {
                // An HLS primary is saved under the manifest name, the same path onCreateView
                // checks.
                if (mIsHLSFormat) {
                    outFile = createOutPutFilePath(mUniqueId, HLS_MANIFEST_FILE_NAME, mApplicationContext);
                } else {
                    outFile = createOutPutFilePath(mUniqueId, mFileName, mApplicationContext);
                }
                if (outFile != null) {
                    // The output file is created and truncated before the connection opens, so a
                    // failed connection leaves an empty file that the catch block removes.
                    outputStream = new FileOutputStream(outFile);
                    inputStream = new URL(stringURL).openStream();
                    byte[] data = new byte[1024];
                    int count;
                    while ((count = inputStream.read(data)) > 0) {
                        outputStream.write(data, 0, count);
                    }
                    if (outFile.exists() && outFile.isFile()) {
                        success = true;
                    }
                    if (success) {
                        mOverviewFile = outFile;
                    } else {
                        mOverviewFile = null;
                    }

                }
            } catch (final IOException e) {
                Log.e(LOG_TAG, e.toString());
                // Deleting the partial file keeps the next onCreateView from showing a truncated
                // non-HLS file as if it were cached.
                if (outFile != null && outFile.exists()) {
                    if (!outFile.delete()) {
                        Log.e(LOG_TAG, "Failed to delete " + outFile.getPath());
                    }
                }
            } finally {
                // Both streams are closed on success and on failure, the output first.
                StreamUtils.close(outputStream);
                StreamUtils.close(inputStream);
            }
            return success;
        }

        /**
         * Blocking network call, used only from doInBackground. It asks the server to publish an
         * HLS manifest and then downloads the file the response points to.
         */
        private boolean publishHLSManifestSync() {
            boolean success = false;
            final TokenManager tokenManager = TokenManager.getInstance(mApplicationContext);
            final String token = tokenManager.getToken();
            final ConnectionInfo connectionInfo = tokenManager.getConnectionInfo();
            final String version = mApplicationContext.getResources().getString(R.string.gxp_xplorer_api_version);
            final String baseUrl = connectionInfo.getXplorerUrl();
            // The service base is the Xplorer URL followed by /api/v, the version string from
            // resources and a slash; for example, version 3 gives .../api/v3/.
            final ThumbnailClient service = ServiceGenerator.createService(ThumbnailClient.class, baseUrl + "/api/v" + version + "/");
            final List<String> headers = new ArrayList<>();
            // The token is sent as the single entry of the header list.
            headers.add(token);
            final Call<HLSManifestResponseBody> call = service.getHLSManifest(mFileResource,
                    mHLSAdaptiveStreamURI, headers);
            try {
                Response<HLSManifestResponseBody> response = call.execute();
                if (response.isSuccessful()) {
                    Log.d(LOG_TAG, "Sucessfully published HLS manifest");
                    success = true;
                    if (response != null && response.body() != null) {
                        HLSManifestResponseBody hlsManifestResp = response.body();
                        if (hlsManifestResp != null) {
                            List<Primary> primaries = hlsManifestResp.getPrimaries();
                            if (!primaries.isEmpty()) {
                                // Only the first primary is downloaded and any others are ignored.
                                Primary primary = primaries.get(0);
                                // The download result replaces the earlier true, so a failed
                                // download makes the whole call fail.
                                success = downloadURL(primary.getFileUri());
                            }
                        }

                    }
                } else {
                    if (response != null) {
                        int code = response.code();
                        // The error body is turned into an exception only for logging; success
                        // stays false.
                        Exception exception = ExceptionExtractor.extract(response.errorBody());

                        Log.e(LOG_TAG, "HLS manifest download failed with status code " + code);
                        Log.e(LOG_TAG, "HLS manifest download failed with exception " + exception.getMessage());
                    } else {
                        success = true;
                    }
                }
            } catch (final IOException e) {
                // A network or I/O failure from execute leaves success false, which leads to the
                // error callback.
                Log.e(LOG_TAG, "Caught exception " + e.getMessage());
            }
            // A published manifest with no primary to download leaves no overview file to show.
            return success && mOverviewFile != null;
        }
    }

    /**
     * Builds the canonical cache root, then uniqueId, then overview, then fileName; for example,
     * root /c with id abc and name a.jpg gives /c/abc/overview/a.jpg. It returns null when there
     * is no root, when either part escapes its parent (an id of ../x resolves outside /c), or on
     * any exception. As a side effect it creates the overview directory; a failed mkdirs is only
     * logged and the file is still returned.
     */
    private static File createOutPutFilePath(final String uniqueId, final String fileName, final Context context) {
        File returnOutfile = null;
        try {
            final File rootStorePoint = LocalFileDirectoryFactory.getLocalCacheDirectory(context, DataSource.GXP_XPLORER);
            if (rootStorePoint != null) {
                final String rootPath = rootStorePoint.getCanonicalPath();
                String outputPath = rootPath +
                        System.getProperty("file.separator") +
                        uniqueId +
                        System.getProperty("file.separator") +
                        "overview";
                final File outputDirectory = new File(outputPath);
                final File outputFile = new File(outputPath + System.getProperty("file.separator") + fileName);

                // Two checks are needed because uniqueId can move the directory out of the root
                // and fileName can move the file out of the directory.
                if (isWithinDirectory(rootPath, outputDirectory)
                        && isWithinDirectory(outputDirectory.getCanonicalPath(), outputFile)) {
                    if (!outputDirectory.exists()) {
                        if (!outputDirectory.mkdirs()) {
                            Log.e(LOG_TAG, "Failed to create " + outputDirectory);
                        }
                    }
                    returnOutfile = outputFile;
                } else {
                    Log.e(LOG_TAG, "Overview path is outside the cache directory");
                }

            }
        } catch (final Exception e) {
            // Catches the IOException from getCanonicalPath along with any other failure, and
            // returns null.
            Log.e(LOG_TAG, "Caught exception " + e.getMessage());
        }
        return returnOutfile;
    }

    /**
     * Compares canonical paths with a trailing separator added to the base, so /c/abc does not
     * count as inside /c/ab; for example, /c/abcd/x fails the test against /c/abc because it lacks
     * the /c/abc/ prefix.
     */
    private static boolean isWithinDirectory(final String basePath, final File file) throws IOException {
        final String path = file.getCanonicalPath();
        return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    @Override
    public void onFileOverviewDownloadComplete(String fileFormat, final boolean isHLSFormat, File outputFile) {
        // A download that ends after the user left the screen has no views or player to fill.
        if (!isAdded()) {
            return;
        }
        populateImageView(fileFormat, isHLSFormat, outputFile);
    }

    @Override
    public void onFileOverviewDownloadError(String fileFormat) {
        if (!isAdded()) {
            return;
        }
        // The placeholder replaces the progress bar, and the player is released because no
        // manifest will arrive for it.
        showPlaceHolders(fileFormat);
        final String message = getResources().getString(R.string.error_downloading_overview);
        OnSceneActivityHelper.showToast(getActivity(), message);
        releasePlayer();
    }

    /**
     * Saves position, window and play-when-ready before releasing; the saved values are reset by
     * initExoPlayer if a new player is built.
     */
    private void releasePlayer() {
        if (mExoPlayer != null) {
            mPlaybackPosition = mExoPlayer.getCurrentPosition();
            mCurrentWindow = mExoPlayer.getCurrentWindowIndex();
            mPlayWhenReady = mExoPlayer.getPlayWhenReady();
            mExoPlayer.release();
            mExoPlayer = null;
        }
    }

    /**
     * Picks the view by substring: a fileFormat containing "image" or "video", such as image/png.
     * Any other format only hides the progress bar, and fileFormat must be non-null.
     */
    private void populateImageView(String fileFormat, final boolean isHLSFormat, File outputFile) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        if (fileFormat.contains("image")) {
            mVideoView.setVisibility(View.GONE);
            mHLSVideoView.setVisibility(View.GONE);
            mImageView.setVisibility(View.VISIBLE);
            // decodeFile returns null for an unreadable file, and setting a null bitmap leaves the
            // image view empty.
            final Bitmap bm = BitmapFactory.decodeFile(outputFile.getAbsolutePath());
            mImageView.setImageBitmap(bm);
        } else if (fileFormat.contains("video")) {
            mImageView.setVisibility(View.GONE);
            // The isHLSFormat flag and mExoPlayer come from the same URI test, so the HLS branch
            // runs only when onCreateView built a player and no error has released it.
            if (!isHLSFormat) {
                mHLSVideoView.setVisibility(View.GONE);
                mVideoView.setVisibility(View.VISIBLE);
                mVideoView.setVideoPath(outputFile.getAbsolutePath());
                // The controller is anchored to the video view so its playback controls appear
                // over it.
                MediaController mediaController = new MediaController(getActivity());
                mediaController.setAnchorView(mVideoView);
                mVideoView.setMediaController(mediaController);
                mVideoView.start();
            } else {
                mVideoView.setVisibility(View.GONE);
                mHLSVideoView.setVisibility(View.VISIBLE);
                MediaItem mediaItem = new MediaItem.Builder()
                        .setUri(Uri.fromFile(outputFile))
                        .setMimeType(MimeTypes.APPLICATION_M3U8)
                        .build();
                mHLSVideoView.setPlayer(mExoPlayer);
                mExoPlayer.setMediaItem(mediaItem);
                mExoPlayer.play();
            }
        }
    }

    private void showPlaceHolders(final String fileFormat) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        // For formats that are neither image nor video, the image view is shown with no new bitmap
        // set.
        Bitmap returnBitmap = null;
        mImageView.setVisibility(View.VISIBLE);
        mVideoView.setVisibility(View.GONE);
        mHLSVideoView.setVisibility(View.GONE);
        if (fileFormat.contains("image")) {
            returnBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.baseline_image_black_48);
        } else if (fileFormat.contains("video")) {
            returnBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.baseline_movie_black_48);
        }
        if (returnBitmap != null) {
            // Resource bitmaps may be immutable, and a Canvas needs a mutable bitmap to draw into.
            Bitmap mutableBitmap = returnBitmap.copy(returnBitmap.getConfig(), true);
            mutableBitmap.isMutable();
            final Paint myPaint = new Paint();
            final Canvas myCanvas = new Canvas(mutableBitmap);
            myCanvas.drawBitmap(mutableBitmap, 0, 0, myPaint);
            // SRC_ATOP paints white only over the icon's opaque pixels, so the transparent
            // background stays transparent.
            myCanvas.drawColor(getActivity().getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            mImageView.setImageBitmap(mutableBitmap);
        }
    }
}
