package com.valnera.gxp.mobile.onscene.controller.notification;

/**
 * Provides controller registration for receiving OnSceneEvents.
 */
public interface OnSceneIncidentsListEventListener {
    /** Hide the loading indicator in the incidents panel. */
    void onIncidentsListRefreshPanelHidden();
    /** Show the loading indicator in the incidents panel. */
    void onIncidentsListRefreshPanelShown();
}
