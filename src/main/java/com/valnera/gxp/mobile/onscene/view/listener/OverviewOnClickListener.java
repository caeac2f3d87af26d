/*
 * Opens a file's overview when the file has a published one; otherwise it views the downloaded
 * document or offers to download it. startOverviewActivity chooses the path. fileAlreadyDownloaded
 * checks the expected local path and records it in mLocalProductPath, which the viewing branches
 * then read. onClick simply delegates to startOverviewActivity.
 */
package com.valnera.gxp.mobile.onscene.view.listener;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.valnera.gxp.mobile.coreui.model.files.FilesInfo;
import com.valnera.gxp.mobile.onscene.controller.activity.OnSceneDialogManager;
import com.valnera.gxp.mobile.onscene.controller.activity.OverviewActivity;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;

import java.io.File;

/**
 * Opens Overview activity.
 */
public class OverviewOnClickListener implements View.OnClickListener {

    private FilesInfo mFileInfo;
    private Activity mActivity;
    private String mLocalProductPath;

    public OverviewOnClickListener(FilesInfo fileInfo, Activity activity) {
        mLocalProductPath = "";
        mFileInfo = fileInfo;
        mActivity = activity;
    }

    @Override
    public void onClick(View v) {
        startOverviewActivity();
    }

    public void startOverviewActivity() {
        int targetSdkVersion = mActivity.getApplicationInfo().targetSdkVersion;
        // A non-empty published overview always takes priority; download state is checked only
        // when there is no overview.
        if (mFileInfo.getPublishedOverview().isEmpty()) {
            // fileAlreadyDownloaded has to run before the view branches because it sets
            // mLocalProductPath as a side effect.
            if (!fileAlreadyDownloaded()) {
                new OnSceneDialogManager(mActivity).showDialogToConfirmDocumentDownload(mActivity, mFileInfo);
            } else {
                // The file is opened directly only when both the device and the app's target SDK
                // are above Android 10 (Q); otherwise the activity is asked to check read
                // permission first, and if it does not implement StartDownloadAndViewFile nothing
                // happens.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && targetSdkVersion > Build.VERSION_CODES.Q) {
                    OnSceneActivityHelper.viewFile(mLocalProductPath, mFileInfo.getFileFormat(), mActivity);
                } else {
                    if (mActivity instanceof DownloadFileOnClickListener.StartDownloadAndViewFile) {
                        ((DownloadFileOnClickListener.StartDownloadAndViewFile) mActivity).checkReadPermissionAndShowDownloadedFile(mLocalProductPath, mFileInfo.getFileFormat());

                    }
                }
            }
        } else {
            Intent intent = new Intent(mActivity, OverviewActivity.class);
            // putExtra can carry FilesInfo only because it is Serializable or Parcelable;
            // CLEAR_TOP closes any activities above an existing OverviewActivity in the task
            // instead of stacking a new one on top.
            intent.putExtra("fileInfo", mFileInfo);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mActivity.startActivity(intent);
        }
    }

    private boolean fileAlreadyDownloaded() {
        // The local path is built from name, unique id and format, so the check finds only a file
        // saved under those same three values.
        File localPath = OnSceneActivityHelper.createLocalFilePath(mFileInfo.getName(), mFileInfo.getUniqueId(), mFileInfo.getFileFormat());
        boolean isDownloaded = localPath.exists();
        if (isDownloaded) {
            mLocalProductPath = localPath.getPath();
            return true;
        } else {
            return false;
        }
    }
}
