/*
 * Adds incident details and polygon options to a cluster item. Equality and hashing still come
 * from the inherited UUID-only rules.
 */
package com.valnera.gxp.mobile.onscene.view.map;

import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

public class OnSceneClusterItemIncident extends OnSceneClusterItem {

    private IncidentInfo mIncidentInfo;
    private PolygonOptions mPolygonOptions;

    public OnSceneClusterItemIncident(LatLng location, String title, String snippet, String uuid,
            int iconResource, boolean selected, IncidentInfo incident,
            PolygonOptions polygonOptions) {
        super(location, title, snippet, uuid, iconResource, selected);
        mIncidentInfo = incident;
        mPolygonOptions = polygonOptions;
    }

    /**
     * Leaves incident info and polygon options null, so both getters return null for items built
     * this way.
     */
    public OnSceneClusterItemIncident(String uuid, LatLng location) {
        super(uuid, location);
    }

    public IncidentInfo getIncidentInfo() {
        return mIncidentInfo;
    }

    public PolygonOptions getPolygonOptions() {
        return mPolygonOptions;
    }


}
