package com.valnera.gxp.mobile.onscene.controller.notification;

/**
 * This enum defines GXP On Scene specific notifications to be broadcast locally.
 */
public enum OnSceneEventType {
    // Products panel events.
    /** Product deletion complete. */
    PRODUCT_DELETION_COMPLETE,
    /** Signal to cancel the asynchronous product refresher from the products panel. */
    PRODUCTS_LIST_CANCEL_DOWNLOAD,
    /** Signal to hide the loading indicator in the products panel. */
    PRODUCTS_LIST_REFRESH_PANEL_HIDDEN,
    /** Signal to show the loading indicator in the products panel. */
    PRODUCTS_LIST_REFRESH_PANEL_SHOWN,

    // Incidents panel events.
    /** Signal to hide the loading indicator in the incidents panel. */
    INCIDENTS_LIST_REFRESH_PANEL_HIDDEN,
    /** Signal to show the loading indicator in the incidents panel. */
    INCIDENTS_LIST_REFRESH_PANEL_SHOWN,

    // Files panel events.
    /** Signal to show the loading indicator in the files panel. */
    FILES_LIST_REFRESH_PANEL_SHOWN,
    /** Signal to hide the loading indicator in the files panel. */
    FILES_LIST_REFRESH_PANEL_HIDDEN,

    // Responder panel events.
    /** A GeolocatedPerson has been selected from the responders list. */
    RESPONDER_LIST_ITEM_SELECTED,

    // Map control events.
    /** Toggle footprints feature. */
    TOGGLE_FOOTPRINTS,
    /** Toggle incident footprints feature. */
    TOGGLE_INCIDENTS_FOOTPRINTS,
    /** Toggle markers feature. */
    TOGGLE_MARKERS,
    /** Toggle clusters feature. */
    TOGGLE_CLUSTERS,
    /** Toggle map zoom feature. */
    TOGGLE_MAP_ZOOM,
    /** Change map type feature. */
    MAP_TYPE_CHANGED,

    /** New user-selected incident. */
    USER_INCIDENT_CHANGED,
}
