package com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean;

import android.location.Location;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The DatasetMetadata is the GXP Xplorer bean to represent dataset metadata.
 *
 */
public class DatasetMetadata {

    /**
     * String, date, list and Location fields start as null. Numbers start at 0 and the flag at
     * false, so an unset number cannot be told apart from a real zero.
     */
    private String mCatalogName;
    private String mCreatorName;
    private String mDescription;
    private String mDatasource;
    private String mFeatureType;
    private String mFileFormat;
    private String mFileName;
    private String mImageClassification;
    private String mImageCompressionJP2KEncoding;
    private String mNativeCoordinate;
    private String mPrimaryFileURI;
    private String mPublishedThumbnailURI;
    private String mReadablePrimaryFile;
    /**
     * Only setResourceId writes this field, so it always holds the value cut at the last "/",
     * never the raw input.
     */
    private String mResourceId;
    private String mSecurityClassification;
    private String mTags;
    private String mTextContents;
    private String mThumbnailURI;
    private String mUniversallyUniqueId;
    /**
     * Stays false until setIsEditable(true) is called.
     */
    private boolean mIsEditable;

    private double mImageMeanGSD;

    private int mFeatureTypeVersion;
    private int mImageHeight;
    private int mImageWidth;
    private int mTotalFileCount;

    private long mFileSize;

    /**
     * The dates have no default and stay null until set.
     */
    private Date mCatalogModifyDate;
    private Date mLibraryImportDate;
    private Date mModified;

    /**
     * One inner list per polygon, each holding that polygon's points in order. Stays null until
     * setSpatialCoverage is called.
     */
    private List<List<Location>> mSpatialCoverage;

    private String mIdentifier;

    private String mIncidentId;

    /**
     * Set only through setCenterPoint; it is never computed from the spatial coverage.
     */
    private Location mCenterPoint;


    /**
     * Gets the name of the catalog where the dataset "belongs".
     *
     * @return the catalog name
     */
    public String getCatalogName() {
        return mCatalogName;
    }

    /**
     * Sets the name of the catalog where the dataset "belongs".
     *
     * @param catalogName
     *            the catalog name
     */
    public void setCatalogName(String catalogName) {
        this.mCatalogName = catalogName;
    }

    /**
     * Gets the creator name.
     *
     * @return the creator name
     */
    public String getCreator() {
        return mCreatorName;
    }

    /**
     * Sets the creator name.
     *
     * @param creatorName
     *            the creator name
     */
    public void setCreator(String creatorName) {
        this.mCreatorName = creatorName;
    }

    /**
     * Gets the dataset description.
     *
     * @return the dataset description.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Sets the dataset description.
     *
     * @param description
     *            the dataset description
     */
    public void setDescription(String description) {
        this.mDescription = description;
    }

    /**
     * Gets the datasource from which the dataset was generated.
     *
     * @return the datasource from which the dataset was generated
     */
    public String getDatasource() {
        return mDatasource;
    }

    /**
     * Sets the datasource from which the dataset was generated.
     *
     * @param datasource
     *            the datasource from which the dataset was generated
     */
    public void setDatasource(String datasource) {
        this.mDatasource = datasource;
    }

    /**
     * Gets the feature type.
     *
     * @return the feature type
     */
    public String getFeatureType() {
        return mFeatureType;
    }

    /**
     * Sets the feature type.
     *
     * @param featureType
     *            the feature type.
     */
    public void setFeatureType(String featureType) {
        this.mFeatureType = featureType;
    }

    /**
     * Gets the file format.
     *
     * @return the file format
     */
    public String getFileFormat() {
        return mFileFormat;
    }

    /**
     * Sets the file format.
     *
     * @param fileFormat
     *            the file format
     */
    public void setFileFormat(String fileFormat) {
        this.mFileFormat = fileFormat;
    }

    /**
     * Gets the file name.
     *
     * @return the file name
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * Sets the file name.
     *
     * @param fileName
     *            the file name
     */
    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    /**
     * Gets the image classification.
     *
     * @return the image classification
     */
    public String getImageClassification() {
        return mImageClassification;
    }

