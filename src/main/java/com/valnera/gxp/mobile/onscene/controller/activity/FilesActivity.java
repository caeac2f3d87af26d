/*
 * Hosts the files screen and drives downloading and opening a product file behind storage
 * permission checks. A download request stores the product and asks for write permission through
 * OnSceneActivityHelper. The download starts at once when the helper reports the permission is
 * available, or later from onRequestPermissionsResult. When a download completes, its path and
 * MIME type go to the helper. checkReadPermissionAndShowDownloadedFile stores the path and type
 * and opens the file after read permission, by the same immediate-or-later pattern. The download
 * progress bar and event subscription are set up in onResume and torn down in onPause.
 */
package com.valnera.gxp.mobile.onscene.controller.activity;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadRequester;
import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadStatus;
import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiDownloadEventListener;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;
import com.valnera.gxp.mobile.onscene.controller.remotefiles.OnSceneDownloadManager;
import com.valnera.gxp.mobile.onscene.controller.router.ActivityRouter;
import com.valnera.gxp.mobile.onscene.view.fragment.FilesFragment;
import com.valnera.gxp.mobile.onscene.view.listener.DownloadFileOnClickListener;
import com.valnera.gxp.mobile.onscene.view.progressbar.DownloadProgressBar;

import java.net.SocketException;

/**
 * Activity hosting the Files functionality.
 */
