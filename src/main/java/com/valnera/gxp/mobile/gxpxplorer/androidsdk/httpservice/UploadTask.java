package com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice;

import android.location.Location;

import com.google.gson.annotations.SerializedName;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.GeoHelper;

import java.io.Serializable;

/**
 * Describes one file upload: the report's values, the file and the Xplorer catalog and token. It
 * travels in intents, and its non-transient fields are the JSON "metadata" part of
 * GxpXplorerApi.upload.
 */
public class UploadTask implements Serializable {

    /**
     * Object serialization helper.
     */
    private static final long serialVersionUID = 1L;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("description")
    private String mDescription;

    @SerializedName("creator")
    private String mCreator;

    /**
     * Location as a WKT point, e.g. "POINT(-0.1 51.5)".
     */
    @SerializedName("wktPoint")
    private String mWktPoint;

    @SerializedName("uploadType")
    private String mUploadType;

    @SerializedName("identifier")
    private String mIdentifier;

    @SerializedName("fileUri")
    private String mFileUri;

    @SerializedName("catalogId")
    private String mGxpXplorerCatalog;

    /**
     * Transient: the token is set just before the upload runs, and stays out of intents and out of
     * the metadata part (it travels as the "ids" query parameter).
     */
    private transient String mGxpXplorerToken;

    @SerializedName("uploadQueueId")
    private int mUploadQueueId;

    @SerializedName("uploadStartTimestamp")
    private long mUploadStartTimestamp;

    /**
     * Location is not Serializable; it is built again from the WKT point when needed.
     */
    private transient Location mLocation;

    /**
     * Constructor.
     *
     * @param title       the title of the report, which also identifies it
     * @param description the description of the report
     * @param creator     the user name of the creator
     * @param wktPoint    the location as a WKT point, or null
     * @param uploadType  the media type of the file
     */
    public UploadTask(String title, String description, String creator, String wktPoint,
                      String uploadType) {
        mTitle = title;
        mIdentifier = title;
        mDescription = description;
        mCreator = creator;
        mWktPoint = wktPoint;
        mUploadType = uploadType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getCreator() {
        return mCreator;
    }

    public void setCreator(String creator) {
        mCreator = creator;
    }

    public String getWktPoint() {
        return mWktPoint;
    }

    public String getUploadType() {
        return mUploadType;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public String getFileUri() {
        return mFileUri;
    }

    public void setFileUri(String fileUri) {
        mFileUri = fileUri;
    }

    public String getGxpXplorerCatalog() {
        return mGxpXplorerCatalog;
    }

    public void setGxpXplorerCatalog(String gxpXplorerCatalog) {
        mGxpXplorerCatalog = gxpXplorerCatalog;
    }

    public String getGxpXplorerToken() {
        return mGxpXplorerToken;
    }

    public void setGxpXplorerToken(String gxpXplorerToken) {
        mGxpXplorerToken = gxpXplorerToken;
    }

    public int getUploadQueueId() {
        return mUploadQueueId;
    }

    public void setUploadQueueId(int uploadQueueId) {
        mUploadQueueId = uploadQueueId;
    }

    public long getUploadStartTimestamp() {
        return mUploadStartTimestamp;
    }

    public void setUploadStartTimestamp(long uploadStartTimestamp) {
        mUploadStartTimestamp = uploadStartTimestamp;
    }

    /**
     * Gets the location of the WKT point.
     *
     * @return the location, or null without a valid WKT point
     */
    public Location getLocation() {
        if (mLocation == null && mWktPoint != null) {
            mLocation = GeoHelper.wktPointToLocation(mWktPoint);
        }
        return mLocation;
    }

    /**
     * Drops the Location built by getLocation; the WKT point is kept.
     */
    public void nullifyLocation() {
        mLocation = null;
    }
}
