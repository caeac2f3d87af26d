/*
 * Sets up the app's background data services from stored preferences and turns switch clicks into
 * local broadcasts that toggle the location services. Each init method gets a service singleton
 * and sets its interval, maximum location age and connection info from the core and on-scene
 * preference stores. It then attaches the map handler and the metadata persisters as listeners.
 * Finally it starts or pauses the service, depending on whether the GXP_XPLORER data source is
 * ready to connect and on a per-service preference. The map handler is attached only if
 * VisualizationFragment already exists and has a handler when init runs.
 */
package com.valnera.gxp.mobile.onscene.controller.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Switch;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;
import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerEventType;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.GetIncidentsService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.GetLocationsService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.GetMarkersService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.SetLocationService;
import com.valnera.gxp.mobile.onscene.controller.preferences.OnSceneUserPreferences;
import com.valnera.gxp.mobile.onscene.dataaccess.incidents.IncidentsInfoManager;
import com.valnera.gxp.mobile.onscene.dataaccess.markers.MarkersInfoManager;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.IncidentMetadataPersister;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.MarkerMetadataPersister;
import com.valnera.gxp.mobile.onscene.view.enumeration.LocationAccuracyType;
import com.valnera.gxp.mobile.onscene.view.enumeration.LocationFrequencyType;
import com.valnera.gxp.mobile.onscene.view.fragment.VisualizationFragment;
import com.valnera.gxp.mobile.onscene.view.map.OnSceneMapHandler;

public class OnSceneServiceHelper
{
    private static final String LOG_TAG = OnSceneServiceHelper.class.getSimpleName();

    /**
     * Preferences store the tracking frequency in seconds, but the service takes milliseconds, so
     * the value is multiplied by 1000. For example, a frequency of 30 seconds becomes an interval
     * of 30000.
     */
    public static void initGetLocationsService(final Context applicationContext)
    {
        final CoreUiUserPreferences coreUiPreferences = CoreUiUserPreferences.getInstance(applicationContext);
        final OnSceneUserPreferences onScenePreferences = OnSceneUserPreferences.getInstance(applicationContext);
        final GetLocationsService getLocationService = (GetLocationsService) GetLocationsService.getInstance(
                applicationContext, null, onScenePreferences.calculateTrackingFrequencySeconds() * 1000);
        // The maximum age of a location comes from the tracking marker lifespan, so locations
        // older than a marker's lifespan are aged out.
        getLocationService.setMaxLocationAgeSeconds(onScenePreferences.calculateTrackingMarkerLifespanSeconds());
        getLocationService.setConnectionInfo(coreUiPreferences.buildConnectionInfo(applicationContext));

        final VisualizationFragment visualizationFragment = VisualizationFragment.getInstance();
        OnSceneMapHandler onSceneMapHandler = null;
        // Both the fragment and its map handler can be null, for example before the map screen has
        // been created. In that case no map listener is added, and the map will not get these
        // updates until init runs again.
        if (visualizationFragment != null)
        {
            onSceneMapHandler = visualizationFragment.getOnSceneMapHandler();
            if (onSceneMapHandler != null)
            {
                getLocationService.addListener(onSceneMapHandler, true);
            }
        }
        final IncidentMetadataPersister incidentPersister = IncidentMetadataPersister.getInstance(applicationContext);
        // The secondary receiver is set before the persister is registered, so
        // IncidentsInfoManager is already linked when the first location results arrive.
        incidentPersister.setSecondaryReceiver(IncidentsInfoManager.getInstance(applicationContext));
        getLocationService.addListener(incidentPersister, true);

        // While the data source is not ready to connect, the service is paused whatever the run
        // preference says.
        if (CoreUiUserPreferences.readyToConnect(coreUiPreferences, DataSource.GXP_XPLORER))
        {
            // Both branches start the service. The boolean passed is simply the run-when-connected
            // preference, so the service is started, with that flag, even when the preference is
            // false.
            if (onScenePreferences.getRunGetLocationsServiceWhenConnected())
            {
                getLocationService.startService(true);
            } else
            {
                getLocationService.startService(false);
            }
        } else
        {
            // Not ready to connect, so leave the service paused
            getLocationService.pauseService();
        }
    }

