package com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception;

/**
 * A marker could not be deleted.
 */
public class MarkerDeleteException extends Exception {
    /**
     * Constructor.
     *
     * @param errorMessage the server's error message.
     */
    public MarkerDeleteException(String errorMessage) {
        super(errorMessage);
    }
}
