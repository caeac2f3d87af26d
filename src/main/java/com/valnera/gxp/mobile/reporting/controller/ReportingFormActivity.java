/*
 * Activity that shows the captured media's thumbnail and geotag status, builds an UploadTask from
 * the launching intent's extras, and submits it with the user's title when the upload button is
 * pressed. Extras are read only in onCreate. The cancel path and a successful upload both
 * broadcast a local REQUEST_REPORTING_LIST event, but only the upload path finishes this activity.
 */
package com.valnera.gxp.mobile.reporting.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiEventType;
import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.UploadTask;
import com.valnera.gxp.mobile.reporting.R;
import com.valnera.gxp.mobile.reporting.model.manager.ReportingManager;
import com.valnera.gxp.mobile.reporting.model.media.ThumbnailHelper;
import com.valnera.gxp.mobile.reporting.model.upload.UploadTaskFactory;
import com.valnera.gxp.mobile.reporting.view.textview.GeotagTextView;
import com.valnera.gxp.mobile.reporting.view.textview.MediaTitleEditText;

/**
 * The activity for displaying the newly captured photo.
 */
public class ReportingFormActivity extends Activity
{
    private static final String LOG_TAG = "ReportingFormActivity";
    /**
     * Built once in onCreate from the intent extras. It stays null if the activity was started
     * without extras, and it is then passed to the upload call as is.
     */
    private UploadTask mUploadTask;

    /**
     * Click handler for the Cancel Upload button.
     */
    public void onClickCancelUploadButton(View view)
    {
        // The intent carries only an action and no data. Only receivers registered with
        // LocalBroadcastManager for REQUEST_REPORTING_LIST in this process receive it.
        Intent nullIntent = new Intent();
        nullIntent.setAction(CoreUiEventType.REQUEST_REPORTING_LIST.name());
        LocalBroadcastManager.getInstance(this).sendBroadcast(nullIntent);
    }

    /**
     * Click handler for the Main Menu button.
     */
    public void onClickMainMenuButton(View view)
    {
        try
        {
            // The class is looked up by name at run time, so this module needs no compile-time
            // reference to it; if the lookup fails, the click only logs a warning.
            Intent mainMenuIntent = new Intent(this,
                                               Class.forName("com.valnera.gxp.mobile.onscene.controller.activity.MainMenuActivity"));
            startActivity(mainMenuIntent);
        }
        catch (ClassNotFoundException e)
        {
            Log.w(LOG_TAG, "Cannot start MainMenuActivity");
        }
    }


    /**
     * Click handler for the Upload to GXPXplorer button.
     */
    public void onClickUploadButton(View view)
    {
        // The manager reads the title from the edit field and returns whether the upload went
        // ahead. Only a true result broadcasts the list request and closes the form; on false the
        // form stays open.
        if (ReportingManager.getInstance(getApplicationContext()).upload(this, (MediaTitleEditText) findViewById(R.id.upload_title), mUploadTask))
        {
            Intent nullIntent = new Intent();
            nullIntent.setAction(CoreUiEventType.REQUEST_REPORTING_LIST.name());
            LocalBroadcastManager.getInstance(this).sendBroadcast(nullIntent);
            this.finish();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporting_form);

        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            ThumbnailHelper.showThumbnailInImageView(this, extras);
            // The task has to exist before the creator and geotag steps below, because both of
            // them write into it.
            mUploadTask = UploadTaskFactory.build(extras);

            CoreUiUserPreferences userPrefs = CoreUiUserPreferences.getInstance(getApplicationContext());
            // The creator is set only when preferences are available; otherwise the task keeps
            // whatever creator the factory gave it.
            if (userPrefs != null)
            {
                mUploadTask.setCreator(userPrefs.getGxpXplorerUsername());
            }

            GeotagTextView.showGeotagAvailability(this, extras, mUploadTask);
        }
        // The window is stretched to fill the screen in both directions, whether or not extras
        // were present.
        this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);


    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Add standard action menu e.g. Sync
        CoreUiActivityHelper.addCustomActionMenu(this, R.layout.action_bar_reporting_form);
    }

}
