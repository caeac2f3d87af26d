/*
 * Builds a SyncResponse from one page of a catalog sync reply. Three result arrays become the new,
 * modified and deleted dataset sets, and the sync id, more-pages flag and hit count are copied
 * across. New and modified entries are parsed by DatasetMetadataFactory.buildSubset, deleted ones
 * by buildDeleted. All six keys are read without has() checks, so a reply lacking any of them
 * makes build throw JSONException.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.beanfactory;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.DatasetMetadata;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SyncResponse;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Parses JSONObject to SyncResponse bean
 */
public class SyncResponseFactory {
	
	public static SyncResponse build(JSONObject syncResponseObject) throws JSONException {
		SyncResponse syncResponse = new SyncResponse();
		if(syncResponseObject != null){
			syncResponse.getNewDatasets().addAll(parseDatasets(syncResponseObject,"newResults"));
			syncResponse.getModifiedDatasets().addAll(parseDatasets(syncResponseObject,"modifiedResults"));
			syncResponse.getDeletedDatasets().addAll(parseDeletedDatasets(syncResponseObject,"deletedResults"));
			// Read after the arrays, so a missing syncId fails only once the sets are filled; the
			// exception still means no response is returned.
			syncResponse.setSyncId(syncResponseObject.getString("syncId"));
			syncResponse.setHasMoreCatalogItems(syncResponseObject.getBoolean("hasMore"));
			syncResponse.setHitCount(syncResponseObject.getInt("hitCount"));
		}
		return syncResponse;
	}
	
	private static Set<DatasetMetadata> parseDatasets(JSONObject syncResponseObject, String key) throws JSONException{
		// A HashSet, so entries that are equal under DatasetMetadata's equals and hashCode
		// collapse into one.
		Set<DatasetMetadata> results = new HashSet<DatasetMetadata>();
		JSONArray newResults=syncResponseObject.getJSONArray(key);
		if(newResults!=null){
			for(int catalog=0;catalog < newResults.length();catalog++){
				JSONObject metadata=newResults.getJSONObject(catalog);
				if(metadata!=null){
					results.add(DatasetMetadataFactory.buildSubset(metadata));
				}
			}
		}
		return results;
	}
	
	private static Set<DatasetMetadata> parseDeletedDatasets(JSONObject syncResponseObject, String key) throws JSONException {
		Set<DatasetMetadata> results = new HashSet<DatasetMetadata>();
		JSONArray deletedResults=syncResponseObject.getJSONArray(key);
		if(deletedResults!=null){
			for(int catalog=0;catalog < deletedResults.length();catalog++){
				JSONObject metadata=deletedResults.getJSONObject(catalog);
				if(metadata!=null){
					results.add(DatasetMetadataFactory.buildDeleted(metadata));
				}
			}
		}
		return results;
	}
}
