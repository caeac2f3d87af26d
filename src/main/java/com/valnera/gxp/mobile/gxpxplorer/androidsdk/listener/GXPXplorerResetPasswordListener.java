package com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener;

/**
 * Receives the result of a password reset request.
 */
public interface GXPXplorerResetPasswordListener {

    /**
     * Called when the password reset was requested.
     */
    void onPasswordReset();

    /**
     * Called when the password reset could not be requested.
     * @param exception the failure
     */
    void onPasswordResetException(Exception exception);
}
