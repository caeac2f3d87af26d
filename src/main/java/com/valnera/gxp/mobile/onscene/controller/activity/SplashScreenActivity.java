/*
 * Runs app start-up: it forces day mode, initialises maps, creates a key pair, shows a splash
 * fragment and touches several singleton managers so that they initialise. Device-location setup
 * and the scan of the external album depend on runtime permissions. Devices before Q check
 * location and storage together; Q and later scan the album directly and check location only. Once
 * permissions are settled, either in onCreate or in onRequestPermissionsResult, a background
 * thread waits until the shared counter reaches two seconds. It then routes to the next screen
 * according to whether the EULA has been accepted.
 */
package com.valnera.gxp.mobile.onscene.controller.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatDelegate;

import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.coreui.model.location.CurrentLocation;
import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.SetLocationService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.DataSecurityHelper;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneConnectionHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneServiceHelper;
import com.valnera.gxp.mobile.onscene.controller.router.ActivityRouter;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.FilesMetadataPersister;
import com.valnera.gxp.mobile.onscene.view.fragment.SplashScreenFragment;
import com.valnera.gxp.mobile.reporting.model.manager.ReportingManager;
import com.google.android.gms.maps.MapsInitializer;

/**
 * SplashScreen activity.
 *
 */
public class SplashScreenActivity extends Activity {
    private static final int ACCESS_LOCATION_PERMISSION_REQUEST_CODE = 100;
    private static final int ACCESS_LOCATION_PERMISSION_AND_EXTERNAL_STORAGE_REQUEST_CODE = 105;
    /**
     * The waiting thread adds 250 ms steps to this counter. It is never reset, so once it reaches
     * 2000, any later wait ends immediately.
     */
    private int mElapsedTime = 0;
    private static final int MIN_SPLASH_SCREEN_VIEW_MILLISECONDS = 2000;
    private static final String LOG_TAG = SplashScreenActivity.class.getSimpleName();
    private static final boolean DEVELOPER_MODE = false;

    /*
     * business logic: Connect to gxpxplorer and start the required services.
     */
    private void connectToGxpXplorer() {
        OnSceneConnectionHelper.connect(this, DataSource.GXP_XPLORER);

        // Start required services.
        Context context = getApplicationContext();
        OnSceneServiceHelper.initGetLocationsService(context);
        OnSceneServiceHelper.initSetLocationService(context);
        OnSceneServiceHelper.initGetIncidentsService(context);
        OnSceneServiceHelper.initGetMarkersService(context);
    }

    private void initReportingManager() {
        // trigger ReportingManager init
        ReportingManager.getInstance(getApplicationContext());
    }

    private void initDeviceLocation() {
        // init service
        OnSceneServiceHelper.initSetLocationService(getApplicationContext());

        // init location of current device
        CurrentLocation currentLocation = CurrentLocation.getInstance(getApplicationContext());

        // The CurrentLocation singleton is registered as a listener on the location service
        // started just above. The cast is needed to reach addLocationListener on the returned
        // instance.
        SetLocationService setLocationService = (SetLocationService) SetLocationService.getInstance(this);
        setLocationService.addLocationListener(currentLocation);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set as the app-wide default before any layout is inflated, so the splash and later
        // screens use the light theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO); // Force day mode

        // Init Google Map.
        MapsInitializer.initialize(getApplicationContext());

        initStrictMode();

        Context context = getApplicationContext();

        // generate key pair and persist
        DataSecurityHelper dataSecurityHelper = DataSecurityHelper.getInstance(context);
        // Runs on every onCreate, before the splash view is shown and before any manager below is
        // initialised.
        dataSecurityHelper.createKeyPair();

        // The action bar is hidden before setContentView, so the splash layout appears without it.
        CoreUiActivityHelper.setActionBarVisibility(this, false);
        setContentView(R.layout.activity_splash_screen);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one.
        if (savedInstanceState == null) {
            // fragments in the place holder.
            SplashScreenFragment splashScreenFragment = new SplashScreenFragment();
            getFragmentManager().beginTransaction().add(R.id.splash_screen_activity_layout, splashScreenFragment).commit();
        }

        initReportingManager();

        // init FilesMetadataPersister service.
        FilesMetadataPersister.getInstance(getApplicationContext());

        // init device location
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // The helper fills this array. As the checks below use it, index 0 gates location
            // setup and index 1 gates the album scan.
            boolean [] permissionChecklist = new boolean[2];
            OnSceneActivityHelper.checkLocationPermissionAndExternalStorage(this, ACCESS_LOCATION_PERMISSION_AND_EXTERNAL_STORAGE_REQUEST_CODE, permissionChecklist);
            if (permissionChecklist[0]) {
                initDeviceLocation();
            }

            if (permissionChecklist[1]) {
                OnSceneActivityHelper.scanGxpOnSceneExternalAlbumDir(getApplicationContext());
            }

            // The wait starts here only when both permissions are already granted. Otherwise it is
            // left to onRequestPermissionsResult.
            if (permissionChecklist[0] && permissionChecklist[1]) {
                pauseAndGetUserPreferences();
            }
        } else {
            // On Q and later the album scan runs without a storage check, and only location
            // permission is tested, under request code 100.
            OnSceneActivityHelper.scanGxpOnSceneExternalAlbumDir(getApplicationContext());
            if (OnSceneActivityHelper.checkLocationPermission(this, ACCESS_LOCATION_PERMISSION_REQUEST_CODE)) {
                initDeviceLocation();
                pauseAndGetUserPreferences();
            }
        }

