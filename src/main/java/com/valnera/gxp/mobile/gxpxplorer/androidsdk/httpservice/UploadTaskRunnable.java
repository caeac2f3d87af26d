package com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice;

import android.content.Context;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.client.GXPXplorerClient;

/**
 * Runs one upload through the GXPXplorerClient on its own thread. The client reports the result
 * with the UPLOAD_* broadcasts.
 */
public class UploadTaskRunnable implements Runnable {

    private Context mApplicationContext;
    private UploadTask mUploadTask;
    private GXPXplorerClient mGXPXplorerClient;

    public void setApplicationContext(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    public UploadTask getUploadTask() {
        return mUploadTask;
    }

    public void setUploadTask(UploadTask uploadTask) {
        mUploadTask = uploadTask;
    }

    public void setGXPXplorerClient(GXPXplorerClient gxpXplorerClient) {
        mGXPXplorerClient = gxpXplorerClient;
    }

    @Override
    public void run() {
        mGXPXplorerClient.upload(mApplicationContext, mUploadTask);
    }
}
