/*
 * Requests the markers on the "marker/ovlist" path, optionally narrowed to one incident, and hands
 * the parsed set to listeners. The token and incident id come from the constructor, and
 * setXplorerToken can replace the token later; buildQueryParams reads both. parseResponse turns
 * the body into a Set of MarkerInfo through JSONHelper, and onPostExecute checks for that Set
 * before calling onGetMarkers.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.task;

import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.MarkerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.JSONHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class GXPXplorerTaskListMarkers extends GXPXplorerTask {

	private String mXplorerToken;

	private static final String LOG_TAG = GXPXplorerTaskListMarkers.class
			.getSimpleName();
	private static final String URL_PATH_AFTER_VERSION = "marker/ovlist";
	private String mIncidentId;

	public GXPXplorerTaskListMarkers(String xplorerToken, String incidentId) {
		mXplorerToken = xplorerToken;
		mIncidentId = incidentId;
	}

	public void setXplorerToken(String xplorerToken) {
		this.mXplorerToken = xplorerToken;
	}

	@Override
	protected Map<String, String> buildQueryParams() {
		Map<String, String> params = new HashMap<String, String>();
		
		// Without a token the map stays empty, so no incident filter is sent either.
		if(mXplorerToken == null){
			Log.e(LOG_TAG,"Access token not initialized");
		} else {
			params.put("ids", mXplorerToken);
			// The incident id is skipped when it is null, empty or the literal text "null". For
			// example, "42" is sent as incidentids=42, while "null" sends no filter.
			if(mIncidentId != null && mIncidentId.compareTo("null") != 0 && !mIncidentId.isEmpty()) {
				params.put("incidentids", mIncidentId);
			}
		}	
		return params;
	}

	@Override
	protected Object parseResponse(String responseData) throws JSONException {
		return JSONHelper.parseMarkers(responseData);
	}

	@Override
	protected String getUrlPathAfterVersion() {
		return URL_PATH_AFTER_VERSION;
	}

	@Override
	protected void onPostExecute(GXPXplorerListener listener, Object data) {
		// Exceptions go to the two-argument exception overload. Anything that is neither an
		// exception nor a Set is dropped without a callback.
		if (data instanceof Exception) {
			onPostExecute(listener, (Exception) data);
		} else if (listener != null && data instanceof Set<?>) {
			@SuppressWarnings("unchecked")
			Set<MarkerInfo> markers = (Set<MarkerInfo>) data;
			listener.onGetMarkers(markers);
		}
	}

	@Override
	public void onGetWhoAmI(UserWhoAmI responseInfo) {
		
	}

}
