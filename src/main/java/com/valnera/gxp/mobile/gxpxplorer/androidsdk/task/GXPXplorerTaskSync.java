/*
 * Runs a sync request on "sync/sync" for one sync id and reports the result as a SyncResponse. The
 * instance starts empty, so setSyncId and setXplorerToken must be called before buildQueryParams
 * reads the fields. parseResponse builds the response from a top-level JSON object through
 * SyncResponseFactory, and onPostExecute forwards it to onSync.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.task;

import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SyncResponse;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.beanfactory.SyncResponseFactory;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.JSONHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GXPXplorerTaskSync extends GXPXplorerTask {

	private String mXplorerToken;
	private String mSyncId;

	private static final String LOG_TAG = GXPXplorerTaskSync.class
			.getSimpleName();
	private static final String URL_PATH_AFTER_VERSION = "sync/sync";

	public GXPXplorerTaskSync() {
		super();
	}

	@Override
	protected Map<String, String> buildQueryParams() {
		Map<String, String> params = new HashMap<String, String>();

		// Only the token is checked; a missing sync id is still put as a null value under syncID.
		if (mXplorerToken == null) {
			Log.e(LOG_TAG, "Xplorer token not initialized");
		} else {
			params.put("syncID", mSyncId);
			params.put("ids", mXplorerToken);
		}

		return params;
	}

	@Override
	protected void onPostExecute(GXPXplorerListener listener, Object data) {
		if (data instanceof Exception) {
			onPostExecute(listener, (Exception) data);
		} else if (listener != null && data instanceof SyncResponse) {
			SyncResponse syncResponse = (SyncResponse) data;
			listener.onSync(syncResponse);
		}
	}

	@Override
	protected Object parseResponse(String responseData) throws JSONException {
		SyncResponse syncResponse = null;
		if (responseData != null) {
			Object data = JSONHelper.parseJSON(responseData);
			// A null body, or one that is not a JSON object, leaves the result null, and
			// onPostExecute then calls no listener.
			if (data instanceof JSONObject) {
				syncResponse = SyncResponseFactory.build((JSONObject) data);
			}

		}
		return syncResponse;
	}

	public void setSyncId(String syncId) {
		this.mSyncId = syncId;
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
