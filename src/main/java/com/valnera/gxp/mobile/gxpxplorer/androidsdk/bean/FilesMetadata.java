package com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean;

import java.util.Date;

/**
 * Selected metadata values for media files (images and videos).
 *
 */
public class FilesMetadata {

    /**
     * String fields start as "" rather than null, so getters return "" until set. Only the
     * published overview and the adaptive streaming URI can never become null; the other setters
     * store null if given it.
     */
    private String mAdaptiveStreamingURI = "";
    private String mResource = "";
    private String mTags = "";
    private int mVideoFrameWidth = 0;
    private int mVideoFramHeight = 0;
    private String mUniversallyUniqueId = "";
    /**
     * Held as one string here, unlike the polygon lists in DatasetMetadata and Incident. This
     * class never parses it.
     */
    private String mSpatialCoverage = "";
    private String mPublishedVideoPreview_s = "";
    private String mPublishedThumbnail = "";
    private String mPublishedOverview = "";
    private String mOverviewURI = "";
    /**
     * Numeric fields start at 0, so an unset size or dimension reads as zero.
     */
    private long mFileSize = 0L;
    private int mImageWidth = 0;
    private int mImageHeight = 0;
    /**
     * The two dates have no default and stay null until set.
     */
    private Date mDateModified;
    private Date mLibraryImportDate;
    private String mIdentifier = "";
    private String mFileFormat = "";
    private String mDescription = "";
    private String mCreator = "";
    /**
     * Also a plain string, not a Location. This class never parses it.
     */
    private String mCenterPoint = "";
    private String incidentId = "";

    /**
     * Gets the center point location.
     *
     * @return the centerPoint
     */
    public String getCenterPoint() {
        return mCenterPoint;
    }

    /**
     * Sets the center point location.
     *
     * @param centerPoint
     *            the centerPoint to set
     */
    public void setCenterPoint(String centerPoint) {
        // Accepts null, so getCenterPoint() can return null after this call despite the ""
        // default.
        this.mCenterPoint = centerPoint;
    }

    /**
     * Gets the creator.
     *
     * @return the creator
     */
    public String getCreator() {
        return mCreator;
    }

    /**
     * Sets the creator.
     *
     * @param creator
     *            the creator to set
     */
    public void setCreator(String creator) {
        this.mCreator = creator;
    }

    /**
     * Gets the description.
     *
     * @return the description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Sets the description.
     *
     * @param description
     *            the description to set
     */
    public void setDescription(String description) {
        this.mDescription = description;
    }

    /**
     * Gets the file format.
     *
     * @return the fileFormat
     */
    public String getFileFormat() {
        return mFileFormat;
    }

    /**
     * Sets the file format.
     *
     * @param fileFormat
     *            the fileFormat to set
     */
    public void setFileFormat(String fileFormat) {
        this.mFileFormat = fileFormat;
    }

    /**
     * Gets the identifier of this result.
     *
     * @return the Identifier
     */
    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Sets the identifier of this result.
     *
     * @param identifier
     *            the identifier to set
     */
    public void setIdentifier(String identifier) {
        this.mIdentifier = identifier;
    }

    /**
     * Gets the image height.
     *
     * @return the imageHeight
     */
    public int getImageHeight() {
        return mImageHeight;
    }

    /**
     * Sets the image height.
     *
     * @param imageHeight
     *            the imageHeight to set
     */
    public void setImageHeight(int imageHeight) {
        this.mImageHeight = imageHeight;
    }

    /**
     * Gets the image width.
     *
     * @return the imageWidth
     */
    public int getImageWidth() {
        return mImageWidth;
    }

    /**
     * Sets the image width.
     *
     * @param imageWidth
     *            the imageWidth to set
     */
    public void setImageWidth(int imageWidth) {
        this.mImageWidth = imageWidth;
    }

    /**
     * Gets the file size.
     *
     * @return the fileSize
     */
    public long getFileSize() {
        return mFileSize;
    }

    /**
     * Sets the file size.
     *
     * @param fileSize
     *            the fileSize to set
     */
    public void setFileSize(long fileSize) {
        // Any long is stored, negatives included.
        this.mFileSize = fileSize;
    }

    /**
     * Gets the incidentId.
     *
     * @return the incidentId
     */
    public String getIncidentId() {
        return incidentId;
    }

    /**
     * Sets the incidentId id to which this object belongs to.
     *
     * @param incidentId
     *            the incidentId to set
     */
    public void setIncidentId(String incidentId) {
        this.incidentId = incidentId;
    }

    /**
     * Gets the library ImportDate.
     *
     * @return the library import date
     */
    public Date getLibraryImportDate() {
        return mLibraryImportDate;
    }

    /**
     * Sets the library import date of this media file.
     *
     * @param libraryImportDate
     *            the library import date to set
     */
    public void setLibraryImportDate(Date libraryImportDate) {
        this.mLibraryImportDate = libraryImportDate;
    }

    /**
     * Gets the date modified.
     *
     * @return the dateModified
     */
    public Date getDateModified() {
        return mDateModified;
    }

