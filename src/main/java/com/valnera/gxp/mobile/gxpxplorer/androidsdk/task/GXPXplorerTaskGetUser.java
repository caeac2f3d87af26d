/*
 * Fetches user records from Xplorer, either for users named by token and optional UUID or for the
 * participants of one incident; the constructor used picks the mode. buildQueryParams and
 * getUrlPathAfterVersion choose the parameters and endpoint from that mode and from the opsview
 * flags, and parseResponse turns the JSON into one UserInfo or a list. onPostExecute routes the
 * result: single users and failures go out as local broadcasts, user lists go to a
 * GXPXplorerUserInfoListener, and incident participants go out as a broadcast. The static login
 * flag decides which broadcast action a single user gets.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.task;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ApiInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.beanfactory.UserInfoFactory;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerUserInfoListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerEventType;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GXPXplorerTaskGetUser extends GXPXplorerTask {

    private static final String URL_PATH_AFTER_VERSION
            = "user/getUser";

    private static final String URL_PATH_AFTER_VERSION_OPSVIEW
            = "incident/getParticipants";

    private static final String LOG_TAG = "GXPXplorerTaskGetUser";

    /**
     * This flag is static, so a value set through any instance applies to every later GetUser
     * task. It starts true, so a single UserInfo is broadcast as login user info until
     * setRequestAfterLogin(false) is called.
     */
    private static boolean mRequestAfterLogin = true;

    private Set<String> mXplorerTokens;
    private String mUserUUID;
    private boolean mIsIncidentIDSet;
    private String mIncidentId;

    /**
     * Constructor for users.
     *
     * @param userUUID specific user's UUID
     */
    public GXPXplorerTaskGetUser(String userUUID) {
        mUserUUID = userUUID;
        mIncidentId = null;
        mIsIncidentIDSet = false;
        mXplorerTokens = new HashSet<String>();
    }

    /**
     * Constructor for participants of an incident.
     *
     * @param incidentId id of incident.
     */
    public GXPXplorerTaskGetUser(String incidentId, boolean participants) {
        // The boolean parameter only selects this overload and its value is never read; incident
        // mode comes from setting mIsIncidentIDSet to true.
        mIncidentId = incidentId;
        mIsIncidentIDSet = true;
        mUserUUID = null;
        mXplorerTokens = new HashSet<String>();
    }

    /**
     * Method used to add a Xplorer token
     *
     * @param xplorerToken Xplorer token
     */
    public void addXplorerToken(String xplorerToken) {
        mXplorerTokens.add(xplorerToken);
    }

    /**
     * Method used to add a list of Xplorer tokens
     *
     * @param xplorerTokens list of Xplorer tokens, ignored if null
     */
    public void addXplorerTokens(List<String> xplorerTokens) {
        if (xplorerTokens != null) {
            mXplorerTokens.addAll(xplorerTokens);
        }
    }

    /**
     * Method used to add a set of Xplorer tokens
     *
     * @param xplorerTokens set of Xplorer tokens, ignored if null
     */
    public void addXplorerTokens(Set<String> xplorerTokens) {
        if (xplorerTokens != null) {
            mXplorerTokens.addAll(xplorerTokens);
        }
    }

    @Override
    protected Map<String, String> buildQueryParams() {
        Map<String, String> params = new HashMap<String, String>();
        if (mXplorerTokens == null) {
            Log.e(LOG_TAG, "Xplorer tokens not initialized");

        } else {

            // strip the brackets from the set's string form
            String xplorerTokens = mXplorerTokens.toString().substring(1);
            // Tokens t1 and t2 give ids "t1, t2" in set iteration order, and no tokens give an
            // empty string.
            xplorerTokens = xplorerTokens.substring(0, xplorerTokens.length() - 1);
            params.put("ids", xplorerTokens);
            // In user mode the UUID is sent only when it is non-empty. It goes under useruuids
            // when TokenManager reports an opsview system and under useruuid otherwise. This check
            // reads TokenManager, while the endpoint choice reads SystemInfo.
            if (mIsIncidentIDSet == false) {
                if ((mUserUUID != null) && (mUserUUID.isEmpty() == false)) {
                    String userUUID = TokenManager.getInstance(getApplicationContext()).getIsOpsviewSupportedSystem()
                            ? "useruuids" : "useruuid";
                    params.put(userUUID, mUserUUID);
                }

            } else {
                // Incident mode sends the incident id in place of any UUID.
                String userUUID = "incidentId";
                params.put(userUUID, mIncidentId);
            }

        }
        return params;
    }

    @Override
    protected String getUrlPathAfterVersion() {

        StringBuilder sb = new StringBuilder();
        sb.append("/api/v");
        sb.append(ApiInfo.getCurrentVersion());
        sb.append("/");

        String urlPath = URL_PATH_AFTER_VERSION;
        // Opsview systems get the incident participants endpoint and all others get the single
        // user endpoint, whichever mode the task is in.
        if (SystemInfo.isOpsviewSupported()) {
            urlPath = URL_PATH_AFTER_VERSION_OPSVIEW;
        }

        sb.append(urlPath);

        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(GXPXplorerListener listener, Object result) {
        // Failures are broadcast instead of being passed to the listener, with the exception
        // stored under the extra key "Exception".
        if (result instanceof Exception) {
            Intent intent = new Intent();
            intent.setAction(GXPXplorerEventType.USER_INFO_RECEIVED_FAILED.name());
            intent.putExtra(Exception.class.getSimpleName(), (Exception) result);
            LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(intent);
        } else {

            if (result instanceof UserInfo) {

                Intent intent = new Intent();
                // With the default true flag, the action is LOGIN_USER_INFO_RECEIVED; after
                // setRequestAfterLogin(false), it is USER_INFO_RECEIVED.
                if (!mRequestAfterLogin) {
                    intent.setAction(GXPXplorerEventType.USER_INFO_RECEIVED.name());
                } else {
                    intent.setAction(GXPXplorerEventType.LOGIN_USER_INFO_RECEIVED.name());
                }

                intent.putExtra(UserInfo.class.getSimpleName(), (UserInfo) result);
                LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(intent);
            } else if (result instanceof List<?>) {
                // In user mode, a list reaches only a listener that implements
                // GXPXplorerUserInfoListener; any other listener, or a null one, gets nothing.
                if (mIsIncidentIDSet == false) {
                    if (listener instanceof GXPXplorerUserInfoListener) {
                        GXPXplorerUserInfoListener ls = (GXPXplorerUserInfoListener) listener;
                        ls.onGetUsersInfo((List<UserInfo>) result);
                    }
                } else {
                    // Incident participants are broadcast under the "participants" extra instead
                    // of going to a listener.
                    ArrayList<UserInfo> usersInfo = (ArrayList<UserInfo>) result;
                    Intent intent = new Intent();
                    intent.setAction(GXPXplorerEventType.INCIDENT_PARTICIPANTS_INFO_RECEIVED.name());
                    intent.putParcelableArrayListExtra("participants", usersInfo);
                    LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(intent);
                }
            } else if (result instanceof Exception) {
                onPostExecute(listener, (Exception) result);
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {

        // Each registered listener gets its own pass through the routing above, so a broadcast
        // result is sent once per listener. With no listeners, one pass with a null listener still
        // sends the broadcasts.
        if (!mListeners.isEmpty()) {
            for (GXPXplorerListener listener : mListeners) {
                onPostExecute(listener, result);
            }
        } else {
            onPostExecute(null, result);
        }

    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object parseResponse(String content) throws JSONException {

        // Returns one UserInfo for a specific UUID, and a list in incident mode or for an empty or
        // "*" UUID. Null content or a non-object top level returns null; a parse error returns the
        // exception.
        UserInfo userInfo = new UserInfo();

        List<UserInfo> usersInfo = new ArrayList<UserInfo>();

        if (content != null) {
            try {
                Object result = JSONHelper.parseJSON(content);
                if (result instanceof JSONObject) {
                    JSONObject jsonUsersResponse = (JSONObject) result;
                    try {
                        usersInfo = UserInfoFactory.build(jsonUsersResponse, SystemInfo.isOpsviewSupported());
                        // For example, UUID "abc" in user mode returns usersInfo.get(0) alone. A
                        // UUID of "*" or "" returns the whole list, and so does incident mode.
                        if ((mIsIncidentIDSet == false) && (mUserUUID != null)
                                && ((mUserUUID.isEmpty() == false) && (mUserUUID.compareTo("*") != 0))) {
                            userInfo = usersInfo.get(0);
                            return userInfo;
                        }
                        return usersInfo;
                    } catch (JSONException jsonE) {
                        Log.e(LOG_TAG, jsonE.toString()
                                + " parsing " + jsonUsersResponse);
                        // The exception is returned as the result instead of being thrown, which
                        // matches the Exception branch in onPostExecute.
                        return jsonE;
                    }
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.toString());
                return e;
            }
        }

        return null;
    }


    /**
     * Sets whether the next user info result is broadcast as the login user info
     */
    public void setRequestAfterLogin(boolean bool) {
        mRequestAfterLogin = bool;
    }

    /**
     * Returns whether the user info result is broadcast as the login user info
     */
    public static boolean isRequestAfterLogin() {
        // This static reader of the shared flag can be used without a task instance.
        return mRequestAfterLogin;
    }


    @Override
    public void onGetWhoAmI(UserWhoAmI whoAmI) {

    }

}
