/*
 * Hosts the products list fragment and receives its product actions: delete confirm and delete,
 * download confirm and download, selection for the map, and list refresh. All dialogs go through
 * one dialog manager, which each handler creates if it is absent and onStop closes. The event
 * subscription lasts from onCreate to onDestroy, so callbacks can arrive while the activity is
 * paused. A visibility flag, set in onResume and cleared in onPause, stops upload notices from
 * showing at those times. A finished download either routes to the map or raises an error dialog.
 */
package com.valnera.gxp.mobile.onscene.controller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadRequester;
import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadStatus;
import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiDownloadEventListener;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.coreui.model.products.ProductLocation;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.RemoteFileDAO;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.UploadTask;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerUploadEventListener;
import com.valnera.gxp.mobile.imagetiles.controller.TileOverlayManager;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneConnectionHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneFragmentHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;
import com.valnera.gxp.mobile.onscene.controller.localfiles.ProductDeletionRequester;
import com.valnera.gxp.mobile.onscene.controller.localfiles.ProductSelectionListener;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneProductEventListener;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneProductsListEventListener;
import com.valnera.gxp.mobile.onscene.controller.remotefiles.OnSceneDownloadManager;
import com.valnera.gxp.mobile.onscene.controller.router.ActivityRouter;
import com.valnera.gxp.mobile.onscene.dataaccess.products.ProductInfoManager;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.ProductMetadataPersister;
import com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.dao.RemoteFileDAOFactory;
import com.valnera.gxp.mobile.onscene.view.fragment.ProductsFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.VisualizationFragment;
import com.valnera.gxp.mobile.onscene.view.progressbar.DownloadProgressBar;
import com.valnera.gxp.mobile.reporting.controller.ReportingActivityHelper;

import java.net.SocketException;

