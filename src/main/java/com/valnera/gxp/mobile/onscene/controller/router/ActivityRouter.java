package com.valnera.gxp.mobile.onscene.controller.router;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.controller.activity.AboutActivity;
import com.valnera.gxp.mobile.coreui.controller.activity.EulaScreenActivity;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.PasswordResetRequiredException;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.activity.FilesActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.GxpOnSceneAccountActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.GxpOnSceneAccountChangePasswordActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.GxpOnSceneUserProfileActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.IncidentsActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.LocationSettingsActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.MainMenuActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.MapSettingsActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.ProductsActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.ResponderListActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.ServerManagementActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.TrackingSettingsActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.TutorialActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.VisualizationActivity;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneConnectionHelper;
import com.valnera.gxp.mobile.reporting.controller.ReportingListActivity;
import com.valnera.gxp.mobile.reporting.controller.ReportingRetryActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * ActivityRouter manages transitions between Activities in the application.
 */
public class ActivityRouter {
    private static final String LOG_TAG = ActivityRouter.class.getSimpleName();

    /**
     * Extra key for the launching context. routeToNextActivity stores a simple class name String,
     * while the show methods store a Class object, so a reader of this extra may get either type.
     */
    public static final String FROM = "FROM";

    /**
     * Every Event must have an entry here. routeToNextActivity silently does nothing for an event
     * missing from the map. All wide-screen events open MainMenuActivity.
     */
    private static final Map<Event, Class> mEventToActivityMap = new HashMap<Event, Class>() {
        {
            put(Event.REQUEST_SERVER_MANAGEMENT_PAGE, ServerManagementActivity.class);
            put(Event.REQUEST_SERVER_MANAGEMENT_ON_WIDE_SCREEN, MainMenuActivity.class);
            put(Event.EDIT_GXP_ONSCENE_ACCOUNT, GxpOnSceneAccountActivity.class);
            put(Event.EDIT_USER_PROFILE, GxpOnSceneUserProfileActivity.class);
            put(Event.EDIT_GXP_ONSCENE_ACCOUNT_CHANGE_PASSWORD, GxpOnSceneAccountChangePasswordActivity.class);
            put(Event.EDIT_MAP_SETTINGS, MapSettingsActivity.class);
            put(Event.EDIT_LOCATION_SETTINGS, LocationSettingsActivity.class);
            put(Event.EDIT_TRACKING_SETTINGS, TrackingSettingsActivity.class);
            put(Event.EULA_JUST_ACCEPTED, TutorialActivity.class);
            put(Event.EULA_NEEDS_ACCEPTANCE, EulaScreenActivity.class);
            put(Event.REQUEST_MAIN_MENU, MainMenuActivity.class);
            put(Event.REQUEST_PRODUCTS_LIST_ON_NORMAL_SCREEN, ProductsActivity.class);
            put(Event.REQUEST_PRODUCTS_LIST_ON_WIDE_SCREEN, MainMenuActivity.class);
            put(Event.REQUEST_INCIDENTS_LIST_ON_NORMAL_SCREEN, IncidentsActivity.class);
            put(Event.REQUEST_INCIDENTS_LIST_ON_WIDE_SCREEN, MainMenuActivity.class);
            put(Event.REQUEST_FILES_LIST_ON_NORMAL_SCREEN, FilesActivity.class);
            put(Event.REQUEST_FILES_LIST_ON_WIDE_SCREEN, MainMenuActivity.class);
            put(Event.REQUEST_RESPONDER_LIST, ResponderListActivity.class);
            put(Event.REQUEST_VISUALIZATION_PANEL_ON_NORMAL_SCREEN, VisualizationActivity.class);
            put(Event.REQUEST_VISUALIZATION_PANEL_ON_WIDE_SCREEN, MainMenuActivity.class);
            put(Event.SHOW_TUTORIAL_PAGES, TutorialActivity.class);
            put(Event.SHOW_REPORTING_LIST, ReportingListActivity.class);
            put(Event.SHOW_REPORTING_RETRY_MENU, ReportingRetryActivity.class);
        }
    };

