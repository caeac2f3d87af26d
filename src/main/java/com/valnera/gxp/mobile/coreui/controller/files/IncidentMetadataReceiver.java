package com.valnera.gxp.mobile.coreui.controller.files;

import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;

import java.util.Set;

/**
 * Receives incident metadata from an {@link IncidentMetadataRetriever}.
 */
public interface IncidentMetadataReceiver {

    /**
     * @param incident one incident
     */
    void receiveIncident(IncidentInfo incident);

    /**
     * @param incidents all the incidents
     */
    void receiveIncident(Set<IncidentInfo> incidents);

    /**
     * @param removedIncidents the incidents that were removed
     * @param addedIncidents the incidents that were added
     */
    void receiveIncident(Set<IncidentInfo> removedIncidents, Set<IncidentInfo> addedIncidents);

    /**
     * @param incident the incident the user is assigned to
     */
    void receiveUserAssignedIncident(IncidentInfo incident);

    /**
     * @param person the user, with the incident assigned to them
     */
    void setUserAssignedIncident(GeolocatedPerson person);
}