    /**
     * Sets the image classification.
     *
     * @param imageClassification
     *            the image classification
     */
    public void setImageClassification(String imageClassification) {
        this.mImageClassification = imageClassification;
    }

    /**
     * Gets the JP2K encoding used.
     *
     * @return the JP2K encoding used.
     */
    public String getImageCompressionJP2KEncoding() {
        return mImageCompressionJP2KEncoding;
    }

    /**
     * Sets the JP2K encoding used
     *
     * @param imageCompressionJP2KEncoding
     *            the JP2K encoding used
     */
    public void setImageCompressionJP2KEncoding(String imageCompressionJP2KEncoding) {
        this.mImageCompressionJP2KEncoding = imageCompressionJP2KEncoding;
    }

    /**
     * Gets the native coordinate system.
     *
     * @return the native coordinate system
     */
    public String getNativeCoordinate() {
        return mNativeCoordinate;
    }

    /**
     * Sets the native coordinate system.
     *
     * @param nativeCoordinate
     *            the native coordinate system
     */
    public void setNativeCoordinate(String nativeCoordinate) {
        this.mNativeCoordinate = nativeCoordinate;
    }

    /**
     * Gets the primary file URI.
     *
     * @return the primary file URI
     */
    public String getPrimaryFileURI() {
        return mPrimaryFileURI;
    }

    /**
     * Sets the primary file URI.
     *
     * @param primaryFileURI
     *            the primary file URI
     */
    public void setPrimaryFileURI(String primaryFileURI) {
        this.mPrimaryFileURI = primaryFileURI;
    }

    /**
     * Gets the published thumbnail URI.
     *
     * @return the published thumbnail URI
     */
    public String getPublishedThumbnailURI() {
        return mPublishedThumbnailURI;
    }

    /**
     * Sets the published thumbnail URI.
     *
     * @param publishedThumbnailURI
     *            the published thumbnail URI
     */
    public void setPublishedThumbnailURI(String publishedThumbnailURI) {
        this.mPublishedThumbnailURI = publishedThumbnailURI;
    }

    /**
     * Gets the readable primary file.
     *
     * @return the readable primary file
     */
    public String getReadablePrimaryFile() {
        return mReadablePrimaryFile;
    }

    /**
     * Sets the readable primary file.
     *
     * @param readablePrimaryFile
     *            the readable primary file
     */
    public void setReadablePrimaryFile(String readablePrimaryFile) {
        this.mReadablePrimaryFile = readablePrimaryFile;
    }

    /**
     * Gets the resource identifier.
     *
     * @return the resource identifier
     */
    public String getResourceId() {
        return mResourceId;
    }

    /**
     * Sets the resource identifier, dropping everything from the last "/" on.
     *
     * @param resourceId
     *            the resource identifier
     */
    public void setResourceId(String resourceId) {
        // There is no null branch, so a null argument throws NullPointerException here.
        int index = resourceId.lastIndexOf("/");

        // Keeps only the part before the last "/". "a/b/c" becomes "a/b", "a/b/" becomes "a/b",
        // and "abc" with no "/" is stored unchanged.
        if (index != -1) {
            this.mResourceId = resourceId.substring(0, index);
        } else {
            this.mResourceId = resourceId;
        }
    }

    /**
     * Gets the security classification.
     *
     * @return the security classification
     */
    public String getSecurityClassification() {
        return mSecurityClassification;
    }