        // init ProductInfoManager
        OnSceneActivityHelper.initProductInfoManager(context);

        // init Incidents data
        OnSceneActivityHelper.initIncidentsInfoManager(context);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == ACCESS_LOCATION_PERMISSION_REQUEST_CODE) {
            // An empty result array is treated as a denial and shows the denied toast.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                initDeviceLocation();
            } else {
                // permission denied
                OnSceneActivityHelper.showToast(this, getString(R.string.location_access_denied));
            }
        } else if (requestCode == ACCESS_LOCATION_PERMISSION_AND_EXTERNAL_STORAGE_REQUEST_CODE && grantResults.length > 0) {
            // Permission names and results are matched by index. For example, permissions
            // [ACCESS_FINE_LOCATION, READ_EXTERNAL_STORAGE] with results [GRANTED, DENIED] run
            // initDeviceLocation and skip the scan. A denied storage permission shows no toast.
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        initDeviceLocation();
                    } else {
                        // permission denied
                        OnSceneActivityHelper.showToast(this, getString(R.string.location_access_denied));
                    }
                } else if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && (grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
                    OnSceneActivityHelper.scanGxpOnSceneExternalAlbumDir(getApplicationContext());
                }
            }
        }

        // Runs for every request code and every outcome, so the splash moves on even when
        // permissions are denied.
        pauseAndGetUserPreferences();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_splash_screen, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        final int id = item.getItemId();

        // Forward onOptionsItemSelected to super
        if (id == R.id.action_settings) {
            // The settings item is consumed here without any action.
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /*
     * business logic: the thread to wait for the minimum splash screen show up time, then go to the next activity.
     */
    private void pauseAndGetUserPreferences() {
        // The wait runs on its own thread, so onCreate and onRequestPermissionsResult return at
        // once while the splash stays visible.
        Thread t = new Thread() {

            /*
             * business logic: go to the next activity depending on whether the user has accepted the eula.
             */
            private void requestNextActivity() {
                boolean eulaAccepted = false;
                CoreUiUserPreferences coreUiUserPreferences = CoreUiUserPreferences.getInstance(getApplicationContext());

                // If no preferences instance is returned, eulaAccepted stays false and the user is
                // routed to EULA acceptance.
                if (coreUiUserPreferences != null) {
                    eulaAccepted = coreUiUserPreferences.isEulaAccepted();
                }

                if (eulaAccepted) {
                    // "EULA previously accepted"
                    ActivityRouter.onEulaPreviouslyAccepted(SplashScreenActivity.this);
                } else {
                    // "EULA needs acceptance"
                    ActivityRouter.onEulaNeedsAcceptance(SplashScreenActivity.this);
                }
            }

            public void run() {
                try {
                    // The counter is raised before each sleep. Starting from 0, eight ticks of 250
                    // reach 2000, giving about two seconds of sleep. Starting from 2000, the loop
                    // body never runs.
                    while (mElapsedTime < MIN_SPLASH_SCREEN_VIEW_MILLISECONDS) {
                        final int elapsedTimeTick = 250;
                        mElapsedTime += elapsedTimeTick;
                        sleep(elapsedTimeTick);
                    }
                } catch (InterruptedException e) {
                    Log.w(LOG_TAG, e.getMessage());
                } finally {
                    requestNextActivity();
                }
            }
        };
        t.start();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void initStrictMode() {
    }
}
