package com.valnera.gxp.mobile.coreui.controller.notification;

/**
 * Provides controller registration for receiving CoreUI connection events.
 */
public interface CoreUiConnectionEventListener {
    /**
     * The device's internet connectivity changed.
     * @param isConnected true if the device is now connected to the internet
     */
    void onInternetConnectivityChanged(boolean isConnected);
}
