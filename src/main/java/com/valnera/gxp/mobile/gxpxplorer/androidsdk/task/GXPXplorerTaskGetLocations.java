/*
 * Fetches the latest locations of users identified by Xplorer tokens and delivers them as a list
 * to listeners. Tokens are collected into a set through the add methods, so duplicates collapse,
 * and buildQueryParams joins them into one ids value. The SystemInfo opsview flag is read twice:
 * once to choose the endpoint and once in parseResponse to choose the JSON key, so both reads must
 * agree for the locations to be found. Each array element becomes a GeolocatedPersonFactory
 * object, and onPostExecute passes the list, or an Exception result, to each listener.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.task;

import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ApiInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.beanfactory.GeolocatedPersonFactory;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to get the locations requested by client
 *
 */
public class GXPXplorerTaskGetLocations extends GXPXplorerTask {

    private static final String URL_PATH_AFTER_VERSION = "user/getLastLocation";

    private static final String URL_PATH_AFTER_VERSION_OPSVIEW = "incident/getLocations";

    private static final String LOG_TAG = "GXPXplorerTaskGetLocations";

    /**
     * A HashSet keeps each token once and has no fixed order, so the ids in the query may come out
     * in a different order from the one in which tokens were added.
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
            // For tokens a and b, "[a, b]" becomes "a, b", so the ids are separated by a comma and
            // a space; an empty set gives an empty ids value.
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

        String urlPath = URL_PATH_AFTER_VERSION;
        // With opsview support, the incident locations endpoint replaces the last location one,
        // giving /api/v, then the current version, then /incident/getLocations.
        if (SystemInfo.isOpsviewSupported()) {
            urlPath = URL_PATH_AFTER_VERSION_OPSVIEW;
        }

        sb.append(urlPath);

        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(GXPXplorerListener listener, Object result) {

        if (result instanceof Exception) {
            onPostExecute(listener, (Exception) result);
        } else {
            // A result that is not a List, or a null listener, produces no callback.
            if (listener != null && result instanceof List<?>) {
                listener.onGetLocations((List) result);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object parseResponse(String content) throws JSONException {

        List lastLocations = new ArrayList();
        String locationKey = "participantLocations";
        // participantLocations matches the opsview endpoint and lastLocation the default one. If
        // the key does not match the body, getJSONArray throws and an empty list is returned.
        if (!SystemInfo.isOpsviewSupported()) {
            locationKey = "lastLocation";
        }
        if (content != null) {
            try {
                Object result = JSONHelper.parseJSON(content);
                if (result instanceof JSONObject) {
                    JSONObject jsonGeolocatedPersonList = (JSONObject) result;

                    JSONArray lastLocationArray =
                            jsonGeolocatedPersonList.getJSONArray(locationKey);

                    if (lastLocationArray != null) {
                        for (int i = 0; i < lastLocationArray.length(); i++) {
                            Object info = lastLocationArray.get(i);
                            if (info instanceof JSONObject) {
                                JSONObject jsonGeolocatedPerson = (JSONObject) info;
                                // A failing element is logged with its JSON and skipped, so the
                                // list holds only the entries the factory could build.
                                try {

                                    lastLocations.add(GeolocatedPersonFactory.build(jsonGeolocatedPerson));
                                } catch (JSONException jsonE) {
                                    Log.e(LOG_TAG, jsonE.toString() + " parsing "
                                            + jsonGeolocatedPerson);
                                }

                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.toString());
            }
        }

        return lastLocations;
    }

    @Override
    public void onGetWhoAmI(UserWhoAmI whoAmI) {

    }

}
