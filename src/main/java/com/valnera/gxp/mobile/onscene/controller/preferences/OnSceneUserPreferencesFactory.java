/*
 * Copies the OnScene settings between Android SharedPreferences and an OnSceneUserPreferences
 * object, in both directions. OnSceneUserPreferences.getInstance creates this factory, gets the
 * SharedPreferences from it, and calls loadUserPrefs to fill the new singleton. loadUserPrefs
 * reads each stored key through a setter on the object. loadEditor works the other way: it reads
 * each getter into an Editor under the same key constants. The DEFAULT_ constants fill in missing
 * keys on load, and the calculate methods of OnSceneUserPreferences use them to reset values they
 * cannot map.
 */
package com.valnera.gxp.mobile.onscene.controller.preferences;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.valnera.gxp.mobile.userpreferences.model.UserPreferences;
import com.valnera.gxp.mobile.userpreferences.model.UserPreferencesFactory;

/**
 * Factory for creating OnScene application-specific preferences objects.
 *
 */
public class OnSceneUserPreferencesFactory extends UserPreferencesFactory {

    /**
     * String identifying the log output from this class.
     */
    private static final String LOG_TAG = OnSceneUserPreferencesFactory.class.getSimpleName();

    // Default values

    /**
     * Location frequency default value.
     */
    public static final int DEFAULT_LOCATION_FREQUENCY = 0;

    /**
     * Map type default value.
     */
    public static final int DEFAULT_MAP_TYPE = 1;

    /**
     * Location accuracy default value.
     */
    public static final int DEFAULT_LOCATION_ACCURACY = 2;

    /**
     * Tracking frequency default value.
     */
    public static final int DEFAULT_TRACKING_FREQUENCY = 0;

    /**
     * Tracking lifespan default value.
     */
    public static final int DEFAULT_TRACKING_LIFESPAN = 3;

    // Preference keys
    /**
     * String that will go before the name of this app's global preferences file name.
     */
    protected static final String FILE_NAME_PREFIX = "GXPOnScene_";

    /**
     * Each key string below is the name written to the preferences file, and loadUserPrefs and
     * loadEditor share the same constant; changing a value leaves earlier saved settings unread,
     * so they fall back to their defaults.
     */
    private static final String PREF_KEY_DROPBOX_OAUTH_ACCESS_TOKEN = "DROPBOX_OATH_ACCESS_TOKEN";

    private static final String PREF_KEY_LOCATION_FREQUENCY = "LOCATION_FREQUENCY";

    private static final String PREF_KEY_LOCATION_ACCURACY_SETTING = "LOCATION_ACCURACY_SETTING";

    /**
     * Holds the marker label flag from getMapMarkerLabelsVisible; overall marker visibility is
     * stored under PREF_KEY_OPSVIEW_MARKERS_VISIBLE.
     */
    private static final String PREF_KEY_MAP_MARKERS_VISIBLE = "MAP_MARKERS_VISIBLE";

    private static final String PREF_KEY_MAP_SHOW_CLUSTERS = "MAP_SHOW_CLUSTERS";

    private static final String PREF_KEY_MAP_ZOOM_DISPLAY_WHOLE_PRODUCT = "MAP_ZOOM_DISPLAY_WHOLE_PRODUCT";

    /**
     * Stores whether the map zoom panel is shown, paired with getMapZoomVisibility and
     * setMapZoomVisibility.
     */
    private static final String PREF_KEY_DISPLAY_MAP_ZOOM_LEVEL = "DISPLAY_MAP_ZOOM_LEVEL";

    private static final String PREF_KEY_MAP_TYPE = "PREF_KEY_MAP_TYPE";

    private static final String PREF_KEY_PRODUCT_FOOTPRINTS_VISIBLE = "PRODUCT_FOOTPRINTS_VISIBLE";

    private static final String PREF_KEY_INCIDENT_FOOTPRINTS_VISIBLE = "INCIDENT_FOOTPRINTS_VISIBLE";

    private static final String PREF_KEY_OPSVIEW_MARKERS_VISIBLE = "OPSVIEW_MARKERS_VISIBLE";

    private static final String PREF_KEY_RUN_GET_LOCATIONS_SERVICE = "RUN_GET_LOCATIONS_SERVICE";

    private static final String PREF_KEY_RUN_SET_LOCATION_SERVICE = "RUN_SET_LOCATION_SERVICE";

    private static final String PREF_KEY_USE_HIGH_ACCURACY_IF_IN_INCIDENT = "USE_HIGH_ACCURACY_IF_IN_INCDIENT";

    /**
     * Backs getShowMapSubtitle, which controls whether the product name is displayed on the map.
     */
    private static final String PREF_KEY_PRODUCT_NAME_VISIBLE = "PRODUCT_NAME_VISIBLE";

