package com.valnera.gxp.mobile.onscene.view.listener;

/**
 * Handler interface for the OnClickListener of each option in the main menu.
 *
 */
public interface MainMenuListOnClickHandler {

    /**
     * Each method is called by MainMenuListOnClickListener for the menu row whose view tag matches
     * it.
     */
    void onClickMenuItemIncidents();

    void onClickMenuItemMap();

    void onClickMenuItemMapSettings();

    void onClickMenuItemProducts();

    void onClickMenuItemFiles();

    /**
     * Handles OnClick event for the menu item "About GxP OnScene".
     */
    void onClickMenuItemAboutGxpOnScene();

    /**
     * Handles OnClick event for the menu item "Reset Account".
     */
    void onClickMenuItemGxpOnSceneResetAccount();

    /**
     * Handles OnClick event for the menu item "Tutorial".
     */
    void onClickMenuItemTutorial();

    void onClickMenuItemReports();

    void onClickMenuItemTraining();

    /**
     * Handles OnClick event for the menu item "My Profile".
     */
    void onClickMenuItemMyProfile();

    /**
     * Handles OnClick event for the menu item "Location Settings".
     */
    void onClickMenuItemLocationSettings();

    /**
     * Handles OnClick event for the menu item "Tracking Settings".
     */
    void onClickMenuItemTrackingSettings();

    /**
     * Handles OnClick event for the menu item "Servers".
     */
    void onClickMenuItemGxpServers();
}
