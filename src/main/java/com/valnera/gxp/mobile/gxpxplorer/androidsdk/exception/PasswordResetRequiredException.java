package com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception;

/**
 * The login was refused because the password must be reset first (status 449).
 */
public class PasswordResetRequiredException extends UserAccountException {
    /**
     * Constructor.
     *
     * @param errorMessage the server's error message.
     */
    public PasswordResetRequiredException(String errorMessage) {
        super(errorMessage);
    }
}