    private static final String PREF_KEY_PRODUCT_VISIBLE = "PRODUCT_LAYER_VISIBLE";

    private static final String PREF_KEY_TRACKING_FREQUENCY = "TRACKING_FREQUENCY";

    private static final String PREF_KEY_TRACKING_LIFESPAN = "TRACKING_LIFESPAN";

    private static final String PREF_KEY_NEVER_SHOW_MEASURE_HINT = "NEVER_SHOW_MEASURE_HINT";

    /**
     * Default constructor.
     */
    public OnSceneUserPreferencesFactory() {
        super();
    }

    /**
     * Each absent key yields the default passed beside it, so a fresh store gives true for every
     * visibility and service flag, false for the measure hint, null for the token and the DEFAULT_
     * constants for the ints.
     */
    @Override
    public void loadUserPrefs(final UserPreferences preferences, final SharedPreferences savedPreferences) {

        // When this returns early nothing is loaded, and the object keeps its field initializers;
        // the map type then stays 0 rather than DEFAULT_MAP_TYPE.
        if (savedPreferences == null) {
            return;
        }
        if (!(preferences instanceof OnSceneUserPreferences)) {
            return;
        }
        final OnSceneUserPreferences onScenePreferences = (OnSceneUserPreferences) preferences;

        onScenePreferences.setDropboxOAuthAccessToken(savedPreferences.getString(PREF_KEY_DROPBOX_OAUTH_ACCESS_TOKEN,
                null));

        onScenePreferences.setLocationFrequency(savedPreferences.getInt(PREF_KEY_LOCATION_FREQUENCY,
                DEFAULT_LOCATION_FREQUENCY));

        onScenePreferences.setLocationAccuracy(savedPreferences.getInt(PREF_KEY_LOCATION_ACCURACY_SETTING,
                DEFAULT_LOCATION_ACCURACY));

        onScenePreferences.setMapMarkerLabelsVisible(savedPreferences.getBoolean(PREF_KEY_MAP_MARKERS_VISIBLE, true));

        onScenePreferences.setClusterVisibility(savedPreferences.getBoolean(PREF_KEY_MAP_SHOW_CLUSTERS, true));

        onScenePreferences.setMapZoomDisplayWholeProduct(savedPreferences.getBoolean(
                PREF_KEY_MAP_ZOOM_DISPLAY_WHOLE_PRODUCT, true));

        onScenePreferences.setMapZoomVisibility(savedPreferences.getBoolean(PREF_KEY_DISPLAY_MAP_ZOOM_LEVEL, true));

        onScenePreferences.setMapType(savedPreferences.getInt(PREF_KEY_MAP_TYPE, DEFAULT_MAP_TYPE));

        onScenePreferences.setProductFootprintsVisible(savedPreferences.getBoolean(PREF_KEY_PRODUCT_FOOTPRINTS_VISIBLE,
                true));

        onScenePreferences.setShowMapSubtitle(savedPreferences.getBoolean(PREF_KEY_PRODUCT_NAME_VISIBLE, true));
        
        onScenePreferences.setShowProductLayer(savedPreferences.getBoolean(PREF_KEY_PRODUCT_VISIBLE, true));

        onScenePreferences.setIncidentsFootprintsVisible(savedPreferences.getBoolean(
                PREF_KEY_INCIDENT_FOOTPRINTS_VISIBLE, true));

        onScenePreferences.setMarkersVisible(savedPreferences.getBoolean(PREF_KEY_OPSVIEW_MARKERS_VISIBLE, true));

        onScenePreferences.setRunGetLocationsServiceWhenConnected(savedPreferences.getBoolean(
                PREF_KEY_RUN_GET_LOCATIONS_SERVICE, true));

        onScenePreferences.setRunSetLocationServiceWhenConnected(savedPreferences.getBoolean(
                PREF_KEY_RUN_SET_LOCATION_SERVICE, true));

        onScenePreferences.setUseHighAccuracyInIncident(savedPreferences.getBoolean(
                PREF_KEY_USE_HIGH_ACCURACY_IF_IN_INCIDENT, true));
        
        // setTrackingFrequency lowers values above MAX_TRACKING_FREQUENCY, so a stored 5 loads as
        // 2; a value that TrackingFrequencyType.fromInteger cannot map is reset to the default
        // later, by calculateTrackingFrequencySeconds.
        onScenePreferences.setTrackingFrequency(savedPreferences.getInt(PREF_KEY_TRACKING_FREQUENCY,
                DEFAULT_TRACKING_FREQUENCY));

        // The setter caps this value at MAX_TRACKING_LIFESPAN, which is 4, so the default of 3
        // passes through unchanged.
        onScenePreferences.setTrackingLifespan(savedPreferences.getInt(PREF_KEY_TRACKING_LIFESPAN,
                DEFAULT_TRACKING_LIFESPAN));

        onScenePreferences.setNeverShowMeasureHint(savedPreferences.getBoolean(PREF_KEY_NEVER_SHOW_MEASURE_HINT,
                false));
    }

