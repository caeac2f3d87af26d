package com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean;

/**
 * Represents the answer to a publish file for download request: either the URI and relative path
 * of the published file, or an error message.
 *
 */
public class PublishFileForDownloadResponse {
    /**
     * The server's error message, null on success.
     */
    private String mErrorMessage;

    /**
     * The URI of the published file.
     */
    private String mPrimaryFileUri;

    /**
     * The relative path of the published file.
     */
    private String mPrimaryRelativePath;

    /**
     * Gets the server's error message.
     *
     * @return the error message, or null on success
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Sets the server's error message.
     *
     * @param errorMessage
     *            the error message
     */
    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    /**
     * Gets the URI of the published file.
     *
     * @return the file URI, or null if none
     */
    public String getPrimaryFileUri() {
        return mPrimaryFileUri;
    }

    /**
     * Sets the URI of the published file.
     *
     * @param primaryFileUri
     *            the file URI
     */
    public void setPrimaryFileUri(String primaryFileUri) {
        mPrimaryFileUri = primaryFileUri;
    }

    /**
     * Gets the relative path of the published file.
     *
     * @return the relative path, or null if none
     */
    public String getPrimaryRelativePath() {
        return mPrimaryRelativePath;
    }

    /**
     * Sets the relative path of the published file.
     *
     * @param primaryRelativePath
     *            the relative path
     */
    public void setPrimaryRelativePath(String primaryRelativePath) {
        mPrimaryRelativePath = primaryRelativePath;
    }
}
