package com.valnera.gxp.mobile.reporting.controller;

import android.app.Activity;
import android.content.Context;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.UploadTask;
import com.valnera.gxp.mobile.reporting.model.manager.ReportingManager;

/**
 * The activity for retrying to upload the captured photo to GXPXplorer.
 */
public class ReportingRetryActivity extends Activity
{

    /**
     * Retries the upload of the given task and finishes this activity.
     */
    public void doRetry(Context context, UploadTask task)
    {
        // A null context or task skips the upload, but the activity still finishes.
        if (null != context && null != task)
        {
            ReportingManager.getInstance(context.getApplicationContext()).upload(task);
        }

        this.finish();
    }

}
