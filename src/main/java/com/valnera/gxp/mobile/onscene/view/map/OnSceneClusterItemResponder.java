/*
 * Ties a cluster item to a geolocated person. The item's UUID is taken from that person, so
 * matching by UUID finds the person's item.
 */
package com.valnera.gxp.mobile.onscene.view.map;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.google.android.gms.maps.model.LatLng;

public class OnSceneClusterItemResponder extends OnSceneClusterItem {

    private GeolocatedPerson mGeolocatedPerson;

    public OnSceneClusterItemResponder(LatLng location, String title, String snippet,
            int iconResource, boolean selected, GeolocatedPerson geolocatedPerson) {
        // Reads the person's user UUID before the field is set, so a null geolocatedPerson throws
        // NullPointerException here.
        super(location, title, snippet, geolocatedPerson.getUserUUID(), iconResource, selected);
        mGeolocatedPerson = geolocatedPerson;
    }

    public OnSceneClusterItemResponder(String uuid, LatLng location) {
        super(uuid, location);
    }

    public GeolocatedPerson getGeolocatedPerson() {
        return mGeolocatedPerson;
    }

}