    /**
     * Sets the security classification.
     *
     * @param securityClassification
     *            the security classification
     */
    public void setSecurityClassification(String securityClassification) {
        this.mSecurityClassification = securityClassification;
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
     *            the tags
     */
    public void setTags(String tags) {
        this.mTags = tags;
    }

    /**
     * Gets the text contents.
     *
     * @return the text contents
     */
    public String getTextContents() {
        return mTextContents;
    }

    /**
     * Sets the text contents.
     *
     * @param textContents
     *            the text contents
     */
    public void setTextContents(String textContents) {
        this.mTextContents = textContents;
    }

    /**
     * Gets the thumbnail URI.
     *
     * @return the thumbnail URI
     */
    public String getThumbnailURI() {
        return mThumbnailURI;
    }

    /**
     * Sets the thumbnail URI.
     *
     * @param thumbnailURI
     *            the thumbnail URI
     */
    public void setThumbnailURI(String thumbnailURI) {
        this.mThumbnailURI = thumbnailURI;
    }

    /**
     * Gets the Universally Unique IDentifier for this dataset.
     *
     * @return the UUID for this dataset
     */
    public String getUniversallyUniqueId() {
        return mUniversallyUniqueId;
    }

    /**
     * Sets the Universally Unique IDentifier for this dataset.
     *
     * @param universallyUniqueIdentifier
     *            the UUID for this dataset
     */
    public void setUniversallyUniqueId(String universallyUniqueIdentifier) {
        this.mUniversallyUniqueId = universallyUniqueIdentifier;
    }

    /**
     * Gets a value indicating whether this is an editable entry.
     *
     * @return true if this is an editable entry, false otherwise
     */
    public boolean isEditable() {
        return mIsEditable;
    }

    /**
     * Sets a value indicating whether this is an editable entry.
     *
     * @param isEditable
     *            whether this value is editable
     */
    public void setIsEditable(boolean isEditable) {
        this.mIsEditable = isEditable;
    }

    /**
     * Gets the image mean ground sample distance.
     *
     * @return the image mean ground sample distance
     */
    public double getImageMeanGSD() {
        return mImageMeanGSD;
    }

    /**
     * Sets the image mean ground sample distance.
     *
     * @param imageMeanGSD
     *            the image mean ground sample distance
     */
    public void setImageMeanGSD(double imageMeanGSD) {
        this.mImageMeanGSD = imageMeanGSD;
    }

    /**
     * Gets the feature type version.
     *
     * @return the feature type version
     */
    public int getFeatureTypeVersion() {
        return mFeatureTypeVersion;
    }

    /**
     * Sets the feature type version.
     *
     * @param featureTypeVersion
     *            the feature type version
     */
    public void setFeatureTypeVersion(int featureTypeVersion) {
        this.mFeatureTypeVersion = featureTypeVersion;
    }

    /**
     * Gets the image height.
     *
     * @return the image height
     */
    public int getImageHeight() {
        return mImageHeight;
    }

    /**
     * Sets the image height.
     *
     * @param imageHeight
     *            the image height
     */
    public void setImageHeight(int imageHeight) {
        this.mImageHeight = imageHeight;
    }

    /**
     * Gets the image width.
     *
     * @return the image width
     */
    public int getImageWidth() {
        return mImageWidth;
    }

    /**
     * Sets the image width.
     *
     * @param imageWidth
     *            the image width
     */
    public void setImageWidth(int imageWidth) {
        this.mImageWidth = imageWidth;
    }

    /**
     * Gets the total file count.
     *
     * @return the total file count
     */
    public int getTotalFileCount() {
        return mTotalFileCount;
    }

    /**
     * Sets the total file count.
     *
     * @param totalFileCount
     *            the total file count
     */
    public void setTotalFileCount(int totalFileCount) {
        this.mTotalFileCount = totalFileCount;
    }

    /**
     * Gets the file size.
     *
     * @return the file size
     */
    public long getFileSize() {
        return mFileSize;
    }

    /**
     * Sets the file size.
     *
     * @param fileSize
     *            the file size
     */
    public void setFileSize(long fileSize) {
        this.mFileSize = fileSize;
    }

    /**
     * Gets the catalog modify date.
     *
     * @return the catalog modify date
     */
    public Date getCatalogModifyDate() {
        return mCatalogModifyDate;
    }

    /**
     * Sets the catalog modify date.
     *
     * @param catalogModifyDate
     *            the catalog modify date
     */
    public void setCatalogModifyDate(Date catalogModifyDate) {
        this.mCatalogModifyDate = catalogModifyDate;
    }

    /**
     * Gets the library import date.
     *
     * @return the library import date
     */
    public Date getLibraryImportDate() {
        return mLibraryImportDate;
    }

    /**
     * Sets the library import date.
     *
     * @param libImportDate
     *            the library import date
     */
    public void setLibraryImportDate(Date libImportDate) {
        this.mLibraryImportDate = libImportDate;
    }

    /**
     * Gets the last modification date.
     *
     * @return the last modification date.
     */
    public Date getModified() {
        return mModified;
    }

    /**
     * Sets the last modification date.
     *
     * @param modified
     *            the last modification date.
     */
    public void setModified(Date modified) {
        this.mModified = modified;
    }

    /**
     * Gets the spatial coverage.
     * <p>
     * The outer List is a list of polygons. The inner List is the list of points defining one polygon, each point
     * represented by an android.location.Location object.
     *
     * @return the spatial coverage
     */
    public List<List<Location>> getSpatialCoverage() {
        // Returns the stored list itself. Edits made by the caller change this object and the next
        // getSpatialCoverageJSON() output.
        return mSpatialCoverage;
    }

    /**
     * Gets the spatial coverage as a JSONObject.
     *
     * @return the spatial coverage as a JSONObject
     */
    public JSONObject getSpatialCoverageJSON() throws JSONException {
        // Builds {"geometry": {"coordinates": [[[lon, lat], ...], ...]}}, with one array per
        // polygon and one two-element array per point. Two polygons of three and four points give
        // a coordinates array of length 2, holding arrays of length 3 and 4.
        final JSONArray coordArray = new JSONArray();
        final JSONObject geometryObject = new JSONObject();
        // The returned outer object, whose only key is "geometry".
        final JSONObject securityObject = new JSONObject();

        // The key is present even when there is no coverage: a null list gives "coordinates": [].
        geometryObject.put("coordinates", coordArray);

        if (mSpatialCoverage != null) {
            // Polygon and point order follow the list order. A null inner list or a null Location
            // throws NullPointerException.
            for (List<Location> polygons : mSpatialCoverage) {
                JSONArray coordSubArray = new JSONArray();
                coordArray.put(coordSubArray);

                for (Location location : polygons) {
                    JSONArray pairsArray = new JSONArray();
                    coordSubArray.put(pairsArray);

                    // Longitude goes first, then latitude, and swapping them moves every point. A
                    // location at latitude 51.5, longitude -0.1 becomes [-0.1, 51.5].
                    pairsArray.put(location.getLongitude());
                    pairsArray.put(location.getLatitude());
                }
            }
        }

        securityObject.put("geometry", geometryObject);

        return securityObject;
    }

    /**
     * Sets the spatial coverage.
     * <p>
     * The outer List is a list of polygons. The inner List is the list of points defining one polygon, each point
     * represented by an android.location.Location object.
     *
     * @param spatialCoverage
     *            the spatial coverage
     */
    public void setSpatialCoverage(List<List<Location>> spatialCoverage) {
        // Stores the caller's list as is, so later changes to it show up here and in the JSON.
        this.mSpatialCoverage = spatialCoverage;
    }

    /**
     * Gets the identifier of this result.
     *
     * @return the identifier of this result
     */
    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Sets the identifier of this result.
     *
     * @param identifier
     *            the identifier of this result
     */
    public void setIdentifier(String identifier) {
        this.mIdentifier = identifier;
    }

    /**
     * Gets the identifier of the incident.
     *
     * @return the incidentId
     */
    public String getIncidentId() {
        return mIncidentId;
    }

    /**
     * Sets the identifier of the incident.
     *
     * @param incidentId
     *            the identifier of the incident
     */
    public void setIncidentId(String incidentId) {
        this.mIncidentId = incidentId;
    }

    /**
     * Gets the center point location.
     *
     * @return the centerPoint
     */
    public Location getCenterPoint() {
        return mCenterPoint;
    }

    /**
     * Sets the center point of the object.
     *
     * @param centerPoint
     *            the centerPoint to set
     */
    public void setCenterPoint(Location centerPoint) {
        this.mCenterPoint = centerPoint;
    }
}
