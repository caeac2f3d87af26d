/*
 * Adds a replaceable marker info object to a cluster item. It can be built with or without that
 * info, and its identity still comes only from the inherited UUID.
 */
package com.valnera.gxp.mobile.onscene.view.map;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.MarkerInfo;
import com.google.android.gms.maps.model.LatLng;

public class OnSceneClusterItemMarker extends OnSceneClusterItem {

    private MarkerInfo mOpsViewMarkerInfo;

    public OnSceneClusterItemMarker(LatLng location, String title, String snippet, String uuid,
            int iconResource, boolean selected, MarkerInfo markerInfo) {
        super(location, title, snippet, uuid, iconResource, selected);
        mOpsViewMarkerInfo = markerInfo;
    }

    public OnSceneClusterItemMarker(String uuid, LatLng location) {
        super(uuid, location);
    }

    /**
     * Sets marker info without a title, snippet or icon, which stay null or 0.
     */
    public OnSceneClusterItemMarker(String uuid, LatLng location, MarkerInfo markerInfo) {
        super(uuid, location);
        mOpsViewMarkerInfo = markerInfo;
    }

    public MarkerInfo getMarkerInfo() {
        return mOpsViewMarkerInfo;
    }

    /**
     * Replacing the info does not change equals or hashCode, because they use the UUID only.
     */
    public void setMarkerInfo(MarkerInfo markerInfo){
        mOpsViewMarkerInfo = markerInfo;
    }


}
