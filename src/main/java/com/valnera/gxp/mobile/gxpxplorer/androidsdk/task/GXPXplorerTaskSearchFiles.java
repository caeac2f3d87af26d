/*
 * Pages through the catalog search on "catalog/search" for one resource, keeping only image, video
 * and document entries and returning them newest import first. Each instance asks for one page of
 * up to PAGE_SIZE rows, starting from the offset given to its constructor. parseResponse turns the
 * results array into FilesMetadata objects, records the total hit count and moves mOffset past the
 * rows received. onPostExecute then hands the list, the hit count and the new offset to
 * onGetFiles, so the caller can start the next page from there.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.task;

import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.FilesMetadata;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.beanfactory.FilesMetadataFactory;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GXPXplorerTaskSearchFiles extends GXPXplorerTask {
	private String mResourceId;
	private String mXplorerToken;

	private static final String LOG_TAG = GXPXplorerTaskSearchFiles.class
			.getSimpleName();
	private static final String URL_PATH_AFTER_VERSION = "catalog/search";
	/**
	 * The filter text is already percent-encoded, with %20 for each space, unlike the other values
	 * in this map.
	 */
	private static final String QUERY_FILTER = "tags:%20((IMAGE%20OR%20VIDEO%20OR%20DOCUMENT)%20AND%20NOT%20((MBTiles)%20OR%20('Image%20Support')))";
	/**
	 * The page size, sent as "limit"; the starting offset comes from the constructor.
	 */
	private static final int PAGE_SIZE = 1000;
	/**
	 * mOffset starts at the requested offset; after a parse it points at the first row of the next
	 * page.
	 */
	private int mOffset;
	private int mLimit;
	/**
	 * The total number of matches reported by the server, which can exceed the rows in one page.
	 */
	private int mHitCount;

	public GXPXplorerTaskSearchFiles(String resourceId, String xplorerToken, int offset) {
		mResourceId = resourceId;
		mXplorerToken = xplorerToken;
		mLimit = PAGE_SIZE;
		mOffset = offset;
	}

	@Override
	protected Map<String, String> buildQueryParams() {
		Map<String, String> params = new HashMap<String, String>();

		params.put("resource", mResourceId);
		params.put("ids", mXplorerToken);
		params.put("select", "*");
		params.put("query.filter", QUERY_FILTER);
		params.put("limit", new Integer(mLimit).toString());
		params.put("offset", new Integer(mOffset).toString());
        params.put("sort.attribute", "libraryImportDate");
        params.put("sort.order", "DESC");
		return params;
	}

	@Override
	protected void onPostExecute(GXPXplorerListener listener, Object data) {
		if (data instanceof Exception) {
			onPostExecute(listener, (Exception) data);
		} else if (listener != null && data instanceof List<?>) {
			@SuppressWarnings("unchecked")
			List<FilesMetadata> filesMetadataList = (List<FilesMetadata>) data;
			listener.onGetFiles(filesMetadataList, mHitCount, mOffset);
		}
	}

	@Override
	protected Object parseResponse(String responseData) throws JSONException {
		List<FilesMetadata> filesMetadataList = new ArrayList<FilesMetadata>();
		try{
			
			if (responseData != null) {
				Object data = JSONHelper.parseJSON(responseData);
				if (data instanceof JSONObject) {
					JSONObject jsonObject = (JSONObject) data;
					// A missing hitCount or results key throws here; it is logged and rethrown below,
					// so the 200 status comes back instead of a list and no listener is called.
					mHitCount = jsonObject.getInt("hitCount");
					JSONArray results = jsonObject
							.getJSONArray("results");

					if (results != null) {
						// For example, offset 1000 with 1000 rows returned moves mOffset to 2000,
						// and with 0 rows it stays at 1000. Rows that are not JSON objects still
						// advance the offset, even though they are not added to the list.
						mOffset += results.length();
						for (int i = 0; i < results.length(); i++) {
							Object jsonRev = results.get(i);
	
							if (jsonRev instanceof JSONObject) {
								FilesMetadata filesMetadata = FilesMetadataFactory
										.build((JSONObject) jsonRev);
	
								filesMetadataList.add(filesMetadata);
							}
	
						}
					}
				}
	
			}
		} catch (JSONException e){
			Log.e(LOG_TAG, e.toString());
			throw e;
		}

		return filesMetadataList;
	}

	@Override
	protected String getUrlPathAfterVersion() {
		
		return URL_PATH_AFTER_VERSION;
	}

	@Override
	public void onGetWhoAmI(UserWhoAmI responseInfo) {
		
	}
}
