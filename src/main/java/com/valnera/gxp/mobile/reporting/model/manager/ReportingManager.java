package com.valnera.gxp.mobile.reporting.model.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.CoreUiGxpXplorerClient;
import com.valnera.gxp.mobile.coreui.view.toast.MultiMessageToast;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.client.GXPXplorerClient;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.client.GXPXplorerClientFactory;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.UploadTask;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXPlorerTokenListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerBroadcastReceiver;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerUploadEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.HTTPSHelper;
import com.valnera.gxp.mobile.reporting.R;
import com.valnera.gxp.mobile.reporting.model.media.GalleryHelper;
import com.valnera.gxp.mobile.reporting.model.media.MediaLocation;
import com.valnera.gxp.mobile.reporting.model.media.MediaTypes;
import com.valnera.gxp.mobile.reporting.model.upload.UploadTaskExecutor;
import com.valnera.gxp.mobile.reporting.rdbms.UploadQueueAccessor;
import com.valnera.gxp.mobile.reporting.view.textview.MediaTitleEditText;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handles capturing or selecting media and queuing its upload to the GXP servers.
 *
 */
public class ReportingManager
{
    private static final String LOG_TAG = "ReportingManager";
    private Context mApplicationContext;
    private static ReportingManager mInstance;
    private GXPXplorerClient mGXPXplorerClient;
    private MediaLocation mMediaLocation;
    private UploadTaskExecutor mUploadTaskExecutor;

    /**
     * ReportingManager constructor.
     * @param applicationContext
     */
    public ReportingManager(final Context applicationContext)
    {
        mApplicationContext = applicationContext;

        // The client is built before the executor because initUploadTaskExecutor hands this client
        // to the executor.
        mGXPXplorerClient = initGXPXplorerClient(applicationContext);
        mMediaLocation = new MediaLocation();
        mUploadTaskExecutor = initUploadTaskExecutor(applicationContext, mGXPXplorerClient);
    }

    /**
     * getInstance static method to get singleton instance.
     */
    public static synchronized ReportingManager getInstance(final Context context)
    {
        if (mInstance == null)
        {
            // Only the context from the first call is kept. Later calls return the same instance
            // whatever context they pass, so the stored context, client and executor all come from
            // that first call.
            mInstance = new ReportingManager(context);
        }
        return mInstance;
    }

    /**
     * createTempFile inserts random digits between prefix and suffix, so two captures in the same
     * second still get distinct names, for example JPEG_yyyyMMdd_HHmmss_<digits>.jpg.
     */
    private File createImageFile(MediaLocation value) throws IOException, SecurityException
    {
        // SimpleDateFormat uses the device's default locale and time zone for the timestamp.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) , "Camera");
        if (!storageDir.exists())
        {
            // mkdir creates only the last directory level and its result is ignored. If the
            // directory still does not exist, createTempFile throws IOException, which callers
            // report as a save error.
            storageDir.mkdir();
        }
        File image = File.createTempFile(imageFileName,  /* prefix */
                                         ".jpg",         /* suffix */
                                         storageDir      /* directory */);

        // Save a file: path for use with ACTION_VIEW intents
        String path = "file:" + image.getAbsolutePath();
        // The stored path keeps the "file:" prefix, and this is the string that
        // onReportingMenuResult later passes to the gallery helper.
        value.setImagePath(path);
        return image;
    }

