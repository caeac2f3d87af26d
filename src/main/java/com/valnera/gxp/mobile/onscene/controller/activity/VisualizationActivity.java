/*
 * Hosts the map screen: onCreate installs a VisualizationFragment and registers Xplorer connection
 * and upload listeners plus the incident subscription, and onDestroy removes them. onResume and
 * onPause pair up the visibility flag, the download progress bar and the CoreUi broadcast
 * receiver. Most user actions and event callbacks look up VisualizationFragment.getInstance() and
 * do nothing when it is null. Downloads and file views that need storage permission stash their
 * arguments in fields so onRequestPermissionsResult can resume them under request codes 102 and
 * 108. The dialog manager is created lazily by whichever method first needs it and closed in
 * onStop.
 */
package com.valnera.gxp.mobile.onscene.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadRequester;
import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadStatus;
import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiBroadcastReceiver;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiDownloadEventListener;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.UploadTask;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerBroadcastReceiver;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerUploadEventListener;
import com.valnera.gxp.mobile.imagetiles.controller.GeoPackageLayer;
import com.valnera.gxp.mobile.imagetiles.controller.TileOverlayManager;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneConnectionHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneFragmentHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneServiceHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;
import com.valnera.gxp.mobile.onscene.controller.localfiles.ProductSelectionListener;
import com.valnera.gxp.mobile.onscene.controller.notification.OnUserIncidentChangedEventListener;
import com.valnera.gxp.mobile.onscene.controller.preferences.OnSceneUserPreferences;
import com.valnera.gxp.mobile.onscene.controller.remotefiles.OnSceneDownloadManager;
import com.valnera.gxp.mobile.onscene.controller.router.ActivityRouter;
import com.valnera.gxp.mobile.onscene.view.dialog.VisualizationSettingsDialog;
import com.valnera.gxp.mobile.onscene.view.dialog.VisualizationToolsDialogFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.ViewHelper;
import com.valnera.gxp.mobile.onscene.view.fragment.VisualizationFragment;
import com.valnera.gxp.mobile.onscene.view.listener.DownloadFileOnClickListener;
import com.valnera.gxp.mobile.onscene.view.map.BottomSheetMeasureInfo;
import com.valnera.gxp.mobile.onscene.view.map.FootprintManager;
import com.valnera.gxp.mobile.onscene.view.map.GoogleMapMarkerManager;
import com.valnera.gxp.mobile.onscene.view.map.MeasureToolManager;
import com.valnera.gxp.mobile.onscene.view.map.OnSceneMapHandler;
import com.valnera.gxp.mobile.onscene.view.progressbar.DownloadProgressBar;
import com.valnera.gxp.mobile.reporting.controller.ReportingActivityHelper;

import java.net.SocketException;

/**
 * Acts as listener for Xplorer connection and upload events, product download requests, product
 * selection, incident changes and CoreUi download events. Xplorer and subscription callbacks are
 * registered from onCreate until onDestroy, while the CoreUi broadcast receiver is registered only
 * from onResume until onPause.
 */
@SuppressWarnings({"checkstyle:designforextension", "PMD.ExcessiveImports", "PMD.ExcessiveClassLength",
        "PMD.GodClass",
        "PMD.TooManyMethods"})
