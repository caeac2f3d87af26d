/*
 * Hosts the main menu and a swappable second panel, and serves as the hub that menu clicks,
 * download, upload, user-profile and connection callbacks all report back to. In a two-panel
 * layout each menu item swaps the second fragment through loadSecondFragment. That method copies
 * map state into a shared bundle, records the new fragment's class name for re-creation and
 * refreshes the action bar. In a single-panel layout, which onResume detects when the second
 * fragment container is absent, the same clicks go to separate screens through ActivityRouter.
 * onResume picks the second fragment from intent extras or saved state, and reporting results wait
 * on a location task before the report form is built. Permission results are dispatched by request
 * code back to the action that asked for them.
 */
package com.valnera.gxp.mobile.onscene.controller.activity;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.valnera.gxp.mobile.coreui.controller.files.GxpXplorerAccessor;
import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadRequester;
import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadStatus;
import com.valnera.gxp.mobile.coreui.controller.files.UserProfileRequester;
import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiDownloadEventListener;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiMenuEventListener;
import com.valnera.gxp.mobile.coreui.model.files.FilesInfo;
import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;
import com.valnera.gxp.mobile.coreui.model.location.CurrentLocation;
import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.CoreUiGxpXplorerClient;
import com.valnera.gxp.mobile.coreui.view.fragment.AboutFragment;
import com.valnera.gxp.mobile.coreui.view.fragment.EulaScreenFragment;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserImage;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.client.GXPXplorerClient;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.UploadTask;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerBroadcastReceiver;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerUploadEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerUserEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerUserImageEventListener;
import com.valnera.gxp.mobile.imagetiles.controller.GeoPackageLayer;
import com.valnera.gxp.mobile.imagetiles.controller.TileOverlayManager;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneConnectionHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneFragmentHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneServiceHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;
import com.valnera.gxp.mobile.onscene.controller.localfiles.IncidentSelectionListener;
import com.valnera.gxp.mobile.onscene.controller.localfiles.ProductDeletionRequester;
import com.valnera.gxp.mobile.onscene.controller.localfiles.ProductSelectionListener;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneProductEventListener;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneResponderListEventListener;
import com.valnera.gxp.mobile.onscene.controller.notification.OnUserIncidentChangedEventListener;
import com.valnera.gxp.mobile.onscene.controller.remotefiles.OnSceneDownloadManager;
import com.valnera.gxp.mobile.onscene.controller.router.ActivityRouter;
import com.valnera.gxp.mobile.onscene.view.actionbar.MainMenuActionBar;
import com.valnera.gxp.mobile.onscene.view.dialog.VisualizationSettingsDialog;
import com.valnera.gxp.mobile.onscene.view.dialog.VisualizationToolsDialogFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.FilesFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.GxpOnSceneAccountFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.IncidentsFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.LocationSettingsFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.MainMenuFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.MapSettingsFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.MyProfileFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.ProductsFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.RespondersFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.ServerManagementFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.TrackingSettingsFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.UserProfileFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.VisualizationFragment;
import com.valnera.gxp.mobile.onscene.view.listener.DownloadFileOnClickListener;
import com.valnera.gxp.mobile.onscene.view.listener.MainMenuListOnClickHandler;
import com.valnera.gxp.mobile.onscene.view.map.MeasureToolManager;
import com.valnera.gxp.mobile.onscene.view.progressbar.DownloadProgressBar;
import com.valnera.gxp.mobile.reporting.controller.ReportingActivityHelper;
import com.valnera.gxp.mobile.reporting.model.manager.ReportingManager;
import com.valnera.gxp.mobile.reporting.model.upload.UploadTaskFactory;
import com.valnera.gxp.mobile.reporting.view.fragment.ReportingFormFragment;
import com.valnera.gxp.mobile.reporting.view.fragment.ReportingListFragment;
import com.valnera.gxp.mobile.reporting.view.textview.MediaTitleEditText;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity for the main menu.
 */
