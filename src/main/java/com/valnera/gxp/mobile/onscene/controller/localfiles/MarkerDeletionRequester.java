package com.valnera.gxp.mobile.onscene.controller.localfiles;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.MarkerInfo;

/**
 * Provides services for marker deletion.
 */
public interface MarkerDeletionRequester {
    /**
     * Go ahead and delete the marker.
     * @param pToDelete The marker to be deleted.
     */
    void deleteMarker(MarkerInfo pToDelete);

    /**
     * Put up a confirmation dialog for marker deletion request.
     * @param pToDelete The marker to be deleted.
     */
    void confirmMarkerDeletionRequest(MarkerInfo pToDelete);
}
