package com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception;

/**
 * The user's account cannot be used: the token is dropped and the incidents and markers are cleared.
 */
public class UserAccountException extends Exception {
    /**
     * Constructor.
     *
     * @param errorMessage the server's error message.
     */
    public UserAccountException(String errorMessage) {
        super(errorMessage);
    }
}
