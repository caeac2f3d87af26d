package com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean;

/**
 * Represents the Xplorer system the app is connected to: its catalog, security provider, the
 * services it supports and the token of the login. The Opsview flag and the current user's id
 * are static, so every instance sees the values from the latest setter call on any instance.
 *
 */
public class SystemInfo {
    /**
     * True if the system supports the Opsview service.
     */
    private static boolean mIsOpsviewSupported;

    /**
     * The UUID of the current user, from who-am-I.
     */
    private static String mOnSceneWhoAmIUserId = "";

    /**
     * The token of the login.
     */
    private String mXplorerToken;

    /**
     * The resource id of the Xplorer catalog.
     */
    private String mXplorerCatalogId;

    /**
     * The resource id of the security provider.
     */
    private String mXplorerSecurityProvider;

    /**
     * True if the system supports the marker service.
     */
    private boolean mMarkerServiceSupported;

    /**
     * Tells whether the system supports the Opsview service.
     *
     * @return true if Opsview is supported
     */
    public static boolean isOpsviewSupported() {
        return mIsOpsviewSupported;
    }

    /**
     * Same as {@link #isOpsviewSupported()}.
     *
     * @return true if Opsview is supported
     */
    public static boolean getIsOpsviewSupportedSystem() {
        return mIsOpsviewSupported;
    }

    /**
     * Sets whether the system supports the Opsview service, for every instance.
     *
     * @param isOpsviewSupported
     *            true if Opsview is supported
     */
    public void setOpsviewSupported(boolean isOpsviewSupported) {
        SystemInfo.mIsOpsviewSupported = isOpsviewSupported;
    }

    /**
     * Gets the UUID of the current user.
     *
     * @return the user UUID, empty if not known
     */
    public static String getOnSceneWhoAmIUserId() {
        return mOnSceneWhoAmIUserId;
    }

    /**
     * Sets the UUID of the current user, for every instance.
     *
     * @param onSceneWhoAmIUserId
     *            the user UUID
     */
    public void setOnSceneWhoAmIUserId(String onSceneWhoAmIUserId) {
        SystemInfo.mOnSceneWhoAmIUserId = onSceneWhoAmIUserId;
    }

    /**
     * Gets the token of the login.
     *
     * @return the token, or null if there was no login
     */
    public String getXplorerToken() {
        return mXplorerToken;
    }

    /**
     * Sets the token of the login.
     *
     * @param xplorerToken
     *            the token
     */
    public void setXplorerToken(String xplorerToken) {
        mXplorerToken = xplorerToken;
    }

    /**
     * Gets the resource id of the Xplorer catalog.
     *
     * @return the catalog id
     */
    public String getXplorerCatalogId() {
        return mXplorerCatalogId;
    }

    /**
     * Sets the resource id of the Xplorer catalog.
     *
     * @param xplorerCatalogId
     *            the catalog id
     */
    public void setXplorerCatalogId(String xplorerCatalogId) {
        mXplorerCatalogId = xplorerCatalogId;
    }

    /**
     * Gets the resource id of the security provider.
     *
     * @return the security provider id
     */
    public String getXplorerSecurityProvider() {
        return mXplorerSecurityProvider;
    }

    /**
     * Sets the resource id of the security provider.
     *
     * @param xplorerSecurityProvider
     *            the security provider id
     */
    public void setXplorerSecurityProvider(String xplorerSecurityProvider) {
        mXplorerSecurityProvider = xplorerSecurityProvider;
    }

    /**
     * Tells whether the system supports the marker service.
     *
     * @return true if markers are supported
     */
    public boolean isMarkerServiceSupported() {
        return mMarkerServiceSupported;
    }

    /**
     * Sets whether the system supports the marker service.
     *
     * @param markerServiceSupported
     *            true if markers are supported
     */
    public void setMarkerServiceSupported(boolean markerServiceSupported) {
        mMarkerServiceSupported = markerServiceSupported;
    }

    /**
     * Takes over the values that the given system information holds: its non-null strings and
     * its marker service flag.
     *
     * @param systemInfo
     *            the system information to merge into this one
     */
    public void merge(SystemInfo systemInfo) {
        if (systemInfo.getXplorerToken() != null) {
            mXplorerToken = systemInfo.getXplorerToken();
        }
        if (systemInfo.getXplorerCatalogId() != null) {
            mXplorerCatalogId = systemInfo.getXplorerCatalogId();
        }
        if (systemInfo.getXplorerSecurityProvider() != null) {
            mXplorerSecurityProvider = systemInfo.getXplorerSecurityProvider();
        }
        mMarkerServiceSupported = systemInfo.isMarkerServiceSupported();
    }
}
