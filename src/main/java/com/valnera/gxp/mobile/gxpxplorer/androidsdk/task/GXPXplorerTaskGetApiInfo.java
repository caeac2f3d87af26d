/*
 * Fetches the server's API information with a GET to the unversioned "api/info" path and builds an
 * ApiInfo from the JSON object in the body. The base class puts only a "/" between the server URL
 * and this path, and the request has no query parameters. Exception results go through the base
 * class's token-retry handling, and an ApiInfo result goes to each listener's onGetApiInfo.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.task;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ApiInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.beanfactory.ApiInfoFactory;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements a specialized task to retrieve the API information
 * of the server.
 *
 */
public class GXPXplorerTaskGetApiInfo extends GXPXplorerTask {

    private static final String LOG_TAG = GXPXplorerTaskGetLocations.class.getSimpleName();
    private static final String URL_PATH_AFTER_VERSION = "api/info";

    @Override
    protected void onPostExecute(GXPXplorerListener listener, Object objectToReturn) {

        if (objectToReturn instanceof Exception) {
            this.onPostExecute(listener, (Exception) objectToReturn);
        } else if (listener != null) {
            if (objectToReturn instanceof ApiInfo) {
                listener.onGetApiInfo((ApiInfo) objectToReturn);
            }
        }
    }

    @Override
    protected Object parseResponse(String responseString) throws JSONException {
        ApiInfo apiInfo = null;
        // A body not wrapped in braces yields null, and onPostExecute then calls no listener
        // method.
        if ((responseString != null) && responseString.startsWith("{") && responseString.endsWith("}")) {
            JSONObject jsonObject = new JSONObject(responseString);
            apiInfo = ApiInfoFactory.build(jsonObject);
        }

        return apiInfo;
    }

    @Override
    protected Map<String, String> buildQueryParams() {

        return null;
    }

    @Override
    protected String getUrlPathAfterVersion() {

        return URL_PATH_AFTER_VERSION;
    }

    @Override
    public void onGetWhoAmI(UserWhoAmI userWhoAmI) {
    }
}