public class MainMenuActivity extends AppCompatActivity implements CoreUiDownloadEventListener,
        CoreUiMenuEventListener, GxpXplorerAccessor, GXPXplorerConnectionEventListener,
        GXPXplorerUploadEventListener, GXPXplorerUserEventListener, GXPXplorerUserImageEventListener,
        MainMenuListOnClickHandler, OnSceneProductEventListener, OnSceneResponderListEventListener,
        ProductDeletionRequester, ProductDownloadRequester, ProductSelectionListener, IncidentSelectionListener,
        UserProfileRequester, OnUserIncidentChangedEventListener, OnCompleteListener<Location>,
        GxpOnSceneAccountFragment.ForgotPassword, DownloadFileOnClickListener.StartDownloadAndViewFile {
    /**
     * The constant SECOND_FRAGMENT_DEFAULT_VALUE.
     */
    public static final int SECOND_FRAGMENT_DEFAULT_VALUE = 0;
    /**
     * The constant SECOND_FRAGMENT_SERVER_MGMT.
     */
    public static final int SECOND_FRAGMENT_SERVER_MGMT = 1;
    /**
     * The constant TRAINING_URL.
     */
    private static final String TRAINING_URL = "http://training.example";
    /**
     * The constant PERMISSION_REQUEST_READ_EXTERNAL_STORAGE.
     */
    private static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 1;
    /**
     * The constant PERMISSION_REQUEST_CAMERA.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 2;
    /**
     * The constant PERMISSION_REQUEST_VIDEO.
     */
    private static final int PERMISSION_REQUEST_VIDEO = 3;

    /**
     * The constant LOG_TAG.
     */
    private static final String LOG_TAG = MainMenuActivity.class.getSimpleName();
    /**
     * The Main menu action bar.
     */
    private MainMenuActionBar mMainMenuActionBar;
    /**
     * The Second fragment.
     */
    private Object mSecondFragment;
    /**
     * The Is main menu visible.
     */
    private boolean mIsMainMenuVisible = true;
    /**
     * The Selected geolocated person.
     */
    private GeolocatedPerson mSelectedGeolocatedPerson;
    /**
     * The Selected product.
     */
    private ProductInfo mProductInfo;
    /**
     * The Selected files.
     */
    private FilesInfo mFilesInfo;
    /**
     * The m single panel.
     */
    private boolean mSinglePanel;
    /**
     * The m is activity visible.
     */
    private boolean mIsActivityVisible;
    /**
     * The m gxp xplorer client.
     */
    private GXPXplorerClient mGXPXplorerClient;
    /**
     * The singleton instance.
     */
    private static MainMenuActivity mInstance;
    /**
     * The dialog manager.
     */
    private OnSceneDialogManager mDialogManager;

    /**
     * The bundle which can store the VisualizationFragment information when VisualizationFragment get paused.
     */
    private Bundle mVisualizationFragSavedBundle;

    /**
     * The saved instance state.
     */
    private Bundle mSavedInstanceState;

    /**
     * The gesture detector.
     */
    private GestureDetector mTapDetector;

    /**
     * The local path of the file to view.
     */
    private String mLocalFilePath;

    /**
     * The saved file format.
     */
    private String mFileFormat;

    /**
     * Has the visualization fragment been maximized.
     */
    private boolean mMaximizedVisualizationFragment = false;

    /**
     * The saved reportingFormFragment information when it get paused.
     */
    private static Bundle mMediaInformation;
    /**
     * The Upload task.
     */
    private static UploadTask mUploadTask;
    /**
     * Deferred onActivityForResult values until location can be retrieved
     **/
    private int mOnActivityForResultRequestCode;
    /**
     * Written by onActivityResult for reporting requests and read back by
     * completeReportingMenuRequest, because the location lookup in between finishes later on a
     * task callback, after onActivityResult has returned.
     */
    private int mOnActivityForResultCode;
    /**
     * Kept for the same deferred completion; it can be null when the returning activity supplied
     * no data.
     */
    private Intent mOnActivityForResultIntentData;
    /**
     * Save user info from server
     */
    private static UserInfo mUserInfo;

    /**
     * Reads the boolean extra "fullScreenMap" from the intent that started or last reached the
     * activity. A missing intent, missing extras or missing key all give false. Menu handlers that
     * call setIntent(null) therefore turn this off for later resumes.
     */
    protected boolean activityStarterRequestedFullScreenMap() {
        Intent activityStarterIntent = getIntent();
        if (activityStarterIntent != null) {
            Bundle extras = activityStarterIntent.getExtras();
            if (extras != null) {
                // Bundle.getBoolean returns false when the key is absent, so only an explicit true
                // requests a maximized map.
                return extras.getBoolean("fullScreenMap");
            }
        }
        return false;
    }

    @Override
    public void cancelDownloadProduct() {
        // The helper receives the activity so it can reach the active download and the views
        // showing its progress.
        OnSceneFragmentHelper.cancelDownloadProduct(this);
    }

    /**
     * Cancel product search.
     *
     * @param view The corresponding view.
     */
    public void cancelSearch(final View view) {
        // The helper gets both the activity and the clicked view, so any search state it clears
        // stays outside this class.
        OnSceneActivityHelper.cancelSearch(this, view);
    }

    @Override
    public void confirmProductDeletionRequest(final ProductInfo productInfo) {
        // The dialog manager is created on first use and then reused. Each path that shows a
        // dialog repeats this check because any of them can run first, including callbacks that
        // arrive before any menu action.
        if (mDialogManager == null) {
            mDialogManager = new OnSceneDialogManager(this);
        }
        // The activity is passed in as well as the product, so the confirmation dialog can call
        // back into this class once the user answers.
        mDialogManager.showDialogToConfirmDelete(this, productInfo);
    }

    @Override
    public void confirmProductDownloadRequest(final Object fragment, final ProductInfo productInfo) {
        // Same lazy creation as the deletion path; the requesting fragment is passed to the dialog
        // so the confirmed download can be tied to it.
        if (mDialogManager == null) {
            mDialogManager = new OnSceneDialogManager(this);
        }
        mDialogManager.showDialogToConfirmDownload(fragment, this, productInfo);
    }

    @Override
    public void connectToXplorer(final ConnectionInfo connectionInfo, final GXPXplorerListener listener) {
        Context context = getApplicationContext();
        // One client is created per activity and kept in mGXPXplorerClient; later connect or
        // API-info calls reuse it and only replace its connection info.
        if (mGXPXplorerClient == null) {
            mGXPXplorerClient = CoreUiGxpXplorerClient.initGXPXplorerClient(context);
        }
        // Initialise connection info.
        ConnectionInfo connectionInfo2 = CoreUiGxpXplorerClient.initConnectionInfo(connectionInfo, context);
        // The caller's info is first completed by initConnectionInfo using the application
        // context, and only the completed copy is stored on the client.
        mGXPXplorerClient.setConnectionInfo(connectionInfo2);
        // The connect request goes out after the info is set, so it uses the details just stored;
        // results reach the caller through the given listener.
        mGXPXplorerClient.connectToXplorer(listener);
    }

    @Override
    public void deleteProduct(final ProductInfo productInfo) {
        // The current second fragment is handed to the helper together with the product, so the
        // deletion can update whatever list is showing it.
        OnSceneActivityHelper.deleteProduct(this, mSecondFragment, productInfo);
    }

    @Override
    public void displayUserProfileView(final String userUuid) {
        // Only starts a user-info request for the given UUID; this method shows nothing itself,
        // and the profile screen is built later from the reply handled in onUserInfoReceived.
        OnSceneActivityHelper.requestUserInfo(this, userUuid);
    }

    @Override
    public boolean downloadProduct(final Object fragment, final ProductInfo productInfo, final boolean withAuthorization)
            throws IllegalStateException, SocketException {
        // Stores the product so the permission callback for request code 102 can retry the same
        // download after the user grants storage access.
        mProductInfo = productInfo;
        if (mDialogManager == null) {
            mDialogManager = new OnSceneDialogManager(this);
        }
        // The boolean from the helper is returned unchanged, so callers learn whether the download
        // was started.
        return OnSceneActivityHelper.downloadProduct(this, fragment, productInfo, withAuthorization, mDialogManager);
    }

    @Override
    public boolean requestPermissionAndDownloadProduct(final ProductInfo productInfo, final boolean withAuthorization)
            throws IllegalStateException, SocketException {
        // Remembered for the same retry under request code 102 in onRequestPermissionsResult.
        mProductInfo = productInfo;
        if (mDialogManager == null) {
            mDialogManager = new OnSceneDialogManager(this);
        }
        // With no second fragment loaded nothing is started and the method falls through to return
        // false.
        if (mSecondFragment != null) {
            // For any second fragment other than FilesFragment or VisualizationActivity the
            // download starts straight away, with no storage permission step.
            if (!(mSecondFragment instanceof FilesFragment) && !(mSecondFragment instanceof VisualizationActivity)) {
                return OnSceneActivityHelper.downloadProduct(this, mSecondFragment, productInfo,
                        withAuthorization, mDialogManager);
            }
            // Write permission is needed before downloading
            if (OnSceneActivityHelper.requestPermissionWithRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, 102,
                    R.string.insufficient_permissions_write_rational)) {
                // Reached only when the permission check returns true. Otherwise the check
                // requests code 102, and onRequestPermissionsResult restarts the download of
                // mProductInfo without authorization, provided FilesFragment or
                // VisualizationFragment is still shown.
                return OnSceneActivityHelper.downloadProduct(this, mSecondFragment, productInfo,
                        withAuthorization, mDialogManager);
            }
        }
        // False means no download was started now; a permission request that is still pending can
        // still start one later through code 102.
        return false;
    }

    @Override
    public void getGxpXplorerApiInfo(final GXPXplorerListener listener) {
        Context context = getApplicationContext();
        if (mGXPXplorerClient == null) {
            mGXPXplorerClient = CoreUiGxpXplorerClient.initGXPXplorerClient(context);
        }
        // Initialise connection info.
        ConnectionInfo connectionInfo = CoreUiGxpXplorerClient.initConnectionInfo(null, context);
        // Connection info built from null is the default one derived from the application context;
        // it is forwarded to the overload, which stores it on the client.
        getGxpXplorerApiInfo(connectionInfo, listener);
    }

    @Override
    public void getGxpXplorerApiInfo(final ConnectionInfo connectionInfo, final GXPXplorerListener listener) {
        Context context = getApplicationContext();
        if (mGXPXplorerClient == null) {
            mGXPXplorerClient = CoreUiGxpXplorerClient.initGXPXplorerClient(context);
        }
        // Replaces whatever connection info the shared client held, so a later connect or API
        // request without new info uses these details.
        mGXPXplorerClient.setConnectionInfo(connectionInfo);
        // The API-info reply is delivered to the caller's listener, not to this activity.
        mGXPXplorerClient.getApiInfo(listener);
    }

    /**
     * Gets GXP xplorer client.
     *
     * @return The {@link GXPXplorerClient} being used by this activity.
     */
    protected GXPXplorerClient getGXPXplorerClient() {
        // Null until connectToXplorer or one of the getGxpXplorerApiInfo methods has created the
        // client.
        return mGXPXplorerClient;
    }

    /**
     * Hides the main menu.
     */
    public void hideMainMenu() {
        // Hides the menu fragment first, then the title and divider in the action bar. Missing
        // views are only logged, because the custom action bar layout may not be inflated yet.
        OnSceneFragmentHelper.toggleFragmentVisibility(this, R.id.main_menu_fragment, false);
        View view = findViewById(R.id.action_bar_main_menu_title);
        if (view != null) {
            view.setVisibility(View.GONE);
        } else {
            Log.w(LOG_TAG, "Failed to find View for R.id.action_bar_main_menu_title");
        }
        view = findViewById(R.id.action_bar_divider);
        if (view != null) {
            view.setVisibility(View.GONE);
        } else {
            Log.w(LOG_TAG, "Failed to find View for R.id.action_bar_divider");
        }
        // The flag is updated last; the click handlers, maximizeVisualizationFragment,
        // redisplayActionBar and onSaveInstanceState all read it.
        mIsMainMenuVisible = false;
    }

    /**
     * Returns whether or not the main menu is visible.
     *
     * @return True if the main menu is visible.
     */
    protected boolean isMainMenuVisible() {
        return mIsMainMenuVisible;
    }

    /**
     * Gets the singleton instance.
     *
     * @return The singleton instance.
     */
    public static MainMenuActivity getInstance() {
        // Set in onCreate and cleared in onDestroy, so callers receive null whenever no activity
        // is alive.
        return mInstance;
    }

    /**
     * Gets the second fragment.
     *
     * @return the second fragment.
     */
    public Object getSecondFragment() {
        // Typed as Object because the panel holds several unrelated fragment classes; null until
        // the first fragment is loaded.
        return mSecondFragment;
    }

    /**
     * Loads second fragment from savedInstanceState.
     *
     * @return true if second fragment was loaded, false otherwise.
     */
    private boolean loadSecondFragmentFromSavedInstanceState() {
        // Returns true when a fragment was loaded or the current one kept, so onResume refreshes
        // the action bar. It returns false when restoration is left to the fragment manager, or
        // when a restored fragment only had the action bar prepared for it.
        boolean secondFragmentLoaded;
        // Grab the 2nd fragment name from the saved instance state.
        String secondFragmentName = null;
        Object secondFragment;

        // Three sources are possible: no saved state, saved state with a class name, or saved
        // state without one. Only the named case can restore something other than the map.
        if (mSavedInstanceState != null) {
            secondFragmentName = mSavedInstanceState.getString("secondFragment");
            if (secondFragmentName != null) {
                // completeReportingMenuRequest stores this name as a marker after showing the
                // report form, so the next resume keeps the form instead of building a new
                // instance.
                if (secondFragmentName.equals(Fragment.class.getName())) {
                    // Let the fragment manager handle preserving and restoring this fragment.
                    return false;
                }
                try {
                    // Reflective creation needs a public no-argument constructor. Any failure,
                    // such as an unknown class name, leaves null, so the map is loaded instead; a
                    // saved FilesFragment name, for example, yields a fresh FilesFragment.
                    secondFragment = Class.forName(secondFragmentName).newInstance();
                } catch (Exception e) {
                    // NOTE: The 2nd fragment will be reset below.
                    Log.w(LOG_TAG, "Failed to instantiate " + secondFragmentName);
                    secondFragment = null;
                }
            } else {
                // NOTE: The 2nd fragment will be reset below.
                secondFragment = null;
            }
        } else {
            // NOTE: Ensure savedInstanceState is NOT NULL when re-activity re-created (i.e. when orientation changed).
            mSavedInstanceState = new Bundle();
            // NOTE: The 2nd fragment will be reset below.
            secondFragment = null;
        }

        // Trace on first start: no saved state gives an empty bundle and a null fragment, so a new
        // VisualizationFragment is loaded and true is returned.
        if (secondFragment == null) {
            loadSecondFragment(new VisualizationFragment());
        } else {
            // When nothing is displayed yet, the restored instance is not put in the container;
            // only the action bar is set up for its type, and false stops onResume from updating
            // it again.
            if (mSecondFragment == null) {
                mMainMenuActionBar.updateActionBarForFragment(secondFragment);
                return false;
            } else {
                if (secondFragment.getClass().getName() != mSecondFragment.getClass().getName()) {
                    loadSecondFragment(secondFragment);
                }
            }
        }
        // From here the caller treats the second panel as settled and refreshes the action bar for
        // mSecondFragment.
        secondFragmentLoaded = true;
        return secondFragmentLoaded;
    }

    /**
     * Loads the second fragment.
     *
     * @param newSecondFragment The second fragment.
     */
    protected void loadSecondFragment(final Object newSecondFragment) {
        // Leaving a user profile or the responder list, or entering the account screen, changes
        // the action bar layout, so it is rebuilt after the swap below.
        boolean redisplayActionBar = false;
        if (mSecondFragment instanceof UserProfileFragment
                || mSecondFragment instanceof RespondersFragment
                || newSecondFragment instanceof GxpOnSceneAccountFragment) {
            redisplayActionBar = true;
        }

        // One bundle is created and reused across swaps; it becomes the arguments of every new
        // VisualizationFragment, which is how map state carries from one map instance to the next.
        if (mVisualizationFragSavedBundle == null) {
            mVisualizationFragSavedBundle = new Bundle();
        }
        // When leaving a map, its follow state and followed user are captured, and
        // product_selected is reset so a later map does not treat a product as chosen.
        if (mSecondFragment instanceof VisualizationFragment) {
            mVisualizationFragSavedBundle.putBoolean("follow_enabled",
                    ((VisualizationFragment) mSecondFragment).isFollowEnabled());
            mVisualizationFragSavedBundle.putString("user_screen_name_following",
                    ((VisualizationFragment) mSecondFragment).getCurrentlyFollowedUser());
            mVisualizationFragSavedBundle.putBoolean("product_selected", false);
        }
        if (mVisualizationFragSavedBundle != null) {
            // The selected responder and files info are copied on every swap.
            // mSelectedGeolocatedPerson is cleared at the end of this method, so a responder
            // picked in the list reaches only the next fragment loaded.
            mVisualizationFragSavedBundle.putParcelable("selected_responder", mSelectedGeolocatedPerson);
            mVisualizationFragSavedBundle.putParcelable("files_info_argument", mFilesInfo);
            // Having files info also clears product_selected, even if onProductSelectedForMap had
            // set it.
            if (mFilesInfo != null) {
                mVisualizationFragSavedBundle.putBoolean("product_selected", false);
            }
        }
        // Only VisualizationFragment receives the shared bundle; other fragments start with
        // whatever arguments they already had.
        if (newSecondFragment instanceof VisualizationFragment && mVisualizationFragSavedBundle != null) {
            ((VisualizationFragment) newSecondFragment).setArguments(mVisualizationFragSavedBundle);
        }
        // The report form gets the media bundle and upload task that completeReportingMenuRequest
        // stored in static fields, so these survive activity re-creation within the same process.
        if (newSecondFragment instanceof ReportingFormFragment) {
            ReportingFormFragment reportingFormFragment = ((ReportingFormFragment) newSecondFragment);
            reportingFormFragment.setMediaInformation(mMediaInformation);
            reportingFormFragment.setUploadTask(mUploadTask);
        }

        // The helper needs the outgoing fragment, so this call must come before mSecondFragment is
        // reassigned below.
        OnSceneFragmentHelper.replaceFragment(this, mSecondFragment, newSecondFragment, R.id.second_fragment_container);
        mMainMenuActionBar.updateActionBarForFragment(newSecondFragment);
        // From this point every instanceof check in the activity sees the new fragment.
        mSecondFragment = newSecondFragment;

        // Runs after the reassignment so redisplayActionBar styles the bar for the incoming
        // fragment rather than the outgoing one.
        if (redisplayActionBar) {
            redisplayActionBar();
        }

        // Track second fragment class name between activity re-creations
        // (i.e. when orientation changed or android kills the current activity)
        if (mSavedInstanceState == null) {
            mSavedInstanceState = new Bundle();
        }
        // The class name is recorded under "secondFragment" for
        // loadSecondFragmentFromSavedInstanceState, overwriting any earlier value, including the
        // report-form marker.
        String secondFragmentName = newSecondFragment.getClass().getName();
        mSavedInstanceState.putString("secondFragment", secondFragmentName);

        // Close keyboard if open
        OnSceneActivityHelper.hideSoftKeyboard(this);

        // Cleared so a responder selection is applied to one fragment swap only.
        mSelectedGeolocatedPerson = null;
    }

    /**
     * Check whether the visualization fragment should be shown maximized, as requested by the activity starter.
     *
     * @return boolean true if maximize visualization fragment, else false
     */
    private boolean maximizeVisualizationFragment() {
        // All four must hold: menu visible, map shown, not yet maximized, and the starter asked
        // for "fullScreenMap". For example, a first resume with fullScreenMap=true hides the menu
        // once; the flag then blocks repeats until the reset-account action clears it.
        return mIsMainMenuVisible && mSecondFragment instanceof VisualizationFragment
            && !mMaximizedVisualizationFragment && activityStarterRequestedFullScreenMap();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A shown profile fragment consumes every result, so the request-code branches below are
        // skipped; a 1007 result arriving while MyProfileFragment is shown goes only to the
        // fragment.
        if (mSecondFragment instanceof MyProfileFragment) {
            ((MyProfileFragment) mSecondFragment).onActivityResult(requestCode, resultCode, intent);
        } else if (mSecondFragment instanceof UserProfileFragment) {
            ((UserProfileFragment) mSecondFragment).onActivityResult(requestCode, resultCode, intent);
        } else if (requestCode == 1007) {
            // 1007 is the change-password screen started from the reset-account item. On success,
            // clearing the saved state makes the next onResume load a fresh VisualizationFragment.
            if (resultCode == RESULT_OK) {
                mSavedInstanceState = null;
            }
        } else if (requestCode == 1008) {
            // Request 1008 carries the chosen layer tables back in the result extras.
            if (resultCode == RESULT_OK) {
                // The extras are read only after RESULT_OK; the lists are then used only if a tile
                // overlay manager and a GeoPackage layer both exist.
                Bundle dialogResultsBundle = intent.getExtras();
                TileOverlayManager tileOverlayManager = TileOverlayManager.getInstance();
                if (tileOverlayManager != null) {
                    GeoPackageLayer geoPackageLayer = tileOverlayManager.getGeoPackageLayer();
                    if (geoPackageLayer != null) {
                        ArrayList<String> visibleFeatureTables =
                                dialogResultsBundle.getStringArrayList("SELECTED_FEATURES");
                        ArrayList<String> visibleRasterTables =
                                dialogResultsBundle.getStringArrayList("SELECTED_RASTERS");
                        // The layer recomputes its bounding boxes from the visible feature and
                        // raster table names just returned.
                        geoPackageLayer.computeNewBoundingBoxes(visibleFeatureTables, visibleRasterTables);
                    }
                }
            }
        } else if (ReportingManager.isReportingMenuRequest(requestCode)) {
            // Any request that ReportingManager recognises as a reporting-menu request is
            // deferred: the result is stored so it can be completed once the current location is
            // known.
            mOnActivityForResultCode = resultCode;
            mOnActivityForResultRequestCode = requestCode;
            mOnActivityForResultIntentData = intent;

            Task<Location> mLocation;
            // CurrentLocation may give no instance, in which case there is no location task to
            // wait on.
            CurrentLocation currentLocation = CurrentLocation.getInstance(getApplicationContext());
            if (currentLocation != null) {
                mLocation = currentLocation.getLocation();
            } else {
                mLocation = null;
            }
            // Complete the request once the location is known, or right away if it cannot be obtained.
            if (mLocation != null) {
                // Registered with the activity as scope, so under the Play Services Tasks rules
                // the listener is dropped when the activity stops; onComplete then finishes the
                // request.
                mLocation.addOnCompleteListener(this, this);
            } else {
                // Without a location source the report proceeds at once with a null location.
                completeReportingMenuRequest(null);
            }
        }
    }

    /**
     * Handle Album button click.
     *
     * @param view the view
     */
    public void onAlbumButtonClick(final View view) {
        // Opens the album only if read permission is already held; otherwise
        // onRequestPermissionsResult opens it under request code 1 once access is granted.
        if (ReportingActivityHelper.checkReadPermission(this, PERMISSION_REQUEST_READ_EXTERNAL_STORAGE)) {
            ReportingActivityHelper.onAlbumButtonClick(this);
        }
    }

    /**
     * Handle Camera button click.
     *
     * @param view the view
     */
    public void onCameraButtonClick(final View view)  {
        // Same pattern with request code 2; the camera is opened from onRequestPermissionsResult
        // only when both results in the grant array are granted.
        if (ReportingActivityHelper.checkCameraPermission(this, PERMISSION_REQUEST_CAMERA)) {
            ReportingActivityHelper.onCameraButtonClick(this);
        }
    }

    /**
     * Cancel upload report.
     *
     * @param view the view
     */
    public void onClickCancelUploadButton(final View view) {
        // Cancelling shares the upload path's navigation, returning to the report list without
        // uploading.
        onClickCancelOrUploadReportForm();
    }

    /**
     * Center current map to user's current location.
     *
     * @param view the view (that was clicked on)
     */
    public void onClickCenterMapToMe(final View view) {
        // Goes through the static map instance rather than mSecondFragment; nothing happens when
        // no map instance exists.
        VisualizationFragment visualizationFragment = VisualizationFragment.getInstance();
        if (visualizationFragment != null) {
            visualizationFragment.onClickCenterMapToMe();
        }
    }

    /**
     * Show responder list or map.
     *
     * @param view The corresponding view.
     */
    public void onClickMainMenuButton(final View view) {
        // Acts as a back or menu button, checked in order: another user's profile returns to the
        // responders, the responders return to the map, and the account screen returns to the
        // server list. Anything else toggles the menu; MyProfileFragment is excluded from the
        // first branch, so it lands in the toggle.
        if (mSecondFragment instanceof UserProfileFragment && !(mSecondFragment instanceof MyProfileFragment)) {
            // Return to the responder list.
            onToggleResponderList(view);
            redisplayActionBar();
        } else if (mSecondFragment instanceof RespondersFragment) {
            // Return to the map from the responder list, clearing the existing search text.
            ((RespondersFragment) mSecondFragment).setShouldClearSearchText();
            // The responder list is told to clear its search text before the map replaces it, so
            // the next visit starts with an empty search.
            onClickMenuItemMap();
            redisplayActionBar();
        } else if (mSecondFragment instanceof GxpOnSceneAccountFragment) {
            // Return to the server management list.
            onClickMenuItemGxpServers();
            redisplayActionBar();
        } else if (mIsMainMenuVisible) {
            // Only reached when no sub-screen needs a step back, so the button simply toggles the
            // menu.
            hideMainMenu();
        } else {
            showMainMenu();
        }
    }

    /**
     * Flip the status of the main menu from visible to hidden, or vice versa.
     */
    public void flipMainMenuVisibility() {
        // Same toggle as the last branch of onClickMainMenuButton, without the back-navigation
        // checks.
        if(mIsMainMenuVisible) {
            hideMainMenu();
        } else {
            showMainMenu();
        }
    }

    /**
     * Hide main menu if it is currently visible.
     */
    public void hideMainMenuIfVisible() {
        // Used where hiding is wanted but showing is not; an already hidden menu stays hidden.
        if(mIsMainMenuVisible) {
            hideMainMenu();
        }
    }

    @Override
    public boolean startDownloadToViewFile(final ProductInfo productToView, final boolean withAuthorization) {
        if (mDialogManager == null) {
            mDialogManager = new OnSceneDialogManager(this);
        }
        // Starts the download for viewing directly, unlike requestPermissionAndDownloadProduct,
        // which first asks for write permission on some screens.
        return OnSceneActivityHelper.downloadProduct(this, mSecondFragment, productToView, withAuthorization, mDialogManager);
    }

    @Override
    public void onClickMenuItemAboutGxpOnScene() {
        // Single-panel mode opens a separate screen. In two-panel mode the fragment is reloaded
        // only when it is not already shown, so choosing the same item again keeps its current
        // state.
        if (mSinglePanel) {
            ActivityRouter.showAboutPanel(this);
        } else if (!(mSecondFragment instanceof AboutFragment)) {
            // Measurement drawings on the map are removed before leaving it for a non-map screen.
            MeasureToolManager measureToolManager = MeasureToolManager.getInstance(getApplicationContext());
            if (measureToolManager != null) {
                measureToolManager.removeAllDrawings();
            }
            // Clearing the intent stops the next onResume from re-applying its app link, "FROM" or
            // "loadFragment" extras, and makes activityStarterRequestedFullScreenMap return false.
            setIntent(null); // Reset intent
            loadSecondFragment(new AboutFragment());
        }
    }

    @Override
    public void onClickMenuItemEula() {
        if (mSinglePanel) {
            ActivityRouter.showEulaReadOnly(this);
        } else if (!(mSecondFragment instanceof EulaScreenFragment)) {
            MeasureToolManager measureToolManager = MeasureToolManager.getInstance(getApplicationContext());
            if (measureToolManager != null) {
                measureToolManager.removeAllDrawings();
            }
            // The EULA file name comes from string resources and is set on the fragment before it
            // is loaded. This path does not reset the intent, so starter extras survive.
            String filename = getResources().getString(R.string.eula_file_name);
            EulaScreenFragment eulaScreenFragment = new EulaScreenFragment();
            eulaScreenFragment.setFileName(filename);
            loadSecondFragment(eulaScreenFragment);
        }
    }

    @Override
    public void onClickMenuItemGxpServers() {
        if (mSinglePanel) {
            // Single-panel mode routes the server-management event with no extra data.
            ActivityRouter.routeToNextActivity(this, ActivityRouter.Event.REQUEST_SERVER_MANAGEMENT_PAGE, null);
        } else if (!(mSecondFragment instanceof ServerManagementFragment)) {
            MeasureToolManager measureToolManager = MeasureToolManager.getInstance(getApplicationContext());
            if (measureToolManager != null) {
                measureToolManager.removeAllDrawings();
            }
            setIntent(null); // Reset intent
            loadSecondFragment(new ServerManagementFragment());
        }
    }

    public void editGxpOnSceneAccountSettings(final Bundle mapSettingsData) {
        if (mSinglePanel) {
            // In single-panel mode the data goes to the next activity with the routing event.
            ActivityRouter.routeToNextActivity(this, ActivityRouter.Event.EDIT_GXP_ONSCENE_ACCOUNT, mapSettingsData);
        } else if (!(mSecondFragment instanceof GxpOnSceneAccountFragment)) {
            MeasureToolManager measureToolManager = MeasureToolManager.getInstance(getApplicationContext());
            if (measureToolManager != null) {
                measureToolManager.removeAllDrawings();
            }
            // In two-panel mode the settings travel as extras on the activity's own intent, which
            // onResume also reads; a null bundle clears the intent. When the account screen is
            // already shown, new data is ignored.
            if (mapSettingsData != null) {
                // Store the settings in the intent.
                Intent intent = new Intent();
                intent.putExtras(mapSettingsData);
                setIntent(intent);
            } else {
                setIntent(null);
            }
            // The account fragment is created with no arguments, so any settings it uses come from
            // the intent set just above.
            loadSecondFragment(new GxpOnSceneAccountFragment());
        }
    }

    @Override
    public void onClickMenuItemMyProfile() {
        // Stop listening for user image updates.
        GXPXplorerBroadcastReceiver.unregister((GXPXplorerUserImageEventListener) this);

        // The image listener removed above is registered again only by onToggleResponderList.
        if (mSinglePanel) {
            ActivityRouter.onClickMyProfile(this);
        } else if (!(mSecondFragment instanceof MyProfileFragment)) {
            MeasureToolManager measureToolManager = MeasureToolManager.getInstance(getApplicationContext());
            if (measureToolManager != null) {
                measureToolManager.removeAllDrawings();
            }
            setIntent(null); // Reset intent
            loadSecondFragment(new MyProfileFragment());
        }
    }

    /**
     * Handle the onClick event for the main menu "Reset Account" item.
     */
    @Override
    public void onClickMenuItemGxpOnSceneResetAccount() {
        // Prompt the user for the old and new passwords.
        Intent changePasswordIntent =
                new Intent(this, GxpOnSceneAccountChangePasswordActivity.class);
        // The caller's simple class name is passed as "FROM", the same key onResume checks on its
        // own intent.
        changePasswordIntent.putExtra(
                "FROM",
                this.getClass().getSimpleName());
        changePasswordIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Code 1007 brings the result back to onActivityResult, where success resets the saved
        // second-fragment state.
        startActivityForResult(
                changePasswordIntent,
                1007);
        // Lets maximizeVisualizationFragment act again on a later resume if the intent still
        // requests a full-screen map.
        mMaximizedVisualizationFragment = false;
    }

    @Override
    public void onClickMenuItemLocationSettings() {
        if (mSinglePanel) {
            ActivityRouter.editMyLocationSettings(this);
        } else if (!(mSecondFragment instanceof LocationSettingsFragment)) {
            MeasureToolManager measureToolManager = MeasureToolManager.getInstance(getApplicationContext());
            if (measureToolManager != null) {
                measureToolManager.removeAllDrawings();
            }
            setIntent(null); // Reset intent
            loadSecondFragment(new LocationSettingsFragment());
        }
    }

    @Override
    public void onClickMenuItemMap() {
        if (mSinglePanel) {
            ActivityRouter.onClickVisualizationButton(this);
        } else if (!(mSecondFragment instanceof VisualizationFragment)) {
            // Unlike the other items, the map neither clears measure drawings nor resets the
            // intent. When the menu is open it is hidden after the map loads.
            loadSecondFragment(new VisualizationFragment());
            if (mIsMainMenuVisible) {
                hideMainMenu();
            }
        }
    }

    @Override
    public void onClickMenuItemMapSettings() {
        if (mSinglePanel) {
            ActivityRouter.editMapSettings(this);
        } else if (!(mSecondFragment instanceof MapSettingsFragment)) {
            MeasureToolManager measureToolManager = MeasureToolManager.getInstance(getApplicationContext());
            if (measureToolManager != null) {
                measureToolManager.removeAllDrawings();
            }
            setIntent(null); // Reset intent
            // Map settings follow the same pattern as the other settings screens: drawings
            // cleared, intent reset, then the fragment is swapped.
            loadSecondFragment(new MapSettingsFragment());
        }
    }

    @Override
    public void onClickMenuItemIncidents() {
        if (mSinglePanel) {
            ActivityRouter.onClickIncidentsButton(this);
        } else if (!(mSecondFragment instanceof IncidentsFragment)) {
            MeasureToolManager measureToolManager = MeasureToolManager.getInstance(getApplicationContext());
            if (measureToolManager != null) {
                measureToolManager.removeAllDrawings();
            }
            setIntent(null); // Reset intent
            // Incidents open in the second panel; selecting one comes back through
            // onIncidentSelectedForMap.
            loadSecondFragment(new IncidentsFragment());
        }
    }

    @Override
    public void onClickMenuItemFiles() {
        if (mSinglePanel) {
            ActivityRouter.onClickFilesButton(this);
        } else if (!(mSecondFragment instanceof FilesFragment)) {
            MeasureToolManager measureToolManager = MeasureToolManager.getInstance(getApplicationContext());
            if (measureToolManager != null) {
                measureToolManager.removeAllDrawings();
            }
            setIntent(null); // Reset intent
            // Products selected here come back through onProductSelectedForMap or the download
            // callbacks.
            loadSecondFragment(new FilesFragment());
        }
    }

    @Override
    public void onClickMenuItemProducts() {
        if (mSinglePanel) {
            ActivityRouter.onClickProductsButton(this);
        } else if (!(mSecondFragment instanceof ProductsFragment)) {
            MeasureToolManager measureToolManager = MeasureToolManager.getInstance(getApplicationContext());
            if (measureToolManager != null) {
                measureToolManager.removeAllDrawings();
            }
            setIntent(null); // Reset intent
            loadSecondFragment(new ProductsFragment());
        }
    }

    @Override
    public void onClickMenuItemReports() {
        if (mSinglePanel) {
            ActivityRouter.onClickReportsButton(this);
        } else {
            // Both the list and an open report form count as already being in reports, so an
            // unfinished form is not replaced by the list.
            if (!(mSecondFragment instanceof ReportingListFragment) &&
                    !(mSecondFragment instanceof ReportingFormFragment)) {
                MeasureToolManager measureToolManager = MeasureToolManager.getInstance(getApplicationContext());
                if (measureToolManager != null) {
                    measureToolManager.removeAllDrawings();
                }
                setIntent(null); // Reset intent
                loadSecondFragment(new ReportingListFragment());
            }
        }
    }

    /**
     * Handles the camera button click.
     */
    public void onClickCameraButton() {
        // Same navigation as the reports item, but drawings and the intent are left untouched.
        if (mSinglePanel) {
            ActivityRouter.onClickReportsButton(this);
        } else {
            if (!(mSecondFragment instanceof ReportingListFragment) &&
                    !(mSecondFragment instanceof ReportingFormFragment)) {
                loadSecondFragment(new ReportingListFragment());
            }
        }
    }

    /**
     * Cancel or upload report form.
     */
    public void onClickCancelOrUploadReportForm() {
        // After an upload or cancel, two-panel mode goes back to the list unless it is already
        // shown, and single-panel mode routes to the reports screen.
        if (mSinglePanel) {
            ActivityRouter.onClickReportsButton(this);
        } else if (!(mSecondFragment instanceof ReportingListFragment)) {
            // Go back to the report list view.
            loadSecondFragment(new ReportingListFragment());
        }
    }

    @Override
    public void onClickMenuItemTrackingSettings() {
        // Files info is dropped first, so the next map swap writes null into the
        // "files_info_argument" entry of the shared bundle.
        mFilesInfo = null;
        if (mSinglePanel) {
            ActivityRouter.editTrackingSettings(this);
        } else if (!(mSecondFragment instanceof TrackingSettingsFragment)) {
            setIntent(null); // Reset intent
            loadSecondFragment(new TrackingSettingsFragment());
        }
    }

    @Override
    public void onClickMenuItemTraining() {
        // Opens TRAINING_URL in whatever app handles ACTION_VIEW; startActivity throws
        // ActivityNotFoundException when none does.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(TRAINING_URL));
        startActivity(intent);
    }

    @Override
    public void onClickMenuItemTutorial() {
        // The tutorial is routed the same way in both panel modes.
        ActivityRouter.showTutorialPages(this);
    }

    /**
     * Upload the displayed report (user requested).
     *
     * @param reportingformfragmentView the view
     */
    public void onClickUploadButton(final View reportingformfragmentView) {
        // Upload the report with the entered title
        MediaTitleEditText mediaTitleEditText = (MediaTitleEditText)findViewById(R.id.upload_title);
        if (mediaTitleEditText != null) {
            // The upload uses the title field and the stored mUploadTask. Only when
            // ReportingManager reports success are the keyboard hidden and the form replaced by
            // the list; on failure the form stays open.
            if (ReportingManager.getInstance(getApplicationContext()).upload(this, mediaTitleEditText, mUploadTask)) {
                OnSceneActivityHelper.hideSoftKeyboard(this);
                onClickCancelOrUploadReportForm();
            }
        } else {
            Log.e(LOG_TAG, "Failed to find " + MediaTitleEditText.class.getSimpleName());
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        // The static instance is published before anything else, so getInstance works as soon as
        // creation starts.
        mInstance = this;

        mMainMenuActionBar = new MainMenuActionBar(this);

        // Saved state is only stored here; the second fragment is chosen later in onResume.
        mSavedInstanceState = savedInstanceState;
        if (mSavedInstanceState != null) {
            // Restores mIsMainMenuVisible from the value onSaveInstanceState wrote under this key;
            // when the key is absent the default of true remains.
            if (mSavedInstanceState.containsKey("mainMenuIsHidden")) {
                mIsMainMenuVisible = mSavedInstanceState.getBoolean("mainMenuIsHidden", true);
            }
        }
        // initialize the gesture capture for get tap event
        mTapDetector = new GestureDetector(this, new MainMenuActivityGestureTap());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference so getInstance stops returning this destroyed activity.
        mInstance = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Upload callbacks check this flag and skip their UI while the activity is paused.
        mIsActivityVisible = false;
    }

    @Override
    public void onProductDeletionComplete(final ProductInfo productInfo, final boolean succeeded) {
        // The tile overlay is updated with the product's path before the user sees the result
        // dialog.
        TileOverlayManager.getInstance(this).onProductDeletionComplete(this, productInfo.getPath(), succeeded);
        // show the result
        if (mDialogManager == null) {
            mDialogManager = new OnSceneDialogManager(this);
        }
        // The dialog reports success or failure using the file name rather than the full path.
        mDialogManager.showDialogOnFileDeletion(productInfo.getFileName(), succeeded);
    }

    @Override
    public void onProductDownloadComplete(final ProductInfo requestedProduct, final ProductInfo deliveredProduct, final Exception exception, final boolean deleteWhenDone) {
        if (mDialogManager == null) {
            mDialogManager = new OnSceneDialogManager(this);
        }
        // With deleteWhenDone and a delivered product, the product is shown on the map and any
        // exception is not reported. Otherwise an exception shows a dialog and stops here.
        if (deleteWhenDone && deliveredProduct != null) { // Map
            onProductSelectedForMap(deliveredProduct);
        } else if (exception != null) {
            mDialogManager.showDialogOnException(exception);
            return;
        }

        String localFilePath;
        String fileFormat;
        // With no delivered product, both values become empty strings before being passed on.
        if (deliveredProduct != null) {
            localFilePath = deliveredProduct.getPath();
            fileFormat = deliveredProduct.getMimeType();
        } else {
            localFilePath = "";
            fileFormat = "";
        }

        // The helper gets no exception, only the local path and format.
        OnSceneActivityHelper.handleFileDownloadComplete(localFilePath, fileFormat, null, this);
    }

    @Override
    public void onProductSelectedForMap(final ProductInfo productToView) {
        // The flag is set before any swap, so a VisualizationFragment built from the shared bundle
        // sees a product as chosen, unless loadSecondFragment resets it on the way.
        if (mVisualizationFragSavedBundle != null) {
            mVisualizationFragSavedBundle.putBoolean("product_selected", true);
        }

        // A null product only sets the flag above and changes nothing else.
        if (productToView != null) {
            if (mSinglePanel) {
                // Open the Visualization view
                ActivityRouter.onClickVisualizationButton(this);
            } else { // File has been downloaded or local file selected from list for display
                if (!(mSecondFragment instanceof VisualizationFragment)) {
                    // Of the fragments reaching this point, the menu is hidden only when coming
                    // from the products list.
                    if (mSecondFragment instanceof ProductsFragment || mSecondFragment instanceof VisualizationFragment) {
                        hideMainMenu();
                    }
                    // Restart the activity without restoring the saved second fragment.
                    mSavedInstanceState = null;
                    // The activity is started again with a plain intent after clearing the saved
                    // state, so if this instance resumes, a new VisualizationFragment is loaded
                    // from the shared bundle.
                    Intent activityStarterIntent = new Intent(this, MainMenuActivity.class);
                    startActivity(activityStarterIntent);
                }
            }
        }
    }

    @Override
    public void onIncidentSelectedForMap(final IncidentInfo incidentToView) {
        // Unlike products, an incident reloads the map inside this activity instead of starting it
        // again.
        if (incidentToView != null) {
            if (mSinglePanel) {
                // Open the Visualization view
                ActivityRouter.onClickVisualizationButton(this);
            } else {
                if (!(mSecondFragment instanceof VisualizationFragment)) {
                    // Hidden only when leaving the incident list, so the map takes the whole
                    // screen.
                    if (mSecondFragment instanceof IncidentsFragment || mSecondFragment instanceof VisualizationFragment) {
                        hideMainMenu();
                    }
                    // Nulling saved state here means loadSecondFragment starts a new bundle and
                    // records the map's class name.
                    mSavedInstanceState = null;
                    VisualizationFragment fragment = new VisualizationFragment();
                    loadSecondFragment(fragment);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // check which Android version is targeted
        int androidVersion = this.getApplicationInfo().targetSdkVersion;

        // If the request is cancelled, the result arrays are empty.
        if (requestCode == MainMenuActivity.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE) {
            // Apps targeting Android 10 or lower need only the first result; above that, the first
            // two must both be granted. With a target of 30 and results [GRANTED, DENIED], the
            // album is not opened.
            if (androidVersion <= Build.VERSION_CODES.Q) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ReportingActivityHelper.onAlbumButtonClick(this);
                }
            } else {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    ReportingActivityHelper.onAlbumButtonClick(this);
                }
            }
        } else if (requestCode == MainMenuActivity.PERMISSION_REQUEST_CAMERA) {
            // Camera (code 2) and video (code 3) need the first two results granted before the
            // capture is started.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                ReportingActivityHelper.onCameraButtonClick(this);
            }
        } else if (requestCode == MainMenuActivity.PERMISSION_REQUEST_VIDEO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                ReportingActivityHelper.onVideoButtonClick(this);
            }
        } else if (requestCode == 100) {
            // Code 100: when granted, the map enables its my-location layer if it is shown, and
            // the location service starts whichever fragment is displayed; denial shows a toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mSecondFragment instanceof VisualizationFragment) {
                    ((VisualizationFragment) mSecondFragment).enableMyLocation();
                }
                // initialise the location service
                OnSceneServiceHelper.initSetLocationService(getApplicationContext());
            } else {
                OnSceneActivityHelper.showToast(this, getString(R.string.location_access_denied));
            }
        } else if (requestCode == 103) {
            // Code 103 adds centering the map on the user to the code 100 behaviour.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // enable the my location layer and center the map on it
                if (mSecondFragment instanceof VisualizationFragment) {
                    ((VisualizationFragment) mSecondFragment).enableMyLocation();
                    ((VisualizationFragment) mSecondFragment).onClickCenterMapToMe();
                }
                // initialise the location service
                OnSceneServiceHelper.initSetLocationService(getApplicationContext());
            } else {
                OnSceneActivityHelper.showToast(this, getString(R.string.location_access_denied));
            }
        } else if(requestCode == 104) {
            // also enables map follow mode
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Code 104 turns on follow mode instead of centering; the location service is
                // started either way.
                if (mSecondFragment instanceof VisualizationFragment) {
                    ((VisualizationFragment) mSecondFragment).enableMyLocation();
                    ((VisualizationFragment) mSecondFragment).setFollowMode(true);
                }
                OnSceneServiceHelper.initSetLocationService(getApplicationContext());
            } else {
                OnSceneActivityHelper.showToast(this, getString(R.string.location_access_denied));
            }
        } else if (requestCode == 101) {
            // Code 101 places the call only if a user profile is still displayed when the grant
            // arrives.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mSecondFragment instanceof UserProfileFragment) {
                    ((UserProfileFragment) mSecondFragment).startCallPhoneActivity();
                }
            } else {
                OnSceneActivityHelper.showToast(this, getString(R.string.call_phone_permission_denied));
            }
        } else if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0]  == PackageManager.PERMISSION_GRANTED) {
                // Code 102 retries the download of mProductInfo without authorization, and only
                // while the files list or the map is shown.
                if(mSecondFragment instanceof FilesFragment || mSecondFragment instanceof VisualizationFragment) {
                    if (mDialogManager == null) {
                        mDialogManager = new OnSceneDialogManager(this);
                    }
                    OnSceneActivityHelper.downloadProduct(this, mSecondFragment, mProductInfo, false, mDialogManager);
                }
            } else {
                // Denied storage access sends the user to the system settings screen with an
                // explanation, rather than only showing a toast.
                OnSceneActivityHelper.directUserToSystemStorageSettings(this, R.string.insufficient_permissions_write);
            }

        } else if (requestCode == 108) {
            if (grantResults.length > 0 && grantResults[0]  == PackageManager.PERMISSION_GRANTED) {
                // Code 108 opens the file whose path and format
                // checkReadPermissionAndShowDownloadedFile stored before requesting access.
                OnSceneActivityHelper.viewFile(mLocalFilePath, mFileFormat, this);
            } else {
                OnSceneActivityHelper.directUserToSystemStorageSettings(this, R.string.insufficient_permissions_read);
            }

        } else {
            // Only codes not handled above reach the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // MyProfileFragment also handles permission results
        if (mSecondFragment instanceof MyProfileFragment) {
            ((MyProfileFragment) mSecondFragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    public void onResponderListItemSelected(final GeolocatedPerson geolocatedPerson) {
        // The selection is picked up by the next loadSecondFragment under "selected_responder" and
        // then cleared there.
        mSelectedGeolocatedPerson = geolocatedPerson;

        // reset savedInstanceState so user position will update
        mSavedInstanceState = null;
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent runs before onResume, and without setIntent, getIntent would keep the
        // original intent, so the app-link and extra checks in onResume would ignore the new one.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        // Order matters: the visible flag and cleared files info are set before subscribing and
        // redrawing the action bar, and only then is the intent examined.
        super.onResume();
        mIsActivityVisible = true;
        mFilesInfo = null;
        // Subscribed here and unsubscribed in onStop.
        OnSceneSubscriptionHelper.subscribe(this);
        redisplayActionBar();
        boolean appLinkIntentIsProcessed = false;
        View secondFragmentContainer = findViewById(R.id.second_fragment_container);
        Intent intent = getIntent();
        if (intent != null) {
            // Handle an app link to the login page
            String action = intent.getAction();
            Uri data = intent.getData();
            if (data != null) {
                // The data URI is parsed again from its string form; the link is handled only for
                // ACTION_VIEW.
                Uri intentUri = Uri.parse(data.toString());
                if (action == Intent.ACTION_VIEW && intentUri != null) {
                    // The first path segment names the request; for example "/login/abc" gives
                    // "login" and routes to server management.
                    String request = intentUri.getPathSegments().get(0);
                    if (request.compareTo("login")==0) {
                        ActivityRouter.routeToServerManagementViaAppLink(this);
                        appLinkIntentIsProcessed = true;
                    }
                }
            }
        }
        // The layout decides the mode: a layout without the container gives single-panel mode, and
        // no second fragment is managed here.
        if (secondFragmentContainer == null) { // Trigger the single-panel mode
            mSinglePanel = true;
        } else { // Dual-panel mode
            mSinglePanel = false;
            if (intent != null) {
                // Returning from FilesActivity drops the saved fragment name, so the restore step
                // below loads a fresh map.
                String from = intent.getStringExtra("FROM");
                if(from!=null) {
                    if(from.equals(FilesActivity.class.getSimpleName())) {
                        setSavedInstanceStateToNull();
                    }
                }
                // "loadFragment" defaults to 0; a value of 1 opens server management and skips the
                // restore step.
                int loadFragment = intent.getIntExtra("loadFragment", SECOND_FRAGMENT_DEFAULT_VALUE);
                if (loadFragment == SECOND_FRAGMENT_SERVER_MGMT) {
                    loadSecondFragment(new ServerManagementFragment());
                    appLinkIntentIsProcessed = true; // stop processing here
                }
            }
            // The saved-state restore runs only when no app link or explicit fragment request was
            // handled above.
            if (!appLinkIntentIsProcessed && loadSecondFragmentFromSavedInstanceState()) {
                mMainMenuActionBar.updateActionBarForFragment(mSecondFragment);
            }
        }

        /**
         * Show DownloadProgressBar if necessary
         */
        OnSceneDownloadManager downloadManager = OnSceneDownloadManager.getInstance(getApplicationContext());
        // The progress bar is shown only in two-panel layouts, and starts visible when a product
        // download is still outstanding.
        final boolean isDownloadInProgress = downloadManager.isProductDownloadRequestOutstanding();
        if (findViewById(R.id.second_fragment_container) != null) {
            DownloadProgressBar.initialize(this, R.id.download_progress_bar, isDownloadInProgress);
        }

        /**
         * Maximized the visualization fragment
         */
        if (maximizeVisualizationFragment()) {
            // Hiding the menu and setting the flag together make the maximize happen once per
            // activity instance unless reset elsewhere.
            hideMainMenu();
            mMaximizedVisualizationFragment = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Ensure that the second fragment is preserved between application re-creations
        if (mSecondFragment != null) {
            // The class name matches what loadSecondFragment writes, so re-creation restores the
            // same kind of fragment.
            outState.putString("secondFragment", mSecondFragment.getClass().getName());
        }
        // The key says hidden but holds mIsMainMenuVisible; onCreate reads it back into the same
        // field, so the pair stays consistent.
        outState.putBoolean("mainMenuIsHidden", mIsMainMenuVisible);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the subscribe in onResume.
        OnSceneSubscriptionHelper.unsubscribe(this);
    }

    /**
     * Show responder list (single-panel mode) or clear map and show list (two-panel mode).
     *
     * @param view The corresponding view.
     */
    public void onToggleResponderList(final View view) {
        // Register for user profile image updates.
        GXPXplorerBroadcastReceiver.register((GXPXplorerUserImageEventListener) this);
        // The image listener is registered before the list opens, so an image reply can build a
        // user profile; onClickMenuItemMyProfile removes it again.
        if (mSinglePanel) {
            ActivityRouter.onClickResponderListButton(this);
        } else if (!(mSecondFragment instanceof RespondersFragment)) {
            loadSecondFragment(new RespondersFragment());
        }
    }

    @Override
    public void onUploadCompleted(final UploadTask uploadTask, final boolean success, final Exception exception) {
        // Upload results arriving while paused are not shown by this activity.
        if (mIsActivityVisible) {
            Context context = getApplicationContext();
            if (mDialogManager == null) {
                mDialogManager = new OnSceneDialogManager(this);
            }
            // The status message takes into account whether the GXP Xplorer data source is
            // currently connected.
            boolean onLineConnection = OnSceneConnectionHelper.isConnected(context, DataSource.GXP_XPLORER);
            ReportingActivityHelper.showUploadStatus(context, mDialogManager, uploadTask, success, onLineConnection, exception);
        }
    }

    @Override
    public void onUploadStarted(final UploadTask uploadTask) {
        if (mIsActivityVisible) {
            Context context = getApplicationContext();
            ReportingActivityHelper.showUploadStarted(context, uploadTask);
        }
    }

    /**
     * Queued uploads need no action from this activity.
     */
    @Override
    public void onUploadQueued(final UploadTask uploadTask) {
    }

    @Override
    public void onUserInfoReceived(final UserInfo userInfo, final boolean success, final Exception exception) {
        if (success) {
            // Profiles are opened only in two-panel mode, and only while neither a profile nor the
            // map is shown.
            if (!mSinglePanel && !(mSecondFragment instanceof UserProfileFragment) && !(mSecondFragment instanceof VisualizationFragment)) {
                String userId = userInfo.getUserUUID();
                // An empty UUID means no image can be requested, so the profile opens with data
                // only. Otherwise the info is kept in the static mUserInfo until the image reply
                // arrives.
                if (userId.length() == 0) {
                    // Cannot request user image
                    UserProfileFragment fragment = new UserProfileFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("data", userInfo);
                    fragment.setArguments(bundle);
                    loadSecondFragment(fragment);
                } else {
                    // Request user image
                    MainMenuActivity.mUserInfo = userInfo;
                    // The image reply arrives at onUserImageReceived, which builds the profile
                    // from this stored info.
                    OnSceneActivityHelper.requestUserImage(getApplicationContext(), userId);
                }
            }
        } else {
            if (mDialogManager == null) {
                mDialogManager = new OnSceneDialogManager(this);
            }
            // The failure dialog uses the exception's message.
            mDialogManager.showDialogOnUserInfoRequestFailed(exception.getMessage());
        }
    }

    @Override
    public void onLoginUserInfoReceived(UserInfo userInfo, boolean success, Exception exception) {
        // Stores the incident and team names in preferences; the success flag and exception are
        // not consulted.
        CoreUiUserPreferences userPreferences = CoreUiUserPreferences.getInstance(getApplicationContext());
        userPreferences.setGxpOnSceneUserIncidentName(userInfo.getIncidentName());
        userPreferences.setGxpOnSceneUserTeamName(userInfo.getTeamName());
    }

    @Override
    public void onUserImageReceived(final UserImage userImage, final boolean success, final Exception exception) {
        if (success) {
            // A successful image is shown only in two-panel mode and only when no profile is
            // already displayed.
            if (!mSinglePanel && !(mSecondFragment instanceof UserProfileFragment)) {
                UserProfileFragment fragment = new UserProfileFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("photo", userImage);
                bundle.putParcelable("data", mUserInfo);
                fragment.setArguments(bundle);
                loadSecondFragment(fragment);
            }
        } else {
            // Handling request user photo failure
            UserProfileFragment fragment = new UserProfileFragment();
            // On failure the profile is still opened with the stored user info, and this branch
            // makes no panel-mode or fragment check.
            Bundle bundle = new Bundle();
            bundle.putParcelable("photo", userImage);
            bundle.putParcelable("data", mUserInfo);
            fragment.setArguments(bundle);
            loadSecondFragment(fragment);
        }
    }

    @Override
    public void onUserIncidentChanged(final int changeCode, final String message, final String incidentName,
                                      final String teamName) {
        // Only a map shown in two-panel mode has its title updated; in other states the change is
        // not shown here.
        if (!mSinglePanel && mSecondFragment instanceof VisualizationFragment) {
            ((VisualizationFragment) mSecondFragment).updateVisualizatonTitle(changeCode, incidentName, teamName);
        }
    }

    /**
     * Handle Video button click.
     *
     * @param view the view
     */
    public void onVideoButtonClick(final View view)  {
        // Uses request code 3, so a later grant starts video capture from
        // onRequestPermissionsResult.
        if (ReportingActivityHelper.checkCameraPermission(this, PERMISSION_REQUEST_VIDEO)) {
            ReportingActivityHelper.onVideoButtonClick(this);
        }
    }

    @Override
    public void onXplorerConnected() {
        // Any open dialog is closed once the connection succeeds.
        if (mDialogManager != null) {
            mDialogManager.close();
        }
        // The map's tools button is set up again once a connection exists.
        VisualizationFragment visualizationFragment = VisualizationFragment.getInstance();
        if (visualizationFragment != null) {
            visualizationFragment.initToolsMenuFAB();
        }
    }

    @Override
    public void onXplorerConnectionException(final Exception exception) {
    }

    @Override
    public void onXplorerConnectionInfoChanged(final ConnectionInfo newConnectionInfo) {
    }

    @Override
    public void onXplorerDisconnected() {
        // When Xplorer is disconnected the state of visualization should be saved as follows;
        // 1. Following is disabled
        // 2. If user is followed, then user screen name is canceled
        // 3. Any previously selected product is canceled
        // 4. Any previously selected responder is canceled

        if (mVisualizationFragSavedBundle != null) {
            // The shared bundle exists only after the first loadSecondFragment; when it exists,
            // the next map starts with no follow, product or responder.
            mVisualizationFragSavedBundle.putBoolean("follow_enabled", false);
            mVisualizationFragSavedBundle.putString("user_screen_name_following", null);
            mVisualizationFragSavedBundle.putBoolean("product_selected", false);
            mVisualizationFragSavedBundle.putParcelable("selected_responder", null);
        }

        // Measurement drawings are removed on disconnect, whatever screen is shown.
        MeasureToolManager measureToolManager = MeasureToolManager.getInstance(getApplicationContext());
        if(measureToolManager != null) {
            measureToolManager.removeAllDrawings();
        }
    }

    /**
     * Redisplay the action bar for the current main menu fragment view.
     */
    private void redisplayActionBar() {
        // The custom action bar is inflated again, which shows the title and divider by default.
        CoreUiActivityHelper.addCustomActionMenu(this, R.layout.action_bar_main_menu);
        // Re-hides the title and divider when the menu is hidden, because the fresh layout shows
        // them again.
        if (!mIsMainMenuVisible) {
            // Hide title and divider
            findViewById(R.id.action_bar_main_menu_title).setVisibility(View.GONE);
            findViewById(R.id.action_bar_divider).setVisibility(View.GONE);
        }
        // Without a second fragment the bar keeps its default layout.
        if (mSecondFragment != null) {
            mMainMenuActionBar.updateActionBarForFragment(mSecondFragment);
        }
    }

    /**
     * Show the company's website in a web browser.
     *
     * @param view The corresponding {@link View}.
     */
    public void showCompanyWebsite(final View view) {
        CoreUiActivityHelper.showCompanyWebsite(this);
    }

    /**
     * Show email composer.
     *
     * @param v The corresponding view.
     */
    public void showEmailComposer(final View v) {
        CoreUiActivityHelper.showEmailComposer(this);
    }

    /**
     * Show the License dialog.
     *
     * @param v The associated {@link View}.
     */
    public void showLicense(final View v) {
        CoreUiActivityHelper.showLicense(this);
    }

    /**
     * Shows the main menu.
     */
    private void showMainMenu() {
        // Mirror of hideMainMenu: shows the fragment, then the title and divider, logging any view
        // that is missing.
        OnSceneFragmentHelper.toggleFragmentVisibility(this, R.id.main_menu_fragment, true);
        View view = findViewById(R.id.action_bar_main_menu_title);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        } else {
            Log.w(LOG_TAG, "Failed to find View for R.id.action_bar_main_menu_title");
        }
        view = findViewById(R.id.action_bar_divider);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        } else {
            Log.w(LOG_TAG, "Failed to find View for R.id.action_bar_divider");
        }
        // Set last, as in hideMainMenu, so readers see the new state only after the views changed.
        mIsMainMenuVisible = true;
    }

    /**
     * Shows the menu for visualization settings.
     *
     * @param disableShowLabelOption Whether to disable the option to show marker labels.
     */
    public void showVisualizationSettingsMenu(final boolean disableShowLabelOption) {
        int xOffset;
        int yOffset;
        // The two-panel offsets are read from integer resources and used in both panel modes.
        Resources resources = getResources();
        // The same offsets are used whichever button opened the menu.
        xOffset = resources.getInteger(R.integer.visualization_settings_menu_two_panel_offset_x);
        yOffset = resources.getInteger(R.integer.visualization_settings_menu_two_panel_offset_y);
        // Offsets and the label option are fixed when the dialog is built; changing them means
        // creating a new dialog.
        VisualizationSettingsDialog visualizationSettingsDialog = new VisualizationSettingsDialog(this, xOffset, yOffset, disableShowLabelOption);
        visualizationSettingsDialog.show();
    }

    public void setSavedInstanceStateToNull() {
        // The next onResume then loads a fresh VisualizationFragment.
        mSavedInstanceState = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // pass the touch motion through the tap detector
        VisualizationFragment.getInstance();
        // Every touch is logged at debug level before the tap detector sees it.
        Log.d("VisualizationFragment " ,"Get Action event is " + ev.getAction());
        Log.d("VisualizationFragment " ,"event.x = " + ev.getX());
        Log.d("VisualizationFragment " ,"event.x = " + ev.getY());
        // The detector's return value is ignored, so a tap it recognises still reaches the normal
        // view dispatch below.
        mTapDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Deal with the phone's configuration being changed, in particular while the
     * visualization tools dialog is displayed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Respond to configuration change while displaying visualization dialog
        VisualizationFragment visFrag = VisualizationFragment.getInstance();
        // Only a visible tools dialog of the current map instance is refreshed.
        if ((visFrag != null)) {
            VisualizationToolsDialogFragment dialog = visFrag.getToolsDialog();
            if ((dialog != null) && (dialog.isVisible())) {
                // The dialog's onResume is called directly so it can lay itself out again for the
                // new configuration.
                dialog.onResume();
            }
        }
    }

    /**
     * Inner class to forward confirmed single taps to the visualization fragment.
     */
    class MainMenuActivityGestureTap extends GestureDetector.SimpleOnGestureListener {
        /**
         * A confirmed single tap fires only after the double-tap timeout, so double taps do not
         * reach the map as two taps.
         */
        @Override
        public boolean onSingleTapConfirmed( MotionEvent ev) {
            VisualizationFragment visualizationFragment = VisualizationFragment.getInstance();
            if (visualizationFragment != null) {
                // True reports the tap as consumed; false when no map instance exists.
                visualizationFragment.handleTouchDownEvent(ev);
                return true;
            }
            return false;
        }
    }

    /**
     * Participant lists are not used by this activity.
     */
    @Override
    public void onIncidentParticipantsReceived(List<UserInfo> incidentParticipants, boolean latestReceived, Exception exception) {

    }

    /**
     * Pointer capture changes are not used here.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    /**
     * Download start is not shown from this callback; onResume sets up the progress bar instead.
     */
    @Override
    public void onProductDownloadStarted() {
    }

    /**
     * Status updates are not used by this activity.
     */
    @Override
    public void onProductDownloadStatusUpdate(ProductDownloadStatus status) {
    }

    @Override
    public void onComplete(Task<Location> task) {
        // Failure, a null task or a null result all complete the request with no location, so the
        // report flow still continues.
        if (task == null || !task.isSuccessful() || task.getResult() == null) {
            // NOTE: The reporting menu request is completed even if no location has been obtained.
            completeReportingMenuRequest(null);
        } else {
            if (task.isSuccessful() && task.getResult() != null) {
                Location mCurrentlocation = task.getResult();
                // A successful task's location is passed on to be attached to the report.
                completeReportingMenuRequest(mCurrentlocation);
            }
        }
    }

    private void completeReportingMenuRequest(Location currentlocation) {

        // ReportingManager turns the deferred request code, result code and data, plus the
        // location, into the media-information intent.
        Intent mediaInformationIntent = ReportingManager.getInstance(getApplicationContext()).onReportingMenuResult(
                this, null, mOnActivityForResultRequestCode, mOnActivityForResultCode, mOnActivityForResultIntentData,
                currentlocation);

        // A null intent leaves the current screen unchanged.
        if (mediaInformationIntent != null) {
            // Populate the media form
            mMediaInformation = mediaInformationIntent.getExtras();
            // The upload task is built from the media extras; both are kept in static fields that
            // loadSecondFragment gives to the report form.
            mUploadTask = UploadTaskFactory.build(mMediaInformation);

            CoreUiUserPreferences coreUiUserPreferences = CoreUiUserPreferences.getInstance(getApplicationContext());
            // The creator is set only when preferences are available; otherwise the task keeps
            // whatever creator the factory gave it.
            if (coreUiUserPreferences != null) {
                mUploadTask.setCreator(coreUiUserPreferences.getGxpXplorerUsername());
            }

            // Display the report form
            loadSecondFragment(new ReportingFormFragment());
            // A bundle is created if needed so the marker below has somewhere to go.
            if (mSavedInstanceState == null) {
                mSavedInstanceState = new Bundle();
            }
            // Written after loadSecondFragment, which has just stored ReportingFormFragment's name
            // under the same key; the marker makes the next restore return early and keep the
            // form.
            String secondFragmentName = Fragment.class.getName();
            mSavedInstanceState.putString("secondFragment", secondFragmentName);
        }
    }

    /**
     * When a user forgot the user password, this callback will be triggered in GxpOnSceneAccountFragment class to
     * start activity GxpOnSceneAccountForgotPasswordActivity.
     *
     * @param serverUrl server url.
     * @param username  username.
     */
    @Override
    public void startForgotPassword(String serverUrl, String username) {
        // The forgot-password screen receives the server URL and the username, the latter under
        // "user_email".
        Intent forgotAccountPasswordActivityIntent = new Intent(this, GxpOnSceneAccountForgotPasswordActivity.class);
        forgotAccountPasswordActivityIntent.putExtra("server_url", serverUrl);
        forgotAccountPasswordActivityIntent.putExtra("user_email", username);
        // CLEAR_TOP clears activities above an existing instance of the target in the task.
        forgotAccountPasswordActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(forgotAccountPasswordActivityIntent);
    }

    @Override
    public void checkReadPermissionAndShowDownloadedFile(String localFilePath, String fileFormat) {
        // Stored for the code 108 permission callback, which opens this file once access is
        // granted.
        mLocalFilePath = localFilePath;
        mFileFormat = fileFormat;

        if (OnSceneActivityHelper.requestPermissionWithRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE,
                108, R.string.insufficient_permissions_read_rational)) {
            // Opens the file at once when read permission is already held.
            OnSceneActivityHelper.viewFile(localFilePath, fileFormat, this);
        }
    }

    /**
     * Updates the account settings item of the main menu fragment.
     */
    public void udateMainMenuAccountSettingsItem() {

        // Looked up through the support fragment manager, not through the android.app Fragment
        // type used for the restore marker.
        androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_menu_fragment);
        // Only a MainMenuFragment in that slot is updated; anything else is left alone.
        if (fragment != null && fragment instanceof MainMenuFragment) {
            ((MainMenuFragment) fragment).updateMainMenuAccountSettingsItem();
        }

    }
}
