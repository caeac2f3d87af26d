// Stand-in for the GeoPackage Google-map module (mil.nga.geopackage.map), which no registry
// serves: written for this project from its callers, with only the members they use.
package mil.nga.geopackage.map.geom;

/**
 * What the shape of a GoogleMapShape holds: options not yet on a map, or the objects added to one.
 */
public enum GoogleMapShapeType {

    /** com.google.android.gms.maps.model.LatLng */
    LAT_LNG,
    /** MarkerOptions */
    MARKER_OPTIONS,
    /** PolylineOptions */
    POLYLINE_OPTIONS,
    /** PolygonOptions */
    POLYGON_OPTIONS,
    /** MultiLatLng */
    MULTI_LAT_LNG,
    /** MultiPolylineOptions */
    MULTI_POLYLINE_OPTIONS,
    /** MultiPolygonOptions */
    MULTI_POLYGON_OPTIONS,
    /** List of GoogleMapShape */
    COLLECTION,
    /** Marker on a map */
    MARKER,
    /** Polyline on a map */
    POLYLINE,
    /** Polygon on a map */
    POLYGON,
    /** List of Marker on a map */
    MULTI_MARKER,
    /** List of Polyline on a map */
    MULTI_POLYLINE,
    /** List of Polygon on a map */
    MULTI_POLYGON
}
