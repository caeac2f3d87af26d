/*
 * Sends the device's current location to "user/updateLocation" as a space-separated longitude,
 * latitude, altitude point. setXplorerToken and setLocation supply the values that
 * buildQueryParams reads. parseResponse returns the parsed JSON when the body parses, and the raw
 * text otherwise. onPostExecute reports an HTTPSResponseInfo to onSetLocation.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.task;

import android.location.Location;
import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.HTTPSResponseInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.JSONHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class GXPXplorerTaskSetLocation extends GXPXplorerTask {

	private String mXplorerToken;
	private Location mLocation;

	private static final String LOG_TAG = GXPXplorerTaskSetLocation.class
			.getSimpleName();
	private static final String URL_PATH_AFTER_VERSION = "user/updateLocation";

	public GXPXplorerTaskSetLocation() {
		super();
	}

	@Override
	protected Map<String, String> buildQueryParams() {
		Map<String, String> params = new HashMap<String, String>();
	
		// The token is added before any check, so it is sent even when the location is missing,
		// and it may be null.
		params.put("ids", mXplorerToken);
			
		if (mLocation == null) {
			Log.e(LOG_TAG, "Location not initialized");
		} else {
			// Plain spaces separate the values: longitude -122.5, latitude 37.7 and altitude 10.0
			// give "-122.5 37.7 10.0". Location.getAltitude returns 0.0 when the fix has no
			// altitude.
			String locationPoint = new StringBuffer().append(mLocation.getLongitude()).append(" ")
					.append(mLocation.getLatitude()).append(" ")
					.append(mLocation.getAltitude()).toString();
			params.put("point", locationPoint);
		}
		return params;
	}

	@Override
	protected void onPostExecute(GXPXplorerListener listener, Object data) {
		if (data instanceof Exception) {
			onPostExecute(listener, (Exception) data);
		} else if (listener != null && data instanceof HTTPSResponseInfo) {
			HTTPSResponseInfo responseInfo = (HTTPSResponseInfo) data;
			listener.onSetLocation(responseInfo);
		}
	}

	@Override
	protected Object parseResponse(String responseData) throws JSONException {
		Object responseInfo = responseData;
		if (responseData != null) {
			responseInfo = JSONHelper.parseJSON(responseData);
			// When JSONHelper returns null, the raw body is kept so the caller still gets the
			// text; a null body passes through as null.
			if (responseInfo == null){
				responseInfo = responseData;
			}
		}
		return responseInfo;
	}

	public void setLocation(Location location) {
		mLocation = location;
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
