package com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean;

import java.util.HashSet;
import java.util.Set;

/**
 * Represents one page of a catalog sync: the new, modified and deleted data sets, and where the
 * sync stands.
 *
 */
public class SyncResponse {
    /**
     * The new data sets.
     */
    private Set<DatasetMetadata> mNewDatasets = new HashSet<DatasetMetadata>();

    /**
     * The modified data sets.
     */
    private Set<DatasetMetadata> mModifiedDatasets = new HashSet<DatasetMetadata>();

    /**
     * The deleted data sets.
     */
    private Set<DatasetMetadata> mDeletedDatasets = new HashSet<DatasetMetadata>();

    /**
     * The sync id to send with the next sync request.
     */
    private String mSyncId;

    /**
     * True if the catalog holds more items than this page.
     */
    private boolean mHasMoreCatalogItems;

    /**
     * The number of items found.
     */
    private int mHitCount;

    /**
     * Gets the new data sets.
     *
     * @return the live set, never null
     */
    public Set<DatasetMetadata> getNewDatasets() {
        return mNewDatasets;
    }

    /**
     * Gets the modified data sets.
     *
     * @return the live set, never null
     */
    public Set<DatasetMetadata> getModifiedDatasets() {
        return mModifiedDatasets;
    }

    /**
     * Gets the deleted data sets.
     *
     * @return the live set, never null
     */
    public Set<DatasetMetadata> getDeletedDatasets() {
        return mDeletedDatasets;
    }

    /**
     * Gets the sync id.
     *
     * @return the sync id, or null if not set
     */
    public String getSyncId() {
        return mSyncId;
    }

    /**
     * Sets the sync id.
     *
     * @param syncId
     *            the sync id
     */
    public void setSyncId(String syncId) {
        mSyncId = syncId;
    }

    /**
     * Tells whether the catalog holds more items than this page.
     *
     * @return true if more items are to be synced
     */
    public boolean getHasMoreCatalogItems() {
        return mHasMoreCatalogItems;
    }

    /**
     * Sets whether the catalog holds more items than this page.
     *
     * @param hasMoreCatalogItems
     *            true if more items are to be synced
     */
    public void setHasMoreCatalogItems(boolean hasMoreCatalogItems) {
        mHasMoreCatalogItems = hasMoreCatalogItems;
    }

    /**
     * Gets the number of items found.
     *
     * @return the hit count
     */
    public int getHitCount() {
        return mHitCount;
    }

    /**
     * Sets the number of items found.
     *
     * @param hitCount
     *            the hit count
     */
    public void setHitCount(int hitCount) {
        mHitCount = hitCount;
    }
}
