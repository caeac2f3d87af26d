package com.valnera.gxp.mobile.onscene.controller.notification;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;

/**
 * Handle the response sent by the OnScene responder list event broadcast.
 * 
 */
public interface OnSceneResponderListEventListener {

    /**
     * When the user selects on of the responders in the list it will call this method.
     * 
     * @param responder responder selected by the user.
     */
    void onResponderListItemSelected(GeolocatedPerson responder);
}