    /**
     * Sets the date when this media file was modified.
     *
     * @param dateModified
     *            the dateModified to set
     */
    public void setDateModified(Date dateModified) {
        this.mDateModified = dateModified;
    }

    /**
     * Gets the overview URI.
     *
     * @return the overviewURI
     */
    public String getOverviewURI() {
        return mOverviewURI;
    }

    /**
     * Sets the overview URI.
     *
     * @param overviewURI
     *            the overviewURI to set
     */
    public void setOverviewURI(String overviewURI) {
        this.mOverviewURI = overviewURI;
    }

    /**
     * Gets the published overview.
     *
     * @return the publishedOverview image
     */
    public String getPublishedOverview() {
        return mPublishedOverview;
    }

    /**
     * Sets the published Overview image; null is ignored.
     *
     * @param publishedOverview
     *            the publishedOverview to set
     */
    public void setPublishedOverview(String publishedOverview) {
        // Skipping null keeps the "" default or the last value, so getPublishedOverview() never
        // returns null.
        if (publishedOverview != null) {
            this.mPublishedOverview = publishedOverview;
        }
    }

    /**
     * Gets the published thumbnail.
     *
     * @return the thumbnail image
     */
    public String getPublishedThumbnail() {
        return mPublishedThumbnail;
    }

    /**
     * Sets the published thumbnail.
     *
     * @param publishedThumbnail
     *            the publishedThumbnail to set
     */
    public void setPublishedThumbnail(String publishedThumbnail) {
        // Unlike setPublishedOverview, this stores null when given it.
        this.mPublishedThumbnail = publishedThumbnail;
    }

    /**
     * Gets the video preview image.
     *
     * @return the video preview image
     */
    public String getPublishedVideoPreview_s() {
        return mPublishedVideoPreview_s;
    }

    /**
     * Sets the published video preview image.
     *
     * @param publishedVideoPreview_s
     *            the publishedVideoPreview_s to set
     */
    public void setPublishedVideoPreview_s(String publishedVideoPreview_s) {
        this.mPublishedVideoPreview_s = publishedVideoPreview_s;
    }

    /**
     * Gets the spatial Coverage.
     *
     * @return the spatial coverage
     */
    public String getSpatialCoverage() {
        return mSpatialCoverage;
    }

    /**
     * Sets the spatial coverage.
     *
     * @param spatialCoverage
     *            the spatialCoverage to set
     */
    public void setSpatialCoverage(String spatialCoverage) {
        this.mSpatialCoverage = spatialCoverage;
    }

    /**
     * Gets the Universally unique id of the media file.
     *
     * @return the universallyUniqueId
     */
    public String getUniversallyUniqueId() {
        return mUniversallyUniqueId;
    }

    /**
     * Sets the universally unique id of the media file.
     *
     * @param universallyUniqueId
     *            the universallyUniqueId to set
     */
    public void setUniversallyUniqueId(String universallyUniqueId) {
        this.mUniversallyUniqueId = universallyUniqueId;
    }

    /**
     * Gets the video frame height.
     *
     * @return the videoFramHeight
     */
    public int getVideoFramHeight() {
        return mVideoFramHeight;
    }

    /**
     * Sets the video frame height.
     *
     * @param videoFramHeight
     *            the videoFramHeight to set
     */
    public void setVideoFramHeight(int videoFramHeight) {
        this.mVideoFramHeight = videoFramHeight;
    }

    /**
     * Gets the video frame width.
     *
     * @return the videoFrameWidth
     */
    public int getVideoFrameWidth() {
        return mVideoFrameWidth;
    }

    /**
     * Sets the video frame width.
     *
     * @param videoFrameWidth
     *            the videoFrameWidth to set
     */
    public void setVideoFrameWidth(int videoFrameWidth) {
        this.mVideoFrameWidth = videoFrameWidth;
    }

    /**
     * Gets the tags.
     *
     * @return the tags
     */
    public String getTags() {
        return mTags;
    }

    /**
     * Sets the tags.
     *
     * @param tags
     *            the tags to set
     */
    public void setTags(String tags) {
        this.mTags = tags;
    }

    /**
     * Gets the resource uri.
     *
     * @return the resource uri
     */
    public String getResource() {
        return mResource;
    }

    /**
     * Sets the resource uri.
     *
     * @param resource
     *            the resource to set
     */
    public void setResource(String resource) {
        this.mResource = resource;
    }

    /**
     * Gets the Adaptive streaming uri.
     *
     * @return the Adaptive streaming uri
     */
    public String getAdaptiveStreamingURI() {
        return mAdaptiveStreamingURI;
    }

    /**
     * Sets the Adaptive streaming uri; null is ignored.
     *
     * @param adaptiveStreamingURI
     *            the adaptiveStreamingURI to set
     */
    public void setAdaptiveStreamingURI(String adaptiveStreamingURI) {
        // Same guard as setPublishedOverview: passing null keeps the previous value, so
        // getAdaptiveStreamingURI() never returns null.
        if (adaptiveStreamingURI != null) {
            this.mAdaptiveStreamingURI = adaptiveStreamingURI;
        }
    }

}
