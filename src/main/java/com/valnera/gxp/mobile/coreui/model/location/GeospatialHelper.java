package com.valnera.gxp.mobile.coreui.model.location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.maps.android.PolyUtil;

/**
 * Geometry helpers for map shapes.
 */
public final class GeospatialHelper {

    private GeospatialHelper() {
    }

    /**
     * Check whether a point lies inside a polygon's outline (its holes are not considered).
     *
     * @param point the point
     * @param polygon the polygon on the map
     * @return true if the point is inside; false for a null point or polygon
     */
    public static boolean pointInPolygon(final LatLng point, final Polygon polygon) {
        if (point == null || polygon == null) {
            return false;
        }
        return PolyUtil.containsLocation(point, polygon.getPoints(), polygon.isGeodesic());
    }
}
