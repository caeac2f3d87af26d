package com.valnera.gxp.mobile.coreui.model.preferences;

import android.content.Context;

import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.CoreUiGxpXplorerClient;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.userpreferences.model.UserPreferences;
import com.valnera.gxp.mobile.userpreferences.model.UserPreferencesFactory;

/**
 * Singleton container for the user's current CoreUI settings: the GXP Xplorer account and session,
 * the OnScene user and incident, and the EULA acceptance. {@link CoreUiUserPreferencesFactory}
 * loads and saves every field but the incident assignment flag.
 */
public class CoreUiUserPreferences extends UserPreferences {

    /**
     * Created once by getInstance(Context) and reused afterwards.
     */
    private static CoreUiUserPreferences mInstance;

    private boolean mEulaAccepted;

    private boolean mAlbumScanned;

    private String mGxpXplorerCatalogId;

    private String mSecurityProvider;

    /**
     * The password in cipher form; DataSecurityHelper decrypts it.
     */
    private String mGxpXplorerCipherPassword;

    private String mGxpXplorerSyncId;

    private String mGxpXplorerSyncIdIncidents;

    private String mGxpXplorerToken;

    private String mGxpXplorerUrl;

    private String mGxpXplorerUsername;

    private String mGxpOnSceneUserId;

    private String mGxpOnSceneUserIncidentId;

    private String mGxpOnSceneUserIncidentName;

    private String mGxpOnSceneUserTeamName;

    private String mIncidentsLastUpdateTime;

    private boolean mIsOpsViewSupported;

    private String mAccountState = CoreUiUserPreferencesFactory.APP_STATE_LOGGED_OUT;

    /**
     * Not persisted: it lasts for the process only.
     */
    private boolean mIsGxpOnSceneUserAssignedToIncident;

    /**
     * Private, so instances come only from getInstance(Context), which also loads stored values.
     */
    private CoreUiUserPreferences(final Context context, final UserPreferencesFactory userPreferencesFactory) {
        super(context, userPreferencesFactory);
    }

    /**
     * Return singleton instance of the preferences object, loaded from the stored values on the
     * first call. Later calls ignore the context.
     *
     * @param context the context
     * @return CoreUI user preferences object
     */
    public static synchronized CoreUiUserPreferences getInstance(final Context context) {
        if (mInstance == null) {
            final CoreUiUserPreferencesFactory prefs = new CoreUiUserPreferencesFactory();

            mInstance = new CoreUiUserPreferences(context, prefs);
            prefs.loadUserPrefs(mInstance, prefs.getSharedPreferences(context));
        }
        return mInstance;
    }

    /**
     * Check whether the preferences hold what a connection to the data source needs. For GXP
     * Xplorer that is the URL, the user name and the password; other data sources never qualify.
     *
     * @param preferences the preferences, may be null
     * @param dataSource the data source to connect to
     * @return true if a connection can be attempted
     */
    public static boolean readyToConnect(final CoreUiUserPreferences preferences, final DataSource dataSource) {
        return preferences != null
                && dataSource == DataSource.GXP_XPLORER
                && !isEmpty(preferences.getGxpXplorerUrl())
                && !isEmpty(preferences.getGxpXplorerUsername())
                && !isEmpty(preferences.getGxpXplorerCipherPassword());
    }