public class ProductsActivity extends FragmentActivity implements CoreUiDownloadEventListener,
        GXPXplorerUploadEventListener, OnSceneProductEventListener,
        OnSceneProductsListEventListener, ProductDeletionRequester, ProductDownloadRequester,
        ProductSelectionListener {
    private static final String LOG_TAG = ProductsActivity.class.getSimpleName();
    /**
     * True between onResume and onPause. Upload callbacks check it because the subscription stays
     * active while the activity is in the background.
     */
    private boolean mIsActivityVisible;

    /**
     * Created on first use by any handler that shows a dialog, then reused. onStop passes it to
     * OnSceneDialogManager.close even when it is still null.
     */
    private OnSceneDialogManager mDialogManager;

    @Override
    public void cancelDownloadProduct() {
        // Delegates cancelling to the fragment helper, with this activity as the argument.
        OnSceneFragmentHelper.cancelDownloadProduct(this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);

        // Only a fresh start adds the fragment, because after recreation the fragment manager
        // restores the one already added.
        if (savedInstanceState == null) {
            // Create a new Fragment for the products
            final ProductsFragment productsFragment = new ProductsFragment();
            final FragmentManager fragmentMgr = getFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentMgr.beginTransaction();
            fragmentTransaction.add(R.id.products_activity_layout, productsFragment);
            fragmentTransaction.commit();
        }
        // The subscription is made once here and removed only in onDestroy; it is not tied to
        // onResume and onPause the way the progress bar is.
        OnSceneSubscriptionHelper.subscribe(this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here by returning true, and nothing else runs for it.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsActivityVisible = false;
        DownloadProgressBar.uninitialize(this, R.id.download_progress_bar);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsActivityVisible = true;
        // The custom action menu is added again on every resume.
        CoreUiActivityHelper.addCustomActionMenu(this, R.layout.action_bar_products);
        // The progress bar is initialized with whether a product download request is still
        // outstanding, so it matches the download state after returning to the screen.
        DownloadProgressBar.initialize(this, R.id.download_progress_bar,
                OnSceneDownloadManager.getInstance(getApplicationContext()).isProductDownloadRequestOutstanding());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Passes the dialog manager to the static close method when the activity stops. The field
        // is not cleared, so later handlers reuse that same instance.
        OnSceneDialogManager.close(mDialogManager);
    }

    public void onClickMainMenuButton(final View view) {
        ActivityRouter.onClickMainMenuButton(this);
    }

    public void cancelSearch(final View view) {
        OnSceneActivityHelper.cancelSearch(this, view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OnSceneSubscriptionHelper.unsubscribe(this);
    }

    @Override
    public void onProductDeletionComplete(final ProductInfo productInfo, final boolean deletionSucceeded) {
        // Inform map that the product has been deleted.
        TileOverlayManager.getInstance(this).onProductDeletionComplete(this, productInfo.getPath(), deletionSucceeded);

        // The map overlay is told about the deletion first, using the product path, whether or not
        // it succeeded. The dialog then reports the outcome by file name.
        if (mDialogManager == null) {
            mDialogManager = new OnSceneDialogManager(this);
        }

        // Inform user that the product has been removed.
        mDialogManager.showDialogOnFileDeletion(productInfo.getFileName(), deletionSucceeded);
    }

    @Override
    public void confirmProductDeletionRequest(final ProductInfo productInfo) {
        if (mDialogManager == null) {
            mDialogManager = new OnSceneDialogManager(this);
        }

        // Only asks for confirmation; the deletion itself runs in deleteProduct.
        mDialogManager.showDialogToConfirmDelete(this, productInfo);
    }

    @Override
    public void deleteProduct(final ProductInfo productInfo) {
        // Passes the ProductsFragment returned by its static accessor, not a reference held by
        // this activity.
        OnSceneActivityHelper.deleteProduct(this, ProductsFragment.getInstance(), productInfo);
    }

    @Override
    public void onProductDownloadComplete(
            final ProductInfo requestedProductInfo, final ProductInfo downloadedProductInfo,
            final Exception exception, final boolean shouldViewFileAfterDownload) {
        // If the download succeeded and the file should be viewed, go to the map.
        if (downloadedProductInfo != null && shouldViewFileAfterDownload) {
            // Routes to the map only when a product was downloaded and viewing was requested.
            ActivityRouter.onClickVisualizationButton(this);
        }
        else if (exception != null) {
            // Any other case with an exception shows an error dialog, including a downloaded
            // product with the view flag off. With no exception, nothing happens.
            if (mDialogManager == null) {
                mDialogManager = new OnSceneDialogManager(this);
            }
            mDialogManager.showDialogOnException(exception);
        }
    }

    @Override
    public void onUploadCompleted(final UploadTask uploadTask, final boolean uploadSucceeded,
            final Exception exception) {
        // Upload results that arrive while the activity is paused are dropped, not kept for later.
        if (mIsActivityVisible) {
            final Context context = getApplicationContext();
            if (mDialogManager == null) {
                mDialogManager = new OnSceneDialogManager(this);
            }
            // The GXP Xplorer connection state is read at the moment the upload finishes and
            // passed to the status display together with the upload result.
            final boolean isConnected = OnSceneConnectionHelper.isConnected(
                    context, DataSource.GXP_XPLORER);
            ReportingActivityHelper.showUploadStatus(context, mDialogManager, uploadTask, uploadSucceeded,
                    isConnected, exception);
        }
    }

    @Override
    public void onUploadQueued(final UploadTask uploadTask) {
        // Do nothing
    }

    @Override
    public void onUploadStarted(final UploadTask uploadTask) {
        // The same visibility rule applies to upload start notices.
        if (mIsActivityVisible) {
            ReportingActivityHelper.showUploadStarted(getApplicationContext(), uploadTask);
        }
    }

    @Override
    public void onProductSelectedForMap(final ProductInfo productInfo) {
        final VisualizationFragment visualizationFragment = VisualizationFragment.getInstance();
        // The visualization fragment may not exist yet. In that case follow mode is left alone and
        // only the navigation to the map happens.
        if (visualizationFragment != null) {
            visualizationFragment.setFollowMode(false);
        }
        ActivityRouter.onClickVisualizationButton(this);
    }

    @Override
    public void onProductsListRefreshPanelShown() {
        final Context context = getApplicationContext();

        // Each time the panel opens, a new persister is built to receive the retrieved metadata.
        // ProductInfoManager is added as a second receiver.
        final ProductMetadataPersister persister = new ProductMetadataPersister(context);

        // Add the productInfoManager as one of the receiver of onProductInfoRetrieved().
        persister.setSecondaryReceiver(ProductInfoManager.getInstance(context));

        // If GXP Xplorer is connected, then request the product metadata from GXP Xplorer service.
        RemoteFileDAO gxpXplorerService = RemoteFileDAOFactory.accessRemoteService(context, DataSource.GXP_XPLORER);

        // Without a GXP Xplorer connection, opening the refresh panel sends no request.
        if (gxpXplorerService.isConnected(DataSource.GXP_XPLORER)) {
            gxpXplorerService.requestProductMetadata(ProductLocation.GXP_XPLORER, persister);
        }
    }

    @Override
    public boolean requestPermissionAndDownloadProduct(final ProductInfo productInfo,
            final boolean shouldViewFileAfterDownload) throws IllegalStateException, SocketException {
        // Does nothing here and returns false; downloads in this activity go through
        // downloadProduct with the caller's parent fragment.
        return false;
    }

    @Override
    public boolean downloadProduct(final Object parentFragment, final ProductInfo productInfo,
            final boolean shouldViewFileAfterDownload) throws IllegalStateException, SocketException {
        if (mDialogManager == null) {
            mDialogManager = new OnSceneDialogManager(this);
        }
        // Returns the helper's result and passes on the parent fragment supplied by the caller.
        return OnSceneActivityHelper.downloadProduct(this, parentFragment, productInfo, shouldViewFileAfterDownload,
                mDialogManager);
    }

    @Override
    public void confirmProductDownloadRequest(final Object parentFragment, final ProductInfo productInfo) {
        if (mDialogManager == null) {
            mDialogManager = new OnSceneDialogManager(this);
        }
        // Only shows the confirmation dialog. The parent fragment is passed through to the dialog
        // manager along with this activity.
        mDialogManager.showDialogToConfirmDownload(parentFragment, this, productInfo);
    }

    @Override
    public void onProductsListRefreshPanelHidden() {
        // Do nothing
    }

    @Override
    public void onProductsListDownloadCancelled() {
        // Do nothing
    }

    @Override
    public void onProductDownloadStarted() {
        // Do nothing
    }


    @Override
    public void onProductDownloadStatusUpdate(final ProductDownloadStatus status) {
        // Do nothing
    }
}
