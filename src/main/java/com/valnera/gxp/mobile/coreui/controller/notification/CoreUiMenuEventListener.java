package com.valnera.gxp.mobile.coreui.controller.notification;

/**
 * Provides controller registration for receiving CoreUI menu events.
 */
public interface CoreUiMenuEventListener {
    /**
     * The EULA menu item was chosen.
     */
    void onClickMenuItemEula();
}