    private static boolean isEmpty(final String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Build a new GXP Xplorer ConnectionInfo from these preferences.
     *
     * @param context the context, for the API version resource
     * @return the connection info
     */
    public ConnectionInfo buildConnectionInfo(final Context context) {
        return CoreUiGxpXplorerClient.initConnectionInfo(null, context);
    }

    /**
     * Reset the preferences to the values loaded when nothing is stored, in memory only: callers
     * save afterwards. The EULA acceptance is kept, and so are the URL, user name and password
     * unless clearCredentials is true.
     *
     * @param clearCredentials whether the URL, user name and password are cleared too
     */
    public void clearPreferences(final boolean clearCredentials) {
        if (clearCredentials) {
            mGxpXplorerUrl = null;
            mGxpXplorerUsername = null;
            mGxpXplorerCipherPassword = null;
        }
        mAlbumScanned = false;
        mGxpXplorerCatalogId = null;
        mSecurityProvider = null;
        mGxpXplorerSyncId = null;
        mGxpXplorerSyncIdIncidents = null;
        mGxpXplorerToken = null;
        mGxpOnSceneUserId = null;
        mGxpOnSceneUserIncidentId = null;
        mGxpOnSceneUserIncidentName = null;
        mGxpOnSceneUserTeamName = null;
        mIncidentsLastUpdateTime = null;
        mIsOpsViewSupported = false;
        mIsGxpOnSceneUserAssignedToIncident = false;
        mAccountState = CoreUiUserPreferencesFactory.APP_STATE_LOGGED_OUT;
    }

    public boolean isEulaAccepted() {
        return mEulaAccepted;
    }

    public void setEulaAccepted(final boolean eulaAccepted) {
        mEulaAccepted = eulaAccepted;
    }

    /**
     * @return whether the photo album was already scanned for reports
     */
    public boolean isAlbumScanned() {
        return mAlbumScanned;
    }

    public void setAlbumScanned(final boolean albumScanned) {
        mAlbumScanned = albumScanned;
    }

    public String getGxpXplorerCatalogId() {
        return mGxpXplorerCatalogId;
    }

    public void setGxpXplorerCatalogId(final String gxpXplorerCatalogId) {
        mGxpXplorerCatalogId = gxpXplorerCatalogId;
    }

    public String getSecurityProvider() {
        return mSecurityProvider;
    }

    public void setSecurityProvider(final String securityProvider) {
        mSecurityProvider = securityProvider;
    }

    /**
     * @return the GXP Xplorer password in cipher form
     */
    public String getGxpXplorerCipherPassword() {
        return mGxpXplorerCipherPassword;
    }

    /**
     * @param gxpXplorerCipherPassword the GXP Xplorer password in cipher form
     */
    public void setGxpXplorerCipherPassword(final String gxpXplorerCipherPassword) {
        mGxpXplorerCipherPassword = gxpXplorerCipherPassword;
    }

    /**
     * @return the id of the last product sync with GXP Xplorer
     */
    public String getGxpXplorerSyncId() {
        return mGxpXplorerSyncId;
    }

    public void setGxpXplorerSyncId(final String gxpXplorerSyncId) {
        mGxpXplorerSyncId = gxpXplorerSyncId;
    }

    /**
     * @return the id of the last incident sync with GXP Xplorer
     */
    public String getGxpXplorerSyncIdIncidents() {
        return mGxpXplorerSyncIdIncidents;
    }

    public void setGxpXplorerSyncIdIncidents(final String gxpXplorerSyncIdIncidents) {
        mGxpXplorerSyncIdIncidents = gxpXplorerSyncIdIncidents;
    }

    public String getGxpXplorerToken() {
        return mGxpXplorerToken;
    }

    public void setGxpXplorerToken(final String gxpXplorerToken) {
        mGxpXplorerToken = gxpXplorerToken;
    }

    public String getGxpXplorerUrl() {
        return mGxpXplorerUrl;
    }

    public void setGxpXplorerUrl(final String gxpXplorerUrl) {
        mGxpXplorerUrl = gxpXplorerUrl;
    }

    public String getGxpXplorerUsername() {
        return mGxpXplorerUsername;
    }

    public void setGxpXplorerUsername(final String gxpXplorerUsername) {
        mGxpXplorerUsername = gxpXplorerUsername;
    }

    /**
     * @return the OnScene user's unique id
     */
    public String getGxpOnSceneUserId() {
        return mGxpOnSceneUserId;
    }

    public void setGxpOnSceneUserId(final String gxpOnSceneUserId) {
        mGxpOnSceneUserId = gxpOnSceneUserId;
    }

    /**
     * @return the id of the incident the user is assigned to
     */
    public String getGxpOnSceneUserIncidentId() {
        return mGxpOnSceneUserIncidentId;
    }

    public void setGxpOnSceneUserIncidentId(final String gxpOnSceneUserIncidentId) {
        mGxpOnSceneUserIncidentId = gxpOnSceneUserIncidentId;
    }

    public String getGxpOnSceneUserIncidentName() {
        return mGxpOnSceneUserIncidentName;
    }

    public void setGxpOnSceneUserIncidentName(final String gxpOnSceneUserIncidentName) {
        mGxpOnSceneUserIncidentName = gxpOnSceneUserIncidentName;
    }

    public String getGxpOnSceneUserTeamName() {
        return mGxpOnSceneUserTeamName;
    }

    public void setGxpOnSceneUserTeamName(final String gxpOnSceneUserTeamName) {
        mGxpOnSceneUserTeamName = gxpOnSceneUserTeamName;
    }

    public String getIncidentsLastUpdateTime() {
        return mIncidentsLastUpdateTime;
    }

    public void setIncidentsLastUpdateTime(final String incidentsLastUpdateTime) {
        mIncidentsLastUpdateTime = incidentsLastUpdateTime;
    }

    /**
     * @return whether the connected GXP Xplorer supports the operations view
     */
    public boolean getIsOpsViewSupported() {
        return mIsOpsViewSupported;
    }

    public void setIsOpsViewSupported(final boolean isOpsViewSupported) {
        mIsOpsViewSupported = isOpsViewSupported;
    }

    /**
     * @return {@link CoreUiUserPreferencesFactory#APP_STATE_LOGGED_IN} or
     * {@link CoreUiUserPreferencesFactory#APP_STATE_LOGGED_OUT}
     */
    public String getAccountState() {
        return mAccountState;
    }

    public void setAccountState(final String accountState) {
        mAccountState = accountState;
    }

    /**
     * @param isAssigned whether the OnScene user is assigned to an incident
     */
    public void setIsGxpOnSceneUserAssignedToIncident(final boolean isAssigned) {
        mIsGxpOnSceneUserAssignedToIncident = isAssigned;
    }
}