    /**
     * Keys into mEventToActivityMap. Only the mapping matters; the declaration order is not used.
     */
    public enum Event {
        EDIT_GXP_ONSCENE_ACCOUNT,
        EDIT_USER_PROFILE,
        EDIT_GXP_ONSCENE_ACCOUNT_CHANGE_PASSWORD,
        EULA_JUST_ACCEPTED,
        EULA_NEEDS_ACCEPTANCE,
        REQUEST_MAIN_MENU,
        REQUEST_RESPONDER_LIST,
        REQUEST_SERVER_MANAGEMENT_PAGE,
        REQUEST_SERVER_MANAGEMENT_ON_WIDE_SCREEN,
        REQUEST_PRODUCTS_LIST_ON_NORMAL_SCREEN,
        REQUEST_PRODUCTS_LIST_ON_WIDE_SCREEN,
        REQUEST_INCIDENTS_LIST_ON_NORMAL_SCREEN,
        REQUEST_INCIDENTS_LIST_ON_WIDE_SCREEN,
        REQUEST_FILES_LIST_ON_NORMAL_SCREEN,
        REQUEST_FILES_LIST_ON_WIDE_SCREEN,
        REQUEST_VISUALIZATION_PANEL_ON_NORMAL_SCREEN,
        REQUEST_VISUALIZATION_PANEL_ON_WIDE_SCREEN,
        EDIT_MAP_SETTINGS,
        EDIT_LOCATION_SETTINGS,
        EDIT_TRACKING_SETTINGS,
        SHOW_TUTORIAL_PAGES,
        SHOW_REPORTING_LIST,
        SHOW_REPORTING_RETRY_MENU
    }

    /**
     * Navigate to the ServerManagement view panel.
     *
     * @param currentActivityContext Context from which to start new Activity.
     */
    public static void routeToServerManagement(Context currentActivityContext) {
        // When a MainMenuActivity instance exists, it switches panel itself and no new Activity is
        // started.
        MainMenuActivity mainMenuActivity = MainMenuActivity.getInstance();
        if (mainMenuActivity != null) {
            mainMenuActivity.onClickMenuItemGxpServers();

        } else {
            if (OnSceneActivityHelper.isWideScreen(currentActivityContext)) {
                Bundle extras = new Bundle();
                // The app-link route below passes 1 under the same key instead of 0.
                extras.putInt("loadFragment", 0);
                routeToNextActivity(currentActivityContext, Event.REQUEST_MAIN_MENU, extras);

            } else {
                routeToNextActivity(
                        currentActivityContext,
                        Event.REQUEST_SERVER_MANAGEMENT_PAGE,
                        null);
            }
        }

    }

    /**
     * Navigate to the ServerManagement view panel, via an app link.
     *
     * @param currentActivityContext Context from which to start new Activity.
     */
    public static void routeToServerManagementViaAppLink(Context currentActivityContext) {
        // Unlike routeToServerManagement, this does not look for a live MainMenuActivity. It
        // always starts an Activity.
        if (OnSceneActivityHelper.isWideScreen(currentActivityContext)) {
            Bundle extras = new Bundle();
            extras.putInt("loadFragment", 1);
            routeToNextActivity(currentActivityContext, Event.REQUEST_MAIN_MENU, extras);

        } else {
            routeToNextActivity(
                    currentActivityContext,
                    Event.REQUEST_SERVER_MANAGEMENT_PAGE,
                    null);
        }
    }

    /**
     * Navigate to an Activity for reset of GxpOnScene account.
     *
     * @param currentActivityContext Context from which to start new Activity.
     */
    public static void editGxpOnSceneResetAccount(Context currentActivityContext) {
        // Reuses the live MainMenuActivity when there is one. Otherwise it opens the
        // change-password Activity.
        MainMenuActivity mainMenuActivity = MainMenuActivity.getInstance();

        if (mainMenuActivity != null) {
            mainMenuActivity.onClickMenuItemGxpOnSceneResetAccount();
        } else {
            routeToNextActivity(
                    currentActivityContext,
                    Event.EDIT_GXP_ONSCENE_ACCOUNT_CHANGE_PASSWORD,
                    null);
        }
    }

