package com.valnera.gxp.mobile.onscene.controller.notification;

/**
 * Provides controller registration for receiving OnSceneEvents.
 */
public interface OnSceneFilesListEventListener {
    /** Hide the loading indicator in the files panel. */
    void onFilesListRefreshPanelHidden();
    /** Show the loading indicator in the files panel. */
    void onFilesListRefreshPanelShown();
}
