/*
 * Static helper that gates the reporting list's album, camera and video buttons on runtime
 * permissions, launches the matching media intents through the ReportingManager singleton, and
 * shows upload progress to the user. The permission checks do not wait for the user: when
 * something is missing they start an asynchronous request and return false. The caller must then
 * resume the action from its permission-result callback, which receives the same request code.
 * showUploadStatus sends a success to a toast and hands any failure to a ReportingDialogManager.
 */
package com.valnera.gxp.mobile.reporting.controller;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valnera.gxp.mobile.coreui.view.toast.MultiMessageToast;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.UploadTask;
import com.valnera.gxp.mobile.reporting.model.manager.ReportingManager;

/**
 * Static helper holding the Android Activity functionality used by the ReportingListActivity class, so that the
 * ReportingListActivity is as flat as possible.
 */
public class ReportingActivityHelper
{
    /**
     * Tag for the warning logged when showUploadStatus receives a null task.
     */
    private static final String LOG_TAG = "ReportingActivityHelper";


    /**
     * Returns true only when every needed permission is already held. Otherwise it starts a
     * permission request with the given code and returns false at once, so the album action must
     * be resumed from onRequestPermissionsResult. The result is a boxed Boolean but is never null.
     */
    public static Boolean checkReadPermission(Activity activity, int permissionsRequestCode)
    {
        Boolean permissionStatus = true;
        // The permission set depends on the app's declared target SDK, not on the Android version
        // the device runs.
        int targetSDKVersion = activity.getApplicationInfo().targetSdkVersion;
        // Targets of 29 or lower need only external-storage read; newer targets also need the
        // media-location permission.
        if (targetSDKVersion <= 29)
        {
            if (ContextCompat.checkSelfPermission(activity,
                                                  READ_EXTERNAL_STORAGE) != PERMISSION_GRANTED)
            {
                String[] reportingPermission = {READ_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(activity, reportingPermission, permissionsRequestCode);
                permissionStatus = false;
            }
        }
        else
        {
            // Both permissions must be granted. If either is missing, both are requested, so the
            // callback gets two results in this order.
            if (!(ContextCompat.checkSelfPermission(activity, READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_MEDIA_LOCATION")
                    == PackageManager.PERMISSION_GRANTED))
            {
                String[] reportingPermissions = {READ_EXTERNAL_STORAGE, "android.permission.ACCESS_MEDIA_LOCATION"};
                ActivityCompat.requestPermissions(activity, reportingPermissions, permissionsRequestCode);
                permissionStatus = false;
            }
        }
        return permissionStatus;
    }

    /**
     * Same contract as checkReadPermission: true only when both permissions are held, otherwise a
     * request with the given code and false. Photo and video both use this check and differ only
     * in the request code passed in.
     */
    public static Boolean checkCameraPermission(Activity activity, int permissionsRequestCode)
    {
        Boolean permissionStatus = true;
        int targetSDKVersion = activity.getApplicationInfo().targetSdkVersion;
        // Older targets ask for storage write alongside the camera, while newer targets ask for
        // media location instead; either way, exactly two permissions are checked.
        if (targetSDKVersion <= 29)
        {
            if (!(ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity, WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED))
            {
                // The order matters because the callback reads the grant results at index 0 and
                // index 1.
                String[] reportingPermissions = {Manifest.permission.CAMERA, WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(activity, reportingPermissions, permissionsRequestCode);
                permissionStatus = false;
            }
        }
        else
        {
            if (!(ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_MEDIA_LOCATION")
                    == PackageManager.PERMISSION_GRANTED))
            {
                String[] reportingPermissions = {Manifest.permission.CAMERA, "android.permission.ACCESS_MEDIA_LOCATION"};
                ActivityCompat.requestPermissions(activity, reportingPermissions, permissionsRequestCode);
                permissionStatus = false;
            }
        }
        return permissionStatus;

    }

    /**
     * Click handler for the Album button.
     */
    public static void onAlbumButtonClick(Activity activity)
    {
        // The manager is fetched with the application context, but the intent is dispatched from
        // the activity, so its result comes back to that activity's onActivityResult.
        ReportingManager.getInstance(activity.getApplicationContext()).dispatchSelectImageIntent(activity);
    }

    /**
     * Click handler for the Camera button.
     */
    public static void onCameraButtonClick(Activity activity)
    {
        ReportingManager.getInstance(activity.getApplicationContext()).dispatchTakePictureIntent(activity);
    }

    /**
     * Click handler for the Video button.
     */
    public static void onVideoButtonClick(Activity activity)
    {
        ReportingManager.getInstance(activity.getApplicationContext()).dispatchTakeVideoIntent(activity);
    }


    /**
     * Displays the "Upload started" message to the user by using MultiMessageToast service. This will inform the user
     * that the GXPXplorer upload task has started running.
     *
     * @param context    - the context to be used when calling MultiMessageToast
     * @param uploadTask - GXPXplorer SDK UploadTask instance.
     */
    public static void showUploadStarted(Context context, UploadTask uploadTask)
    {
        // For example, an identifier of "img_01.jpg" gives "Starting upload of img_01.jpg".
        String message = String.format("Starting upload of %s", uploadTask.getIdentifier());

        MultiMessageToast multiMessageToast = MultiMessageToast.getInstance(context);
        multiMessageToast.showMessage(message);
    }


    /**
     * There are three outcomes. A null task only logs a warning and leaves the dialog manager
     * unused. A success shows a toast such as "img_01.jpg was uploaded successfully". Any failure
     * goes to the dialog manager together with the connectivity flag and the exception, which may
     * be null. dialogManager must be non-null on that failure path.
     */
    public static void showUploadStatus(Context context, ReportingDialogManager dialogManager, UploadTask uploadTask,
                                        boolean isSuccess, boolean isConnected, Exception exception)
    {
        if (uploadTask == null)
        {
            Log.w(LOG_TAG, "UploadTask is null in call to " + ReportingActivityHelper.class.getSimpleName()
                    + ".showUploadStatus");
        }
        else if (isSuccess)
        {
            String message = uploadTask.getIdentifier() + " was uploaded successfully";
            MultiMessageToast.getInstance(context).showMessage(message);
        }
        else
        {
            dialogManager.showDialogOnFileUpload(uploadTask, isConnected, exception);
        }
    }
}
