/*
 * Fetches the system list from "orchestration/list-systems" with no query parameters and delivers
 * it as one SystemInfo. parseResponse builds that SystemInfo from a top-level JSON array through
 * SystemInfoFactory, and onPostExecute forwards it to onListSystems.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.task;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.beanfactory.SystemInfoFactory;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.JSONHelper;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class GXPXplorerTaskListSystems extends GXPXplorerTask {

	private static final String URL_PATH_AFTER_VERSION = "orchestration/list-systems";

	public GXPXplorerTaskListSystems() {
		super();
	}

	@Override
	protected void onPostExecute(GXPXplorerListener listener, Object data) {
		if (data instanceof Exception) {
			onPostExecute(listener, (Exception) data);
		} else if (listener != null && data instanceof SystemInfo) {
			SystemInfo systemInfo = (SystemInfo) data;
			listener.onListSystems(systemInfo);
		}
	}

	@Override
	protected Object parseResponse(String responseData) throws JSONException {
		SystemInfo systemInfo = null;
		// Only a JSON array is accepted; a null body, an object or anything else leaves systemInfo
		// null.
		if (responseData != null) {
			Object retVal = JSONHelper.parseJSON(responseData);
			if (retVal instanceof JSONArray) {
				systemInfo = SystemInfoFactory.build((JSONArray) retVal);
			}
		}
		return systemInfo;
	}

	@Override
	protected Map<String, String> buildQueryParams() {
		// Returning null rather than an empty map means this task supplies no parameters at all,
		// not even a token.
		return null;
	}

	@Override
	protected String getUrlPathAfterVersion() {
		return URL_PATH_AFTER_VERSION;
	}

	@Override
	public void onGetWhoAmI(UserWhoAmI responseInfo) {
		
	}

}
