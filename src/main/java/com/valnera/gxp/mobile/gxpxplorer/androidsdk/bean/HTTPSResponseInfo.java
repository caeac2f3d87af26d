package com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean;

/**
 * Holds the status of an HTTPS response that had no body to parse.
 *
 */
public class HTTPSResponseInfo {
    /**
     * The HTTP status code, -1 until set.
     */
    private int mResponseCode = -1;

    /**
     * The HTTP status message, null until set.
     */
    private String mResponseMessage;

    /**
     * Gets the HTTP status code.
     *
     * @return the status code, e.g. 200
     */
    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * Sets the HTTP status code.
     *
     * @param responseCode
     *            the status code
     */
    public void setResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }

    /**
     * Gets the HTTP status message.
     *
     * @return the status message, e.g. "OK"
     */
    public String getResponseMessage() {
        return mResponseMessage;
    }

    /**
     * Sets the HTTP status message.
     *
     * @param responseMessage
     *            the status message
     */
    public void setResponseMessage(String responseMessage) {
        mResponseMessage = responseMessage;
    }
}
