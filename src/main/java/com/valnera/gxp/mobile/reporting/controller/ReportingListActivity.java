/*
 * Activity that offers album, camera and video buttons. Each button is gated on runtime
 * permissions and then launches a media intent whose result returns in onActivityResult. A
 * successful result is held in three fields while the current location is fetched asynchronously.
 * onComplete then passes the stored result, the location or null, and ReportingFormActivity as the
 * target class to ReportingManager, and this activity finishes. Between onCreate and onDestroy it
 * also receives upload broadcasts, but it shows toasts or dialogs only while in the foreground, as
 * tracked by onResume and onPause.
 */
package com.valnera.gxp.mobile.reporting.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.coreui.model.location.CurrentLocation;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.CoreUiGxpXplorerClient;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.UploadTask;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerBroadcastReceiver;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerUploadEventListener;
import com.valnera.gxp.mobile.reporting.R;
import com.valnera.gxp.mobile.reporting.model.manager.ReportingManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * The activity for showing form options before a newly captured photo is uploaded.
 */

public class ReportingListActivity extends Activity
        implements GXPXplorerUploadEventListener, OnCompleteListener<Location>
{

    private static final String LOG_TAG = "ReportingListActivity";
    /**
     * Created on the first completed upload seen while visible, then reused. The activity itself
     * is the context, so its dialogs attach to this window.
     */
    private ReportingDialogManager mDialogManager;

    /**
     * True between onResume and onPause. Upload callbacks that arrive while it is false are
     * dropped without any UI.
     */
    private boolean mIsActivityVisible;

    /**
     * Store requestCode passed to onActivityResult, for later use.
     */
    private int mOnActivityForResultRequestCode;

    /**
     * Store resultCode passed to onActivityResult, for later use.
     */
    private int mOnActivityForResultCode;

    /**
     * Store the data Intent passed to onActivityResult, for later use.
     */
    private Intent mOnActivityForResultIntentData;
    /**
     * Each request code ties a permission callback back to the button that asked. Camera and video
     * share one permission check, so they need distinct codes for the right action to resume.
     */
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
    private static final int PERMISSIONS_REQUEST_CAMERA = 2;
    private static final int PERMISSIONS_REQUEST_VIDEO = 3;

    /**
     * Request codes that ReportingManager does not claim are ignored. The three fields are saved
     * before the location lookup because onComplete runs later and reads them from there. A result
     * other than OK is still stored, but nothing more happens and the activity stays open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Has the photo/video View been called from inside the Reporting package.
        if (ReportingManager.isReportingMenuRequest(requestCode))
        {
            mOnActivityForResultRequestCode = requestCode;
            mOnActivityForResultCode = resultCode;
            mOnActivityForResultIntentData = data;

            // Photo Album/Capture was successful.
            if (resultCode == RESULT_OK)
            {
                // Get the location if available.
                Task<Location> task = null;

                // Location is optional. When there is no CurrentLocation or no task, the result is
                // forwarded at once with a null location rather than waiting.
                CurrentLocation currentLocation = CurrentLocation.getInstance(this.getApplicationContext());
                if (currentLocation != null)
                {
                    task = currentLocation.getLocation();
                }

                if (task != null)
                {
                    // Passing this activity as the scope ties the listener to the activity's
                    // lifecycle, so onComplete is delivered only while it is active.
                    task.addOnCompleteListener(this, this);
                }
                else
                {
                    // Not queuing this up on the task, call onReportingMenuResult with null location.
                    ReportingManager.getInstance(this.getApplicationContext()).onReportingMenuResult(this,
                            ReportingFormActivity.class, requestCode, resultCode, data, null);
                    // Both this branch and onComplete finish the activity right after forwarding
                    // the result.
                    this.finish();
                }
            }
        }
    }

    /**
     * Click handler for the Album button.
     */

    public void onAlbumButtonClick(View view)
    {
        // manage permission grant for the external memory to send the picture to GXPXplorer

        if (ReportingActivityHelper.checkReadPermission(this, PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE))
        {
            // Runs only if permission was already held; otherwise the same action is repeated from
            // onRequestPermissionsResult once the user answers.
            ReportingActivityHelper.onAlbumButtonClick(this);
        }
    }


    /**
     * Click handler for the Camera button.
     */
    public void onCameraButtonClick(View view)
    {
        // manage user permission to capture pictures and store them in external memory
        if (ReportingActivityHelper.checkCameraPermission(this, PERMISSIONS_REQUEST_CAMERA))
        {
            // Same gating as the album button, but with the camera request code.
            ReportingActivityHelper.onCameraButtonClick(this);
        }
    }

    /**
     * Click handler for the Video button.
     */
    public void onVideoButtonClick(View view)
    {
        // manage user permission to capture video and store them in external memory
        if (ReportingActivityHelper.checkCameraPermission(this, PERMISSIONS_REQUEST_VIDEO))
        {
            // Uses the camera permission check with its own request code, so the callback resumes
            // video capture rather than photo capture.
            ReportingActivityHelper.onVideoButtonClick(this);
        }
    }

    /**
     * Click handler for the Main Menu button.
     */
    public void onClickMainMenuButton(View view)
    {
        // The "FROM" extra picks the target: the main menu when it equals "MainMenuActivity", the
        // visualization activity otherwise, including when the extra is missing. Only the second
        // path finishes this activity.
        String fromMainPage = getIntent().getStringExtra("FROM");
        if (fromMainPage != null && fromMainPage.equals("MainMenuActivity"))
        {
            try
            {
                Intent mainMenuIntent = new Intent(this,
                        Class.forName("com.valnera.gxp.mobile.onscene.controller.activity.MainMenuActivity"));
                startActivity(mainMenuIntent);
            }
            catch (ClassNotFoundException e)
            {
                Log.w(LOG_TAG, "Cannot start MainMenuActivity");
            }
        }
        else
        {
            try
            {
                // Resolved by name as in the first branch. If resolution fails, only a warning is
                // logged and the activity still finishes.
                Intent mainMenuIntent = new Intent(this,
                        Class.forName("com.valnera.gxp.mobile.onscene.controller.activity.VisualizationActivity"));
                startActivity(mainMenuIntent);
            }
            catch (ClassNotFoundException e)
            {
                Log.w(LOG_TAG, "Cannot start MainMenuActivity");
            }
            this.finish();
        }
    }

    /**
     * The broadcast registration here is paired with unregistration in onDestroy, so upload events
     * reach this activity for its whole lifetime and not only while it is visible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporting_list);

        // Register for Broadcasts from GXPXplorerAndroidSDK
        GXPXplorerBroadcastReceiver.register(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Unregister for Broadcasts from GXPXplorerAndroidSDK
        GXPXplorerBroadcastReceiver.unregister(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        mIsActivityVisible = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        mIsActivityVisible = true;

        // Add standard action menu e.g. Sync
        CoreUiActivityHelper.addCustomActionMenu(this, R.layout.action_bar_reporting_list);
    }

    /**
     * Queued events produce no UI here.
     */
    @Override
    public void onUploadQueued(UploadTask uploadTask)
    {
        // No implementation here to fit with interface requirement.
    }

    @Override
    public void onUploadStarted(UploadTask uploadTask)
    {
        if (mIsActivityVisible)
        {
            ReportingActivityHelper.showUploadStarted(getApplicationContext(), uploadTask);
        }
    }

    @Override
    public void onUploadCompleted(UploadTask uploadTask, boolean isSuccess, Exception exception)
    {
        if (mIsActivityVisible)
        {
            Context context = getApplicationContext();
            if (mDialogManager == null)
            {
                mDialogManager = new ReportingDialogManager(this);
            }


            // Connectivity to GXPXplorer is sampled when the upload ends, and it decides which
            // failure message the dialog manager shows.
            boolean connected = CoreUiGxpXplorerClient.getInstance(context).isConnected(DataSource.GXP_XPLORER);
            ReportingActivityHelper.showUploadStatus(context, mDialogManager, uploadTask, isSuccess, connected,
                    exception);
        }
    }

    /**
     * Each branch repeats the original action only when the grants succeed. grantResults follows
     * the order requested by ReportingActivityHelper: targets above 29, and both camera and video,
     * request two permissions, so index 1 is checked as well. An empty array, as for a cancelled
     * request, skips the action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        int targetSDKVersion = getApplicationInfo().targetSdkVersion;
        if (requestCode == PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
        {
            // Older targets asked only for storage read, so only the first result is checked.
            if (targetSDKVersion <= 29)
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    ReportingActivityHelper.onAlbumButtonClick(this);
                }
            }
            else
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                {
                    ReportingActivityHelper.onAlbumButtonClick(this);
                }
            }
        }

        if (requestCode == PERMISSIONS_REQUEST_CAMERA)
        {
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                {
                    ReportingActivityHelper.onCameraButtonClick(this);
                }
            }
        }

        if (requestCode == PERMISSIONS_REQUEST_VIDEO)
        {
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                {
                    ReportingActivityHelper.onVideoButtonClick(this);
                }
            }
        }

    }

    @Override
    public void onComplete(Task<Location> task)
    {
        // The stored request code, result code and data are sent either way. A failed task or a
        // null result both pass a null location instead.
        ReportingManager reportingManager = ReportingManager.getInstance(this.getApplicationContext());

        if (task != null && task.isSuccessful() && task.getResult() != null)
        {
            Location location = task.getResult();

            reportingManager.onReportingMenuResult(this,
                    ReportingFormActivity.class,
                    mOnActivityForResultRequestCode,
                    mOnActivityForResultCode,
                    mOnActivityForResultIntentData,
                    location);
            // Both branches finish the activity once the result has been handed to the manager.
            this.finish();
        }
        else
        {
            reportingManager.onReportingMenuResult(this,
                    ReportingFormActivity.class,
                    mOnActivityForResultRequestCode,
                    mOnActivityForResultCode,
                    mOnActivityForResultIntentData,
                    null);
            this.finish();
        }
    }

}
