package com.valnera.gxp.mobile.onscene.controller.localfiles;

import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;

/**
 * Provides services for incident selection.
 */
public interface IncidentSelectionListener {
    /**
     * Display this incident on the map.
     * @param pIncident The selected incident.
     */
    void onIncidentSelectedForMap(IncidentInfo pIncident);
}
