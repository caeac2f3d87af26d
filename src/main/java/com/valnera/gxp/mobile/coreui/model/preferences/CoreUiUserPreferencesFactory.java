/*
 * Copies each field of a CoreUiUserPreferences object to and from its own key in Android
 * SharedPreferences. loadUserPrefs reads every key into the object, and loadEditor stages the
 * object's current values into an editor for the caller to commit. The two methods must use the
 * same set of keys, because a field read in one but not written in the other will not survive a
 * save and reload. getFileNamePrefix returns a fixed prefix string.
 */
package com.valnera.gxp.mobile.coreui.model.preferences;

import android.content.SharedPreferences;
import android.util.Log;

import com.valnera.gxp.mobile.userpreferences.model.UserPreferences;
import com.valnera.gxp.mobile.userpreferences.model.UserPreferencesFactory;

public class CoreUiUserPreferencesFactory extends UserPreferencesFactory {

    public static final String APP_STATE_LOGGED_IN = "LOGGED_IN";
    /**
     * Also the default account state whenever no state has been stored, so a missing key reads as
     * logged out.
     */
    public static final String APP_STATE_LOGGED_OUT = "LOGGED_OUT";
    /**
     * Keys under which each field is stored. Renaming a key string leaves values saved under the
     * old key unread, so those fields fall back to the defaults used in loadUserPrefs.
     */
    private static final String PREF_KEY_GXP_XPLORER_CATALOG_ID = "GXP_XPLORER_CATALOG_ID";
    private static final String PREF_KEY_GXP_XPLORER_SECURITY_PROVIDER = "GXP_XPLORER_SECURITY_PROVIDER";
    private static final String PREF_KEY_GXP_XPLORER_PASSWORD = "GXP_XPLORER_PASSWORD";
    private static final String PREF_KEY_GXP_XPLORER_SYNC_ID = "GXP_XPLORER_SYNC_ID";
    private static final String PREF_KEY_GXP_XPLORER_SYNC_ID_INCIDENTS = "GXP_XPLORER_SYNC_ID_INCIDENTS";
    private static final String PREF_KEY_GXP_XPLORER_TOKEN = "GXP_XPLORER_TOKEN";
    private static final String PREF_KEY_GXP_XPLORER_URL = "GXP_XPLORER_URL";
    private static final String PREF_KEY_GXP_XPLORER_USERNAME = "GXP_XPLORER_USERNAME";
    private static final String PREF_KEY_GXP_ONSCENE_USER_UUID = "GXP_ONSCENE_USER_UUID";
    private static final String PREF_KEY_GXP_ONSCENE_INCIDENT_ID = "GXP_ONSCENE_INCIDENT_ID";
    private static final String PREF_KEY_GXP_ONSCENE_INCIDENT_NAME = "GXP_ONSCENE_INCIDENT_NAME";
    private static final String PREF_KEY_GXP_ONSCENE_TEAM_NAME = "GXP_ONSCENE_TEAM_NAME";
    private static final String PREF_KEY_GXP_ONSCENE_ALBUM_SCANNED = "GXP_ONSCENE_ALBUM_SCANNED";
    private static final String PREF_KEY_GXP_ONSCENE_INCIDENTS_LAST_UPDATE_TIME = "GXP_ONSCENE_INCIDENTS_LAST_UPDATE_TIME";
    private static final String PREF_KEY_OPS_VIEW_SUPPORTED = "GXP_ONSCENE_OPS_VIEW_SUPPORTED";
    private static final String PREF_KEY_APP_ACCOUNT_STATE = "GXP_ONSCENE_ACCOUNT_STATE";
    private static final String PREF_KEY_EULA_ACCEPTED = "EULA_ACCEPTED";
    /**
     * Returned unchanged by getFileNamePrefix.
     */
    private static final String FILE_NAME_PREFIX = "GXPMobileCoreUI_";
    private static final String LOG_TAG = CoreUiUserPreferencesFactory.class.getSimpleName();

