/*
 * Sends the stored token and an edited UserInfo to user/editUser and hands the raw reply text to
 * the listener's onEditUser. The constructor reads the token from the TokenManager singleton once,
 * so a token changed later is not seen by this instance. buildQueryParams flattens the UserInfo
 * fields into parameters, with fixed "false" values for lockout, passwordchange and
 * resetUserImage. onPostExecute passes exception results to the other onPostExecute overload
 * instead of the listener's onEditUser.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.task;

import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * This class is the implementation of the async edit user task.
 */
public class GXPXplorerTaskUserEditUser extends GXPXplorerTask {

    private static final String LOG_TAG = GXPXplorerTaskUserEditUser.class.getSimpleName();

    private String mXplorerToken;
    private UserInfo mUserInfo;
    private String mRoles;

    private static final String URL_PATH_AFTER_VERSION = "user/editUser";

    /**
     * GXPXplorerTaskUserEditUser constructor.
     *
     * @param userInfo The information trying to update for a user.
     * @param roles The roles to assign to the user.
     */
    public GXPXplorerTaskUserEditUser(UserInfo userInfo, String roles) {
        // If getInstance returns null, mXplorerToken stays null and buildQueryParams still puts
        // that null under "ids".
        TokenManager tokenManager = TokenManager.getInstance(getApplicationContext());
        if (tokenManager != null) {
            this.mXplorerToken = tokenManager.getToken();
        }
        this.mUserInfo = userInfo;
        this.mRoles = roles;
    }

    @Override
    protected Map<String, String> buildQueryParams() {
        // mUserInfo must be non-null here, because each getter is called without a check and a
        // null UserInfo throws NullPointerException.
        Map<String, String> queryParams = new HashMap();
        queryParams.put("ids", mXplorerToken);
        queryParams.put("screenname", getQueryParam(mUserInfo.getScreenName()));
        queryParams.put("userid", getQueryParam(mUserInfo.getUserId()));
        queryParams.put("email", getQueryParam(mUserInfo.getEmail()));
        queryParams.put("firstname", getQueryParam(mUserInfo.getFirstName()));
        queryParams.put("jobtitle", getQueryParam(mUserInfo.getTitle()));
        queryParams.put("lastname", getQueryParam(mUserInfo.getLastName()));
        queryParams.put("lockout", "false");
        queryParams.put("middlename", getQueryParam(mUserInfo.getMiddleName()));
        queryParams.put("passwordchange", "false");
        queryParams.put("phone", getQueryParam(mUserInfo.getPhone()));
        queryParams.put("rank", getQueryParam(mUserInfo.getRank()));
        queryParams.put("resetUserImage", "false");
        queryParams.put("roles", mRoles);
        queryParams.put("source", getQueryParam(mUserInfo.getSource()));
        queryParams.put("state", getQueryParam(mUserInfo.getState()));
        queryParams.put("title", getQueryParam(mUserInfo.getTitle()));
        // Only the parameter names are logged, so the token and personal values do not reach the
        // debug log.
        Log.d(LOG_TAG, "DEBUG " + queryParams.keySet().toString());

        return queryParams;
    }

    /**
     * Maps both a null field and the literal text "null" to an empty string, so a middle name
     * stored as "null" is sent as an empty middlename value.
     */
    private String getQueryParam(String param) {
        return param == null || param.equals("null") ? "" : param;
    }

    @Override
    protected Object parseResponse(String response) throws JSONException {
        return response;
    }

    @Override
    protected String getUrlPathAfterVersion() {
        return URL_PATH_AFTER_VERSION;
    }

    @Override
    protected void onPostExecute(GXPXplorerListener gxpXplorerListener, Object result) {
        // A result that is neither an Exception nor a String, or a null listener, produces no
        // callback.
        if (result instanceof Exception) {
            onPostExecute(gxpXplorerListener, (Exception) result);
        } else {
            if (gxpXplorerListener != null && result instanceof String) {
                gxpXplorerListener.onEditUser((String) result);
            }
        }
    }

}
