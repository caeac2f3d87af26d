/*
 * Holds the incident polygons shown on the map as a list, and keeps list and map in step: every
 * removal path also removes the matched Polygon from the map. Incidents are looked up by unique
 * id. As a connection listener, it clears all footprints when the connection info changes or on
 * any connection exception that is not a SocketException.
 */
package com.valnera.gxp.mobile.onscene.view.map;

import android.content.Context;
import android.graphics.Color;

import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiConnectionEventListener;
import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.google.android.gms.maps.model.Polygon;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PolygonIncidentList extends ArrayList<PolygonIncidentInfo> implements CoreUiConnectionEventListener, GXPXplorerConnectionEventListener {

    private Context mApplicationContext;

    public PolygonIncidentList(final Context context) {
        mApplicationContext = context;
    }

    public void clearFootprints() {
        // Every entry is expected to hold a polygon, since each one is removed from the map before
        // the list is emptied.
        for (PolygonIncidentInfo footprint : this) {
            Polygon polygon = footprint.getPolygon();
            polygon.remove();
        }
        this.clear();
    }

    public Set<IncidentInfo> extractIncidents() {
        // Returns a copy held in a HashSet, so later changes to the list do not alter it.
        Set<IncidentInfo> footprints = new HashSet<>();
        footprints.addAll(this);
        return footprints;
    }

    /**
     * Returns the first entry with the same unique id, or null if there is none.
     */
    public PolygonIncidentInfo findByUniqueId(final IncidentInfo footprint) {
        PolygonIncidentInfo foundFootprint = null;
        for (PolygonIncidentInfo f : this) {
            if (f.matchUniqueId(footprint)) {
                foundFootprint = f;
                break;
            }
        }
        return foundFootprint;
    }

    @Override
    public void onXplorerConnected() {
    }

    @Override
    public void onXplorerDisconnected() {
    }

    @Override
    public void onXplorerConnectionException(final Exception e) {
        // Socket errors leave the footprints in place; any other exception clears them all.
        if (!(e instanceof SocketException)) {
            clearFootprints();
        }
    }

    @Override
    public void onXplorerConnectionInfoChanged(final ConnectionInfo connectionInfo) {
        clearFootprints();
    }

    @Override
    public void onInternetConnectivityChanged(final boolean isConnected) {
    }

    /**
     * Removes every entry with a matching id, unlike removeIncident, which stops at the first
     * match.
     */
    public void removeByUniqueId(final IncidentInfo footprint) {
        List<PolygonIncidentInfo> foundFootprints = new ArrayList<>();
        for (PolygonIncidentInfo f : this) {
            if (f.matchUniqueId(footprint)) {
                foundFootprints.add(f);
            }
        }
        removeIncidents(foundFootprints);
    }

    public void removeIncident(final IncidentInfo incidentInfo) {
        PolygonIncidentInfo foundIncident = null;
        for (PolygonIncidentInfo incident : this) {
            if (incidentInfo.getUniqueId().equals(incident.getUniqueId())) {
                foundIncident = incident;
                break;
            }
        }
        if (foundIncident != null) {
            // Unlike removeIncidents, this path checks for a missing polygon before removing it.
            if (foundIncident.getPolygon() != null) {
                foundIncident.getPolygon().remove();
            }
            this.remove(foundIncident);
        }
    }

    private void removeIncidents(final List<PolygonIncidentInfo> incidentsToRemove) {
        for (PolygonIncidentInfo footprint : incidentsToRemove) {
            footprint.getPolygon().remove();
        }
        this.removeAll(incidentsToRemove);
    }

    public void resetPolygonColors() {
        for (PolygonIncidentInfo incidentInfo : this) {
            if (incidentInfo.getPolygon() != null) {
                // Puts every drawn incident outline back to red.
                incidentInfo.getPolygon().setStrokeColor(Color.RED);
            }
        }
    }

    /**
     * Removes every incident whose id differs, together with its polygon, and returns the kept
     * entry. If no entry matches, everything is removed and null is returned; if several match,
     * all are kept and the last one is returned.
     */
    public PolygonIncidentInfo removeAllExceptGivenIncident(final IncidentInfo incidentToKeep) {
        PolygonIncidentInfo foundFootprint = null;
        List<PolygonIncidentInfo> incidentsToRemove = new ArrayList<>();
        for (PolygonIncidentInfo incident : this) {
            if (!incidentToKeep.getUniqueId().equals(incident.getUniqueId())) {
                incidentsToRemove.add(incident);
            } else {
                foundFootprint = incident;
            }
        }
        removeIncidents(incidentsToRemove);
        return foundFootprint;
    }

    @Override
    public boolean equals(final Object obj) {
        // Only the same instance counts as equal; two lists with equal contents are not equal.
        boolean ret = false;

        if (obj != null && obj instanceof PolygonIncidentList) {
            if (this == obj) {
                ret = true;
            }
        }

        return ret;
    }
}
