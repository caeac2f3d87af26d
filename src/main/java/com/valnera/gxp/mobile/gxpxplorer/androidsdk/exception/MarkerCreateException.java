package com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception;

/**
 * A marker could not be created.
 */
public class MarkerCreateException extends Exception {
    /**
     * Constructor.
     *
     * @param errorMessage the server's error message.
     */
    public MarkerCreateException(String errorMessage) {
        super(errorMessage);
    }
}
