package com.valnera.gxp.mobile.coreui.controller.notification;

/**
 * Keys of the extras that CoreUI broadcasts carry. Each name() is the key string.
 */
public enum CoreUiEventExtraKey {
    /** The product as it was requested from the remote source. */
    REMOTE_PRODUCT,
    /** Whether the downloaded product is displayed at once. */
    AUTODISPLAY,
    /** The downloaded product as stored on the device. */
    LOCAL_PRODUCT
}
