/*
 * Wraps one map point for Google Maps clustering, with its position, title, snippet, icon
 * resource, selection flag and UUID. Equality and hashing use only the UUID, so the renderer's
 * contains checks treat two items with the same UUID as the same item.
 */
package com.valnera.gxp.mobile.onscene.view.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Arrays;
import java.util.Objects;

public class OnSceneClusterItem implements ClusterItem {

    private String mTitle;

    private String mSnippet;

    private LatLng mPosition;

    private int mIconResource;

    private boolean mSelected = false;

    private String mUUID;

    public OnSceneClusterItem(LatLng location, String title, String snippet, String uuid,
            int iconResource, boolean selected) {
        mPosition = location;
        mTitle = title;
        mSnippet = snippet;
        mIconResource = iconResource;
        mSelected = selected;
        mUUID = uuid;

    }

    /**
     * Leaves title and snippet null, icon 0 and selection false. Because equality is by UUID only,
     * such an item still matches a fully built item with the same UUID.
     */
    public OnSceneClusterItem(String uuid, LatLng location) {
        mUUID = uuid;
        mPosition = location;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getSnippet() {
        return mSnippet;
    }

    /**
     * Only mUUID is compared. Two items with the same UUID at different positions are equal, and
     * two items whose UUIDs are both null are also equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OnSceneClusterItem)) {
            return false;
        }
        OnSceneClusterItem other = (OnSceneClusterItem) o;
        return Objects.equals(this.mUUID, other.mUUID);
    }

    /**
     * Hashes the one-element array so the hash agrees with equals. A null UUID gives 31 * 1 + 0 =
     * 31.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {mUUID});
    }

    public boolean getSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public int getIconResource() {
        return mIconResource;
    }

    public String getUUID() {
        return mUUID;
    }

}