public class VisualizationActivity extends AppCompatActivity implements GXPXplorerConnectionEventListener,
        GXPXplorerUploadEventListener, ProductDownloadRequester, ProductSelectionListener,
        OnUserIncidentChangedEventListener,
        CoreUiDownloadEventListener, View.OnLongClickListener,
        DownloadFileOnClickListener.StartDownloadAndViewFile {

    // Set in onResume and cleared in onDestroy while it still holds this activity, so it holds the
    // last resumed live instance and stays null until the first resume.
    private static VisualizationActivity mInstance;

    // The fragment created in onCreate. onResume and startDownloadToViewFile use it directly,
    // while other methods go through VisualizationFragment.getInstance().
    private Fragment mFragment;

    /**
     * Instance of the gesture detector used to handle SDK Controls.
     */
    private GestureDetector mTapDetector;

    // True between onResume and onPause. Upload callbacks show feedback only while this flag is
    // set.
    private boolean mIsActivityVisible;

    // Stored by requestPermissionAndDownloadProduct so that a grant under request code 102 can
    // download this product afterwards.
    private ProductInfo mProductInfo; // used for the current file to be downloaded

    private View mActionBarView;

    // Null until a method needs a dialog, then created once and reused. onStop passes the field as
    // it stands, which can still be null if no dialog was ever needed.
    private OnSceneDialogManager mDialogManager;

    // Set only when read permission is missing, together with mFileFormat. The grant under request
    // code 108 then views this path.
    private String mLocalFilePath; // used for the current file to be downloaded
    private String mFileFormat; // used for the current file to be downloaded

    // Returns null before any instance has resumed, and again after the last resumed instance is
    // destroyed.
    public static VisualizationActivity getInstance() {
        return mInstance;
    }

    // The view parameter is not used. Centering is delegated to the fragment and silently skipped
    // when no fragment exists.
    public void onClickCenterMapToMe(final View view) {
        // Find the fragment
        final VisualizationFragment fragment = VisualizationFragment.getInstance();
        // Set the map center if the fragment is found
        if (fragment != null) {
            // Go to show user location
            fragment.onClickCenterMapToMe();
        }
    }

    public void showCreateMarkerBottomSheet() {
        // Find the fragment
        final VisualizationFragment fragment = VisualizationFragment.getInstance();
        // Show the bottom sheet if the fragment is found
        if (fragment != null) {
            fragment.showCreateMarkerBottomSheet();
        }
    }

    // Before routing away, clears the map: the file marker, all measure drawings and the measure
    // bottom sheet. Each step is guarded by a null check along its chain of getters, so a missing
    // piece skips only that step.
    public void onClickMainMenuButton(final View view) {

        final VisualizationFragment fragment = VisualizationFragment.getInstance();

        if (fragment != null) {

            final OnSceneMapHandler onSceneMapHandler = fragment.getOnSceneMapHandler();
            if (onSceneMapHandler != null) {
                final FootprintManager footprintManager = onSceneMapHandler.getFootprintManager();
                if (footprintManager != null) {
                    final GoogleMapMarkerManager googleMapMarkerManager = footprintManager.getGoogleMapMarkerManager();
                    if (googleMapMarkerManager != null) {
                        // Clean up the map from any file previously shown
                        googleMapMarkerManager.removeFileMarker();
                    }
                }
            }

            // Clean up the map from any drawing
            final MeasureToolManager measureToolManager =
                    MeasureToolManager.getInstance(getApplicationContext());
            if (measureToolManager != null) {
                measureToolManager.removeAllDrawings();
            }

            // Close the bottom sheet if open
            final BottomSheetMeasureInfo bottomSheetMeasureInfo = fragment.getBottomSheetMeasureInfo();
            if (bottomSheetMeasureInfo != null) {
                bottomSheetMeasureInfo.close();
            }
        }

        // Routing happens even when no fragment was found, so the button always navigates.
        ActivityRouter.onClickMainMenuButton(this);
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest intent rather than
        // the one that first started the activity.
        setIntent(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the fragment transaction below, because the transaction
        // targets visualization_activity_layout inside it.
        setContentView(R.layout.activity_visualization);

        // Set the gesture tap detector.
        mTapDetector = new GestureDetector(this, new VisualizationActivityGestureTap());

        // Reset the measure manager to get to a valid state.
        final MeasureToolManager measureManager = MeasureToolManager
                .getInstance(getApplicationContext());
        // The manager comes from getInstance rather than being created here, so a measure mode
        // left on elsewhere is turned off before the new map appears.
        if (measureManager != null) {
            measureManager.exitMeasureMode();
        }

        // Initialize visualization fragment.
        mFragment = new VisualizationFragment();

        // Add the fragment to the view.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Uses replace rather than add, so only one fragment stays in the container, including
        // when the activity is recreated with saved state.
        transaction.replace(R.id.visualization_activity_layout, mFragment);
        transaction.commit();

        // Must be matched by unregisterFromEventNotification in onDestroy, or this activity stays
        // registered after it is gone.
        registerForEventNotification();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Defers to the base class and inflates no menu of its own.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterFromEventNotification();
        // The guard keeps a newer instance that resumed before this one was destroyed. Clearing
        // the field unconditionally would drop that live instance.
        if (mInstance == this) {
            mInstance = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle action bar item clicks here.
        final int id = item.getItemId();

        // The settings item is consumed with no action. Every other item falls through to the base
        // class.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume: the flag, the progress bar and the receiver registered there are all
        // undone here.
        mIsActivityVisible = false;
        // Release download progress bar.
        DownloadProgressBar.uninitialize(this, R.id.download_progress_bar);
        // Cleanup broadcast receiver.
        CoreUiBroadcastReceiver.unregister(this);
    }

    @Override
    public void onProductSelectedForMap(final ProductInfo productInfo) {
        // The helper's result tells the fragment whether the product is being shown again, and it
        // is forwarded below.
        final boolean redisplayProduct = OnSceneActivityHelper.showProductOnMap(this, productInfo);

        final VisualizationFragment fragment = VisualizationFragment.getInstance();

        // Reset map camera.
        final OnSceneUserPreferences userPreferences =
                OnSceneUserPreferences.getInstance(getApplicationContext());
        final TileOverlayManager tileOverlayManager = TileOverlayManager.getInstance(this);
        // Copies the whole-product zoom preference into the tile overlay manager. When the
        // preference is on, the stored camera position is also set to null.
        tileOverlayManager.setMapZoomDisplayWholeProduct(userPreferences.getMapZoomDisplayWholeProduct());
        if (userPreferences.getMapZoomDisplayWholeProduct()) {
            tileOverlayManager.setCameraPosition(null);
        }

        // The overlay settings above apply even with no fragment; only the redisplay flag and the
        // follow-mode reset need one.
        if (fragment != null) {

            // Cancel follow mode if set.
            fragment.setRedisplayProduct(redisplayProduct);
            fragment.setFollowMode(false);
        }
    }

    // Each branch looks only at the first result, and an empty grantResults array, as happens when
    // a request is cancelled, counts as a denial. Codes 100, 103 and 104 all enable the fragment's
    // my-location layer and start the location service: 103 also centers the map and 104 also
    // turns follow mode on. Codes 108 and 102 resume the file view or the download that was
    // waiting for storage permission.
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        // If the accessing the location service was approved call the Location Service
        if (requestCode == 100) {
            // If permission granted call the location service
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Find the fragment
                final VisualizationFragment fragment = VisualizationFragment.getInstance();

                // Enabling MyLocation Layer of Google Map
                if (fragment != null) {

                    // Enable my location feature
                    fragment.enableMyLocation();
                }

                // Call the location service
                OnSceneServiceHelper.initSetLocationService(getApplicationContext());
            } else {
                // Any denied location request only shows a toast; the location service is not
                // started.
                OnSceneActivityHelper.showToast(this, getString(R.string.location_access_denied));
            }
        } else if (requestCode == 103) {
            // If permission granted call the location service
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Find the fragment
                final VisualizationFragment fragment = VisualizationFragment.getInstance();

                // Enabling MyLocation Layer of Google Map
                if (fragment != null) {

                    // Enable my location feature
                    fragment.enableMyLocation();

                    // Call method to center map to me
                    fragment.onClickCenterMapToMe();
                }

                // Call the location service
                OnSceneServiceHelper.initSetLocationService(getApplicationContext());

            } else {
                OnSceneActivityHelper.showToast(this, getString(R.string.location_access_denied));
            }
        } else if (requestCode == 104) {
            // If permission granted call the location service
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Find the fragment
                final VisualizationFragment fragment = VisualizationFragment.getInstance();

                // Enabling MyLocation Layer of Google Map
                if (fragment != null) {

                    // Enable my location feature
                    fragment.enableMyLocation();

                    // Enable follow mode
                    fragment.setFollowMode(true);
                }

                // Call the location service
                OnSceneServiceHelper.initSetLocationService(getApplicationContext());

            } else {
                OnSceneActivityHelper.showToast(this, getString(R.string.location_access_denied));
            }
        } else if (requestCode == 108) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Uses the path and format stashed by checkReadPermissionAndShowDownloadedFile
                // before it made the request.
                OnSceneActivityHelper.viewFile(mLocalFilePath, mFileFormat, this);
            } else {
                // On a storage denial the user is sent toward the system settings instead of being
                // asked again here.
                OnSceneActivityHelper.directUserToSystemStorageSettings(this, R.string.insufficient_permissions_read);
            }
        } else if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // This callback can be the first place that needs the dialog manager, so it is
                // created here if missing.
                if (mDialogManager == null) {
                    mDialogManager = new OnSceneDialogManager(this);
                }

                VisualizationFragment fragment = VisualizationFragment.getInstance();

                // Downloads the product stored in mProductInfo, with the current fragment as
                // initiator and false for forceDownload. Nothing is downloaded if no fragment
                // exists.
                if (fragment != null) {
                    OnSceneActivityHelper.downloadProduct(this, fragment, mProductInfo, false,
                            mDialogManager);
                }
            } else {
                OnSceneActivityHelper.directUserToSystemStorageSettings(this, R.string.insufficient_permissions_write);
            }
        }

    }

    // Passes the initiator and flags straight to the helper and returns its result. Any
    // IllegalStateException or SocketException is left to the caller.
    @Override
    public boolean downloadProduct(final Object initiator, final ProductInfo productInfo,
            final boolean forceDownload) throws IllegalStateException, SocketException {

        if (mDialogManager == null) {
            mDialogManager = new OnSceneDialogManager(this);
        }

        return OnSceneActivityHelper.downloadProduct(this, initiator,
                productInfo, forceDownload, mDialogManager);
    }

    @Override
    public boolean requestPermissionAndDownloadProduct(final ProductInfo productInfo,
            final boolean forceDownload) throws IllegalStateException, SocketException {

        // Stored before the request, because a prompt answer arrives later in
        // onRequestPermissionsResult under code 102.
        mProductInfo = productInfo;
        // Returns true when write permission is already held. Otherwise the request is left
        // pending and the download is resumed by the permission callback.
        boolean hasWritePermission = OnSceneActivityHelper.requestPermissionWithRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE",
                102,
                R.string.insufficient_permissions_write_rational);

        if (hasWritePermission) {

            if (mDialogManager == null) {
                mDialogManager = new OnSceneDialogManager(this);
            }

            startDownloadToViewFile(productInfo, forceDownload);
        }

        // Returns false on both paths, whether the download started here or waits for the
        // permission callback.
        return false;
    }

    @Override
    public boolean startDownloadToViewFile(ProductInfo productInfo, boolean forceDownload) {
        if (mDialogManager == null) {
            mDialogManager = new OnSceneDialogManager(this);
        }

        // Uses this activity's own fragment as the initiator, unlike the permission-grant path,
        // which uses getInstance().
        return OnSceneActivityHelper.downloadProduct(this, mFragment, productInfo, forceDownload, mDialogManager);
    }

    /**
     * Ask the user to confirm the download of the given product.
     */
    @Override
    public void confirmProductDownloadRequest(final Object initiator, final ProductInfo productInfo) {

        if (mDialogManager == null) {
            mDialogManager = new OnSceneDialogManager(this);
        }

        // Passes this activity along with the original initiator so the dialog has both the
        // requester and the caller.
        mDialogManager.showDialogToConfirmDownload(initiator, this, productInfo);
    }

    @Override
    public void cancelDownloadProduct() {
        // Get host fragment and call relevant callback.
        OnSceneFragmentHelper.cancelDownloadProduct(this);
    }

    public void onClickReports() {
        // Reports pressed, request activity transition.
        ActivityRouter.onClickReportsButton(this);
    }

    // The view parameter is not used; navigation is left to the router.
    public void onToggleResponderList(View view) {
        ActivityRouter.onClickResponderListButton(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Published first so callbacks that arrive during the setup below already find this
        // instance.
        mInstance = this;
        mIsActivityVisible = true;

        // Set custom view for action bar.
        mActionBarView = CoreUiActivityHelper.addCustomActionMenu(this, R.layout.action_bar_visualization);

        // Initialize download progress bar.
        DownloadProgressBar.initialize(this, R.id.download_progress_bar,
                OnSceneDownloadManager.getInstance(getApplicationContext()).isProductDownloadRequestOutstanding());

        // This activity's own fragment: the static instance may still be an older map's, whose
        // fragment would then take over this map's tools button.
        final VisualizationFragment fragment = (VisualizationFragment) mFragment;

        // Refresh the map only if the fragment is found
        if (fragment != null) {
            // Connect to Map Handler
            final OnSceneMapHandler onSceneMapHandler = fragment.getOnSceneMapHandler();
            if (onSceneMapHandler != null) {
                // Notifies the map handler on every resume, not only on the first map load.
                onSceneMapHandler.onMapLoaded();
            }
            // Setup FAB
            fragment.initToolsMenuFAB();
        }

        // Subscribe to local broadcasts
        CoreUiBroadcastReceiver.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dialogs are closed once the activity is no longer visible. The manager itself is kept
        // and reused after a restart.
        OnSceneDialogManager.close(mDialogManager);
    }

    @Override
    public void onUserIncidentChanged(final int changeCode, final String message, final String incidentName,
            final String teamName) {
        // Find the fragment
        final VisualizationFragment fragment = VisualizationFragment.getInstance();

        // Update the action tile with the incident background information
        if (fragment != null) {
            // Only the change code, incident name and team name reach the title; the message is
            // ignored.
            fragment.updateVisualizatonTitle(changeCode, incidentName, teamName);
        }
    }

    @Override
    public void onUploadQueued(final UploadTask task) {
        // Nothing to do.
    }

    @Override
    public void onUploadStarted(final UploadTask task) {
        // Skipped while paused, so no upload-start feedback appears over other screens.
        if (mIsActivityVisible) {
            ReportingActivityHelper.showUploadStarted(getApplicationContext(), task);
        }
    }

    @Override
    public void onUploadCompleted(final UploadTask task, final boolean success,
            final Exception connectionException) {

        if (mIsActivityVisible) {

            Context context = getApplicationContext();
            if (mDialogManager == null) {
                mDialogManager = new OnSceneDialogManager(this);
            }

            // Xplorer connection state is read at completion time and passed with the success flag
            // and any exception, so the status shown reflects the connection now.
            boolean xplorerConnected = OnSceneConnectionHelper.isConnected(context,
                    DataSource.GXP_XPLORER);
            ReportingActivityHelper.showUploadStatus(context, mDialogManager, task, success, xplorerConnected,
                    connectionException);
        }
    }

    @Override
    public void onXplorerConnected() {
        // A new connection closes whatever dialog is open. The tools button is then rebuilt so it
        // shows the new connection state.
        if (mDialogManager != null) {
            mDialogManager.close();
        }

        // Update connection status in FAB
        final VisualizationFragment visualizationFragment = VisualizationFragment.getInstance();
        if (visualizationFragment != null) {
            visualizationFragment.initToolsMenuFAB();
        }
    }

    @Override
    public void onXplorerDisconnected() {
        // Nothing to do.
    }

    @Override
    public void onXplorerConnectionInfoChanged(final ConnectionInfo connectionInfo) {
        // Nothing to do.
    }

    @Override
    public void onXplorerConnectionException(final Exception e) {

        // Hide the incident message for the current incident
        final VisualizationFragment fragment = VisualizationFragment.getInstance();
        // Requires both the fragment and its map handler before hiding the incident message.
        if ((fragment != null) && (fragment.getOnSceneMapHandler() != null)) {
            final FootprintManager footPrintManager = fragment.getOnSceneMapHandler().getFootprintManager();
            fragment.hideIncidentMessage();
        }
    }

    protected void registerForEventNotification() {
        // Register Xplorer event listener.
        GXPXplorerBroadcastReceiver.register((GXPXplorerConnectionEventListener) this);
        GXPXplorerBroadcastReceiver.register((GXPXplorerUploadEventListener) this);
        // The incident subscription is undone by OnSceneSubscriptionHelper.unsubscribe in
        // unregisterFromEventNotification.
        OnSceneSubscriptionHelper.subscribe(this);
    }

    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);

        final VisualizationFragment fragment = VisualizationFragment.getInstance();
        if (fragment != null) {
            // A visible tools dialog gets its onResume called directly, so it redoes its resume
            // work under the new configuration.
            VisualizationToolsDialogFragment dialog = fragment.getToolsDialog();
            if (dialog != null && dialog.isVisible()) {
                dialog.onResume();
            }
        }
    }

    public void showVisualizationSettingsMenu(final boolean disableShowLabelOption) {
        final Resources resources = getResources();
        // The popup offsets come from integer resources and so can differ per configuration. The
        // label flag is forwarded to the dialog unchanged.
        final int popupOffsetX = resources
                .getInteger(R.integer.visualization_settings_menu_one_panel_offset_x);
        final int popupOffsetY = resources
                .getInteger(R.integer.visualization_settings_menu_one_panel_offset_y);
        final VisualizationSettingsDialog dialog = new VisualizationSettingsDialog(this,
                popupOffsetX, popupOffsetY,
                disableShowLabelOption);
        dialog.show();
    }

    protected void unregisterFromEventNotification() {
        // Unregister Xplorer event listener.
        GXPXplorerBroadcastReceiver.unregister((GXPXplorerConnectionEventListener) this);
        GXPXplorerBroadcastReceiver.unregister((GXPXplorerUploadEventListener) this);
        OnSceneSubscriptionHelper.unsubscribe(this);
    }

    /**
     * Update main menu icon for current fragment.
     * @param currentFragment
     *            currentFragment
     *
     */
    protected void updateActionBarForFragment(final Object currentFragment) {

        // The parameter is ignored; the icon is always set to back-to-map, whatever fragment is
        // passed.
        ViewHelper.setMainMenuIcon(this, R.id.main_menu_button, R.drawable.ic_back_to_map);
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {

        final VisualizationFragment fragment = VisualizationFragment.getInstance();
        Log.d("VisualizationFragment ", "Get Action event is " + ev.getAction());
        Log.d("VisualizationFragment ", "event.x = " + ev.getX());
        Log.d("VisualizationFragment ", "event.y = " + ev.getY());
        // Every touch is fed to the tap detector before normal dispatch. The detector's result is
        // ignored, so child views still receive all events.
        mTapDetector.onTouchEvent(ev);
        // Handle dispatching to the super class.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Handle a tap on the map.
     */
    class VisualizationActivityGestureTap extends GestureDetector.SimpleOnGestureListener {

        /**
         * Constructor.
         */
        VisualizationActivityGestureTap() {
            super();
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            // Runs only once the detector has ruled out a double tap. The event is handed to the
            // fragment, and it is consumed even when no fragment exists.
            Log.d("VisuaActivityGestureTap", "onSingleTapConfirmed");
            final VisualizationFragment fragment = VisualizationFragment.getInstance();

            if (fragment != null) {
                // Handle the touch
                fragment.handleTouchDownEvent(e);
            }
            // Always consume the tap
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1008 with RESULT_OK is handled; every other result is ignored after
        // the base class call.
        switch (requestCode) {
        case 1008:
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();

                TileOverlayManager tileOverlayManager = TileOverlayManager.getInstance();
                if (tileOverlayManager != null) {
                    final GeoPackageLayer geoPackageLayer = tileOverlayManager.getGeoPackageLayer();
                    if (geoPackageLayer != null) {
                        // Recomputes the GeoPackage layer's bounding boxes from the two selection
                        // lists read from the extras. The step is skipped when either the overlay
                        // manager or its layer is null.
                        geoPackageLayer.computeNewBoundingBoxes(extras.getStringArrayList(
                                "SELECTED_FEATURES"), extras.getStringArrayList(
                                        "SELECTED_RASTERS"));
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void checkReadPermissionAndShowDownloadedFile(final String localFilePath,
            final String fileFormat) {
        // With read permission already held the file opens at once. Otherwise its path and format
        // are stored and request code 108 resumes the view once the user answers.
        boolean hasReadPermission = ContextCompat
                .checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;

        if (hasReadPermission) {
            OnSceneActivityHelper.viewFile(localFilePath, fileFormat, this);
        } else {
            mLocalFilePath = localFilePath;
            mFileFormat = fileFormat;
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.READ_EXTERNAL_STORAGE" }, 108);
        }
    }

    @Override
    public void onProductDownloadStarted() {
        // Nothing to do.
    }

    @Override
    public void onProductDownloadStatusUpdate(final ProductDownloadStatus downloadStatus) {
        // Nothing to do.
    }

    @Override
    public void onProductDownloadComplete(final ProductInfo initiatingProductInfo,
            final ProductInfo downloadedProductInfo, final Exception caught,
            final boolean productDownloaded) {

        // Empty strings are passed when no downloaded product is given, and the helper also
        // receives any caught exception. The initiating product and the productDownloaded flag are
        // not used.
        String path = "";
        String mimeType = "";

        if (downloadedProductInfo != null) {
            path = downloadedProductInfo.getPath();
            mimeType = downloadedProductInfo.getMimeType();
        }

        OnSceneActivityHelper.handleFileDownloadComplete(path, mimeType, caught, this);
    }

    // Returning false leaves the long click unconsumed, so normal long-press handling still runs.
    @Override
    public boolean onLongClick(final View v) {

        return false;
    }
}