    /**
     * Does nothing, and logs nothing, when sharedPreferences is null or the object is not a
     * CoreUiUserPreferences; the object's fields then keep whatever values they already had.
     */
    @Override
    public void loadUserPrefs(UserPreferences userPreferences, SharedPreferences sharedPreferences) {

        if (sharedPreferences != null && userPreferences instanceof CoreUiUserPreferences) {
            CoreUiUserPreferences coreUiUserPreferences = (CoreUiUserPreferences) userPreferences;

            // Absent keys fall back to defaults: false for the three flags, null for every string,
            // and APP_STATE_LOGGED_OUT for the account state.
            coreUiUserPreferences.setEulaAccepted(
                    sharedPreferences.getBoolean(PREF_KEY_EULA_ACCEPTED, false));

            coreUiUserPreferences.setAlbumScanned(
                    sharedPreferences.getBoolean(PREF_KEY_GXP_ONSCENE_ALBUM_SCANNED, false));

            coreUiUserPreferences.setGxpXplorerCatalogId(
                    sharedPreferences.getString(PREF_KEY_GXP_XPLORER_CATALOG_ID, null));

            coreUiUserPreferences.setSecurityProvider(
                    sharedPreferences.getString(PREF_KEY_GXP_XPLORER_SECURITY_PROVIDER, null));

            coreUiUserPreferences.setGxpXplorerCipherPassword(
                    sharedPreferences.getString(PREF_KEY_GXP_XPLORER_PASSWORD, null));

            coreUiUserPreferences.setGxpXplorerSyncId(
                    sharedPreferences.getString(PREF_KEY_GXP_XPLORER_SYNC_ID, null));

            coreUiUserPreferences.setGxpXplorerSyncIdIncidents(
                    sharedPreferences.getString(PREF_KEY_GXP_XPLORER_SYNC_ID_INCIDENTS, null));

            coreUiUserPreferences.setGxpXplorerToken(
                    sharedPreferences.getString(PREF_KEY_GXP_XPLORER_TOKEN, null));

            coreUiUserPreferences.setGxpXplorerUrl(
                    sharedPreferences.getString(PREF_KEY_GXP_XPLORER_URL, null));

            coreUiUserPreferences.setGxpXplorerUsername(
                    sharedPreferences.getString(PREF_KEY_GXP_XPLORER_USERNAME, null));

            coreUiUserPreferences.setGxpOnSceneUserId(
                    sharedPreferences.getString(PREF_KEY_GXP_ONSCENE_USER_UUID, null));

            coreUiUserPreferences.setGxpOnSceneUserIncidentId(
                    sharedPreferences.getString(PREF_KEY_GXP_ONSCENE_INCIDENT_ID, null));

            coreUiUserPreferences.setGxpOnSceneUserIncidentName(
                    sharedPreferences.getString(PREF_KEY_GXP_ONSCENE_INCIDENT_NAME, null));

            coreUiUserPreferences.setGxpOnSceneUserTeamName(
                    sharedPreferences.getString(PREF_KEY_GXP_ONSCENE_TEAM_NAME, null));

            coreUiUserPreferences.setIncidentsLastUpdateTime(sharedPreferences
                    .getString(PREF_KEY_GXP_ONSCENE_INCIDENTS_LAST_UPDATE_TIME, null));

            coreUiUserPreferences.setIsOpsViewSupported(sharedPreferences
                    .getBoolean(PREF_KEY_OPS_VIEW_SUPPORTED, false));

            // The stored string is passed through as it is, without checking that it matches one
            // of the two APP_STATE constants.
            coreUiUserPreferences.setAccountState(sharedPreferences
                    .getString(PREF_KEY_APP_ACCOUNT_STATE, APP_STATE_LOGGED_OUT));
        }
    }

