/*
 * Asks "publishing/publish/http" to publish a dataset for HTTP download and returns the server's
 * answer as a PublishFileForDownloadResponse. The object is built empty, so setDatasetId and
 * setXplorerToken have to run before buildQueryParams reads the fields. parseResponse builds the
 * response from a top-level JSON object through PublishFileForDownloadResponseFactory, and
 * onPostExecute passes it to onPublishFileForDownload.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.task;

import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.PublishFileForDownloadResponse;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.beanfactory.PublishFileForDownloadResponseFactory;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.JSONHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GXPXplorerTaskPublishFileForDownload extends GXPXplorerTask {

	private String mDatasetId;
	private String mXplorerToken;

	private static final String LOG_TAG = GXPXplorerTaskPublishFileForDownload.class
			.getSimpleName();
	private static final String URL_PATH_AFTER_VERSION = "publishing/publish/http";

	public GXPXplorerTaskPublishFileForDownload() {
		super();
	}

	@Override
	protected Map<String, String> buildQueryParams() {
		Map<String, String> params = new HashMap<String, String>();

		// The dataset id is checked first, so when both values are missing only the dataset
		// message is logged. Either gap yields an empty map.
		if (mDatasetId == null) {
			Log.e(LOG_TAG, "Dataset id not initialized");
		} else {
			if (mXplorerToken == null) {
				Log.e(LOG_TAG, "Access token not initialized");
			} else {
				params.put("ids", mXplorerToken);
				// The dataset id travels under the name "resource", beside the token in "ids".
				params.put("resource", mDatasetId);
			}
		}

		return params;
	}

	@Override
	protected void onPostExecute(GXPXplorerListener listener, Object data) {
		if (data instanceof Exception) {
			onPostExecute(listener, (Exception) data);
		} else if (listener != null && data instanceof PublishFileForDownloadResponse) {
			PublishFileForDownloadResponse publishFileForDownloadResponse = (PublishFileForDownloadResponse) data;
			listener.onPublishFileForDownload(publishFileForDownloadResponse);
		}
	}

	@Override
	protected Object parseResponse(String responseData) throws JSONException {
		PublishFileForDownloadResponse publishFileForDownloadResponse = null;
		if (responseData != null) {
			Object data = JSONHelper.parseJSON(responseData);
			// A null body, or a body that parses to anything but a JSON object, yields null, which
			// onPostExecute ignores without calling the listener.
			if (data instanceof JSONObject) {
				publishFileForDownloadResponse = PublishFileForDownloadResponseFactory
						.build((JSONObject) data);
			}

		}
		return publishFileForDownloadResponse;
	}

	public void setDatasetId(String datasetId) {
		this.mDatasetId = datasetId;
	}

	public void setXplorerToken(String xplorerToken) {
		this.mXplorerToken = xplorerToken;
	}

	@Override
	protected String getUrlPathAfterVersion() {
		return URL_PATH_AFTER_VERSION;
	}

	@Override
	public void onGetWhoAmI(UserWhoAmI responseInfo) {
		
	}
}
