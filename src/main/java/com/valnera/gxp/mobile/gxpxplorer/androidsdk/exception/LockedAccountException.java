package com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception;

/**
 * The login was refused because the account is locked (status 423).
 */
public class LockedAccountException extends UserAccountException {
    /**
     * Constructor.
     *
     * @param errorMessage the server's error message.
     */
    public LockedAccountException(String errorMessage) {
        super(errorMessage);
    }
}
