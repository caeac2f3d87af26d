package com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean;

import android.util.Log;

import java.io.Serializable;

/**
 * Defines the information required for the SDK to connect to the Storage and Retrieval API.
 *
 */
public class ConnectionInfo implements Serializable {
    /**
     * Log tag.
     */
    private static final String LOG_TAG = "ConnectionInfo";

    /**
     * Object serialization helper.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Xplorer API version.
     */
    private String mXplorerApiVersion;

    /**
     * Xplorer password.
     */
    private String mXplorerCipherPassWord;

    /**
     * Xplorer server URI.
     */
    private String mXplorerUrl;

    /**
     * Xplorer user name.
     */
    private String mXplorerUserName;

    /**
     * Gets the supported API version.
     *
     * @return the supported API version
     *
     * @see ApiInfo
     */
    public String getXplorerApiVersion() {
        return mXplorerApiVersion;
    }

    /**
     * Sets the supported API version.
     *
     * @param xplorerApiVersion
     *            the supported API version
     *
     * @see ApiInfo
     */
    public void setXplorerApiVersion(String xplorerApiVersion) {
        this.mXplorerApiVersion = xplorerApiVersion;
    }

    /**
     * Gets the Xplorer password.
     *
     * @return the Xplorer password.
     */
    public String getXplorerCipherPassWord() {
        return mXplorerCipherPassWord;
    }

    /**
     * Sets the Xplorer Password.
     *
     * @param xplorerCipherPassWord
     *            the Xplorer password
     */
    public void setXplorerCipherPassWord(String xplorerCipherPassWord) {
        this.mXplorerCipherPassWord = xplorerCipherPassWord;
    }

    /**
     * Gets the Xplorer server URI.
     *
     * @return the Xplorer server URI
     */
    public String getXplorerUrl() {
        return mXplorerUrl;
    }

    /**
     * Sets the Xplorer server URI.
     *
     * @param connectionUrl
     *            the Xplorer server URI
     */
    public void setXplorerUrl(String connectionUrl) {
        this.mXplorerUrl = connectionUrl;
    }

    /**
     * Gets the Xplorer user name.
     *
     * @return the Xplorer user name
     */
    public String getXplorerUserName() {
        return mXplorerUserName;
    }

    /**
     * Sets the Xplorer user name.
     *
     * @param xplorerUserName
     *            the Xplorer user name
     */
    public void setXplorerUserName(String xplorerUserName) {
        this.mXplorerUserName = xplorerUserName;
    }

    /**
     * Checks if the connection info is valid.
     *
     * @param connectionInfo
     *            the connection information
     * @return true if URL, API version, user name and password are all set, false otherwise.
     */
    public static boolean readyToConnect(ConnectionInfo connectionInfo) {
        boolean ready = false;

        // Checks run in this order and stop at the first gap, so only one warning is logged per
        // call even when several fields are missing. Empty strings count as missing, but
        // whitespace-only strings pass.
        if (connectionInfo == null) {
            Log.w(LOG_TAG, "Missing GXP Xplorer connection information");
        } else if (connectionInfo.getXplorerUrl() == null || connectionInfo.getXplorerUrl().isEmpty()) {
            Log.w(LOG_TAG, "Missing GXP Xplorer URL");
        } else if (connectionInfo.getXplorerApiVersion() == null || connectionInfo.getXplorerApiVersion().isEmpty()) {
            Log.w(LOG_TAG, "Missing GXP Xplorer API version");
        } else if (connectionInfo.getXplorerUserName() == null || connectionInfo.getXplorerUserName().isEmpty()) {
            Log.w(LOG_TAG, "Missing GXP Xplorer user name");
        } else if (connectionInfo.getXplorerCipherPassWord() == null || connectionInfo.getXplorerCipherPassWord().isEmpty()) {
            Log.w(LOG_TAG, "Missing GXP Xplorer password");
        } else {
            ready = true;
        }

        return ready;
    }

    /**
     * Only objects that pass readyToConnect can be equal. An incomplete one is unequal to
     * everything, itself included, and each comparison logs a warning for it.
     */
    @Override
    public boolean equals(Object obj) {
        boolean ret = false;

        if (obj instanceof ConnectionInfo) {
            // readyToConnect runs on both sides before any field is compared. That rules out null
            // fields, so the field equals calls below cannot throw.
            final ConnectionInfo other = (ConnectionInfo) obj;

            // Check if valid, then compare all the elements.
            if (readyToConnect(this)
                && readyToConnect(other)
                && this.mXplorerApiVersion.equals(other.getXplorerApiVersion())
                && this.mXplorerCipherPassWord.equals(other.getXplorerCipherPassWord())
                && this.mXplorerUrl.equals(other.getXplorerUrl())
                && this.mXplorerUserName.equals(other.getXplorerUserName())
            ) {
                ret = true;
            }
        }

        return ret;
    }
}
