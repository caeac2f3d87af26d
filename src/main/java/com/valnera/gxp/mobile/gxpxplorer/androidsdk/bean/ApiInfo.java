package com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean;

import java.util.HashSet;
import java.util.Set;

/**
 * Represents the currently supported Xplorer API information.
 *
 */
public class ApiInfo {
    /**
     * The build number.
     */
    private String mCurrentBuild;

    /**
     * The latest API version number.
     */
    private static String mCurrentVersion;

    /**
     * A collection of all supported API versions.
     */
    private Set<String> mSupportedVersions = new HashSet<>();

    /**
     * Gets the build number.
     *
     * @return the build number
     */
    public String getCurrentBuild() {
        return mCurrentBuild;
    }

    /**
     * Sets the build number.
     *
     * @param currentBuild
     *            the build number
     */
    public void setCurrentBuild(String currentBuild) {
        this.mCurrentBuild = currentBuild;
    }

    /**
     * Gets the latest API version number.
     *
     * @return the latest API version number
     */
    public static String getCurrentVersion() {
        // Static, so every instance sees the value from the latest setCurrentVersion call on any
        // instance. It is null until the first such call.
        return mCurrentVersion;
    }

    /**
     * Sets the latest API version number.
     *
     * @param currentVersion
     *            the latest API version number
     */
    public void setCurrentVersion(String currentVersion) {
        // Writes the shared static field first, then records the version in this instance's own
        // set, so it also appears in getSupportedVersions().
        ApiInfo.mCurrentVersion = currentVersion;
        addSupportedVersion(currentVersion);
    }

    /**
     * Gets a collection of all supported API versions.
     *
     * @return a collection of all supported API versions.
     */
    public Set<String> getSupportedVersions() {
        // Returns the live set, not a copy, so changes made through it alter this object.
        return mSupportedVersions;
    }

    /**
     * Adds the supported version to the collection.
     *
     * @param version
     *            a supported version string
     */
    public void addSupportedVersion(String version) {
        // The set keeps one copy of equal strings and does not keep insertion order.
        mSupportedVersions.add(version);
    }
}