    /**
     * Navigate to an Activity for editing of GxpOnScene account settings.
     *
     * @param currentActivityContext Context from which to start new Activity.
     */
    public static void routeToAccountSettings(Context currentActivityContext, Bundle bundle) {
        // The bundle goes to whichever path is taken and may be null.
        MainMenuActivity mainMenuActivity = MainMenuActivity.getInstance();
        if (mainMenuActivity != null) {
            mainMenuActivity.editGxpOnSceneAccountSettings(bundle);
        } else {
            routeToNextActivity(currentActivityContext, Event.EDIT_GXP_ONSCENE_ACCOUNT, bundle);
        }
    }

    /**
     * Navigate to an Activity for editing map settings.
     *
     * @param currentActivityContext Context from which to start new Activity.
     */
    public static void editMapSettings(Context currentActivityContext) {
        routeToNextActivity(
                currentActivityContext,
                Event.EDIT_MAP_SETTINGS,
                null);
    }

    /**
     * Navigate to an Activity for editing "my location" settings.
     *
     * @param currentActivityContext Context from which to start new Activity.
     */
    public static void editMyLocationSettings(Context currentActivityContext) {
        routeToNextActivity(
                currentActivityContext,
                Event.EDIT_LOCATION_SETTINGS,
                null);
    }

    /**
     * Navigate to an Activity for editing tracking settings, and setting whether to track a
     * user's location or not.
     *
     * @param currentActivityContext Context from which to start new Activity.
     */
    public static void editTrackingSettings(Context currentActivityContext) {
        routeToNextActivity(
                currentActivityContext,
                Event.EDIT_TRACKING_SETTINGS,
                null);
    }

    /**
     * If the button for the products panel is pressed, we want to navigate to the next
     * appropriate diverging depending on what size the device running the application is.
     *
     * @param currentActivityContext Context from button is pressed
     */
    public static void onClickProductsButton(Context currentActivityContext) {
        // Wide screens open MainMenuActivity, and other screens open ProductsActivity.
        if (OnSceneActivityHelper.isWideScreen(currentActivityContext)) {
            routeToNextActivity(
                    currentActivityContext,
                    Event.REQUEST_PRODUCTS_LIST_ON_WIDE_SCREEN,
                    null);

        } else {
            routeToNextActivity(
                    currentActivityContext,
                    Event.REQUEST_PRODUCTS_LIST_ON_NORMAL_SCREEN,
                    null);
        }
    }

    /**
     * If the button for the incidents panel is pressed, we want to navigate to the next
     * appropriate diverging depending on what size the device running the application is.
     *
     * @param currentActivityContext Context from button is pressed
     */
    public static void onClickIncidentsButton(Context currentActivityContext) {
        // Wide screens open MainMenuActivity, and other screens open IncidentsActivity.
        if (OnSceneActivityHelper.isWideScreen(currentActivityContext)) {
            routeToNextActivity(
                    currentActivityContext,
                    Event.REQUEST_INCIDENTS_LIST_ON_WIDE_SCREEN,
                    null);

        } else {
            routeToNextActivity(
                    currentActivityContext,
                    Event.REQUEST_INCIDENTS_LIST_ON_NORMAL_SCREEN,
                    null);
        }
    }

    /**
     * If the button for the files panel is pressed, we want to navigate to the next
     * appropriate diverging depending on what size the device running the application is.
     *
     * @param currentActivityContext Context from button is pressed
     */
    public static void onClickFilesButton(Context currentActivityContext) {

        // Wide screens open MainMenuActivity, and other screens open FilesActivity.
        if (OnSceneActivityHelper.isWideScreen(currentActivityContext)) {
            routeToNextActivity(
                    currentActivityContext,
                    Event.REQUEST_FILES_LIST_ON_WIDE_SCREEN,
                    null);
        } else {
            routeToNextActivity(
                    currentActivityContext,
                    Event.REQUEST_FILES_LIST_ON_NORMAL_SCREEN,
                    null);
        }
    }

