package com.valnera.gxp.mobile.onscene.controller.notification;

/**
 * Receives the updated id, title, description and type of a changed user incident.
 */
public interface OnUserIncidentChangedEventListener {

    public void onUserIncidentChanged(int updatedUserIncidentId, String updatedTitle, String updatedDescription,
            String updatedType);
}