    /**
     * Picks the update interval and accuracy for reporting this device's location, then starts or
     * pauses the reporting service.
     */
    public static void initSetLocationService(final Context applicationContext)
    {
        final CoreUiUserPreferences coreUiPreferences = CoreUiUserPreferences.getInstance(applicationContext);
        final OnSceneUserPreferences onScenePreferences = OnSceneUserPreferences.getInstance(applicationContext);
        final SetLocationService setLocationService = (SetLocationService) SetLocationService.getInstance(applicationContext);
        final IncidentInfo userAssignedIncident = IncidentsInfoManager.getInstance(applicationContext)
                .getUserAssignedIncident();

        // Check preferences if the user wants to use a high update frequency
        if (onScenePreferences.getUseHighAccuracyInIncident() && userAssignedIncident != null)
        {
            // User wants to use high accuracy in incident & is assigned to an incident, so set values to maximum
            setLocationService.setLocationUpdateSeconds(LocationFrequencyType.HIGH_FREQUENCY.getSeconds());
            // Maximum frequency and accuracy apply only when the user has enabled high accuracy in
            // incidents and is also assigned to an incident. With the preference set but no
            // assigned incident, the normal settings below are used.
            setLocationService.setLocationAccuracy(LocationAccuracyType.HIGH_ACCURACY.getValue());
        } else
        {
            // These are the user's own frequency and accuracy settings, used whenever the
            // high-accuracy case does not apply.
            setLocationService.setLocationUpdateSeconds(onScenePreferences.calculateLocationFrequencySeconds());
            setLocationService.setLocationAccuracy(onScenePreferences.getLocationAccuracy());
        }

        // Connection info is set before any start call, so a started service already has its
        // connection details.
        setLocationService.setConnectionInfo(coreUiPreferences.buildConnectionInfo(applicationContext));

        // Start SetLocationService if user has asked it to start on login
        if (CoreUiUserPreferences.readyToConnect(coreUiPreferences, DataSource.GXP_XPLORER) && onScenePreferences
                .getRunSetLocationServiceWhenConnected())
        {
            // The service starts only when the data source is ready and the user chose to run it
            // when connected. If either is false, it is paused.
            setLocationService.startService();
        } else
        {
            setLocationService.pauseService();
        }
    }

    /**
     * Follows the same steps as the locations init. The difference is that a false run-incidents
     * preference pauses the service instead of starting it.
     */
    public static void initGetIncidentsService(final Context applicationContext)
    {
        final CoreUiUserPreferences coreUiPreferences = CoreUiUserPreferences.getInstance(applicationContext);
        final OnSceneUserPreferences onScenePreferences = OnSceneUserPreferences.getInstance(applicationContext);
        final GetIncidentsService getIncidentsService = (GetIncidentsService) GetIncidentsService.getInstance(
                applicationContext, null, onScenePreferences.calculateTrackingFrequencySeconds() * 1000);
        getIncidentsService.setMaxLocationAgeSeconds(onScenePreferences.calculateTrackingMarkerLifespanSeconds());
        getIncidentsService.setConnectionInfo(coreUiPreferences.buildConnectionInfo(applicationContext));

        final VisualizationFragment visualizationFragment = VisualizationFragment.getInstance();
        if (visualizationFragment != null)
        {
            final OnSceneMapHandler onSceneMapHandler = visualizationFragment.getOnSceneMapHandler();
            if (onSceneMapHandler != null)
            {
                getIncidentsService.addListener(onSceneMapHandler, true);
            }
        }

        final IncidentMetadataPersister incidentPersister = IncidentMetadataPersister.getInstance(applicationContext);
        incidentPersister.setSecondaryReceiver(IncidentsInfoManager.getInstance(applicationContext));
        // The persister is registered with false here, while the locations service registers it
        // with true.
        getIncidentsService.addListener(incidentPersister, false);

        if (CoreUiUserPreferences.readyToConnect(coreUiPreferences, DataSource.GXP_XPLORER))
        {
            if (onScenePreferences.getRunIncidentsServiceWhenConnected())
            {
                getIncidentsService.startService();
            } else
            {
                getIncidentsService.pauseService();
            }
        } else
        {
            getIncidentsService.pauseService();
        }
    }

