/*
 * Converts marker JSON into a MarkerInfo bean and offers two standalone helpers for the marker's
 * text forms: one turns a space-separated "longitude latitude" string into an android Location,
 * the other parses a UTC timestamp into a Date. build reads only keys that are present, takes the
 * point and timestamp from a nested location object, and keeps just the first incident id. The
 * point and timestamp are stored on the bean as raw strings, which parsePoint and parseDate can
 * convert later.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.beanfactory;

import android.location.Location;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.MarkerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.JSONHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkerFactory {
	
	// JSON Keys
    private static final String JSON_KEY_MARKER_ID = "markerid";
    private static final String JSON_KEY_TYPE = "type";
    private static final String JSON_KEY_NAME = "name";
	private static final String JSON_KEY_DESCRIPTION = "description";
    private static final String JSON_KEY_INCIDENTS = "incidents";
	private static final String JSON_KEY_CREATED_BY = "createdby";
	private static final String JSON_KEY_LOCATION = "location";
	private static final String JSON_KEY_POINT = "point";
	/**
	 * Looked up inside the nested location object, not at the marker's top level.
	 */
	private static final String JSON_KEY_DATE_TIME_STAMP = "dateTimeStamp";
	private static final String JSON_KEY_ACTIVE = "active";
    private static final String JSON_KEY_USERS = "users";
    private static final String JSON_KEY_TEAMS = "teams";

	// TimeZone format
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	/**
	 * One formatter shared by every call; parseDate sets its zone to GMT before each parse.
	 */
	private static final SimpleDateFormat mDateFormatter = new SimpleDateFormat(DATE_FORMAT);
	
	/**
	 * The class's simple name, "MarkerFactory", becomes the provider label of each Location that
	 * parsePoint creates.
	 */
	private static final String LOCATION_PROVIDER = MarkerFactory.class.getSimpleName();


	/**
	 *
	 * Parses JSONObject to MarkerInfo bean
	 *
	 * @param markerjsonObject
	 * @return {@link MarkerInfo} Marker bean object
	 */
	public static MarkerInfo build(JSONObject markerjsonObject) throws JSONException {
		MarkerInfo markerInfo = new MarkerInfo();
		JSONObject locationJsonObject = null;
		if(markerjsonObject != null){
			if(markerjsonObject.has(JSON_KEY_MARKER_ID)){
				markerInfo.setmMarkerId(markerjsonObject.getString(JSON_KEY_MARKER_ID));
			}
			if(markerjsonObject.has(JSON_KEY_NAME)){
				markerInfo.setName(markerjsonObject.getString(JSON_KEY_NAME));
			}
			if(markerjsonObject.has(JSON_KEY_DESCRIPTION)){
				markerInfo.setDescription(markerjsonObject.getString(JSON_KEY_DESCRIPTION));
			}
			if(markerjsonObject.has(JSON_KEY_TYPE)){
				markerInfo.setType(markerjsonObject.getString(JSON_KEY_TYPE));
			}

			// Parsing Location Information
			if(markerjsonObject.has(JSON_KEY_LOCATION)){
				// getJSONObject throws JSONException when the location value is not an object, and
				// build passes that on to its caller.
				locationJsonObject = markerjsonObject.getJSONObject(JSON_KEY_LOCATION);

				if (locationJsonObject != null) {
					markerInfo.setLocationPoint(JSONHelper.getString(locationJsonObject, JSON_KEY_POINT));
				}
				
				if(locationJsonObject.has(JSON_KEY_DATE_TIME_STAMP)){
					// Kept as the raw timestamp string; parseDate can turn it into a Date when one
					// is needed.
					markerInfo.setCreatedOn(locationJsonObject.getString(JSON_KEY_DATE_TIME_STAMP));
				}
			}
			
			if(markerjsonObject.has(JSON_KEY_ACTIVE)){
				markerInfo.setIsActive(markerjsonObject.getBoolean(JSON_KEY_ACTIVE));
			}

			if(markerjsonObject.has(JSON_KEY_CREATED_BY)){
				markerInfo.setCreatorUUID(markerjsonObject.getString(JSON_KEY_CREATED_BY));
			}

            if (markerjsonObject.has(JSON_KEY_INCIDENTS)) {
                JSONArray jsonArray = markerjsonObject.getJSONArray(JSON_KEY_INCIDENTS);
                if (jsonArray != null && jsonArray.length() != 0) {
                    // Only the first entry is kept; later incident ids in the array are dropped,
                    // and an empty array leaves the id unset.
                    markerInfo.setIncidentId(jsonArray.getString(0)); // Single Incident Id
                }
            }
		}
		return markerInfo;
	}
	
	/**
	 * Expects longitude first, then latitude, separated by a space: "-77.03 38.89" gives longitude
	 * -77.03 and latitude 38.89. Null input, text without a space, or a number that fails to parse
	 * all yield null.
	 */
	public static Location parsePoint(String point) {
		Location location = null;
		
		if (point != null && point.contains(" ")) {
			String[] split = point.split(" ");
			try {
				Double lon = Double.parseDouble(split[0]);
				Double lat = Double.parseDouble(split[1]);
				
				location = new Location(LOCATION_PROVIDER);
				location.setLongitude(lon);
				location.setLatitude(lat);
			} catch (NumberFormatException ex) {
				// Ignore;
			}
			
		}
		return location;
	}
	
	/**
	 * Accepts only text matching DATE_FORMAT, whose trailing Z is a literal read as GMT; null,
	 * empty or unparseable input returns null instead of throwing.
	 */
	public static Date parseDate(String string) {
        Date date = null;

        if (string != null && string.length() > 0) {
        	try {
            	mDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            	date = mDateFormatter.parse(string);
        	} catch (ParseException ex) {
        		date = null;
        	}
    	}
    	return date;
    }
}
