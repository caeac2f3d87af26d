package com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception;

/**
 * The login was refused because the user name or password is wrong (status 401).
 */
public class InvalidCredentialsException extends UserAccountException {
    /**
     * Constructor.
     *
     * @param errorMessage the server's error message.
     */
    public InvalidCredentialsException(String errorMessage) {
        super(errorMessage);
    }
}
