/*
 * Turns one incident JSON object into an Incident bean by copying each recognised key onto the
 * matching setter. A property stays unset whenever its key is absent. Plain strings are copied as
 * they stand, while the location text and the two timestamps are handed to DatasetMetadataFactory
 * helpers for conversion before being stored. A null argument is not an error: the caller gets
 * back a freshly constructed, empty Incident.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.beanfactory;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.Incident;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.JSONHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class IncidentFactory {
	// JSON Keys
	private static final String JSON_KEY_RESOURCE = "resource";
	private static final String JSON_KEY_INCIDENT_ID = "incidentId";
	private static final String JSON_KEY_NAME = "name";
	private static final String JSON_KEY_DESCRIPTION = "description";
	private static final String JSON_KEY_TYPE = "type";
	private static final String JSON_KEY_LOCATION = "location";
	private static final String JSON_KEY_CREATOR_UUID = "creatorUUID";
	private static final String JSON_KEY_CREATED_ON = "createdOn";
	private static final String JSON_KEY_ARCHIVED_ON = "archivedOn";
	private static final String JSON_KEY_ARCHIVER = "archiver";
	private static final String JSON_KEY_STATUS = "status";
	
	/**
	 *
	 * Parses JSONObject to Incident bean
	 *
	 * @param incidentJsonObject
	 * @return {@link Incident} Incident bean object
	 */
	public static Incident build(JSONObject incidentJsonObject) throws JSONException {
		// Created before the null check, so a null input still returns a bean, just with nothing
		// set.
		Incident incident = new Incident();
		if(incidentJsonObject != null){
			if(incidentJsonObject.has(JSON_KEY_INCIDENT_ID)){
				incident.setIncidentId(incidentJsonObject.getString(JSON_KEY_INCIDENT_ID));
			}
			if(incidentJsonObject.has(JSON_KEY_NAME)){
				incident.setName(incidentJsonObject.getString(JSON_KEY_NAME));
			}
			if(incidentJsonObject.has(JSON_KEY_DESCRIPTION)){
				incident.setDescription(incidentJsonObject.getString(JSON_KEY_DESCRIPTION));
			}
			if(incidentJsonObject.has(JSON_KEY_TYPE)){
				incident.setType(incidentJsonObject.getString(JSON_KEY_TYPE));
			}
			if(incidentJsonObject.has(JSON_KEY_LOCATION)){
				// The location value is read through JSONHelper.getString and passed to
				// DatasetMetadataFactory.parsePolygons, so the bean receives the converted spatial
				// coverage rather than the raw text.
				incident.setSpatialCoverage(DatasetMetadataFactory.parsePolygons(JSONHelper.getString(incidentJsonObject, JSON_KEY_LOCATION)));
			}
			if(incidentJsonObject.has(JSON_KEY_CREATOR_UUID)){
				incident.setCreatorUUID(incidentJsonObject.getString(JSON_KEY_CREATOR_UUID));
			}
			if(incidentJsonObject.has(JSON_KEY_CREATED_ON)){
				// Creation and archive times are converted by DatasetMetadataFactory.parseDate,
				// not by MarkerFactory.parseDate.
				incident.setCreatedOn(DatasetMetadataFactory.parseDate(incidentJsonObject.getString(JSON_KEY_CREATED_ON)));
			}
			if(incidentJsonObject.has(JSON_KEY_ARCHIVED_ON)){
				incident.setArchivedOn(DatasetMetadataFactory.parseDate(incidentJsonObject.getString(JSON_KEY_ARCHIVED_ON)));
			}
			if(incidentJsonObject.has(JSON_KEY_ARCHIVER)){
				incident.setArchiver(incidentJsonObject.getString(JSON_KEY_ARCHIVER ));
			}
			if(incidentJsonObject.has(JSON_KEY_STATUS)){
				incident.setStatus(incidentJsonObject.getString(JSON_KEY_STATUS ));
			}
			if(incidentJsonObject.has(JSON_KEY_RESOURCE)){
				incident.setResource(incidentJsonObject.getString(JSON_KEY_RESOURCE));
			}
		}
		return incident;
	}
}
