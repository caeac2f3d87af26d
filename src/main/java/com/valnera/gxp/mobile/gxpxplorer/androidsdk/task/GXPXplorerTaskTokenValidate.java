/*
 * Asks the server at token/validate whether a token holds for a catalog resource, and reduces the
 * JSON reply to a string. The constructor stores both values, buildQueryParams sends them as
 * "resource" and "ids", and parseResponse returns TOKEN_VALID, TOKEN_INVALID, or an empty string
 * when the reply fits neither.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.task;

import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.JSONHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is implementation of the async token validation task.
 */
public class GXPXplorerTaskTokenValidate extends GXPXplorerTask {

    private static final String LOG_TAG = GXPXplorerTaskGetLocations.class.getSimpleName();

    // Constants to represent GXP Xplorer response
    public static final String TOKEN_VALID = "VALID";
    public static final String TOKEN_INVALID = "INVALID";
    private String mTokenToValidate;
    private String mCatalogResourceID;

    private static final String URL_PATH_AFTER_VERSION = "token/validate";

    /**
     * GXPXplorerTaskTokenValidate constructor.
     *
     * @param tokenToValidate The GXP Xplorer token.
     * @param catalogResourceID The catalog resource ID.
     */
    public GXPXplorerTaskTokenValidate(String tokenToValidate, String catalogResourceID) {
        mTokenToValidate = tokenToValidate;
        mCatalogResourceID = catalogResourceID;
    }

    @Override
    protected Map<String, String> buildQueryParams() {
        Map<String, String> queryParams = new HashMap();
        // Only the token is checked; a null catalog ID is still put under "ids".
        if (mTokenToValidate == null) {
            Log.e(LOG_TAG, "Access token not initialized");
        } else {
            queryParams.put("resource", mTokenToValidate);
            queryParams.put("ids", mCatalogResourceID);
        }
        return queryParams;
    }

    @Override
    protected Object parseResponse(String response) throws JSONException {
        // The empty-string default is what comes back for a null response, for a reply that
        // parseJSON turns into an array or into null, and for an object with neither key.
        Object result = "";
        if (response != null) {
            Object json = JSONHelper.parseJSON(response);
            if (json instanceof JSONObject) {
                JSONObject rolesObject = (JSONObject)json;
                // errorCode is tested first, so {"errorCode":1,"principal":"x"} yields
                // TOKEN_INVALID, while {"principal":"x"} alone yields TOKEN_VALID.
                if (rolesObject.has("errorCode")) {
                    result = TOKEN_INVALID;
                } else if (rolesObject.has("principal")) {
                    result = TOKEN_VALID;
                }
            }
        }

        return result;
    }

    @Override
    protected String getUrlPathAfterVersion() {
        return URL_PATH_AFTER_VERSION;
    }

}
