package com.valnera.gxp.mobile.onscene.controller.notification;

/**
 * Receives the change code, message, incident name and team name of a changed user incident.
 */
public interface OnUserIncidentChangedEventListener {

    public void onUserIncidentChanged(int changeCode, String message, String incidentName,
            String teamName);
}
