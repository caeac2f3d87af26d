/*
 * Registers three shared static BroadcastReceivers with LocalBroadcastManager and removes them
 * again. onSceneBroadcastReceiver takes OnScene events, settings requests and several CoreUI
 * events; coreUiBroadcastReceiver takes product download events; gxpXplorerBroadcastReceiver takes
 * Xplorer connection, location, upload and user info events. All register overloads share the
 * mRegistered flag and the mRegisterRequestCount counter: while the flag is set, a register call
 * only raises the count. Activity-typed unregister calls lower the count and remove the receivers
 * only past a threshold, while unregister(Context) removes them at once.
 */
package com.valnera.gxp.mobile.onscene.controller.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiBroadcastReceiver;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiEventType;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerBroadcastReceiver;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerEventType;
import com.valnera.gxp.mobile.onscene.controller.activity.MainMenuActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.SplashScreenActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.VisualizationActivity;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneBroadcastReceiver;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneEventType;

/**
 * Monitors GXP Xplorer and GXP OnScene events.
 *
 */

public class OnSceneLocalBroadcastHelper {

    // Unique name used for logging
    private static final String LOG_TAG = "OnSceneLocalBroadcastHelper";

    /**
     * The receivers are single static instances, so the same objects are registered and removed
     * whichever component makes the call.
     */
    private static final BroadcastReceiver gxpXplorerBroadcastReceiver
            = new GXPXplorerBroadcastReceiver();

    private static final BroadcastReceiver onSceneBroadcastReceiver
            = new OnSceneBroadcastReceiver();

    private static final BroadcastReceiver coreUiBroadcastReceiver
            = new CoreUiBroadcastReceiver();

    /**
     * Set by the register call that actually registers, and cleared only by
     * localBroadcastUnRegister when it removes the receivers; unregister(Context) leaves it
     * unchanged.
     */
    private static boolean mRegistered = false;

    /**
     * Counts register calls minus activity-typed unregister calls. It is lowered even when nothing
     * is removed, and it is not clamped at zero.
     */
    private static int mRegisterRequestCount = 0;

    /**
     * Builds one filter for onSceneBroadcastReceiver that covers both OnScene and CoreUI actions.
     * Each action string is an enum constant's name(), the same form the senders pass to
     * setAction, as the toggles in OnSceneFragmentHelper do.
     */
    private static void localBroadcastRegister(final Context context) {
        final IntentFilter onSceneIntentFilter = new IntentFilter();

        onSceneIntentFilter.addAction(CoreUiEventType.DATASET_DELETED.name());
        onSceneIntentFilter.addAction(CoreUiEventType.EULA_JUST_ACCEPTED.name());
        onSceneIntentFilter.addAction(CoreUiEventType.VIEW_READONLY_EULA.name());
        onSceneIntentFilter.addAction(OnSceneEventType.TOGGLE_FOOTPRINTS.name());
        onSceneIntentFilter.addAction(OnSceneEventType.TOGGLE_INCIDENTS_FOOTPRINTS.name());
        onSceneIntentFilter.addAction(OnSceneEventType.TOGGLE_MARKERS.name());
        onSceneIntentFilter.addAction(OnSceneEventType.TOGGLE_CLUSTERS.name());
        onSceneIntentFilter.addAction(OnSceneEventType.TOGGLE_MAP_ZOOM.name());
        onSceneIntentFilter.addAction(OnSceneEventType.MAP_TYPE_CHANGED.name());
        onSceneIntentFilter.addAction(OnSceneEventType.PRODUCTS_LIST_CANCEL_DOWNLOAD.name());
        onSceneIntentFilter.addAction(OnSceneEventType.PRODUCTS_LIST_REFRESH_PANEL_HIDDEN.name());
        onSceneIntentFilter.addAction(OnSceneEventType.PRODUCTS_LIST_REFRESH_PANEL_SHOWN.name());
        onSceneIntentFilter.addAction(OnSceneEventType.INCIDENTS_LIST_REFRESH_PANEL_HIDDEN.name());
        onSceneIntentFilter.addAction(OnSceneEventType.INCIDENTS_LIST_REFRESH_PANEL_SHOWN.name());
        onSceneIntentFilter.addAction(OnSceneEventType.FILES_LIST_REFRESH_PANEL_HIDDEN.name());
        onSceneIntentFilter.addAction(OnSceneEventType.FILES_LIST_REFRESH_PANEL_SHOWN.name());
        onSceneIntentFilter.addAction(OnSceneEventType.USER_INCIDENT_CHANGED.name());
        onSceneIntentFilter.addAction(OnSceneEventType.PRODUCT_DELETION_COMPLETE.name());
        onSceneIntentFilter.addAction(OnSceneEventType.RESPONDER_LIST_ITEM_SELECTED.name());
        //Receive the requests from the settings manu like main menu, my account etc.
        onSceneIntentFilter.addAction(CoreUiEventType.REQUEST_MAIN_MENU.name());
        onSceneIntentFilter.addAction(CoreUiEventType.REQUEST_ACCOUNT_SETTINGS.name());
        onSceneIntentFilter.addAction(CoreUiEventType.LOGIN_SUCCESSFUL.name());
        onSceneIntentFilter.addAction(CoreUiEventType.ACCOUNT_RESET_REQUIRED.name());
        onSceneIntentFilter.addAction(CoreUiEventType.REQUEST_VISUALIZATION_PANEL.name());
        onSceneIntentFilter.addAction(CoreUiEventType.REQUEST_REPORTING_LIST.name());
        // Register a local broadcast receiver to receive local events from this application.
        LocalBroadcastManager.getInstance(context).registerReceiver(onSceneBroadcastReceiver, onSceneIntentFilter);
    }

