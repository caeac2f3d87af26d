/*
 * Hosts an overview fragment for one file and handles downloading and opening that file, with
 * Android storage permission checks around each step. A download request stores the product and
 * asks for write permission. The download then starts at once, or later from the permission
 * callback under request code 102. When the download completes, the local path and MIME type go to
 * the helper, which may call back into checkReadPermissionAndShowDownloadedFile. That method
 * either opens the file or saves the path and format for the request code 108 callback. Event
 * subscription is made in onCreate and onResume and removed in onPause and onDestroy.
 */
package com.valnera.gxp.mobile.onscene.controller.activity;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadRequester;
import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadStatus;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiDownloadEventListener;
import com.valnera.gxp.mobile.coreui.model.files.FilesInfo;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;
import com.valnera.gxp.mobile.onscene.controller.remotefiles.OnSceneDownloadManager;
import com.valnera.gxp.mobile.onscene.controller.router.ActivityRouter;
import com.valnera.gxp.mobile.onscene.view.fragment.OverviewFragment;
import com.valnera.gxp.mobile.onscene.view.listener.DownloadFileOnClickListener;
import com.valnera.gxp.mobile.onscene.view.progressbar.DownloadProgressBar;

import java.net.SocketException;

public class OverviewActivity extends FragmentActivity implements ProductDownloadRequester,
        CoreUiDownloadEventListener, DownloadFileOnClickListener.StartDownloadAndViewFile {
    private static final String LOG_TAG = OverviewActivity.class.getSimpleName();
    /**
     * Set by checkReadPermissionAndShowDownloadedFile only when read permission must be requested,
     * and read back when request code 108 is granted.
     */
    private String mFileFormat;
    private String mLocalFilePath;
    /**
     * Created the first time startDownloadToViewFile runs, and reused after that.
     */
    private OnSceneDialogManager mDialogManager;
    /**
     * Assigned only when onCreate runs without saved state. On a recreated activity it stays null,
     * and that null is what startDownloadToViewFile passes to the helper as the parent fragment.
     */
    private Fragment mFragment = null;
    /**
     * Product from the last requestPermissionAndDownloadProduct call, kept so the download can
     * start after the write permission dialog returns.
     */
    private ProductInfo mProductInfo = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overview);
        // Only a fresh start adds the fragment, because after recreation the fragment manager
        // restores the one already added; adding it again would put a second copy in the layout.
        if (savedInstanceState == null) {
            // Create a new Fragment for the details of selected file.
            mFragment = new OverviewFragment();
            final FragmentManager fragmentMgr = getFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentMgr.beginTransaction();
            fragmentTransaction.add(R.id.activity_overview_layout, mFragment);
            fragmentTransaction.commit();
        }
        // Touches outside the window do not finish the activity, so closing goes through
        // onClickCloseActivity.
        setFinishOnTouchOutside(false);

        final Intent intent = getIntent();
        if (intent != null) {
            // The action bar title comes from the "fileInfo" extra. With no intent or no extra,
            // the custom action bar is not added.
            final FilesInfo file = intent.getParcelableExtra("fileInfo");
            if (file != null) {
                OnSceneActivityHelper.addCutomActionBar(file.getName(), this, R.layout.action_bar_overview);
            }
        }
        OnSceneSubscriptionHelper.subscribe(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The progress bar is initialized with whether the download manager still has a product
        // download request outstanding, so it matches the current download state on each return.
        DownloadProgressBar.initialize(this, R.id.download_progress_bar,
                OnSceneDownloadManager.getInstance(getApplicationContext()).isProductDownloadRequestOutstanding());
        OnSceneSubscriptionHelper.subscribe(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        DownloadProgressBar.uninitialize(this, R.id.download_progress_bar);
        OnSceneSubscriptionHelper.unsubscribe(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OnSceneSubscriptionHelper.unsubscribe(this);
    }

    public void onClickCloseActivity(final View view) {
        finish();
    }

    public void onClickMainMenuButton(final View view) {
        ActivityRouter.onClickMainMenuButton(this);
    }

    @Override
    public void onProductDownloadComplete(
            final ProductInfo requestedProductInfo, final ProductInfo downloadedProductInfo, final Exception exception,
            final boolean shouldViewFileAfterDownload) {
        // Empty strings are passed when downloadedProductInfo is null; the exception is passed
        // through unchanged alongside them.
        String localFilePath = "";
        String fileFormat = "";

        if (downloadedProductInfo != null) {
            localFilePath = downloadedProductInfo.getPath();
            fileFormat = downloadedProductInfo.getMimeType();
        }

        OnSceneActivityHelper.handleFileDownloadComplete(localFilePath, fileFormat, exception, this);
    }

    @Override
    public void confirmProductDownloadRequest(final Object parentFragment, final ProductInfo productInfo) {
        // Override the method if it should do something else after confirming download of file.
    }

    @Override
    public void cancelDownloadProduct() {
        // Override the method if it should do something else after cancelling download of file.
    }

    @Override
    public boolean requestPermissionAndDownloadProduct(final ProductInfo productInfo,
            final boolean shouldViewFileAfterDownload) throws IllegalStateException, SocketException {
        // Stored before the permission check because the grant may arrive later in
        // onRequestPermissionsResult, which has no other way to reach the product.
        this.mProductInfo = productInfo;

        // Request code 102: write permission for a file download.
        if (OnSceneActivityHelper.requestPermissionWithRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                102,
                R.string.insufficient_permissions_write_rational)) {
            // Runs here only when the helper returns true; otherwise the download waits for the
            // request code 102 result.
            startDownloadToViewFile(productInfo, shouldViewFileAfterDownload);
        }

        // Returns false in every case, whether or not the download started here.
        return false;
    }

    @Override
    public boolean downloadProduct(final Object parentFragment, final ProductInfo productInfo,
            final boolean shouldViewFileAfterDownload) throws IllegalStateException, SocketException {
        // Root parent fragment is not required in the implementation of this method here.
        return false;
    }

    @Override
    public boolean startDownloadToViewFile(final ProductInfo productInfo, final boolean shouldViewFileAfterDownload) {
        if (mDialogManager == null) {
            mDialogManager = new OnSceneDialogManager(this);
        }
        return OnSceneActivityHelper.downloadProduct(this, mFragment, productInfo, shouldViewFileAfterDownload,
                mDialogManager);
    }

    @Override
    public void onProductDownloadStarted() {
        // Do nothing
    }

    @Override
    public void onProductDownloadStatusUpdate(final ProductDownloadStatus status) {
        // Do nothing
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        if (requestCode == 102) {
            // An empty grantResults, which Android delivers when the request is interrupted,
            // counts as denied and sends the user to storage settings.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A download started after the grant always uses shouldViewFileAfterDownload
                // false, because the flag from the original request is not stored.
                startDownloadToViewFile(mProductInfo, false);
            } else {
                OnSceneActivityHelper.directUserToSystemStorageSettings(
                        this, R.string.insufficient_permissions_write);
            }
        } else if (requestCode == 108) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Uses the path and format saved just before request code 108 was issued.
                OnSceneActivityHelper.viewFile(mLocalFilePath, mFileFormat, this);
            } else {
                OnSceneActivityHelper.directUserToSystemStorageSettings(
                        this, R.string.insufficient_permissions_read);
            }
        } else {
            // Codes other than 102 and 108 go to the framework's default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void checkReadPermissionAndShowDownloadedFile(final String localFilePath, final String fileFormat) {
        // With read permission already granted, the file opens immediately and the saved path and
        // format fields are left unchanged.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            OnSceneActivityHelper.viewFile(localFilePath, fileFormat, this);
        } else {
            this.mLocalFilePath = localFilePath;
            this.mFileFormat = fileFormat;
            // Request code 108: read permission for viewing the downloaded file.
            ActivityCompat.requestPermissions(this,
                    new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    },
                    108);
        }
    }
}