    /**
     * Returns null in three cases, and callers must check for it. A missing SharedPreferences and
     * a missing UserPreferences each log a warning, and an object of any other type logs an error.
     * The returned editor has only staged the values, and nothing is persisted until the caller
     * commits or applies it.
     */
    @Override
    public SharedPreferences.Editor loadEditor(SharedPreferences sharedPreferences, UserPreferences userPreferences) {
        SharedPreferences.Editor editor = null;

        if (sharedPreferences == null) {
            Log.w(LOG_TAG, "No SharedPreferences to save");
        } else if (userPreferences == null) {
            Log.w(LOG_TAG, "No UserPreferences to save");
        } else if (userPreferences instanceof CoreUiUserPreferences) {
            CoreUiUserPreferences coreUiUserPreferences = (CoreUiUserPreferences) userPreferences;
            // Each call to edit gives a new editor, so the values staged below belong to this
            // call's result only.
            editor = sharedPreferences.edit();

            // Every key read in loadUserPrefs is written here, even when the value is null.
            // SharedPreferences treats putString with null as removing the key, so a null token
            // removes GXP_XPLORER_TOKEN and the next load reads null again.
            editor.putBoolean(PREF_KEY_EULA_ACCEPTED, coreUiUserPreferences.isEulaAccepted());
            editor.putBoolean(PREF_KEY_GXP_ONSCENE_ALBUM_SCANNED, coreUiUserPreferences.isAlbumScanned());
            editor.putString(PREF_KEY_GXP_XPLORER_CATALOG_ID, coreUiUserPreferences.getGxpXplorerCatalogId());
            editor.putString(PREF_KEY_GXP_XPLORER_SECURITY_PROVIDER, coreUiUserPreferences.getSecurityProvider());
            editor.putString(PREF_KEY_GXP_XPLORER_PASSWORD, coreUiUserPreferences.getGxpXplorerCipherPassword());
            editor.putString(PREF_KEY_GXP_XPLORER_SYNC_ID, coreUiUserPreferences.getGxpXplorerSyncId());
            editor.putString(PREF_KEY_GXP_XPLORER_SYNC_ID_INCIDENTS,coreUiUserPreferences.getGxpXplorerSyncIdIncidents());
            editor.putString(PREF_KEY_GXP_XPLORER_TOKEN, coreUiUserPreferences.getGxpXplorerToken());
            editor.putString(PREF_KEY_GXP_XPLORER_URL, coreUiUserPreferences.getGxpXplorerUrl());
            editor.putString(PREF_KEY_GXP_XPLORER_USERNAME, coreUiUserPreferences.getGxpXplorerUsername());
            editor.putString(PREF_KEY_GXP_ONSCENE_USER_UUID, coreUiUserPreferences.getGxpOnSceneUserId());
            editor.putString(PREF_KEY_GXP_ONSCENE_INCIDENT_ID, coreUiUserPreferences.getGxpOnSceneUserIncidentId());
            editor.putString(PREF_KEY_GXP_ONSCENE_INCIDENT_NAME, coreUiUserPreferences.getGxpOnSceneUserIncidentName());
            editor.putString(PREF_KEY_GXP_ONSCENE_TEAM_NAME, coreUiUserPreferences.getGxpOnSceneUserTeamName());
            editor.putString(PREF_KEY_GXP_ONSCENE_INCIDENTS_LAST_UPDATE_TIME, coreUiUserPreferences.getIncidentsLastUpdateTime());
            editor.putBoolean(PREF_KEY_OPS_VIEW_SUPPORTED, coreUiUserPreferences.getIsOpsViewSupported());
            // A null account state removes the key, so the next loadUserPrefs reads it back as
            // APP_STATE_LOGGED_OUT, not null.
            editor.putString(PREF_KEY_APP_ACCOUNT_STATE, coreUiUserPreferences.getAccountState());
        } else {
            Log.e(LOG_TAG, "Unexpected UserPreferences type " + userPreferences.getClass().getSimpleName());
        }
        return editor;
    }

    @Override
    public String getFileNamePrefix() {
        return FILE_NAME_PREFIX;
    }
}