    /**
     * CoreUI product download events get their own receiver, separate from
     * onSceneBroadcastReceiver, even though both listen to CoreUiEventType actions.
     */
    private static void localCoreUiBCRegister(final Context context) {
        final IntentFilter coreUiIntentFilter = new IntentFilter();
        coreUiIntentFilter.addAction(CoreUiEventType.PRODUCT_DOWNLOAD_COMPLETE.name());
        coreUiIntentFilter.addAction(CoreUiEventType.PRODUCT_DOWNLOAD_STARTED.name());
        coreUiIntentFilter.addAction(CoreUiEventType.PRODUCT_DOWNLOAD_STATUS_UPDATE.name());
        // Register a local broadcast receiver to receive signals coming from the local CoreUI
        LocalBroadcastManager.getInstance(context).registerReceiver(coreUiBroadcastReceiver, coreUiIntentFilter);
    }

    /**
     * Covers Xplorer connection state, location settings, upload progress, and user, image and
     * incident participant info.
     */
    private static void localXplBCRegister(final Context context) {
        // Register a local broadcast receiver to receive signals coming from GXP Xplorer
        final IntentFilter xplorerIntentFilter = new IntentFilter();
        xplorerIntentFilter.addAction(GXPXplorerEventType.TOGGLE_GET_LOCATIONS_SERVICE.name());
        xplorerIntentFilter.addAction(GXPXplorerEventType.TOGGLE_SET_LOCATION_SERVICE.name());
        xplorerIntentFilter.addAction(GXPXplorerEventType.SET_LOCATION_SETTINGS_CHANGED.name());
        xplorerIntentFilter.addAction(GXPXplorerEventType.GET_LOCATIONS_SETTINGS_CHANGED.name());
        xplorerIntentFilter.addAction(GXPXplorerEventType.LOCATION_ACCURACY_SETTINGS_CHANGED.name());
        xplorerIntentFilter.addAction(GXPXplorerEventType.XPLORER_CONNECTED.name());
        xplorerIntentFilter.addAction(GXPXplorerEventType.XPLORER_DISCONNECTED.name());
        xplorerIntentFilter.addAction(GXPXplorerEventType.XPLORER_CONNECTION_INFO_CHANGED.name());
        xplorerIntentFilter.addAction(GXPXplorerEventType.XPLORER_CONNECTION_EXCEPTION.name());
        xplorerIntentFilter.addAction(GXPXplorerEventType.UPLOAD_FAILED.name());
        xplorerIntentFilter.addAction(GXPXplorerEventType.UPLOAD_QUEUED.name());
        xplorerIntentFilter.addAction(GXPXplorerEventType.UPLOAD_STARTED.name());
        xplorerIntentFilter.addAction(GXPXplorerEventType.UPLOAD_COMPLETED.name());
        //When login to xplorer sets the user photo info
        xplorerIntentFilter.addAction(GXPXplorerEventType.LOGIN_USER_INFO_RECEIVED.name());
        //User info
        xplorerIntentFilter.addAction(GXPXplorerEventType.USER_INFO_RECEIVED.name());
        xplorerIntentFilter.addAction(GXPXplorerEventType.USER_INFO_RECEIVED_FAILED.name());
        //User image
        xplorerIntentFilter.addAction(GXPXplorerEventType.USER_IMAGE_RECEIVED.name());
        xplorerIntentFilter.addAction(GXPXplorerEventType.USER_IMAGE_RECEIVED_FAILED.name());
        xplorerIntentFilter.addAction(GXPXplorerEventType.INCIDENT_PARTICIPANTS_INFO_RECEIVED.name());

        LocalBroadcastManager.getInstance(context).registerReceiver(gxpXplorerBroadcastReceiver, xplorerIntentFilter);
    }

