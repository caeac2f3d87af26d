/*
 * Routes taps on main menu entries to a MainMenuListOnClickHandler by reading a string tag from
 * the tapped view. The constructor creates an OnSceneDialogManager for the activity, and close
 * forwards to that manager's close. Each recognised tag maps to exactly one handler method.
 */
package com.valnera.gxp.mobile.onscene.view.listener;

import android.app.Activity;
import android.view.View;

import com.valnera.gxp.mobile.onscene.controller.activity.OnSceneDialogManager;

/**
 * OnClickListener for the list of options (menu items) in the main menu.
 *
 */
public class MainMenuListOnClickListener implements View.OnClickListener {

    private static final String LOG_TAG = MainMenuListOnClickListener.class.getSimpleName();

    private OnSceneDialogManager mAlertDialogManager;
    private Activity mActivity;
    private MainMenuListOnClickHandler mOnClickHandler;

    public MainMenuListOnClickListener(Activity activity, MainMenuListOnClickHandler handler) {
        mActivity = activity;
        mAlertDialogManager = new OnSceneDialogManager(activity);
        mOnClickHandler = handler;
    }

    public void close() {
        mAlertDialogManager.close();
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored; otherwise the view's tag must be a String, because it is cast
        // directly.
        if (view != null) {
            final String actionTag = (String) view.getTag();
            // A tag not listed here matches no case and the tap is silently ignored; break and
            // return behave the same because nothing follows the switch.
            switch (actionTag) {
                case "VIEW_ONSCENE_TUTORIAL":
                    mOnClickHandler.onClickMenuItemTutorial();
                    break;
                case "VIEW_ONSCENE_ABOUT":
                    mOnClickHandler.onClickMenuItemAboutGxpOnScene();
                    break;
                case "VIEW_ONSCENE_MAP":
                    mOnClickHandler.onClickMenuItemMap();
                    return;
                case "VIEW_ONSCENE_INCIDENTS":
                    mOnClickHandler.onClickMenuItemIncidents();
                    return;
                case "VIEW_ONSCENE_REPORTS":
                    mOnClickHandler.onClickMenuItemReports();
                    return;
                case "VIEW_ONSCENE_TRAINING":
                    mOnClickHandler.onClickMenuItemTraining();
                    return;
                case "EDIT_LOCATION_SETTINGS":
                    mOnClickHandler.onClickMenuItemLocationSettings();
                    return;
                case "EDIT_TRACKING_SETTINGS":
                    mOnClickHandler.onClickMenuItemTrackingSettings();
                    return;
                case "EDIT_MAP_SETTINGS":
                    mOnClickHandler.onClickMenuItemMapSettings();
                    return;
                case "EDIT_USER_PROFILE":
                    mOnClickHandler.onClickMenuItemMyProfile();
                    return;
                // This tag opens the servers entry; no case here calls
                // onClickMenuItemGxpOnSceneResetAccount, so that handler method is not reached
                // from this listener.
                case "EDIT_GXP_ONSCENE_ACCOUNT":
                    mOnClickHandler.onClickMenuItemGxpServers();
                    return;
                case "VIEW_ONSCENE_FILES":
                    mOnClickHandler.onClickMenuItemFiles();
                    break;
                case "VIEW_ONSCENE_PRODUCTS":
                    mOnClickHandler.onClickMenuItemProducts();
                    break;
            }
        }
    }
}
