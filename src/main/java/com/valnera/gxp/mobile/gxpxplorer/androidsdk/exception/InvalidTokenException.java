package com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception;

/**
 * The server could not validate the token; the request may be retried once with a new token.
 */
public class InvalidTokenException extends Exception {
    /**
     * Constructor.
     *
     * @param errorMessage the server's error message.
     */
    public InvalidTokenException(String errorMessage) {
        super(errorMessage);
    }
}
