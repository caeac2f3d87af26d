/*
 * Requests the metadata of one dataset with a GET to the versioned "dataset/metadata" path,
 * passing the dataset id and token as query parameters, and builds a DatasetMetadata from the JSON
 * object in the answer. setDatasetId and setXplorerToken must both be called before the task runs.
 * Exception results go through the base class's token-retry handling, and a DatasetMetadata goes
 * to each listener's onGetDatasetMetadata.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.task;

import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.DatasetMetadata;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.beanfactory.DatasetMetadataFactory;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.JSONHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements a specialized task to retrieve the metadata
 * description of a dataset available in the currently selected system
 * (API instance) for the current user.
 *
 */
public class GXPXplorerTaskGetDatasetMetadata extends GXPXplorerTask {

    private static final String LOG_TAG = GXPXplorerTaskSync.class.getSimpleName();
    private static final String URL_PATH_AFTER_VERSION = "dataset/metadata";
    private String mDatasetId;
    private String mXplorerToken;

    @Override
    protected Map<String, String> buildQueryParams() {

        Map<String,String> queryParams = new HashMap<String, String>();

        // If either value is missing, only an error is logged and the request is still sent with
        // no parameters.
        if (mDatasetId == null) {
            Log.e(LOG_TAG, "Dataset id not initialized");
        } else if (mXplorerToken == null) {
            Log.e(LOG_TAG, "Access token not initialized");
        } else {
            // The "ids" parameter carries the token and "resource" carries the dataset id.
            queryParams.put("ids", mXplorerToken);
            queryParams.put("resource", mDatasetId);
        }

        return queryParams;
    }

    @Override
    protected void onPostExecute(GXPXplorerListener listener, Object objectToReturn) {

         if (objectToReturn instanceof Exception) {
             this.onPostExecute(listener, (Exception) objectToReturn);
         } else if (listener != null) {
             if (objectToReturn instanceof DatasetMetadata) {
                 listener.onGetDatasetMetadata((DatasetMetadata) objectToReturn);
             }
         }
    }

    @Override
    protected Object parseResponse(String responseString) throws JSONException {

        DatasetMetadata datasetMetadata = null;

        if (responseString != null) {
            // Any parsed value other than a JSONObject yields null, so no listener method is
            // called.
            Object jsonObject = JSONHelper.parseJSON(responseString);
            if (jsonObject instanceof JSONObject) {
                datasetMetadata = DatasetMetadataFactory.buildSubset((JSONObject) jsonObject);
            }
        }

        return datasetMetadata;
    }

    public void setDatasetId(String datasetId) {

        mDatasetId = datasetId;
    }

    public void setXplorerToken(String xplorerToken) {
        mXplorerToken = xplorerToken;
    }

    @Override
    protected String getUrlPathAfterVersion() {

        return URL_PATH_AFTER_VERSION;
    }

    @Override
    public void onGetWhoAmI(UserWhoAmI userWhoAmI) {
    }
}
