package com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener;

/**
 * Receives the result of a password change.
 */
public interface GXPXPlorerChangePasswordListener {

    /**
     * Called when the password was changed.
     * @param newCipherPassword the new password, encrypted
     */
    void onPasswordChanged(String newCipherPassword);

    /**
     * Called when the password could not be changed.
     * @param exception the failure
     */
    void onPasswordChangeException(Exception exception);
}
