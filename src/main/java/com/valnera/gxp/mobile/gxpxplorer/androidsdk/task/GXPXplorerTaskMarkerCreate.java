/*
 * Creates a marker on "marker/create" from a token, a type, a name and a longitude, latitude and
 * elevation triple, all fixed at construction. buildQueryParams packs the point into one
 * location_wkt value. parseResponse reads the returned markers with JSONHelper and stamps each
 * with the on-scene who-am-i user id from SystemInfo. onPostExecute passes the set to
 * onCreateMarkers, or wraps a failure in MarkerCreateException.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.task;

import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.MarkerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.MarkerCreateException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.JSONHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class GXPXplorerTaskMarkerCreate extends GXPXplorerTask {

	private String mXplorerToken;
	private String mType;
	private String mMarkerName;
	/**
	 * Primitive doubles cannot be null, so only the token is checked before the parameters are
	 * built.
	 */
	private double mLocationLongitude;
	private double mLocationLatitude;
	private double mLocationElevation;

	private static final String LOG_TAG = GXPXplorerTaskMarkerCreate.class
			.getSimpleName();
	private static final String URL_PATH_AFTER_VERSION = "marker/create";

	public GXPXplorerTaskMarkerCreate(String xplorerToken, String type,
			double locationLong, double locationLat, double locationElev,
			String markerName) {
		mXplorerToken = xplorerToken;
		mType = type;
		mLocationLongitude = locationLong;
		mLocationLatitude = locationLat;
		mLocationElevation = locationElev;
		mMarkerName = markerName;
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
			// The three numbers are joined with an already encoded space, "%20", in longitude,
			// latitude, elevation order. For example, -122.5, 37.7 and 10.0 give
			// "-122.5%2037.7%2010.0".
			String pointResource = new StringBuffer()
					.append(Double.toString(mLocationLongitude)).append("%20")
					.append(Double.toString(mLocationLatitude)).append("%20")
					.append(Double.toString(mLocationElevation)).toString();
			params.put("ids", mXplorerToken);
			params.put("location_wkt", pointResource);
			params.put("type", mType);
			params.put("name", mMarkerName);
		}
		return params;
	}

	@Override
	protected Object parseResponse(String responseData) throws JSONException {
		@SuppressWarnings("unchecked")
		Set<MarkerInfo> markerInfos = (Set<MarkerInfo>) JSONHelper
				.parseMarkers(responseData);
		for (MarkerInfo markerInfo : markerInfos) {
			// The creator id comes from SystemInfo's static who-am-i value at parse time,
			// overwriting whatever creator the parsed marker carried.
			markerInfo.setCreatorUUID(SystemInfo.getOnSceneWhoAmIUserId());
		}
		return markerInfos;
	}

	@Override
	protected String getUrlPathAfterVersion() {
		return URL_PATH_AFTER_VERSION;
	}

	@Override
	protected void onPostExecute(GXPXplorerListener listener, Object data) {
		if (data instanceof Exception) {
			// Only the message of the original exception survives the wrap; its type and cause are
			// not passed on.
			onPostExecute(listener, new MarkerCreateException(((Exception) data)
					.getMessage()));
		} else if (listener != null && data instanceof Set<?>) {
			@SuppressWarnings("unchecked")
			Set<MarkerInfo> markers = (Set<MarkerInfo>) data;
			listener.onCreateMarkers(markers);
		}
	}

}
