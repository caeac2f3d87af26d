/*
 * Holds the address, login details and status flags for one server entry as plain mutable fields.
 * Every string starts empty and both flags start false. Two entries are equal when their unique
 * ids match, whatever their names, URLs or credentials. The password field stores the string the
 * caller passes; no encryption happens here.
 */
package com.valnera.gxp.mobile.coreui.model.serverinfo;

public class ServerInfo {
    private String mServerName;
    private String mServerURL;
    private String mUserName;
    private String mEncryptedPassword;
    private String mUniqueId;
    private boolean mIsActiveServer;
    private boolean mIsLoggedIn; // false by default

    public ServerInfo() {
        mServerName = "";
        mServerURL = "";
        mUserName = "";
        mEncryptedPassword = "";
        mUniqueId = "";
        mIsActiveServer = false;
        mIsLoggedIn = false;
    }

    public String getServerName() {
        return mServerName;
    }

    public void setServerName(String serverName) {
        mServerName = serverName;
    }

    public String getServerURL() {
        return mServerURL;
    }

    public void setServerURL(String serverURL) {
        mServerURL = serverURL;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getEncryptedPassword() {
        return mEncryptedPassword;
    }

    public void setEncryptedPassword(String password) {
        mEncryptedPassword = password;
    }

    public boolean isActiveServer() {
        return mIsActiveServer;
    }

    public void setActiveServer(boolean isActiveServer) {
        mIsActiveServer = isActiveServer;
    }

    /**
     * Set the GUID for the server
     * @param uniqueId
     */
    public void setUniqueId(String uniqueId) {
        mUniqueId = uniqueId;
    }

    public boolean isLoggedIn() {
        return mIsLoggedIn;
    }

    public void setLoggedIn(boolean isLoggedIn) {
        mIsLoggedIn = isLoggedIn;
    }

    @Override
    public boolean equals(Object object) {
        boolean returnValue = false;

        if (object instanceof ServerInfo) {
            ServerInfo serverInfoToCompare = (ServerInfo) object;
            // compareTo returns 0 only for identical character sequences, so this matches on the
            // exact unique id; a null argument or another type fails instanceof and gives false.
            if (serverInfoToCompare.getUniqueId().compareTo(this.getUniqueId()) == 0) {
                returnValue = true;
            }
        }

        return returnValue;
    }

    /**
     * Clear the info
     */
    public void clearInfo() {
        // Mirrors the constructor field for field; a new field must be reset here too, or it would
        // survive a clear.
        mServerName = "";
        mServerURL = "";
        mUserName = "";
        mEncryptedPassword = "";
        mUniqueId = "";
        mIsActiveServer = false;
        mIsLoggedIn = false;
    }
}
