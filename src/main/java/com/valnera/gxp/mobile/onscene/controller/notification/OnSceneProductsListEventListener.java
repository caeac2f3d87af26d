package com.valnera.gxp.mobile.onscene.controller.notification;

/**
 * Provides controller registration for receiving OnSceneEvents.
 */
public interface OnSceneProductsListEventListener {
    // Products panel events.
    /** Cancel the asynchronous product refresher from the products panel. */
    void onProductsListDownloadCancelled();
    /** Hide the loading indicator in the products panel. */
    void onProductsListRefreshPanelHidden();
    /** Show the loading indicator in the products panel. */
    void onProductsListRefreshPanelShown();
}
