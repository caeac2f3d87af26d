/*
 * Reads a publish-for-download reply into a bean holding either a server error message or the
 * location of one file to download. When both errorCode and message are present, only the message
 * is kept. Otherwise the first entry of primaries supplies the file URI and relative path, and the
 * first entry of additionals is the fallback when no primary URI was set.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.beanfactory;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.PublishFileForDownloadResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishFileForDownloadResponseFactory {
	
	/**
	 * Copies fileUri and relativePath from the first element of the named array. An empty array
	 * leaves the response untouched, and getString throws JSONException if either key is missing.
	 */
	private static void loadResponse(PublishFileForDownloadResponse response,
			JSONObject publishresponses, String filekey) throws JSONException {
		JSONArray files = publishresponses.getJSONArray(filekey);
		if (files != null && files.length() > 0) {
			JSONObject primary = (JSONObject) files.get(0);
			if (primary != null) {
				response.setPrimaryFileUri(primary.getString("fileUri"));
				response.setPrimaryRelativePath(primary.getString("relativePath"));
			}
		}
	}
	
	public static PublishFileForDownloadResponse build(JSONObject publishfileforDownloadJsonObject)
			throws JSONException {
		PublishFileForDownloadResponse response = new PublishFileForDownloadResponse();
		if (publishfileforDownloadJsonObject != null) {
			// Error Message
			if (publishfileforDownloadJsonObject.has("errorCode")
					&& publishfileforDownloadJsonObject.has("message")) {
				response.setErrorMessage(publishfileforDownloadJsonObject.getString("message"));
			} else if (publishfileforDownloadJsonObject.has("primaries")) {
				loadResponse(response, publishfileforDownloadJsonObject,
						"primaries");
				// The fallback is taken only when primaries produced no URI, for example when its
				// array is empty.
				if (response.getPrimaryFileUri() == null && publishfileforDownloadJsonObject.has("additionals")) {
					loadResponse(response, publishfileforDownloadJsonObject,
							"additionals");
				}
			}
		}
		return response;
	}
}
