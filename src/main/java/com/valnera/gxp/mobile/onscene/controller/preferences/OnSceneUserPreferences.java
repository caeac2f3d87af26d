package com.valnera.gxp.mobile.onscene.controller.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerBroadcastReceiver;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerServiceEventListener;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneBroadcastReceiver;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneMapEventListener;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneProductsListEventListener;
import com.valnera.gxp.mobile.onscene.view.enumeration.LocationFrequencyType;
import com.valnera.gxp.mobile.onscene.view.enumeration.TrackingFrequencyType;
import com.valnera.gxp.mobile.onscene.view.enumeration.TrackingMarkerLifespanType;
import com.valnera.gxp.mobile.userpreferences.model.UserPreferences;
import com.valnera.gxp.mobile.userpreferences.model.UserPreferencesFactory;

/**
 * Singleton container for the user's current OnScene GXPXplorer application settings.
 *
 */
public class OnSceneUserPreferences extends UserPreferences implements GXPXplorerServiceEventListener,
        OnSceneMapEventListener, OnSceneProductsListEventListener {

    /**
     * Maximum allowed user-selectable tracking frequency, based on {@link com.valnera.gxp.mobile.onscene.view.enumeration.TrackingFrequencyType}.
     */
    public static final int MAX_TRACKING_FREQUENCY = 2;

    /**
     * Maximum allowed user-selectable lifespan for user position markers, based upon {@link TrackingMarkerLifespanType}.
     */
    public static final int MAX_TRACKING_LIFESPAN = 4;

    /**
     * Created once by getInstance(Context) and reused afterwards. Both accessors are static
     * synchronized, so concurrent first calls still produce a single instance.
     */
    private static OnSceneUserPreferences mInstance;

    /**
     * Not persisted: loadEditor always writes a blank value for it. After any save it therefore
     * loads back blank, and it loads as null only when the key was never written.
     */
    private String mDropboxOAuthAccessToken;

    /**
     * Raw LocationFrequencyType index with no range check here. An unknown value is replaced with
     * the default the next time calculateLocationFrequencySeconds runs.
     */
    private int mLocationFrequency;

    private int mLocationAccuracy;

    /**
     * These initializers last only when loading is skipped, i.e. with no SharedPreferences.
     * Otherwise loadUserPrefs overwrites every field with the stored value or an equal default.
     */
    private boolean mMapMarkerLabelsVisible = true;

    private boolean mMapZoomDisplayWholeProduct = true;

    /**
     * Zero until loaded. loadUserPrefs supplies DEFAULT_MAP_TYPE when nothing is stored.
     */
    private int mMapType;

    private boolean mProductFootprintsVisible = true;

    private boolean mIncidentFootprintsVisible = true;

    private boolean mMarkersVisible = true;

    private boolean mShowClusters = true;

    private boolean mRunSetLocationServiceWhenConnected = true;

    private boolean mRunGetLocationsServiceWhenConnected = true;

    private boolean mRunGetIncidentsServiceWhenConnected = true;

    private boolean mUseHighAccuracyInIncident = true;

    private boolean mShowMapSubtitle = true;

    private boolean mShowProductLayer = true;

    private boolean mShowMapZoom = true;

    /**
     * The setter keeps this at or below MAX_TRACKING_FREQUENCY. There is no lower bound.
     */
    private int mTrackingFrequency;

    private int mTrackingLifespan;

    /**
     * The only flag that defaults to false, both here and when loading.
     */
    private boolean mNeverShowMeasureHint = false;

    /**
     * Private, so instances come only from getInstance(Context), which also loads stored values
     * and registers the listeners.
     */
    private OnSceneUserPreferences(final Context context, final UserPreferencesFactory userPreferencesFactory) {
        super(context, userPreferencesFactory);
    }

    /**
     * OnScene specific singleton instance.
     *
     * @return OnScene user preferences object
     */
    public static synchronized OnSceneUserPreferences getInstance() {
        // Returns null until getInstance(Context) has run at least once. Callers without a context
        // rely on that having already happened.
        return mInstance;
    }

    /**
     * Return singleton instance of the preferences object.
     *
     * @param context the context
     * @return OnScene user preferences object
     */
    public static synchronized OnSceneUserPreferences getInstance(final Context context) {
        // Loading, registration and subscription happen only on the first call. Later calls ignore
        // the context argument.
        if (mInstance == null) {
            final OnSceneUserPreferencesFactory prefs = new OnSceneUserPreferencesFactory();

            mInstance = new OnSceneUserPreferences(context, prefs);

            final SharedPreferences sp = prefs.getSharedPreferences(context);

            // Values are loaded before the instance is registered as a listener. A toggle
            // broadcast therefore cannot be overwritten by the load.
            prefs.loadUserPrefs(mInstance, sp);

            // register the singleton as a broadcast listener for OnScene
            // functions
            GXPXplorerBroadcastReceiver.register(mInstance);
            // Each cast picks the listener role being registered. The class implements both
            // interfaces, so the two registrations are made separately.
            OnSceneBroadcastReceiver.register((OnSceneProductsListEventListener) mInstance);
            OnSceneBroadcastReceiver.register((OnSceneMapEventListener) mInstance);

            // ensure we get user preference updates
            OnSceneSubscriptionHelper.subscribe(mInstance);
        }

        return mInstance;
    }

    /**
     * This method returns true if the map marker labels are visible, otherwise false.
     *
     * @return true if the map marker labels are visible
     */
    public boolean getMapMarkerLabelsVisible() {
        return mMapMarkerLabelsVisible;
    }

    /**
     * This method sets whether the map marker labels are visible or not.
     *
     * @param visible true if the map marker labels are visible
     */
    public void setMapMarkerLabelsVisible(final boolean visible) {
        mMapMarkerLabelsVisible = visible;
    }

    /**
     * This method returns true if the product footprints are visible, otherwise false.
     *
     * @return true if the product footprints are visible
     */
    public boolean getProductFootprintsVisible() {
        return mProductFootprintsVisible;
    }

    /**
     * This method sets whether the product footprints are visible.
     *
     * @param visible true if the product footprints are visible, otherwise false
     */
    public void setProductFootprintsVisible(final boolean visible) {
        this.mProductFootprintsVisible = visible;
    }

    /**
     * This method returns true if the incident footprints are visible, otherwise false.
     *
     * @return true if the incident footprints are visible
     */
    public boolean getIncidentsFootprintsVisible() {
        return mIncidentFootprintsVisible;
    }

    /**
     * This method sets whether the incident footprints are visible.
     *
     * @param visible true if the incident footprints are visible, otherwise false
     */
    public void setIncidentsFootprintsVisible(final boolean visible) {
        this.mIncidentFootprintsVisible = visible;
    }

    /**
     * This method returns true if the location markers are visible, otherwise false.
     *
     * @return true if the location markers are visible
     */
    public boolean getMarkersVisible() {
        return mMarkersVisible;
    }

    /**
     * This method sets whether all the location markers are visible.
     *
     * @param visible true if all the location markers are visible, otherwise false
     */
    public void setMarkersVisible(final boolean visible) {
        mMarkersVisible = visible;
    }

    /**
     * Return whether the map markers may be clustered based on the user's configured preferences.
     *
     * @return cluster visibility
     */
    public boolean getClusterVisibility() {
        return mShowClusters;
    }

    /**
     * Set whether the map markers may be clustered based on the user's configured preferences.
     *
     * @param show whether to cluster the markers
     */
    public void setClusterVisibility(final boolean show) {
        mShowClusters = show;
    }

    /**
     * Return whether the map zoom panel is visible.
     *
     * @return map zoom panel visibility
     */
    public boolean getMapZoomVisibility() {
        return mShowMapZoom;
    }

    /**
     * Set whether the map zoom panel is to be visible.
     *
     * @param show map zoom panel visibility
     */
    public void setMapZoomVisibility(final boolean show) {
        mShowMapZoom = show;
    }

    /**
     * Get the current map type setting in accordance with the Google Maps API constants.
     *
     * @return the map type
     * @see com.google.android.gms.maps.GoogleMap#MAP_TYPE_HYBRID, com.google.android.gms.maps.GoogleMap#MAP_TYPE_NONE,
     * com.google.android.gms.maps.GoogleMap#MAP_TYPE_NORMAL, com.google.android.gms.maps.GoogleMap#MAP_TYPE_TERRAIN,
     * com.google.android.gms.maps.GoogleMap#MAP_TYPE_SATELLITE
     */
    public int getMapType() {
        return mMapType;
    }

    /**
     * Set the map type using the Google Maps API constants.
     *
     * @param type the map type
     * @see com.google.android.gms.maps.GoogleMap#MAP_TYPE_HYBRID, com.google.android.gms.maps.GoogleMap#MAP_TYPE_NONE,
     * com.google.android.gms.maps.GoogleMap#MAP_TYPE_NORMAL, com.google.android.gms.maps.GoogleMap#MAP_TYPE_TERRAIN,
     * com.google.android.gms.maps.GoogleMap#MAP_TYPE_SATELLITE
     */
    public void setMapType(final int type) {
        // Any int is accepted and saved unchanged. It is not checked against the map type
        // constants.
        mMapType = type;
    }

    /**
     * Set the Dropbox OAuth access token.
     *
     * @param dropboxOAuthAccessToken token
     */

    public void setDropboxOAuthAccessToken(final String dropboxOAuthAccessToken) {
        this.mDropboxOAuthAccessToken = dropboxOAuthAccessToken;
    }

    /**
     * Get the frequency in which the {@code GetLocationsService} will be invoked.
     *
     * @return the user selection for location frequency
     */
    public int getLocationFrequency() {
        return mLocationFrequency;
    }

    /**
     * Sets the frequency in which the {@code GetLocationsService} will be invoked.
     *
     * @param value user's location frequency choice
     */
    public void setLocationFrequency(final int value) {
        this.mLocationFrequency = value;
    }

    /**
     * Get the accuracy to be used by the {@code GetLocationsService}.
     *
     * @return the user selection for location accuracy
     */
    public int getLocationAccuracy() {
        return mLocationAccuracy;
    }

    /**
     * Sets the accuracy to be used by the {@code GetLocationsService}.
     *
     * @param value user's location accuracy choice
     */
    public void setLocationAccuracy(final int value) {
        this.mLocationAccuracy = value;
    }

    /**
     * Get whether the camera will perform a zoom when the products are downloaded.
     *
     * @return the whether the zoom will take place
     */
    public boolean getMapZoomDisplayWholeProduct() {
        return mMapZoomDisplayWholeProduct;
    }

    /**
     * Set whether the camera will perform a zoom when the products are downloaded.
     *
     * @param value whether the zoom will take place
     */
    public void setMapZoomDisplayWholeProduct(final boolean value) {
        this.mMapZoomDisplayWholeProduct = value;
    }

    /**
     * Check whether the product name will be displayed on the map or not.
     *
     * @return where or not the product name is to be displayed on the map
     */
    public boolean getShowMapSubtitle() {
        return mShowMapSubtitle;
    }

    /**
     * Set whether the product name will be displayed on the map or not.
     *
     * @param value where or not the product name is to be displayed on the map
     */
    public void setShowMapSubtitle(final boolean value) {
        this.mShowMapSubtitle = value;
    }

    /**
     * Check whether the product layer will be displayed on the map or not - applies only to supported products.
     *
     * @return where or not the product layer is to be displayed on the map
     */
    public boolean getShowProductLayer() {
        return mShowProductLayer;
    }

    /**
     * Set whether the product layer will be displayed on the map or not - applies only to supported products.
     *
     * @param value product layer will be displayed on the map - for supported products only
     */
    public void setShowProductLayer(final boolean value) {
        this.mShowProductLayer = value;
    }

    /**
     * Get the track coordinates frequency.
     * @return tracking coordinate frequency value
     */
    public int getTrackingFrequency() {
        return mTrackingFrequency;
    }

    /**
     * Set the tracking coordinate frequency.
     * @param frequency {@link com.valnera.gxp.mobile.onscene.view.enumeration.TrackingFrequencyType}
     */
    public void setTrackingFrequency(final int frequency) {
        // Only the upper bound is enforced: 5 is stored as 2, while a negative value is stored as
        // given.
        this.mTrackingFrequency = (frequency > MAX_TRACKING_FREQUENCY) ? MAX_TRACKING_FREQUENCY : frequency;
    }

    /**
     * Get the track coordinates lifespan.
     * @return tracking coordinate lifespan
     */
    public int getTrackingLifespan() {
        return mTrackingLifespan;
    }

    /**
     * Set the tracking coordinate lifespan.
     * @param lifespan {@link com.valnera.gxp.mobile.onscene.view.enumeration.TrackingMarkerLifespanType}
     */
    public void setTrackingLifespan(final int lifespan) {
        // Same upper clamp as tracking frequency: 7 is stored as 4, and values below zero are left
        // as they are.
        this.mTrackingLifespan = (lifespan > MAX_TRACKING_LIFESPAN) ? MAX_TRACKING_LIFESPAN : lifespan;
    }

    /**
     * Get whether the user has requested that the measure banner should not be visible on the map.
     *
     * @return whether the measure banner should be shown
     */
    public boolean getNeverShowMeasureHint() {
        return mNeverShowMeasureHint;
    }

    /**
     * Set whether the user has requested that the measure banner should not be visible on the map.
     *
     * @param neverShowMeasureHint whether the measure hint should be shown
     */
    public void setNeverShowMeasureHint(final boolean neverShowMeasureHint) {
        this.mNeverShowMeasureHint = neverShowMeasureHint;
    }

    /**
     * Calculate the number of seconds between location updates.
     *
     * @return locationFrequencyPollingInSeconds the number of seconds between location updates
     */
    public int calculateLocationFrequencySeconds() {
        // When the stored value maps to no type, the method resets it to the default and calls
        // itself again. This ends only if DEFAULT_LOCATION_FREQUENCY maps to a
        // LocationFrequencyType; otherwise the recursion never stops.
        final LocationFrequencyType frequencyType = LocationFrequencyType.fromInteger(getLocationFrequency());
        if (frequencyType == null) {
            // The reset is in memory only and reaches storage on the next save().
            setLocationFrequency(OnSceneUserPreferencesFactory.DEFAULT_LOCATION_FREQUENCY);
            return calculateLocationFrequencySeconds();
        }
        return frequencyType.getSeconds();
    }

    /**
     * Calculate the number of seconds between track updates.
     * @return calculated value
     */
    public int calculateTrackingFrequencySeconds() {
        // Same fallback as location frequency. DEFAULT_TRACKING_FREQUENCY must map to a
        // TrackingFrequencyType, or the recursion never ends.
        final TrackingFrequencyType frequencyType = TrackingFrequencyType.fromInteger(getTrackingFrequency());
        if (frequencyType == null) {
            setTrackingFrequency(OnSceneUserPreferencesFactory.DEFAULT_TRACKING_FREQUENCY);
            return calculateTrackingFrequencySeconds();
        }
        return frequencyType.getSeconds();
    }

    /**
     * Calculate the number of seconds a tracking marker will remain on the map.
     * @return calculated value
     */
    public int calculateTrackingMarkerLifespanSeconds() {
        // Same fallback. DEFAULT_TRACKING_LIFESPAN must map to a TrackingMarkerLifespanType. The
        // result is a maximum marker age, not an update interval.
        final TrackingMarkerLifespanType lifespanType = TrackingMarkerLifespanType.fromInteger(getTrackingLifespan());
        if (lifespanType == null) {
            setTrackingLifespan(OnSceneUserPreferencesFactory.DEFAULT_TRACKING_LIFESPAN);
            return calculateTrackingMarkerLifespanSeconds();
        }
        return lifespanType.getMaxMarkerAgeSeconds();
    }

    /**
     * Required by OnSceneProductsListEventListener. These panel and download events change no
     * stored setting.
     */
    @Override
    public void onProductsListRefreshPanelShown() {
        // Not used by this preferences object
    }

    @Override
    public void onProductsListRefreshPanelHidden() {
        // Not used by this preferences object
    }

    @Override
    public void onProductsListDownloadCancelled() {
        // Not used by this preferences object
    }

    /**
     * Each toggle handler below updates its field and saves at once, so the choice survives a
     * restart without a separate save call.
     */
    @Override
    public void onToggleFootprints(final boolean show) {
        setProductFootprintsVisible(show);
        save();
    }

    @Override
    public void onToggleIncidentsFootprints(final boolean show) {
        setIncidentsFootprintsVisible(show);
        save();
    }

    @Override
    public void onToggleMarkers(final boolean show) {
        setMarkersVisible(show);
        save();
    }

    @Override
    public void onToggleClusters(final boolean show) {
        setClusterVisibility(show);
        save();
    }

    @Override
    public void onToggleMapZoom(final boolean show) {
        setMapZoomVisibility(show);
        save();
    }

    @Override
    public void onMapTypeChanged(final int type) {
        setMapType(type);
        save();
    }

    @Override
    public void onToggleGetLocationsService(final boolean run) {
        // Broadcast toggles write the same flag as the public setter. Both paths end in the value
        // loadEditor persists.
        setRunGetLocationsServiceWhenConnected(run);
        save();
    }

    @Override
    public void onToggleSetLocationService(final boolean run) {
        setRunSetLocationServiceWhenConnected(run);
        save();
    }

    /**
     * Return whether we may run {@code GetLocationsService} should we connect to the service.
     *
     * @return whether we may run {@code GetLocationsService} should we connect to the service
     */
    public boolean getRunGetLocationsServiceWhenConnected() {
        return mRunGetLocationsServiceWhenConnected;
    }

    /**
     * Set whether we may run {@code GetLocationsService} should we connect to the service.
     *
     * @param run whether we may run {@code GetLocationsService} should we connect to the service
     */
    public void setRunGetLocationsServiceWhenConnected(final boolean run) {
        mRunGetLocationsServiceWhenConnected = run;
    }

    /**
     * Return whether we may run {@code SetLocationService} should we connect to the service.
     *
     * @return whether we may run {@code SetLocationService} should we connect to the service
     */
    public boolean getRunSetLocationServiceWhenConnected() {
        return mRunSetLocationServiceWhenConnected;
    }

    /**
     * Set whether we may run {@code SetLocationService} should we connect to the service.
     *
     * @param run whether we may run {@code SetLocationService} should we connect to the service
     */
    public void setRunSetLocationServiceWhenConnected(final boolean run) {
        mRunSetLocationServiceWhenConnected = run;
    }

    /**
     * Return whether the {@code SetLocationService} will initiate a high-accuracy search for the user's current position
     * if the user has an incident in progress.
     *
     * @return whether the {@code SetLocationService} will initiate a high-accuracy search
     */
    public boolean getUseHighAccuracyInIncident() {
        return mUseHighAccuracyInIncident;
    }

    /**
     * Set whether the {@code SetLocationService} will initiate a high-accuracy search for the user's current position
     * if the user has an incident in progress.
     *
     * @param useHighAccuracy whether the {@code SetLocationService} will initiate a high-accuracy search
     */
    public void setUseHighAccuracyInIncident(final boolean useHighAccuracy) {
        this.mUseHighAccuracyInIncident = useHighAccuracy;
    }

    /**
     * Return whether we may run the {@code GetIncidentsService} should we connect to the service.
     *
     * @return whether we may run the {@code GetIncidentsService} should we connect to the service
     */
    public boolean getRunIncidentsServiceWhenConnected() {
        // Pairs with setRunGetIncidentsServiceWhenConnected. No broadcast handler changes this
        // flag, so only that setter or loading sets it.
        return mRunGetIncidentsServiceWhenConnected;
    }

    /**
     * Set whether we may run the {@code GetIncidentsService} should we connect to the service.
     *
     * @param run whether we may run {@code GetIncidentsService} should we connect to the service
     */
    public void setRunGetIncidentsServiceWhenConnected(final boolean run) {
        mRunGetIncidentsServiceWhenConnected = run;
    }
}