    /**
     * Generate a location for the new video file that it can be saved
     * @param value The MediaLocation to update with the video file path
     * @return a file with the path of the new video file
     * @throws IOException
     * @throws SecurityException
     */
    private File createVideoFile(MediaLocation value) throws IOException, SecurityException
    {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String videoFileName = "MP4_" + timeStamp + "_";

        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) , "Camera");
        if (!storageDir.exists())
        {
            storageDir.mkdir();
        }
        File image = File.createTempFile(videoFileName,  /* prefix */
                ".mp4",         /* suffix */
                storageDir      /* directory */);

        // Save a file: path for use with ACTION_VIEW intents
        String path = "file:" + image.getAbsolutePath();
        value.setVideoPath(path);
        return image;
    }

    /**
     * Open the device's camera application through the callback to take a picture
     *
     * @param parentActivity The current presented activity from the main menu
     */
    public void dispatchTakePictureIntent(Activity parentActivity)
    {
        PackageManager packageManager = parentActivity.getPackageManager();

        // FEATURE_CAMERA_ANY is true for any front, back or external camera.
        if(!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
        {
            MultiMessageToast.getInstance(mApplicationContext)
                    .showMessage("This device does not have a camera.");
            return;
        }

        // If no activity can handle the intent, the method returns without a message.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(packageManager) != null)
        {
            // Create the File where the photo should go
            try
            {
                // The capture path is stored in the shared mMediaLocation before the camera
                // starts, so onReportingMenuResult can read it back when the result arrives.
                // Dispatching another capture before that result replaces the stored path.
                File photoFile = createImageFile(mMediaLocation);
                // Continue only if the File was successfully created
                Uri photoURI = FileProvider.getUriForFile(parentActivity.getApplicationContext(),
                                                          "com.valnera.gxp.mobile.onscene.provider",
                                                          photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                           photoURI);
                // Activate the camera, but return the result to this activity
                parentActivity.startActivityForResult(takePictureIntent, MediaTypes.TAKE_PHOTO_REQUEST.getValue());
            }
            catch (IOException saveError)
            {
                Log.e(LOG_TAG, "There was a problem saving the photo...: " + saveError.getMessage());

                MultiMessageToast.getInstance(mApplicationContext)
                        .showMessage("There was a problem saving the photo...");
            }
            catch (SecurityException securityError)
            {
                Log.e(LOG_TAG, "There was a problem opening Camera feature: " + securityError.getMessage());

                MultiMessageToast.getInstance(mApplicationContext)
                        .showMessage("There was a problem opening Camera feature.");
            }
        }
    }

    /**
     * Open the device's camera application through the callback to take a video.
     * The camera activity is passed a reference to a file to save the video to.
     * Is compatible with Android 7.0
     *
     * @param parentActivity The current presented activity from the main menu
     */
    public void dispatchTakeVideoIntent(Activity parentActivity)
    {

        PackageManager packageManager = parentActivity.getPackageManager();

        if(!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
        {
            MultiMessageToast.getInstance(mApplicationContext)
                    .showMessage("This device does not have a camera.");
            return;
        }

        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takeVideoIntent.resolveActivity(packageManager) != null)
        {
            try
            {

                // From Android 7.0, passing a file: URI to another app throws
                // FileUriExposedException, so newer devices get a content URI from FileProvider
                // and older ones get a plain file URI.
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    File videoFile = createVideoFile(mMediaLocation);
                    // Continue only if the File was successfully created
                    Uri videoURI = FileProvider.getUriForFile(parentActivity.getApplicationContext(),
                            "com.valnera.gxp.mobile.onscene.provider",
                            videoFile);

                    takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                             videoURI);
                    // Activate the camera, but return the result to this activity
                    parentActivity.startActivityForResult(takeVideoIntent, MediaTypes.TAKE_VIDEO_REQUEST.getValue());
                }
                else
                {
                    File photoFile = createVideoFile(mMediaLocation);
                    // Continue only if the File was successfully created
                    if (photoFile != null)
                    {
                        Uri pictureFileUri = Uri.fromFile(photoFile);
                        // The image URI is set even for a video, because the EXTRA_OUTPUT below is
                        // read back from it.
                        mMediaLocation.setImageURI(pictureFileUri);
                        // On this branch the stored video path comes from Uri.getPath() and has no
                        // "file:" prefix, unlike the path createVideoFile stores.
                        mMediaLocation.setVideoPath(pictureFileUri.getPath());
                        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mMediaLocation.getImageURI());
                        // Activate the camera, but return the result to this activity
                        parentActivity.startActivityForResult(takeVideoIntent, MediaTypes.TAKE_VIDEO_REQUEST.getValue());
                    }
                }
            }
            catch (IOException saveError)
            {
                Log.e(LOG_TAG, "There was a problem saving the photo...: " + saveError.getMessage());

                MultiMessageToast.getInstance(mApplicationContext)
                        .showMessage("There was a problem saving the photo...");
            }
            catch (SecurityException securityError)
            {
                Log.e(LOG_TAG, "There was a problem opening Camera feature: " + securityError.getMessage());

                MultiMessageToast.getInstance(mApplicationContext)
                        .showMessage("There was a problem opening Camera feature.");
            }
        }
    }

    /**
     * Open the gallery application for the user to select a photo from their own library.
     *
     * @param parentActivity The current presented activity from the main menu
     */
    public void dispatchSelectImageIntent(Activity parentActivity)
    {
        String[] extraMimeTypes = new String[] {"image/*", "video/*"};
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, extraMimeTypes);
        parentActivity.startActivityForResult(intent, MediaTypes.SELECT_PHOTO_REQUEST.getValue());
    }

    /**
     * This allows the reporting manager to maintain a reference to the image path that was received
     * from calling the dispatchTakePictureIntent method. Both the report activity classes should
     * have access to this
     *
     * @return returns a reference to the image path value received in the local folder.
     */
    public MediaLocation getMediaLocation()
    {
        return this.mMediaLocation;
    }

    /**
     *
     * @return Current upload task that is being uploaded to GXP servers
     */
    public UploadTask getUploadInProgress()
    {
        return mUploadTaskExecutor.getUploadInProgress();
    }

    /**
     *  Create the GXPXplorerClient to connect to the GXP servers,
     *  and any other listeners that may be required
     * @param context
     */
    private static GXPXplorerClient initGXPXplorerClient(final Context context)
    {
        // Get the API token manager, and set it up to be refreshed when need be
        TokenManager tokenManager = TokenManager.getInstance(context);

        //Set up the GXPXplorerClient connection to the API and fetch initial data
        GXPXplorerClient gxpXplorerClient = GXPXplorerClientFactory.buildClient(tokenManager);
        // The cast on the next line picks the connection-listener overload, so the client is
        // registered for both kinds of broadcast event.
        GXPXplorerBroadcastReceiver.register(gxpXplorerClient);
        GXPXplorerBroadcastReceiver.register((GXPXplorerConnectionEventListener) gxpXplorerClient);
        tokenManager.register((GXPXPlorerTokenListener) gxpXplorerClient);
        // Connection info is read from preferences only here, when the client is built.
        gxpXplorerClient.setConnectionInfo(CoreUiUserPreferences.getInstance(context).buildConnectionInfo(context));

        return gxpXplorerClient;
    }

    /**
     * Create the upload executor and register it for connection and upload events.
     * @param context
     * @param gxpXplorerClient
     */
    private static UploadTaskExecutor initUploadTaskExecutor(final Context context, final GXPXplorerClient gxpXplorerClient)
    {
        UploadTaskExecutor uploadExecutor = new UploadTaskExecutor();
        uploadExecutor = new UploadTaskExecutor();
        uploadExecutor.setApplicationContext(context);
        uploadExecutor.setGXPXplorerClient(gxpXplorerClient);
        uploadExecutor.setUploadQueueAccessor(new UploadQueueAccessor());
        // The casts pick each register overload, so the executor receives both connection and
        // upload events.
        GXPXplorerBroadcastReceiver.register((GXPXplorerConnectionEventListener) uploadExecutor);
        GXPXplorerBroadcastReceiver.register((GXPXplorerUploadEventListener) uploadExecutor);

        return uploadExecutor;
    }

    /**
     * Checks whether the request code belongs to one of the reporting menu requests
     * @param requestCode
     */
    public static boolean isReportingMenuRequest(int requestCode)
    {
        // Routing depends on these three request codes differing from each other and from any
        // other request code the calling activity uses.
        return (requestCode == MediaTypes.TAKE_PHOTO_REQUEST.getValue()
                || requestCode == MediaTypes.TAKE_VIDEO_REQUEST.getValue()
                || requestCode == MediaTypes.SELECT_PHOTO_REQUEST.getValue());
    }

    /**
     * Notifies the user if the upload task that has been queued is delayed by bad connection
     * @param context
     * @param taskIdentifier
     */
    public static void notifyIfUploadDelayed(final Context context, final String taskIdentifier)
    {
        // 0 means nothing to report. Generated resource ids are never 0, so any id set below
        // passes the check further down.
        int errorMessageResourceId = 0;

        try
        {
            // This throws SocketException when there is no Internet connection. The GXP connection
            // check is then skipped, and the Internet message takes priority.
            HTTPSHelper.validateInternetConnectivity(context);
            if (!(CoreUiGxpXplorerClient.getInstance(context).isConnected(DataSource.GXP_XPLORER)))
            {
                errorMessageResourceId = R.string.upload_delay_message_gxp_xpl_connection;
            }
        }
        catch (SocketException noInternetError)
        {
            // There is no Internet at all, notify user and return
            errorMessageResourceId = R.string.upload_delay_message_internet_connectivity;
        }

        if (errorMessageResourceId > 0)
        {
            // The message resource is expected to hold one format placeholder, which receives the
            // task identifier.
            final String message = String.format(context.getResources().getString(errorMessageResourceId), taskIdentifier);

            // Notify user of error
            MultiMessageToast.getInstance(context)
                    .showMessage(message);
        }
    }

    /**
     * Handles the result of a reporting menu request in a central location
     *
     * @param resultCode The result code returned by the started activity
     * @param data       The data received back from opening a selector activity
     * @return the reporting intent, or null if there is none
     */
    public Intent onReportingMenuResult(Activity activity, Class<?> targetActivityClass, int requestCode, int resultCode, Intent data, Location location)
    {
        // The result stays null for any result other than OK and for unknown request codes.
        Intent reportingIntent = null;
        MediaLocation mediaLocation = getMediaLocation();

        // A cancelled photo capture is only logged, and the file made by createImageFile is kept
        // on disk.
        if (resultCode == Activity.RESULT_OK)
        {
            if(requestCode == MediaTypes.TAKE_PHOTO_REQUEST.getValue())
            {
                // Update the gallery with the selected photo and return an intent
                reportingIntent = GalleryHelper.addPhotoToGallery(activity,
                                                                  targetActivityClass,
                                                                  mediaLocation.getImagePath(),
                                                                  location);
            }
            else if(requestCode == MediaTypes.TAKE_VIDEO_REQUEST.getValue())
            {
                // Update the gallery with the selected video and return an intent
                reportingIntent = GalleryHelper.addVideoToGallery(activity,
                                                                  targetActivityClass,
                                                                  mediaLocation.getVideoPath(),
                                                                  location);
            }
            else if(requestCode == MediaTypes.SELECT_PHOTO_REQUEST.getValue())
            {
                // Process the photo or video returned from the gallery and return their intent
                reportingIntent = GalleryHelper.selectMediaFromGallery(activity,
                                                                       targetActivityClass, data, location);
            }
        }
        else if (resultCode == Activity.RESULT_CANCELED && requestCode == MediaTypes.TAKE_PHOTO_REQUEST.getValue())
        {
            // Need to do cleanup if user cancels taking a photo
            Log.d(LOG_TAG, ("Video request was cancelled will need to cleanup file"));
        }

        return reportingIntent;
    }

    /**
     * When a file has been identified and saved to the local storage, this method
     * takes that identifier fo the local path and executes the upload as a separate thread task
     *
     * @param activity - Activity reference for finding the report edit text
     * @return True if validation and upload has been executed successfully
     */
    public boolean upload(Activity activity, MediaTitleEditText identifierPathView, UploadTask uploadTask)
    {
        String uploadIdentifier = identifierPathView.getText().toString();
        // The activity must contain an EditText with id upload_description; without it
        // findViewById returns null and this line throws NullPointerException.
        String uploadDescription = ((EditText) activity.findViewById(R.id.upload_description)).getText().toString();
        boolean validated = false;
        int toastMessageResource = 0;

        // If the title passed validation but the check still failed, it must be empty; otherwise
        // it holds illegal characters.
        if (uploadIdentifier.isEmpty() || !identifierPathView.isTitleValidated())
        {
            toastMessageResource = (identifierPathView.isTitleValidated() ? R.string.title_error_empty : R.string.title_error_illegal_characters);
        }
        else
        {
            validated = true;
            uploadTask.setIdentifier(uploadIdentifier);
            uploadTask.setDescription(uploadDescription);
            upload(uploadTask);

            // The identifier is read back from the task after queuing, so the delay message shows
            // the identifier the task now holds.
            uploadIdentifier = uploadTask.getIdentifier();
            notifyIfUploadDelayed(mApplicationContext, uploadIdentifier);
        }

        if (toastMessageResource > 0)
        {
            final String message = activity.getResources().getString(toastMessageResource);

            // Notify user of error
            MultiMessageToast.getInstance(mApplicationContext)
                    .showMessage(message, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 180);
        }

        return validated;
    }

    /**
     * Trigger the uploading of the instantiated task, we have this in a separate
     * method so that it can be used without rebuilding the types of media
     * information that has been collected.
     */
    public void upload(UploadTask uploadTask)
    {
        // Used directly when identifier and description are already on the task, which skips the
        // title validation in the overload above.
        mUploadTaskExecutor.execute(uploadTask);
    }
}
