/*
 * Pairs an incident's data with the map polygon drawn for it, and derives the polygon's center and
 * bounding box from its vertices.
 */
package com.valnera.gxp.mobile.onscene.view.map;

import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class PolygonIncidentInfo extends IncidentInfo {

    private Polygon mPolygon;

    /**
     * Copies the incident's fields one by one; with a null argument every field keeps its default
     * and no polygon is set.
     */
    public PolygonIncidentInfo(final IncidentInfo incidentInfo) {
        if (incidentInfo != null) {
            setName(incidentInfo.getName());
            setDateTimeCreated(incidentInfo.getDateTimeCreated());
            setDescription(incidentInfo.getDescription());
            setTags(incidentInfo.getTags());
            setUniqueId(incidentInfo.getUniqueId());
            setSpatialCoverage(incidentInfo.getSpatialCoverage());
            setCreatorUniqueID(incidentInfo.getCreatorUniqueID());
        }
    }

    public Polygon getPolygon() {
        return mPolygon;
    }

    public void setPolygon(final Polygon polygon) {
        mPolygon = polygon;
    }

    /**
     * Matches by unique id alone, so separate objects for the same incident compare as a match.
     */
    public boolean matchUniqueId(final IncidentInfo footprint) {
        return this.getUniqueId().equals(footprint.getUniqueId());
    }

    public LatLng getPolygonCenterPoint() {
        // Takes the center of the smallest bounds that hold every vertex; a polygon must have been
        // set first.
        LatLngBounds.Builder bc = new LatLngBounds.Builder();
        for (int i = 0; i < mPolygon.getPoints().size(); i++) {
            bc.include(mPolygon.getPoints().get(i));
        }
        LatLngBounds bounds = bc.build();
        return bounds.getCenter();
    }

    public LatLngBounds getBoundingBox() {
        //get extremes
        List<LatLng> vertices = mPolygon.getPoints();
        // The sorted sets put the smallest value first and the largest last. For example, vertices
        // (lat 1, lng 10) and (lat 3, lng 5) give a southwest corner of (1, 5) and a northeast
        // corner of (3, 10).
        SortedSet<Double> longitudes = new TreeSet<>();
        SortedSet<Double> latitudes = new TreeSet<>();
        for (int x = 0; x < vertices.size(); x++) {
            Double d1 = new Double(vertices.get(x).longitude);
            Double d2 = new Double(vertices.get(x).latitude);
            longitudes.add(d1);
            latitudes.add(d2);
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        return new LatLngBounds(new LatLng(latitudes.first(), longitudes.first()), new LatLng(latitudes.last(), longitudes.last()));
    }
}
