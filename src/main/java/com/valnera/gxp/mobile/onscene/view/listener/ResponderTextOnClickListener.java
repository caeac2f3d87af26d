package com.valnera.gxp.mobile.onscene.view.listener;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.GetLocationsService;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneBroadcastSender;

import java.util.List;

/**
 * Event handles for the responders list slide up panel.
 *
 */
public class ResponderTextOnClickListener implements View.OnClickListener {
    /**
     * The Activity that created this OnClickListener.
     */
    private Activity mActivity;
    /**
     * Name to use with referencing this class when logging.
     */
    private static final String LOG_TAG = ResponderTextOnClickListener.class
            .getSimpleName();

    /**
     * Initialises member variables.
     *
     * @param activity
     *            The Activity that handles clicks to the responder.
     */
    public ResponderTextOnClickListener(final Activity activity) {
        mActivity = activity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(final View v) {
        // Only a GeolocatedPerson tag is handled; any other tag type is logged and the keyboard
        // stays as it is.
        Object objectFromView = v.getTag();
        if (objectFromView instanceof GeolocatedPerson) {
            OnSceneActivityHelper.hideSoftKeyboard(mActivity);
            this.onResponderSelected((GeolocatedPerson) objectFromView);
        } else {
            String errorMessage = objectFromView.getClass().getSimpleName()
                    + " is not an " + GeolocatedPerson.class.getSimpleName();
            Log.e(LOG_TAG, errorMessage);
        }
    }

    /**
     * Action a selection for a selected responder in the Responders list.
     *
     * @param responder
     *            GeolocatedPerson for the Responder that was selected
     */
    private void onResponderSelected(final GeolocatedPerson responder) {
        // A person on the hide-on-map list, matched case-insensitively by user ID or UUID, gets no
        // selection broadcast. Everyone else does.
        boolean animateZoom = true;
        // Do not animate zoom for icon in center of map
        GetLocationsService getLocationsService = (GetLocationsService) GetLocationsService
                .getInstance();
        List<String> personIdsToHideOnMap = null;
        // If there is no service instance, the hide list stays null and no one is treated as
        // hidden.
        if (getLocationsService != null) {
            personIdsToHideOnMap = getLocationsService
                    .getPersonIdsToHideOnMapDisplay();
        }
        if (personIdsToHideOnMap != null) {
            for (String personToHide : personIdsToHideOnMap) {
                // The loop keeps going after a match; the result is the same, because animateZoom
                // only ever changes to false.
                if (personToHide.equalsIgnoreCase(responder.getUserId())
                        || personToHide.equalsIgnoreCase(responder.getUserUUID())) {
                    animateZoom = false;
                }
            }
        }
        if (animateZoom) {
            OnSceneBroadcastSender.notifyResponderListItemSelected(
                    mActivity.getApplicationContext(), responder);
        }
    }
}