    /*
     * Unregisters all local receivers only when registered and more than two
     * register requests are outstanding; always decrements the request count.
     */
    private static void localBroadcastUnRegister(final Activity activity) {
        // Worked example: after three register calls the count is 3, so the first activity
        // unregister removes the receivers and leaves 2. With only two registrations, the count
        // goes from 2 to 1 to 0 and the receivers stay registered.
        if (mRegistered) {
            if (mRegisterRequestCount > 2) {
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(gxpXplorerBroadcastReceiver);
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(onSceneBroadcastReceiver);
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(coreUiBroadcastReceiver);
                mRegistered = false;
                Log.i(LOG_TAG, " do unregistered");
            }
        }
        // Runs whether or not the receivers were removed, so the count tracks requests, not
        // registration state.
        mRegisterRequestCount--;
    }

    /**
     * Call in the same activity onCreate method to provide listener to the local and out side broadcast.
     *
     * @param mainMenuActivity
     */
    public static void register(final MainMenuActivity mainMenuActivity) {
        // The first call registers all three receivers; later calls made while mRegistered is true
        // only increase the count. Java picks this overload over register(Context) when the
        // argument's static type is MainMenuActivity.
        if (!mRegistered) {
            localBroadcastRegister(mainMenuActivity);
            localCoreUiBCRegister(mainMenuActivity);
            localXplBCRegister(mainMenuActivity);
            mRegistered = true;
            Log.i(LOG_TAG, "do register");
        }
        mRegisterRequestCount++;
    }

    /**
     * Call in the same context onCreate method to provide listener to the local and out side broadcast.
     *
     * @param context
     */
    public static void register(final Context context) {
        // Does the same registration as the MainMenuActivity overload, for any other Context.
        // LocalBroadcastManager.getInstance returns one process-wide instance, so registering
        // through any context reaches the same manager.
        if (!mRegistered) {
            localBroadcastRegister(context);
            localCoreUiBCRegister(context);
            localXplBCRegister(context);
            mRegistered = true;
            Log.i(LOG_TAG, "do register");
        }
        mRegisterRequestCount++;
    }

    /**
     * Can call in the same context onDestroy method to stop receiving the local or outsid broadcast.
     *
     * @param context
     */
    public static void unregister(final Context context) {
        // Removes all three receivers at once, without the count. mRegistered and
        // mRegisterRequestCount are left as they were, so later register calls still treat the
        // receivers as registered.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(gxpXplorerBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(onSceneBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(coreUiBroadcastReceiver);
    }

    /**
     * In the onDestroyView method needs to call it with the peer activity.
     *
     * @param mainMenuActivity
     */
    public static void unregister(final MainMenuActivity mainMenuActivity) {
        // Goes through the counted path, so the receivers are removed only when the threshold in
        // localBroadcastUnRegister is met.
        localBroadcastUnRegister(mainMenuActivity);
    }

    /**
     * register the peer VisualizationActivity itself.
     *
     * @param visualizationActivity
     */
    public static void register(final VisualizationActivity visualizationActivity) {
        // Matches the other register overloads apart from the log text, and shares the same flag
        // and count.
        if (!mRegistered) {
            localBroadcastRegister(visualizationActivity);
            localCoreUiBCRegister(visualizationActivity);
            localXplBCRegister(visualizationActivity);
            Log.i(LOG_TAG, "VisualizationActivity do register");
            mRegistered = true;
        }
        mRegisterRequestCount++;
    }

    /**
     * unregister the peer VisualizationActivity itself
     *
     * @param visualizationActivity
     */
    public static void unregister(final VisualizationActivity visualizationActivity) {
        // Counted unregister, the same as for MainMenuActivity.
        localBroadcastUnRegister(visualizationActivity);
    }

    /**
     * register the peer SplashScreenActivity itself.
     *
     * @param splashScreenActivity
     */
    public static void register(final SplashScreenActivity splashScreenActivity) {
        // Takes the same shared registration path, with its own log message.
        if (!mRegistered) {
            localBroadcastRegister(splashScreenActivity);
            localCoreUiBCRegister(splashScreenActivity);
            localXplBCRegister(splashScreenActivity);
            Log.i(LOG_TAG, "SplashScreenActivity do register");
            mRegistered = true;
        }
        mRegisterRequestCount++;
    }

    /**
     * unregister the peer SplashScreenActivity itself
     *
     * @param splashScreenActivity
     */
    public static void unregister(final SplashScreenActivity splashScreenActivity) {
        // Counted unregister for the splash screen; its decrement changes what the next activity
        // unregister will do.
        localBroadcastUnRegister(splashScreenActivity);
    }

}