    /**
     * Writes every current setting into one Editor under the keys that loadUserPrefs reads, then
     * returns it without committing or applying it, so nothing reaches storage until the caller
     * does so.
     */
    @Override
    public Editor loadEditor(final SharedPreferences savedPreferences, final UserPreferences preferences) {

        // Each guard below logs and returns null, so a caller must check for null before using the
        // result.
        if (savedPreferences == null) {
            Log.w(LOG_TAG, "No SharedPreferences to save");
            return null;
        }

        if (preferences == null) {
            Log.w(LOG_TAG, "No UserPreferences to save");
            return null;
        }

        // Only OnSceneUserPreferences fields are known here, so any other type is logged as an
        // error and nothing is saved.
        if (!(preferences instanceof OnSceneUserPreferences)) {
            final String unexpected = "Unexpected UserPreferences type " + preferences.getClass().getSimpleName();
            Log.e(LOG_TAG, unexpected);
            return null;
        }
        final OnSceneUserPreferences onScenePreferences = (OnSceneUserPreferences) preferences;

        // All writes go to this single editor, so the settings are stored together once it is
        // committed.
        final Editor editor = savedPreferences.edit();

        // The Dropbox token is always saved blank
        editor.putString(PREF_KEY_DROPBOX_OAUTH_ACCESS_TOKEN, "");

        editor.putInt(PREF_KEY_LOCATION_FREQUENCY, onScenePreferences.getLocationFrequency());

        editor.putInt(PREF_KEY_LOCATION_ACCURACY_SETTING, onScenePreferences.getLocationAccuracy());

        editor.putBoolean(PREF_KEY_MAP_MARKERS_VISIBLE, onScenePreferences.getMapMarkerLabelsVisible());

        editor.putBoolean(PREF_KEY_MAP_SHOW_CLUSTERS, onScenePreferences.getClusterVisibility());

        editor.putBoolean(PREF_KEY_MAP_ZOOM_DISPLAY_WHOLE_PRODUCT, onScenePreferences.getMapZoomDisplayWholeProduct());

        editor.putBoolean(PREF_KEY_DISPLAY_MAP_ZOOM_LEVEL, onScenePreferences.getMapZoomVisibility());

        editor.putInt(PREF_KEY_MAP_TYPE, onScenePreferences.getMapType());

        editor.putBoolean(PREF_KEY_PRODUCT_FOOTPRINTS_VISIBLE, onScenePreferences.getProductFootprintsVisible());

        editor.putBoolean(PREF_KEY_PRODUCT_NAME_VISIBLE, onScenePreferences.getShowMapSubtitle());

        editor.putBoolean(PREF_KEY_PRODUCT_VISIBLE, onScenePreferences.getShowProductLayer());

        editor.putBoolean(PREF_KEY_INCIDENT_FOOTPRINTS_VISIBLE, onScenePreferences.getIncidentsFootprintsVisible());

        editor.putBoolean(PREF_KEY_OPSVIEW_MARKERS_VISIBLE, onScenePreferences.getMarkersVisible());

        editor.putBoolean(PREF_KEY_RUN_GET_LOCATIONS_SERVICE, onScenePreferences.getRunGetLocationsServiceWhenConnected());

        editor.putBoolean(PREF_KEY_RUN_SET_LOCATION_SERVICE, onScenePreferences.getRunSetLocationServiceWhenConnected());

        editor.putBoolean(PREF_KEY_USE_HIGH_ACCURACY_IF_IN_INCIDENT, onScenePreferences.getUseHighAccuracyInIncident());
        
        // The setters have already capped these values, so writing them and then reloading them
        // keeps them within range.
        editor.putInt(PREF_KEY_TRACKING_FREQUENCY, onScenePreferences.getTrackingFrequency());

        editor.putInt(PREF_KEY_TRACKING_LIFESPAN, onScenePreferences.getTrackingLifespan());

        editor.putBoolean(PREF_KEY_NEVER_SHOW_MEASURE_HINT, onScenePreferences.getNeverShowMeasureHint());
        
        return editor;
    }

    /**
     * Supplies FILE_NAME_PREFIX, which keeps this app's preferences file name apart from those of
     * other UserPreferencesFactory subclasses.
     */
    @Override
    public String getFileNamePrefix() {
        return FILE_NAME_PREFIX;
    }
}
