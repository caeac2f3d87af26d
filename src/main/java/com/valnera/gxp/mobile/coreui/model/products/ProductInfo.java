/*
 * Holds the metadata of one product file, such as its name, size, path, MIME type, location and
 * source, plus flags for selected, downloaded and deleted. Identity rests on the unique id alone:
 * equals and hashCode read nothing else. So two objects describing different files with the same
 * id are equal, and any two with null ids are equal. The static getParsedUniqueID trims a
 * path-like id down to its last segment.
 */
package com.valnera.gxp.mobile.coreui.model.products;

import java.io.Serializable;

public class ProductInfo implements Serializable {

    /**
     * Kept fixed, so changing it makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 100L;

    private DataSource mDataSource;
    private String mFileName;
    private long mFileSize;
    private long mLastModified;
    private String mMimeType;
    private String mPath;
    private int mProductInfoId;
    private boolean mProductIsDownloaded;
    private boolean mProductIsSelected;
    private ProductLocation mProductLocation;
    private boolean mProductWasDeleted;
    private String mSpatialCoverage;
    private String mUniqueId;
    private String mResource;

    /**
     * creates a clone of a ProductInfo object.
     *
     * @return a new ProductInfo with the same values as this one
     */
    @SuppressWarnings("CloneDoesntCallSuperClone")
    public ProductInfo clone() {
        // Copies field by field through the setters instead of calling super.clone. Every field is
        // a primitive, String or enum, so the copy shares no mutable state. A new field must be
        // added here, or the copy gets that field's default value.
        ProductInfo copy = new ProductInfo();
        copy.setDataSource(mDataSource);
        copy.setFileName(mFileName);
        copy.setFileSize(mFileSize);
        copy.setLastModified(mLastModified);
        copy.setMimeType(mMimeType);
        copy.setPath(mPath);
        copy.setProductInfoId(mProductInfoId);
        copy.setProductIsDownloaded(mProductIsDownloaded);
        copy.setProductIsSelected(mProductIsSelected);
        copy.setProductLocation(mProductLocation);
        copy.setProductWasDeleted(mProductWasDeleted);
        copy.setSpatialCoverage(mSpatialCoverage);
        copy.setUniqueId(mUniqueId);
        copy.setResource(mResource);
        return copy;
    }

    /**
     * overrides Object.equals to allow ProductInfo objects to be compared for equality.
     *
     * @param obj the object that we're comparing this one to
     * @return true if the other object is equal to(the same as) this one
     */
    @Override
    public boolean equals(Object obj) {
        // Two null ids count as equal, so any two instances that lack an id compare equal to each
        // other.
        boolean equal = false;
        if (obj instanceof ProductInfo) {
            ProductInfo other = (ProductInfo) obj;
            // two ProductInfo objects are equal if their uniqueIds match
            return equal = getUniqueId() == null ? other.getUniqueId() == null
                    : getUniqueId().equals(other.getUniqueId());
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // With a single id, d is at most 1, so tot / d leaves the id's hash unchanged. Every int
        // is exact as a double, so rounding returns the hash exactly: a hash of 42 returns 42, and
        // a null id gives 0. This matches equals, since both depend on the unique id only.
        double tot = 0;
        int d = 0;
        if (getUniqueId() != null) {
            d++;
            tot += getUniqueId().hashCode();
        }
        tot = d > 0 ? tot / d : tot;
        return (int)Math.round(tot);
    }

    /**
     * True for any of the three internal-storage locations. False for DROPBOX, for GXP_XPLORER and
     * for a null location.
     */
    public boolean inLocalStorage() {
        return mProductLocation == ProductLocation.INTERNAL_STORAGE
                || mProductLocation == ProductLocation.INTERNAL_STORAGE_FROM_DROPBOX
                || mProductLocation == ProductLocation.INTERNAL_STORAGE_FROM_GXP_XPLORER;
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public void setDataSource(DataSource mDataSource) {
        this.mDataSource = mDataSource;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String mFileName) {
        this.mFileName = mFileName;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long mFileSize) {
        this.mFileSize = mFileSize;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public void setLastModified(long mLastModified) {
        this.mLastModified = mLastModified;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mMimeType) {
        this.mMimeType = mMimeType;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String mPath) {
        this.mPath = mPath;
    }

    public int getProductInfoId() {
        return mProductInfoId;
    }

    public void setProductInfoId(int mProductInfoId) {
        this.mProductInfoId = mProductInfoId;
    }

    public boolean getProductIsDownloaded() {
        return this.mProductIsDownloaded;
    }

    public void setProductIsDownloaded(boolean mProductIsDownloaded) {
        this.mProductIsDownloaded = mProductIsDownloaded;
    }

    public boolean getProductIsSelected() {
        return mProductIsSelected;
    }

    public void setProductIsSelected(boolean mProductIsSelected) {
        this.mProductIsSelected = mProductIsSelected;
    }

    public ProductLocation getProductLocation() {
        return mProductLocation;
    }

    public void setProductLocation(ProductLocation mProductLocation) {
        this.mProductLocation = mProductLocation;
    }

    public boolean getProductWasDeleted() {
        return mProductWasDeleted;
    }

    public void setProductWasDeleted(boolean mWasDeleted) {
        this.mProductWasDeleted = mWasDeleted;
    }

    public String getSpatialCoverage() {
        return mSpatialCoverage;
    }

    public void setSpatialCoverage(String mSpatialCoverage) {
        this.mSpatialCoverage = mSpatialCoverage;
    }


    public String getUniqueId() {
        return mUniqueId;
    }

    /**
     * Getter for resourceID
     *
     * @return resourceId
     */
    public String getResource() {
        return mResource;
    }

    /**
     * Setter for resourceId
     *
     * @param resourceId
     */
    public void setResource(String resourceId) {
        this.mResource = resourceId;
    }

    /**
     * Strips everything up to and including the last slash from a unique id
     *
     * @return the part of the id after the last slash, or the id unchanged if it has none
     */
    public static String getParsedUniqueID(String uniqueId) {
        // get everything after last slash to end of string
        if (uniqueId != null) {
            // For example, "a/b/c" yields "c", "abc/" yields the empty string, an id with no slash
            // is returned unchanged, and null is returned as null.
            int lastBackslash = uniqueId.lastIndexOf("/");
            if (lastBackslash != -1) {
                uniqueId = uniqueId.substring(lastBackslash + 1);
            }
        }
        return uniqueId;
    }

    public void setUniqueId(String mUniqueId) {
        this.mUniqueId = mUniqueId;
    }

    /**
     * Shows the file name, so it returns null when no file name is set.
     */
    public String toString() {
        return mFileName;
    }

    /**
     * Only the GXP_XPLORER location requires an id; local copies, including
     * INTERNAL_STORAGE_FROM_GXP_XPLORER, never do. An empty string counts as missing, just like
     * null.
     */
    public boolean isUniqueIdRequiredAndMissing() {
        boolean isRequired = getProductLocation() == ProductLocation.GXP_XPLORER;
        boolean idIsMissing = (getUniqueId() == null || getUniqueId().isEmpty());
        return isRequired && idIsMissing;
    }

    public boolean isGeoPackageFileFormat() {
        // The suffix test has no dot and is case-sensitive, so "map.gpkg" and "mapgpkg" both match
        // but "map.GPKG" does not.
        return mFileName != null && mFileName.endsWith("gpkg");
    }
}
