/*
 * Builds a token/logout request: the constructor keeps the token, buildQueryParams sends it as the
 * "resource" parameter, and parseResponse returns null, so this task yields no parsed result from
 * the server's reply.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.task;

import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * This class is implementation of the async logout task.
 */
public class GXPXplorerTaskTokenLogout extends GXPXplorerTask {

    private static final String LOG_TAG = GXPXplorerTaskGetLocations.class.getSimpleName();

    private String mToken;

    private static final String URL_PATH_AFTER_VERSION = "token/logout";

    /**
     * GXPXplorerTaskTokenLogout constructor.
     *
     * @param token The GXP Xplorer token.
     */
    public GXPXplorerTaskTokenLogout(String token) {
        mToken = token;
    }

    @Override
    protected Map<String, String> buildQueryParams() {
        Map<String, String> queryParams = new HashMap();
        // A null token does not throw; it leaves the map empty, so the request carries no
        // parameters and only the error log records the problem.
        if (mToken == null) {
            Log.e(LOG_TAG, "Access token not initialized");
        } else {
            queryParams.put("resource", mToken);
        }
        return queryParams;
    }

    @Override
    protected Object parseResponse(String response) throws JSONException {
        return null; // not needed
    }

    @Override
    protected String getUrlPathAfterVersion() {
        return URL_PATH_AFTER_VERSION;
    }

    @Override
    public void onGetWhoAmI(UserWhoAmI response) {
    }

}