    /**
     * If the main menu button is pressed, we want to navigate to the main menu
     * activity.
     *
     * @param currentActivityContext Context from button is pressed
     */
    public static void onClickMainMenuButton(Context currentActivityContext) {
        routeToNextActivity(
                currentActivityContext,
                Event.REQUEST_MAIN_MENU,
                null);
    }

    /**
     * When the user taps on the reports button, navigates to the reports list.
     *
     * @param currentActivityContext Context from button is pressed
     */
    public static void onClickReportsButton(Context currentActivityContext) {
        routeToNextActivity(
                currentActivityContext,
                Event.SHOW_REPORTING_LIST,
                null);
    }

    /**
     * If the responder list button is pressed, we want to navigate to the responder list
     * activity.
     *
     * @param currentActivityContext Context from button is pressed
     */
    public static void onClickResponderListButton(Context currentActivityContext) {
        routeToNextActivity(
                currentActivityContext,
                Event.REQUEST_RESPONDER_LIST,
                null);
    }

    /**
     * If the visualization panel button is pressed, we want to navigate to the visualization panel
     * activity.
     *
     * @param currentActivityContext Context from button is pressed
     */
    public static void onClickVisualizationButton(Context currentActivityContext) {
        // Same routing with no extras.
        onClickVisualizationButton(currentActivityContext, null);
    }

    /**
     * Goes to user profile activity.
     *
     * @param currentActivityContext Context from button is pressed
     */
    public static void onClickMyProfile(Context currentActivityContext) {
        routeToNextActivity(
                currentActivityContext,
                Event.EDIT_USER_PROFILE,
                null);
    }

    /**
     * If the visualization panel button is pressed, we want to navigate to the visualization panel
     * activity.
     *
     * @param currentActivityContext Context from button is pressed
     * @param extras   Extra data for the next Activity.
     */
    public static void onClickVisualizationButton(
            Context currentActivityContext,
            Bundle extras) {
        // Wide screens open MainMenuActivity, and other screens open VisualizationActivity. The
        // extras are passed to either one.
        if (OnSceneActivityHelper.isWideScreen(currentActivityContext)) {
            routeToNextActivity(
                    currentActivityContext,
                    Event.REQUEST_VISUALIZATION_PANEL_ON_WIDE_SCREEN,
                    extras);
        } else {
            routeToNextActivity(
                    currentActivityContext,
                    Event.REQUEST_VISUALIZATION_PANEL_ON_NORMAL_SCREEN,
                    extras);
        }
    }

    /**
     * Once the user has just accepted the EULA, redirect the user to the tutorial screen.
     *
     * @param currentActivityContext Context from button is pressed
     */
    public static void onEulaJustAccepted(Context currentActivityContext) {
        routeToNextActivity(
                currentActivityContext,
                Event.EULA_JUST_ACCEPTED,
                null);
    }

    /**
     * If the user has not accepted the EULA, redirect the user to the EULA screen.
     *
     * @param currentActivityContext Context from button is pressed
     */
    public static void onEulaNeedsAcceptance(Context currentActivityContext) {
        routeToNextActivity(
                currentActivityContext,
                Event.EULA_NEEDS_ACCEPTANCE,
                null);
    }

    /**
     * If EULA has already been accepted, redirect the user to the full screen map.
     *
     * @param currentActivityContext Context from button is pressed
     */
    public static void onEulaPreviouslyAccepted(Context currentActivityContext) {

        // Passed as an extra to whichever Activity the visualization route picks.
        Bundle extras = new Bundle();
        extras.putBoolean("fullScreenMap", true);

        // Skip the map when the GXP Xplorer connection requires a password reset
        Exception connectionException =
                OnSceneConnectionHelper.getConnectionException(
                        currentActivityContext,
                        DataSource.GXP_XPLORER);
        // instanceof is false for null, so the map opens when there is no connection exception at
        // all.
        if (!(connectionException instanceof PasswordResetRequiredException)) {
            onClickVisualizationButton(
                    currentActivityContext,
                    extras);
        }
    }

