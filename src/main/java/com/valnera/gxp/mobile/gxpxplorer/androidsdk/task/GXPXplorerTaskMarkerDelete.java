/*
 * Deletes one marker through "marker/delete", using a token and marker id given to the
 * constructor, and reports the markers the server returns. Unlike the other tasks, onPostExecute
 * here takes only the data and walks mListeners itself. It sends a Set of MarkerInfo to
 * onDeleteMarkers, and sends any exception, rewrapped as MarkerDeleteException, to the exception
 * overload.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.task;

import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.MarkerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.MarkerDeleteException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.JSONHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class GXPXplorerTaskMarkerDelete extends GXPXplorerTask {

	private String mXplorerToken;
	private String mMarkerId;

	private static final String LOG_TAG = GXPXplorerTaskMarkerDelete.class
			.getSimpleName();
	private static final String URL_PATH_AFTER_VERSION = "marker/delete";

	public GXPXplorerTaskMarkerDelete(String xplorerToken, String markerId) {
		mXplorerToken = xplorerToken;
		mMarkerId = markerId;
	}

	
	@Override
	public void onGetWhoAmI(UserWhoAmI responseInfo) {
		
	}
	
	@Override
	protected Map<String, String> buildQueryParams() {
		Map<String, String> params = new HashMap<String, String>();
		
		if(mXplorerToken == null){
			Log.e(LOG_TAG,"Access token not initialized");
		} else {
			params.put("ids", mXplorerToken);
			// markerid is added as given, so a null id becomes a null map value, which HashMap
			// accepts.
			params.put("markerid", mMarkerId);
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
	protected void onPostExecute(Object data) {
		for (GXPXplorerListener listener : mListeners) {
			// The exception is rewrapped once per listener, so each listener receives its own
			// MarkerDeleteException holding the same message.
			if (data instanceof Exception) {
				onPostExecute(listener,
						new MarkerDeleteException(
								((Exception) data).getMessage()));
			} else if (listener != null && data instanceof Set<?>) {
				@SuppressWarnings("unchecked")
				Set<MarkerInfo> markers = (Set<MarkerInfo>) data;
				listener.onDeleteMarkers(markers);
			}
		}
	}

}
