/*
 * Builds GeolocatedPerson beans from JSON and post-processes lists of them for map display. build
 * picks one of two layouts based on a system flag. One reads a flat array of "long lat" points;
 * the other reads one last-location object whose point is wrapped as POINT(long lat). Both copy
 * optional profile fields only when present and parse timestamps with one static GMT formatter.
 * The static helpers then work on the built lists: they drop stale locations and people, mark ids
 * as hidden, and find the current user by UUID.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.beanfactory;

import android.location.Location;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeolocatedPersonFactory {

  private static final String JSON_KEY_USER_ID = "userId";

  private static final String JSON_KEY_USER_UUID = "useruuid";

  private static final String JSON_KEY_SCREEN_NAME = "screenName";

  private static final String JSON_KEY_ORGANIZATION = "group";

  private static final String JSON_KEY_FIRST_NAME = "firstname";

  private static final String JSON_KEY_LAST_NAME = "lastname";

  private static final String JSON_KEY_JOB_TITLE = "jobtitle";

  private static final String JSON_KEY_RESPONDER_TYPE = "responderType";

  private static final String JSON_KEY_INCIDENT_ID = "incidentid";

  private static final String JSON_KEY_INCIDENT_NAME = "incidentName";

  private static final String JSON_KEY_TEAM_ID = "teamid";

  private static final String JSON_KEY_TEAM_NAME = "teamName";

  private static final String JSON_KEY_TEAM_COLOR = "teamColor";

  private static final String JSON_KEY_LAST_LOCATIONS = "lastLocation";

  private static final String JSON_KEY_LOCATIONS = "pointLocationList";

  private static final String JSON_KEY_LOCATION_POINT = "point";

  private static final String JSON_KEY_LOCATION_DATE = "dateTimeStamp";

  /**
   * Coordinates are split on a single space, so the first token is longitude and the second
   * latitude in both layouts.
   */
  private static final String JSON_KEY_LOCATION_COORDS_DELIMITER = " ";

  private static final String JSON_KEY_LOCATION_HORIZ_ACCURACY = "horizontalAccuracy";

  /**
   * Timestamps carry no fraction of a second, unlike the dataset metadata format; a string in
   * another shape fails to parse and leaves the location time unset.
   */
  private static final String XPLORER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:sss'Z'";

  /**
   * LOCATION_PREFIX and LOCATON_SUFFIX are only used by the opsview layout, and are stripped by
   * length, not searched for.
   */
  private static final String LOCATION_PREFIX = "POINT(";

  private static final String LOCATON_SUFFIX = ")";

  /**
   * One formatter instance is shared by every call, and each build path sets its zone to GMT
   * before parsing, so parsed times are read as UTC.
   */
  private static final SimpleDateFormat mDateFormatter =
      new SimpleDateFormat(XPLORER_DATE_FORMAT);

  /**
   * Default no-op constructor
   */
  public GeolocatedPersonFactory() {
  }

  /**
   * Builds the GeolocatedPerson object from the JSON provided,
   * for use when Opsview is not supported.
   * @param obj the JSONObject with user data
   * @return the populated GeolocatedPerson object
   */
  protected GeolocatedPerson noOpsviewSupportedBuild(JSONObject obj) throws JSONException {
    // Null input returns an empty person instead of throwing.
    GeolocatedPerson gpObj = new GeolocatedPerson();
    // if passed no json, return an empty person
    if (obj != null) {
      // The class name serves as the provider string of every Location this path creates.
      String locationSource = GeolocatedPerson.class.getName();
      
      if(obj.has(JSON_KEY_USER_ID)) {
          gpObj.setUserId(obj.getString(JSON_KEY_USER_ID));
      }
      
      if(obj.has(JSON_KEY_USER_UUID)) {
          gpObj.setUserUUID(obj.getString(JSON_KEY_USER_UUID));
      }
      
      if(obj.has(JSON_KEY_SCREEN_NAME)) {
          gpObj.setScreenName(obj.getString(JSON_KEY_SCREEN_NAME));
      }
      
      if(obj.has(JSON_KEY_FIRST_NAME)) {
          gpObj.setFirstName(obj.getString(JSON_KEY_FIRST_NAME));
      }
      
      if(obj.has(JSON_KEY_LAST_NAME)) {
          gpObj.setLastName(obj.getString(JSON_KEY_LAST_NAME));
      }
      
      if(obj.has(JSON_KEY_JOB_TITLE)) {
          gpObj.setJobTitle(obj.getString(JSON_KEY_JOB_TITLE));
      }
      
      if(obj.has(JSON_KEY_ORGANIZATION)) {
          gpObj.setOrganizationName(obj.getString(JSON_KEY_ORGANIZATION));
      }
      
        
        // Process the locations
        mDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        // Unlike the profile fields, this key is not checked with has(), so with org.json a
        // missing or non-array value throws JSONException out of build.
        JSONArray locations = obj.getJSONArray(JSON_KEY_LOCATIONS);
        if(locations != null) {
            for(int x = 0; x < locations.length(); x++) {
                // Array entries that are not JSON objects are skipped silently.
                Object loc = locations.get(x);
                if(loc instanceof JSONObject) {
                    JSONObject location = (JSONObject) loc;
                    Location gpsLoc = new Location(locationSource);
                    String sDate = location.getString(JSON_KEY_LOCATION_DATE);
                    // A bad date is swallowed, so the location keeps its initial time and will be
                    // dropped by filterByAge for any realistic age.
                    try {
                        gpsLoc.setTime(mDateFormatter.parse(sDate).getTime());
                    } catch (ParseException e) {}
                    
                    // getLong drops any fraction of the accuracy, so 4.7 becomes 4 before it is
                    // passed to setAccuracy.
                    gpsLoc.setAccuracy(location.getLong(JSON_KEY_LOCATION_HORIZ_ACCURACY));
                    
                    
                    String locString = location.getString(JSON_KEY_LOCATION_POINT);
                    
                    // Here the point holds bare coordinates: "-77.03 38.89" gives longitude -77.03
                    // and latitude 38.89. A non-numeric or missing token throws out of build,
                    // unlike date errors.
                    String[] lLoc = locString.split(JSON_KEY_LOCATION_COORDS_DELIMITER);
                    
                    gpsLoc.setLongitude(Double.parseDouble(lLoc[0]));
                    gpsLoc.setLatitude(Double.parseDouble(lLoc[1]));
                    gpObj.addLocation(gpsLoc);
                }
            }
        }
    }
    
    return gpObj;
  }

  /**
   * Builds the GeolocatedPerson object from the JSON provided,
   * for use when Opsview is supported.
   * @param obj the JSONObject with user data
   * @return the populated GeolocatedPerson object
   */
  protected GeolocatedPerson opsviewSupportedBuild(JSONObject obj) throws JSONException {
    // This layout does not read the user id, only the UUID, and yields at most one location per
    // person.
    GeolocatedPerson gpObj = new GeolocatedPerson();
    
    if (obj != null) {
        
        String locationSource = GeolocatedPerson.class.getName();
        
        if(obj.has(JSON_KEY_USER_UUID)) {
            gpObj.setUserUUID(obj.getString(JSON_KEY_USER_UUID));
        }
        
        if(obj.has(JSON_KEY_SCREEN_NAME)) {
            gpObj.setScreenName(obj.getString(JSON_KEY_SCREEN_NAME));
        }
        
        if(obj.has(JSON_KEY_FIRST_NAME)) {
            gpObj.setFirstName(obj.getString(JSON_KEY_FIRST_NAME));
        }
        
        if(obj.has(JSON_KEY_LAST_NAME)) {
            gpObj.setLastName(obj.getString(JSON_KEY_LAST_NAME));
        }
        
        if(obj.has(JSON_KEY_JOB_TITLE)) {
            gpObj.setJobTitle(obj.getString(JSON_KEY_JOB_TITLE));
        }
        
        if(obj.has(JSON_KEY_RESPONDER_TYPE)) {
            gpObj.setResponderType(obj.getString(JSON_KEY_RESPONDER_TYPE));
        }
        
        if(obj.has(JSON_KEY_INCIDENT_ID)) {
            gpObj.setIncidentId(obj.getString(JSON_KEY_INCIDENT_ID));
        }
        
        if(obj.has(JSON_KEY_INCIDENT_NAME)) {
            gpObj.setIncidentName(obj.getString(JSON_KEY_INCIDENT_NAME));
        }
        
        if(obj.has(JSON_KEY_TEAM_ID)) {
            gpObj.setTeamId(obj.getString(JSON_KEY_TEAM_ID));
        }
        
        if(obj.has(JSON_KEY_TEAM_COLOR)) {
            gpObj.setTeamColor(obj.getString(JSON_KEY_TEAM_COLOR));
        }
        
        if(obj.has(JSON_KEY_TEAM_NAME)) {
            gpObj.setTeamName(obj.getString(JSON_KEY_TEAM_NAME));
        }
        
        mDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        // getJSONObject throws JSONException when the key is missing, so a person without a last
        // location fails the whole build.
        JSONObject locations = obj.getJSONObject(JSON_KEY_LAST_LOCATIONS);
        if(locations != null) {
            Location gpsLoc = new Location(locationSource);
            String sDate = locations.getString(JSON_KEY_LOCATION_DATE);
            try {
                gpsLoc.setTime(mDateFormatter.parse(sDate).getTime());
            } catch (ParseException e) {}
            
            gpsLoc.setAccuracy(locations.getLong(JSON_KEY_LOCATION_HORIZ_ACCURACY));
            
            String locString = locations.getString(JSON_KEY_LOCATION_POINT);
            
            // Format is POINT(long lat)
            String lLoc = locString.substring(LOCATION_PREFIX.length(), locString.length());
            // Traced example: "POINT(-77.03 38.89)" loses its six-character prefix to give "-77.03
            // 38.89)", then its one-character suffix to give "-77.03 38.89".
            lLoc = lLoc.substring(0, lLoc.length() - LOCATON_SUFFIX.length());
            
            
            String[] locInfo = lLoc.split(JSON_KEY_LOCATION_COORDS_DELIMITER);
            
            gpsLoc.setLongitude(Double.parseDouble(locInfo[0]));
            gpsLoc.setLatitude(Double.parseDouble(locInfo[1]));
            gpObj.addLocation(gpsLoc);
        }
    }


    return gpObj;

  }

  /**
   * Builds the GeolocatedPerson object from the JSON provided.
   * @param obj the JSONObject with user data
   * @return the populated GeolocatedPerson object
   */
  public static GeolocatedPerson build(JSONObject obj) throws JSONException {
    // A throwaway instance is made because the two layout builders are instance methods, though
    // they only use static state.
    GeolocatedPersonFactory gpf = new GeolocatedPersonFactory();
    
    return SystemInfo.isOpsviewSupported() ? gpf.opsviewSupportedBuild(obj)
        : gpf.noOpsviewSupportedBuild(obj);
  }
  
  /**
   * Filters a list of GeolocatedPerson by max age. Locations older than the
   * max age are removed, and persons left without any location are removed
   * from the list.
   * @param locations list of persons to filter
   * @param age the (positive) max age
   */
  public static void filterByAge(List<GeolocatedPerson> locations, long age) {
      // A null or empty list is left untouched.
      if(locations != null && !(locations.size() ==  0)) {
          // For example, with now at 1,000,000 ms and an age of 300,000 ms the cutoff is 700,000.
          // A location at 650,000 is removed, one at 720,000 is kept, and one at exactly 700,000
          // is kept.
          long cutoffMillis = System.currentTimeMillis() - age;
          List<GeolocatedPerson> delList = new ArrayList<GeolocatedPerson>();
          for(GeolocatedPerson person : locations) {
              List<Location> cLocs = person.getLocations();
              // Stale locations are gathered first and removed after the loop, because removing
              // while iterating the same list would throw ConcurrentModificationException.
              List<Location> deletions = new ArrayList<Location>();
              for(Location cLoc : cLocs) {
                  if(cLoc.getTime() < cutoffMillis) {
                      deletions.add(cLoc);
                  }
              }
              
              // Removal works on the list returned by getLocations, and the emptiness check below
              // depends on that same list.
              cLocs.removeAll(deletions);
              
              // People are removed in a second pass for the same reason, so the input list shrinks
              // in place.
              if(cLocs.isEmpty()) {
                  delList.add(person);
              }
          }
          
          locations.removeAll(delList);
      }
  }
  
  /**
   * Hides on the map every person whose user id or UUID matches one of the given ids
   * @param locations List of user locations
   * @param idsToHide List of ids to hide
   */
  public static void updateDisplayOnMapProperty(List<GeolocatedPerson> locations, List<String> idsToHide) {
      // Nothing happens unless both lists are non-null and non-empty.
      if(locations != null && locations.size() > 0 && idsToHide != null && idsToHide.size() > 0) {
          for(GeolocatedPerson person : locations) {
             String id = person.getUserId();
             String uuid = person.getUserUUID();
             for(String compId : idsToHide) {
                 // The match ignores case and can hit either the user id or the UUID. Flags are
                 // only ever set to "false", never reset, so people not in idsToHide keep their
                 // current value.
                 if(id != null && compId.equalsIgnoreCase(id)) {
                     person.setShowOnMap("false");
                 }
                 
                 if(uuid != null && compId.equalsIgnoreCase(uuid)) {
                     person.setShowOnMap("false");
                 }
             }
          }
      }
  }
  
  /**
   * Finds the current user in the list of persons
   * @param people List of persons
   * @return The matching person, or an empty person if not found
   */
  public static GeolocatedPerson getUserLocation(List<GeolocatedPerson> people) {
    // When no match is found, or the list is null or empty, a new empty person is returned rather
    // than null.
    GeolocatedPerson userLocation = new GeolocatedPerson();
    if (people != null && people.size() > 0) {
      String userUUID = "";
      String myUserUUID = SystemInfo.getOnSceneWhoAmIUserId();
      for (GeolocatedPerson person : people) {
        userUUID = person.getUserUUID();
        // Entries with an empty UUID never match. If the current user's id is empty, every entry
        // is skipped and the empty person is returned.
        if (myUserUUID.isEmpty() || userUUID.isEmpty()) {
          continue;
        }

        // The first person whose UUID equals the current user id exactly (case-sensitive) wins,
        // and the loop stops there.
        if (myUserUUID.equals(userUUID)) {
          userLocation = person;
          break;
        }
      }
    }

    return userLocation;
  }
}
