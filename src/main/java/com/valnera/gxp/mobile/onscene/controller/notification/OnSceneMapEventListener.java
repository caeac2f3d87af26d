package com.valnera.gxp.mobile.onscene.controller.notification;

/**
 * Provides controller registration for receiving OnSceneEvents.
 */
public interface OnSceneMapEventListener {
    //- Map events.
    /**
     * Toggle location footprints feature.
     * @param pShow If true, show footprints.
     */
    void onToggleFootprints(boolean pShow);
    /**
     * Toggle incident footprints feature.
     * @param pShow If true, show incident footprints.
     */
    void onToggleIncidentsFootprints(boolean pShow);
    /**
     * Toggle map markers display.
     * @param pShow If true, show map markers.
     */
    void onToggleMarkers(boolean pShow);
    /**
     * Toggle map markers clustering.
     * @param pShow If true, show map markers clustered.
     */
    void onToggleClusters(boolean pShow);
    /**
     * Show or hide map zoom controls on the map.
     * @param pShow If true, show the zoom controls; otherwise, hide them.
     */
    void onToggleMapZoom(boolean pShow);
    /**
     * Change the map type.
     * @param pMapTypeResId The value identifying the new map type.
     */
    void onMapTypeChanged(int pMapTypeResId);
}
