package com.valnera.gxp.mobile.coreui.controller.notification;

/**
 * Provides controller registration for receiving CoreUI product metadata events.
 */
public interface CoreUiProductEventListener {
    /**
     * Product metadata arrived from GXP Xplorer.
     * @param productCount the number of products received
     */
    void onXplorerProductMetadataReceived(int productCount);
}
