package com.valnera.gxp.mobile.coreui.controller.files;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.MarkerInfo;

import java.util.Set;

/**
 * Receives map marker metadata.
 */
public interface MarkerMetadataReceiver {

    /**
     * @param marker one marker
     */
    void receiveMarker(MarkerInfo marker);

    /**
     * @param markers all the markers
     */
    void receiveMarkers(Set<MarkerInfo> markers);

    /**
     * @param removedMarkers the markers that were removed
     * @param modifiedMarkers the markers that were modified
     * @param addedMarkers the markers that were added
     */
    void receiveMarker(Set<MarkerInfo> removedMarkers, Set<MarkerInfo> modifiedMarkers, Set<MarkerInfo> addedMarkers);
}
