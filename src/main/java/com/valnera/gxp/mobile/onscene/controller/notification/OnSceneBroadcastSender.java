package com.valnera.gxp.mobile.onscene.controller.notification;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerEventExtraKey;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerEventType;
import com.valnera.gxp.mobile.onscene.controller.preferences.OnSceneUserPreferences;

/**
 * Broadcasts local notifications to update some SDK-related settings in GXPXplorer, and
 * GXP On Scene specific notifications.
 */
public class OnSceneBroadcastSender {
    /**
     * Notify GXP Xplorer to change Location update frequency settings.
     *
     * @param pContext        A context for this task.
     * @param pUserPrefs The current user preferences for the application.
     */
    public static void notifySetLocationSettingsChanged(final Context pContext, final OnSceneUserPreferences pUserPrefs) {
        // build connection info from the current user preferences
        final ConnectionInfo connectionInfo = CoreUiUserPreferences.getInstance(pContext).buildConnectionInfo(pContext);

        // calculate location update frequency
        final int locationPostFreq = pUserPrefs.calculateLocationFrequencySeconds();

        // The action is the GXPXplorerEventType constant name, and each extra key is a class
        // simple name or a GXPXplorerEventExtraKey name. The receiving side must look up these
        // same strings. LocalBroadcastManager delivers only within this process.
        final Intent intent = new Intent();
        intent.setAction(GXPXplorerEventType.SET_LOCATION_SETTINGS_CHANGED.name());
        intent.putExtra(ConnectionInfo.class.getSimpleName(), connectionInfo);
        // The value comes from calculateLocationFrequencySeconds on the supplied preferences.
        // Connection info travels alongside it in the same intent.
        intent.putExtra(GXPXplorerEventExtraKey.SET_LOCATION_MIN_TIME.name(), locationPostFreq);
        LocalBroadcastManager.getInstance(pContext).sendBroadcast(intent);
    }

    /**
     * Notify GXP Xplorer to change preferred location accuracy.
     *
     * @param pContext        A context for this task.
     * @param pUserPrefs The current user preferences for the application.
     */
    public static void notifyLocationAccuracySettingsChanged(final Context pContext, final OnSceneUserPreferences pUserPrefs) {
        // build connection info from the current user preferences
        final ConnectionInfo connectionInfo = CoreUiUserPreferences.getInstance(pContext).buildConnectionInfo(pContext);

        // The accuracy value is passed through unchanged from the preferences.
        final int accuracy = pUserPrefs.getLocationAccuracy();

        final Intent intent = new Intent();
        intent.setAction(GXPXplorerEventType.LOCATION_ACCURACY_SETTINGS_CHANGED.name());
        intent.putExtra(ConnectionInfo.class.getSimpleName(), connectionInfo);
        intent.putExtra(GXPXplorerEventExtraKey.LOCATION_ACCURACY_SETTING.name(), accuracy);
        LocalBroadcastManager.getInstance(pContext).sendBroadcast(intent);
    }

    /**
     * Notify Xplorer SDK to change Get Location settings.
     *
     * @param pContext        A context for this task.
     * @param pUserPrefs The current user preferences for the application.
     */
    public static void notifyGetLocationSettingsChanged(final Context pContext, final OnSceneUserPreferences pUserPrefs) {
        // build connection info from the current user preferences
        final ConnectionInfo connectionInfo = CoreUiUserPreferences.getInstance(pContext).buildConnectionInfo(pContext);

        // calculate new tracking (polling) frequency
        final int locationPollFreq = pUserPrefs.calculateTrackingFrequencySeconds();

        final Intent intent = new Intent();
        // The polling frequency and max location age go out in this one broadcast, so a receiver
        // sees both settings together.
        intent.setAction(GXPXplorerEventType.GET_LOCATIONS_SETTINGS_CHANGED.name());
        intent.putExtra(ConnectionInfo.class.getSimpleName(), connectionInfo);
        intent.putExtra(GXPXplorerEventExtraKey.GET_LOCATIONS_POLLING_FREQUENCY.name(), locationPollFreq);

        // Computed separately by calculateTrackingMarkerLifespanSeconds and added to the same
        // intent before sending.
        final int locationMaxAge = pUserPrefs.calculateTrackingMarkerLifespanSeconds();
        intent.putExtra(GXPXplorerEventExtraKey.GET_LOCATIONS_MAX_LOCATION_AGE.name(), locationMaxAge);

        LocalBroadcastManager.getInstance(pContext).sendBroadcast(intent);
    }

    /**
     * Notify listeners that product deletion is complete.
     * @param pContext Enclosing activity's context.
     * @param pProductToLoad The product passed along with the notification.
     * @param pAllFilesDeleted True if the deletion succeeded, or false otherwise.
     */
    public static void notifyProductDeletionComplete(final Context pContext,
                                                     final ProductInfo pProductToLoad,
                                                     final boolean pAllFilesDeleted) {
        // The action string equals the PRODUCT_DELETION_COMPLETE case label in
        // OnSceneBroadcastReceiver.
        final Intent intent = new Intent();
        intent.setAction(OnSceneEventType.PRODUCT_DELETION_COMPLETE.name());
        // The ProductInfo simple class name is the key the receiver checks with containsKey.
        // Without it the event is dropped.
        intent.putExtra(ProductInfo.class.getSimpleName(), pProductToLoad);
        // The "success" key must match the receiver's lookup exactly; the receiver reads a missing
        // value as false.
        intent.putExtra("success", pAllFilesDeleted);
        LocalBroadcastManager.getInstance(pContext).sendBroadcast(intent);
    }

    /**
     * Notify listeners to select a chosen GeolocatedPerson in the responders list as the GeolocatedPerson
     * of interest.
     * @param pContext Enclosing activity's Context.
     * @param pSelection The GeolocatedPerson of interest.
     */
    public static void notifyResponderListItemSelected(final Context pContext, final GeolocatedPerson pSelection) {
        final Intent intent = new Intent();
        intent.setAction(OnSceneEventType.RESPONDER_LIST_ITEM_SELECTED.name());
        // The receiver reads this with getParcelableExtra under the same simple class name key.
        intent.putExtra(GeolocatedPerson.class.getSimpleName(), pSelection);
        LocalBroadcastManager.getInstance(pContext).sendBroadcast(intent);
    }
}
