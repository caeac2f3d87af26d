/*
 * Starts a sync of one catalog's entities for one Xplorer token and returns the server's
 * SyncResponse to each listener. setXplorerToken and setCatalogId must be called before the query
 * is built. The dataset query parameters are optional and are added on top through
 * transferOptionalParams. parseResponse builds a SyncResponse from a JSON object body and lets
 * JSON errors propagate. onPostExecute passes a SyncResponse to onInitializeSync, or an Exception
 * to the failure overload.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.task;

import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.DatasetQueryParams;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SyncResponse;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.beanfactory.SyncResponseFactory;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.JSONHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Class used to initialize the synchronization of entities of Xplorer Web
 * Services
 *
 */
public class GXPXplorerTaskInitializeSync extends GXPXplorerTask {

    private static final String URL_PATH_AFTER_VERSION = "sync/initializeSync";
    
    private static final String LOG_TAG = "GXPXplorerTaskInitializeSync";

    private String mXplorerToken;
    private String mCatalogId;
    private DatasetQueryParams mDatasetQueryParams;

    /**
     * Method used to set the catalog identifier
     * 
     * @param catId Catalog identifier
     */
    public void setCatalogId(String catId) {
        mCatalogId = catId;
    }

    /**
     * Method used to set the dataset query parameters
     * 
     * @param dataParams Dataset query parameters
     */
    public void setDatasetQueryParams(DatasetQueryParams dataParams) {
        mDatasetQueryParams = dataParams;
    }

    /**
     * Method used to set the Xplorer token
     * 
     * @param xplorerToken Xplorer token
     */
    public void setXplorerToken(String xplorerToken) {
        mXplorerToken = xplorerToken;
    }

    @Override
    protected Map<String, String> buildQueryParams() {
        Map<String, String> params = new HashMap<String, String>();

        // The token is checked before the catalog id, so when both are missing only the token
        // error is logged. Either way the map stays empty, and no optional parameters are added.
        if (mXplorerToken == null) {
            Log.e(LOG_TAG, "GXP Xplorer token not initialized");
        } else if (mCatalogId == null) {
            Log.e(LOG_TAG, "Catalog id not initialized");
        } else {
            params.put("ids", mXplorerToken);
            params.put("resource", mCatalogId);

            transferOptionalParams(mDatasetQueryParams, params);
        }

        return params;
    }

    @Override
    protected String getUrlPathAfterVersion() {
        // This is a bare relative path with no version prefix.
        return URL_PATH_AFTER_VERSION;
    }

    @Override
    protected void onPostExecute(GXPXplorerListener listener, Object result) {
        if (result instanceof Exception) {
            onPostExecute(listener, (Exception) result);
        } else {
            // A null listener or a null result gets no callback.
            if (listener != null && result instanceof SyncResponse) {
                listener.onInitializeSync((SyncResponse) result);
            }
        }
    }

    @Override
    protected Object parseResponse(String content) throws JSONException {
        SyncResponse syncResponse = null;
        // The catch only rethrows, so a JSON error leaves this method as it was thrown. Null
        // content or a non-object top level returns null, which onPostExecute ignores.
        try {
            if (content != null) {
                Object result = JSONHelper.parseJSON(content);
                if (result instanceof JSONObject) {
                    JSONObject syncJsonObject = (JSONObject) result;

                    syncResponse =
                            SyncResponseFactory
                                    .build(syncJsonObject);

                }
            }
        } catch (JSONException e) {
            throw e;
        }
        return syncResponse;
    }

    @Override
    public void onGetWhoAmI(UserWhoAmI whoAmI) {
        
    }
}