    /**
     * Sets up the markers service. It has no map listener, and its results go through
     * MarkerMetadataPersister into MarkersInfoManager.
     */
    public static void initGetMarkersService(final Context applicationContext)
    {
        final CoreUiUserPreferences coreUiPreferences = CoreUiUserPreferences.getInstance(applicationContext);
        final OnSceneUserPreferences onScenePreferences = OnSceneUserPreferences.getInstance(applicationContext);
        final GetMarkersService getMarkersService = (GetMarkersService) GetMarkersService.getInstance(applicationContext,
                onScenePreferences.calculateTrackingFrequencySeconds() * 1000);
        getMarkersService.setMaxLocationAgeSeconds(onScenePreferences.calculateTrackingMarkerLifespanSeconds());
        getMarkersService.setConnectionInfo(coreUiPreferences.buildConnectionInfo(applicationContext));

        final MarkerMetadataPersister markerPersister = MarkerMetadataPersister.getInstance(applicationContext);
        final MarkersInfoManager markersInfoManager = MarkersInfoManager.getInstance(applicationContext);
        final IncidentsInfoManager incidentsInfoManager = IncidentsInfoManager.getInstance(applicationContext);

        markerPersister.setSecondaryReceiver(markersInfoManager);
        getMarkersService.addListener(markerPersister, false);

        // The assigned incident is only passed on when both the manager and the incident exist.
        // Otherwise setUserAssignedIncident is not called at all.
        if (incidentsInfoManager != null && incidentsInfoManager.getUserAssignedIncident() != null)
        {
            getMarkersService.setUserAssignedIncident(incidentsInfoManager.getUserAssignedIncident().getUniqueId());
        }

        if (CoreUiUserPreferences.readyToConnect(coreUiPreferences, DataSource.GXP_XPLORER))
        {
            // This branch reads the run-incidents preference, not a markers preference. As a
            // result, turning that preference off pauses both the incidents and the markers
            // services.
            if (onScenePreferences.getRunIncidentsServiceWhenConnected())
            {
                getMarkersService.startService();
            } else
            {
                getMarkersService.pauseService();
            }
        } else
        {
            getMarkersService.pauseService();
        }
    }

    /**
     * Does not call the service directly. It broadcasts the switch's new checked state, and
     * whatever receiver is registered for TOGGLE_GET_LOCATIONS_SERVICE acts on it.
     */
    public static void toggleGetLocationsService(final Activity activity, final View clickedView)
    {
        if (clickedView instanceof Switch)
        {
            // Get Switch value as useful boolean
            final boolean serviceOn = ((Switch) clickedView).isChecked();

            // Send broadcast to toggle the service
            final Intent getLocationServiceToggleIntent = new Intent();
            getLocationServiceToggleIntent.setAction(GXPXplorerEventType.TOGGLE_GET_LOCATIONS_SERVICE.name());
            // Receivers read the desired state from the "serviceOn" extra: true means run the
            // service, false means stop it.
            getLocationServiceToggleIntent.putExtra("serviceOn", serviceOn);
            // A LocalBroadcastManager broadcast is delivered only to receivers registered with
            // that manager in the same process.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(getLocationServiceToggleIntent);
        } else if (clickedView == null)
        {
            // A null view sends no broadcast; the only effect is this error log.
            Log.e(LOG_TAG, "Clicked View is null for toggleGetLocationsService: ");
        } else
        {
            // Any view that is not a Switch is ignored apart from logging its class name, since
            // there is no checked state to read.
            final String errorMessage = "Unexpected View type for toggleGetLocationsService: "
                    + clickedView.getClass().getName();
            Log.e(LOG_TAG, errorMessage);
        }
    }

    /**
     * Mirrors toggleGetLocationsService, but uses the TOGGLE_SET_LOCATION_SERVICE action, so the
     * switch controls reporting of this device's location.
     */
    public static void toggleSetLocationService(final Activity activity, final View clickedView)
    {
        if (clickedView instanceof Switch)
        {
            // Get Switch value as useful boolean
            final boolean serviceOn = ((Switch) clickedView).isChecked();

            // Send broadcast to toggle the service
            final Intent setLocationServiceToggleIntent = new Intent();
            setLocationServiceToggleIntent.setAction(GXPXplorerEventType.TOGGLE_SET_LOCATION_SERVICE.name());
            setLocationServiceToggleIntent.putExtra("serviceOn", serviceOn);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(setLocationServiceToggleIntent);
        } else if (clickedView == null)
        {
            Log.e(LOG_TAG, "Clicked View is null for toggleSetLocationService: ");
        } else
        {
            // As with the get-locations toggle, a view of the wrong type produces only a log entry
            // and no broadcast.
            Log.e(LOG_TAG, "Unexpected View type for toggleSetLocationService: " + clickedView.getClass().getName());
        }
    }
}