public class FilesActivity extends FragmentActivity implements ProductDownloadRequester, CoreUiDownloadEventListener,
        DownloadFileOnClickListener.StartDownloadAndViewFile {

    /**
     * Files fragment added on first creation in onCreate; passed to the download helper each time
     * a download starts.
     */
    private Fragment mFragment;
    /**
     * Product remembered by requestPermissionAndDownloadProduct so that a granted write permission
     * (request code 102) can still start its download later.
     */
    private ProductInfo mProductInfo;
    /**
     * Path remembered by checkReadPermissionAndShowDownloadedFile so that a granted read
     * permission (request code 108) can still open the file.
     */
    private String mLocalFilePath;
    /**
     * MIME type stored together with mLocalFilePath for the same delayed view.
     */
    private String mFileFormat;
    /**
     * Created lazily by startDownloadToViewFile on the first download and reused for later ones.
     */
    private OnSceneDialogManager mDialogManager;

    /**
     * Constructor.
     */
    public FilesActivity() {
        super();
        mFragment = null;
        mProductInfo = null;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_files);

        // Only on a fresh start; after recreation the fragment manager restores the fragment it
        // already holds.
        if (savedInstanceState == null) {
            // During initial setup, plug in the details fragment.
            mFragment = new FilesFragment();
            getFragmentManager().beginTransaction().add(R.id.files_activity_layout, mFragment).commit();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        CoreUiActivityHelper.addCustomActionMenu(this, R.layout.action_bar_files);
        // The bar is told whether the shared download manager still has a request outstanding, so
        // its state can reflect a download begun before this resume.
        DownloadProgressBar.initialize(this, R.id.download_progress_bar,
                OnSceneDownloadManager.getInstance(getApplicationContext()).isProductDownloadRequestOutstanding());
        // Paired with the unsubscribe in onPause, so each resume subscribes once and each pause
        // undoes it.
        OnSceneSubscriptionHelper.subscribe(this);
    }

    @Override
    public void onPause() {

        super.onPause();

        DownloadProgressBar.uninitialize(this, R.id.download_progress_bar);
        // Mirrors onResume in the same order: progress bar first, then the subscription.
        OnSceneSubscriptionHelper.unsubscribe(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handler for the main menu button click.
     *
     * @param view the view clicked
     */
    public void onClickMainMenuButton(final View view) {
        ActivityRouter.onClickMainMenuButton(this);
    }

    // Methods of ProductDownloadRequester

    @Override
    public boolean downloadProduct(final Object requestor, final ProductInfo productInfo, final boolean forceDownload)
            throws IllegalStateException, SocketException {
        return false;
    }

    @Override
    public boolean requestPermissionAndDownloadProduct(final ProductInfo productInfo, final boolean forceDownload)
            throws IllegalStateException, SocketException {

        mProductInfo = productInfo;

        // The download starts here only when the helper returns true; otherwise the start is left
        // to onRequestPermissionsResult with request code 102, which uses the stored mProductInfo.
        if (OnSceneActivityHelper.requestPermissionWithRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 102,
                R.string.insufficient_permissions_write_rational)) {
            startDownloadToViewFile(mProductInfo, forceDownload);
        }

        return false;
    }

    @Override
    public void confirmProductDownloadRequest(final Object requestor, final ProductInfo productInfo) {
    }

    @Override
    public void cancelDownloadProduct() {
    }

    /**
     * Starts downloading product.
     *
     * @param productInfo   product info
     * @param forceDownload force download if true
     * @return true if ready to download
     */
    @Override
    public boolean startDownloadToViewFile(final ProductInfo productInfo, final boolean forceDownload) {

        // Lazy creation means the dialog manager exists only once a download has been attempted.
        if (mDialogManager == null) {
            mDialogManager = new OnSceneDialogManager(this);
        }

        return OnSceneActivityHelper.downloadProduct(this, mFragment, productInfo, forceDownload, mDialogManager);
    }

    @Override
    public void onProductDownloadStatusUpdate(final ProductDownloadStatus productDownloadStatus) {
    }

    @Override
    public void onProductDownloadStarted() {
    }

    @Override
    public void onRequestPermissionsResult(final int permissionRequestCode, final String[] permissions, final int[] grantResults) {

        // The codes must match those passed to the two permission requests in this class: 102 for
        // write before a download, 108 for read before viewing.
        if (permissionRequestCode == 102) {
            // An empty grant array counts as a denial, the same as an explicit refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The forceDownload flag is not stored, so a download started after the permission
                // is granted always passes false.
                startDownloadToViewFile(mProductInfo, false);
            } else {
                OnSceneActivityHelper.directUserToSystemStorageSettings(this, R.string.insufficient_permissions_write);
            }
        } else if (permissionRequestCode == 108) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Uses the path and format stored by checkReadPermissionAndShowDownloadedFile
                // before it asked for permission.
                OnSceneActivityHelper.viewFile(mLocalFilePath, mFileFormat, this);
            } else {
                OnSceneActivityHelper.directUserToSystemStorageSettings(this, R.string.insufficient_permissions_read);
            }
        } else {
            super.onRequestPermissionsResult(permissionRequestCode, permissions, grantResults);
        }

    }

    @Override
    public void onProductDownloadComplete(final ProductInfo requestedProductInfo, final ProductInfo downloadedProductInfo, final Exception exception,
                                          final boolean closeConnectionOnReceive) {

        // If downloadedProductInfo is null, the helper receives two empty strings together with
        // the exception.
        String localFilePath = "";
        String fileFormat = "";

        if (downloadedProductInfo != null) {
            localFilePath = downloadedProductInfo.getPath();
            fileFormat = downloadedProductInfo.getMimeType();
        }

        OnSceneActivityHelper.handleFileDownloadComplete(localFilePath, fileFormat, exception, this);
    }

    /**
     * Checks permission before view file.
     *
     * @param localFilePath    local file path to view
     * @param fileMimeTypeName mime type of the file
     */
    @Override
    public void checkReadPermissionAndShowDownloadedFile(final String localFilePath, final String fileMimeTypeName) {

        // remembered for viewing once the permission is granted
        mLocalFilePath = localFilePath;
        mFileFormat = fileMimeTypeName;

        // Same pattern as the write check: the file is viewed at once when the helper returns
        // true, otherwise viewing waits for the result with code 108.
        if (OnSceneActivityHelper.requestPermissionWithRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE, 108,
                R.string.insufficient_permissions_read_rational)) { //request permission if not granted

            OnSceneActivityHelper.viewFile(localFilePath, fileMimeTypeName, this);
        }
    }
}
