/*
 * Requests the active incidents for one Xplorer token and hands the parsed list to listeners. A
 * caller sets the token with setXplorerToken before the task builds its query. buildQueryParams
 * then sends the token as ids with status ACTIVE, and getUrlPathAfterVersion supplies the relative
 * incident search path. parseResponse turns the JSON incidents array into IncidentFactory objects,
 * and onPostExecute passes that list, or any Exception result, to each listener.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.task;

import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.beanfactory.IncidentFactory;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GXPXplorerTaskGetIncidents extends GXPXplorerTask {

    private static final String URL_PATH_AFTER_VERSION = "incident/search";

    private static final String LOG_TAG = GXPXplorerTaskGetLocations.class
            .getSimpleName();

    private String mXplorerToken;

    public void setXplorerToken(String mXplorerToken) {
        this.mXplorerToken = mXplorerToken;
    }

    @Override
    protected Map<String, String> buildQueryParams() {

        Map<String, String> params = new HashMap<String, String>();

        // Without a token, nothing is added to the map, so the request goes out with an empty map
        // after the error is logged.
        if (mXplorerToken == null) {
            Log.e(LOG_TAG, "Access token not initialized");
        } else {
            params.put("ids", mXplorerToken);
            params.put("status", "ACTIVE");
            params.put("api_key", "YOUR_API_KEY");
        }

        return params;
    }

    @Override
    protected String getUrlPathAfterVersion() {

        // Returns the bare relative path; no /api/v version prefix is added here.
        StringBuilder sb = new StringBuilder();
        sb.append(URL_PATH_AFTER_VERSION);

        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(GXPXplorerListener listener, Object result) {
        if (result instanceof Exception) {
            onPostExecute(listener, (Exception) result);
        } else {
            // A null listener, or a result that is neither an Exception nor a List, is ignored
            // without notice.
            if (listener != null && result instanceof List<?>) {
                listener.onGetIncidents((List) result);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object parseResponse(String content) throws JSONException {
        List incidents = new ArrayList<>();

        if (content != null) {
            try {
                Object result = JSONHelper.parseJSON(content);
                if (result instanceof JSONObject) {
                    JSONObject jsonIncidentResponse = (JSONObject) result;
                    // getJSONArray throws if incidents is missing or is not an array. The outer
                    // catch logs that, and the empty list is still returned.
                    JSONArray incidentArray = jsonIncidentResponse
                            .getJSONArray("incidents");

                    if (incidentArray != null) {
                        for (int i = 0; i < incidentArray.length(); i++) {
                            Object info = incidentArray.get(i);
                            // Elements that are not JSON objects are skipped. An element that
                            // IncidentFactory can't build is logged and skipped, so one bad
                            // incident does not drop the rest.
                            if (info instanceof JSONObject) {
                                JSONObject jsonGeolocatedPerson = (JSONObject) info;
                                try {

                                    incidents.add(IncidentFactory.build(jsonGeolocatedPerson));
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

        return incidents;
    }

    @Override
    public void onGetWhoAmI(UserWhoAmI whoAmI) {

    }
}