    /**
     * Common method for navigating to a new activity using appropriate method depending on the new
     * activity.
     *
     * @param currentActivityContext   Context from which to start new Activity.
     * @param event        Used to determine which next Activity to launch.
     * @param extras       Extra data for the next Activity.
     */
    public static void routeToNextActivity(
            Context currentActivityContext,
            ActivityRouter.Event event,
            Bundle extras) {
        // A null context is logged and ignored, and no exception is thrown to the caller.
        if (currentActivityContext == null) {
            Log.e(LOG_TAG, "Cannot start new Activity from null Context");

        } else {
            // A null or unmapped event returns null here, and the request is then dropped without
            // any log.
            Class newActivity = mEventToActivityMap.get(event);

            if (newActivity != null) {
                Intent intent = new Intent(currentActivityContext, newActivity);
                // FROM holds the simple class name of the launching context, for example
                // "MainMenuActivity".
                intent.putExtra(FROM, currentActivityContext.getClass().getSimpleName());
                // FLAG_ACTIVITY_NEW_TASK is added on every route, which lets an application or
                // service context start the Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The EULA file name is added automatically. Caller extras are applied afterwards,
                // so a caller key "EULA_FILE_NAME" replaces it.
                if (newActivity == EulaScreenActivity.class) {
                    intent.putExtra(
                            "EULA_FILE_NAME",
                            currentActivityContext.getResources().getString(R.string.eula_file_name));
                }

                if (extras != null) {
                    intent.putExtras(extras);
                }

                // Launch failures are only logged. The caller gets no result and no exception.
                try {
                    currentActivityContext.startActivity(intent);
                } catch (AndroidRuntimeException runtimeException) {
                    String errorMessage = runtimeException.toString();
                    errorMessage += " Did you try to start an Activity with";
                    errorMessage += " the application Context not an Activity Context?";
                    Log.e(LOG_TAG, errorMessage);
                } catch (Exception exception) {
                    Log.e(LOG_TAG, exception.toString());
                }
            }
        }
    }

    /**
     * Navigate to AboutActivity to display the about panel.
     *
     * @param currentActivityContext Activity from button is pressed
     */
    public static void showAboutPanel(Context currentActivityContext) {
        // No NEW_TASK flag is set and nothing is caught, so a launch failure propagates to the
        // caller.
        Intent intent = new Intent(currentActivityContext, AboutActivity.class);
        intent.putExtra(FROM, currentActivityContext.getClass());
        currentActivityContext.startActivity(intent);
    }

    /**
     * Navigate to TutorialActivity for display tutorial images.
     *
     * @param currentActivityContext Activity from button is pressed
     */
    public static void showTutorialPages(Context currentActivityContext) {
        // Starts TutorialActivity directly, without going through the Event map. FROM carries a
        // Class object.
        Intent intent = new Intent(currentActivityContext, TutorialActivity.class);
        intent.putExtra(FROM, currentActivityContext.getClass());
        currentActivityContext.startActivity(intent);
    }

    /**
     * Navigate to EULA screen to display the EULA document but in read only mode.
     *
     * @param currentActivityContext Activity from button is pressed
     */
    public static void showEulaReadOnly(Context currentActivityContext) {
        // Read before building the Intent. Unlike routeToNextActivity, this passes "READ_ONLY" as
        // true.
        String eulaFileName =
                currentActivityContext.getResources().getString(R.string.eula_file_name);

        Intent intent = new Intent(currentActivityContext, EulaScreenActivity.class);
        intent.putExtra(FROM, currentActivityContext.getClass());

        intent.putExtra("READ_ONLY", true);
        intent.putExtra("EULA_FILE_NAME", eulaFileName);

        // NEW_TASK is added for any context that is not an Activity: a receiver's restricted
        // context, or the application context a local broadcast hands its receivers.
        if (!(currentActivityContext instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        currentActivityContext.startActivity(intent);
    }

}
