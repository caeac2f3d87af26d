/*
 * Asks Xplorer who the owners of one or more Xplorer tokens are and gives the result to every
 * registered listener. Tokens are gathered in a set and joined into the ids parameter. The raw
 * response text goes to UserWhoAmIFactory without any JSON check here.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.task;

import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ApiInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.beanfactory.UserWhoAmIFactory;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Class used to get user who am i from their Xplorer tokens
 */
public class GXPXplorerTaskGetUserWhoAmI extends GXPXplorerTask {

    private static final String URL_PATH_AFTER_VERSION = "user/whoAmI";

    private static final String LOG_TAG = "GXPXplorerTaskGetUserWhoAmI";

    /**
     * Because this is a set, adding the same token twice sends it only once.
     */
    private Set<String> mXplorerTokens = new HashSet<String>();

    /**
     * Method used to add a Xplorer token
     *
     * @param xplorerToken Xplorer token
     */
    public void addXplorerToken(String xplorerToken) {
        mXplorerTokens.add(xplorerToken);
    }

    @Override
    protected Map<String, String> buildQueryParams() {

        Map<String, String> params = new HashMap<String, String>();

        if (mXplorerTokens == null) {
            Log.e(LOG_TAG, "Xplorer tokens not initialized");
        } else {
            // strip the brackets from the set's string form
            String xplorerTokens = mXplorerTokens.toString().substring(1);
            // Tokens a and b give "a, b", and no tokens give an empty ids value.
            xplorerTokens = xplorerTokens.substring(0, xplorerTokens.length() - 1);
            params.put("ids", xplorerTokens);
        }

        return params;
    }

    @Override
    protected String getUrlPathAfterVersion() {

        StringBuilder sb = new StringBuilder();
        sb.append("/api/v");
        sb.append(ApiInfo.getCurrentVersion());
        sb.append("/");
        sb.append(URL_PATH_AFTER_VERSION);

        return sb.toString();
    }

    @Override
    protected void onPostExecute(Object result) {

        // Only a UserWhoAmI result with at least one listener produces callbacks; a null result or
        // an Exception is dropped without notice.
        if (result instanceof UserWhoAmI && !mListeners.isEmpty()) {
            for (GXPXplorerListener listener : mListeners) {
                listener.onGetWhoAmI((UserWhoAmI) result);
            }
        }
    }

    @Override
    protected Object parseResponse(String content) throws JSONException {
        UserWhoAmI userWhoAmI = null;
        // Null content yields null, which onPostExecute then ignores.
        if (content != null) {
            userWhoAmI = UserWhoAmIFactory.build(content);
        }

        return userWhoAmI;
    }

    @Override
    public void onGetWhoAmI(UserWhoAmI whoAmI) {

    }

}
