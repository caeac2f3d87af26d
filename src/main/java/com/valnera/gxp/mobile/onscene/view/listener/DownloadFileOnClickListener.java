/*
 * Downloads a product file and opens it, reacting both to the download button in a view and to any
 * button of a dialog. Both paths run handleClick, which first checks whether the file already
 * exists at the local path built from name, UUID and format. An existing file is opened, and a
 * missing one is described as a ProductInfo and handed to the activity to download. The hosting
 * activity must implement ProductDownloadRequester. When both the device and the app's target SDK
 * are above Android 10 (API 29), the activity is driven through StartDownloadAndViewFile instead
 * of the permission request path.
 */
package com.valnera.gxp.mobile.onscene.view.listener;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadRequester;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.coreui.model.products.ProductLocation;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;

import java.io.File;

public class DownloadFileOnClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
    private Activity mActivity;
    private String mFileName;
    private long mFileSize;
    private String mResource;
    private String mFileFormat;
    private String mUUID;
    /**
     * Set by fileAlreadyDownloaded when the file exists and read right after it to open the file.
     */
    private String mLocalProductPath = "";

    private static final String LOG_TAG = DownloadFileOnClickListener.class.getSimpleName();
    /** StartDownloadAndViewFile
     *
     */
    public interface StartDownloadAndViewFile {
        /**
         * @param productInfo ProductInfo
         * @param openOnDownloaded boolean
         * @return boolean
         */
        boolean startDownloadToViewFile(final ProductInfo productInfo, final boolean openOnDownloaded);

        /**
         * @param filePath String
         * @param mimeType String
         */
        void checkReadPermissionAndShowDownloadedFile(final String filePath, final String mimeType);
    }

    public DownloadFileOnClickListener(final Activity activity, final String fileName, final long fileSize,
            final String resource, final String fileFormat, final String uuid) {
        mActivity = activity;
        mFileName = fileName;
        mFileSize = fileSize;
        mResource = resource;
        mFileFormat = fileFormat;
        mUUID = uuid;
    }

    @Override
    public void onClick(final View v) {
        // Other views that share this listener are ignored.
        if (v.getId() == R.id.downloadFileButton) {
            handleClick();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Any dialog button, whatever the value of which, starts the same handling.
        handleClick();
    }

    private boolean fileAlreadyDownloaded() {
        // This sets mLocalProductPath as a side effect, so it must run before that path is used.
        final File downloadedFile = OnSceneActivityHelper.createLocalFilePath(mFileName, mUUID, mFileFormat);
        if (downloadedFile.exists()) {
            mLocalProductPath = downloadedFile.getPath();
            return true;
        }
        return false;
    }

    private void handleClick() {
        if (mActivity != null) {
            if (mActivity instanceof ProductDownloadRequester) {
                int targetSdkVersion = mActivity.getApplicationInfo().targetSdkVersion;
                if (fileAlreadyDownloaded()) {
                    // Direct viewing needs both the device and the target SDK above Q. Otherwise
                    // the activity checks read permission first, and nothing happens if it does
                    // not implement StartDownloadAndViewFile.
                    if (Build.VERSION.SDK_INT >Build.VERSION_CODES.Q && targetSdkVersion>Build.VERSION_CODES.Q) {
                        OnSceneActivityHelper.viewFile(mLocalProductPath, mFileFormat, mActivity);
                    } else {
                        if (mActivity instanceof StartDownloadAndViewFile) {
                            ((StartDownloadAndViewFile) mActivity).checkReadPermissionAndShowDownloadedFile(
                                    mLocalProductPath, mFileFormat);
                        }
                    }
                } else {
                    // The ProductInfo marks source and location as GXP Xplorer, uses the format as
                    // the MIME type and leaves spatial coverage and path empty.
                    final ProductInfo productInfo = new ProductInfo();
                    productInfo.setDataSource(DataSource.GXP_XPLORER);
                    productInfo.setFileName(mFileName);
                    productInfo.setFileSize(mFileSize);
                    productInfo.setSpatialCoverage("");
                    productInfo.setPath("");
                    productInfo.setProductLocation(ProductLocation.GXP_XPLORER);
                    productInfo.setUniqueId(mUUID);
                    productInfo.setResource(mResource);
                    productInfo.setMimeType(mFileFormat);
                    try {
                        // openOnDownloaded is false on both paths, so the file is not opened
                        // automatically once downloaded.
                        if (Build.VERSION.SDK_INT >Build.VERSION_CODES.Q && targetSdkVersion>Build.VERSION_CODES.Q){
                            if (mActivity != null && mActivity instanceof StartDownloadAndViewFile) {
                                ((StartDownloadAndViewFile) mActivity).startDownloadToViewFile(productInfo, false);
                            }
                        } else {
                            ((ProductDownloadRequester) mActivity).requestPermissionAndDownloadProduct(productInfo,
                                    false);
                        }
                    } catch (Exception e) {
                        // Exceptions from starting the download are logged and not rethrown, so a
                        // failed click does not propagate.
                        Log.e(LOG_TAG, "Error downloading file: " + e.toString());
                    }
                }
            } else {
                // An activity that is not a ProductDownloadRequester only gets an error log.
                final String errMsg = mActivity.getClass().getSimpleName() + " is not a "
                        + ProductDownloadRequester.class.getSimpleName();
                Log.e(LOG_TAG, errMsg);
            }
        }
    }
}
