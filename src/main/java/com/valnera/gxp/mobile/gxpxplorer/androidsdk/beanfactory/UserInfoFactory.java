/*
 * Turns user JSON into a list of UserInfo beans in one of two shapes, chosen by the opsview flag.
 * Without opsview the input is a single flat user object and the list holds exactly one bean. With
 * opsview the input holds a participants array, and each participant contributes incident, team
 * and track fields from its own level plus name and contact fields from a nested userDetails
 * object. The public static build creates a factory instance and dispatches to the matching
 * protected method.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.beanfactory;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoFactory {

    // JSON Keys
    private static final String JSON_KEY_USER_DETAILS= "userDetails";
    private static final String JSON_KEY_PARTICIPANTS = "participants";
    private static final String JSON_KEY_FIRST_NAME = "firstname";
    private static final String JSON_KEY_MIDDLE_NAME = "middlename";
    private static final String JSON_KEY_LAST_NAME = "lastname";
    private static final String JSON_KEY_TITLE = "title";
    private static final String JSON_KEY_SCREENNAME = "screenname";
    private static final String JSON_KEY_USER_ID = "userid";
    private static final String JSON_KEY_USER_UUID= "useruuid";
    private static final String JSON_KEY_JOB_TITLE= "jobtitle";
    private static final String JSON_KEY_ROLES= "roles";
    private static final String JSON_KEY_RANK= "rank";
    private static final String JSON_KEY_EMAIL= "email";
    private static final String JSON_KEY_PHONE= "phone";
    private static final String JSON_KEY_INCIDENT_NAME= "incidentName";
    private static final String JSON_KEY_TEAM_NAME= "teamName";
    private static final String JSON_KEY_TRACK_DESIGNATION= "trackDesignation";
    private static final String JSON_KEY_INCIDENT_ID = "incidentId";

    /**
     * Public no-argument constructor that build uses to reach the instance methods; the class has
     * no instance fields, so instances hold no state.
     */
    public UserInfoFactory() {

    }

    /**
     * Flat-object path: firstname and lastname are required, and getString throws JSONException
     * when either is missing, while every other key is optional. A null argument returns an empty
     * bean.
     */
    protected UserInfo noOpsviewSupportedBuild(JSONObject userinfoJsonObject) throws JSONException {
        UserInfo userInfo = new UserInfo();
        if (userinfoJsonObject != null) {
            userInfo.setFirstName(userinfoJsonObject.getString(JSON_KEY_FIRST_NAME));
            userInfo.setLastName(userinfoJsonObject.getString(JSON_KEY_LAST_NAME));
            if (userinfoJsonObject.has(JSON_KEY_MIDDLE_NAME)) {
                userInfo.setMiddleName(userinfoJsonObject.getString(JSON_KEY_MIDDLE_NAME));
            }
            if (userinfoJsonObject.has(JSON_KEY_SCREENNAME)) {
                userInfo.setScreenName(userinfoJsonObject.getString(JSON_KEY_SCREENNAME));
            }
            if (userinfoJsonObject.has(JSON_KEY_USER_ID)) {
                userInfo.setUserId(userinfoJsonObject.getString(JSON_KEY_USER_ID));
            }
            if (userinfoJsonObject.has(JSON_KEY_USER_UUID)) {
                userInfo.setUserUUID(userinfoJsonObject.getString(JSON_KEY_USER_UUID));
            }
            if (userinfoJsonObject.has(JSON_KEY_JOB_TITLE)) {
                // jobtitle and title both feed setTitle, and title is read afterwards, so it wins
                // when both are present: {"jobtitle":"Analyst","title":"Dr"} ends with title "Dr".
                userInfo.setTitle(userinfoJsonObject.getString(JSON_KEY_JOB_TITLE));
            }
            if (userinfoJsonObject.has(JSON_KEY_EMAIL)) {
                userInfo.setEmail(userinfoJsonObject.getString(JSON_KEY_EMAIL));
            }
            if (userinfoJsonObject.has(JSON_KEY_TITLE)) {
                userInfo.setTitle(userinfoJsonObject.getString(JSON_KEY_TITLE));
            }

            if (userinfoJsonObject.has(JSON_KEY_SCREENNAME)) {
                userInfo.setScreenName(userinfoJsonObject.getString(JSON_KEY_SCREENNAME));
            }
            if (userinfoJsonObject.has(JSON_KEY_RANK)) {
                userInfo.setRank(userinfoJsonObject.getString(JSON_KEY_RANK));
            }
            if (userinfoJsonObject.has(JSON_KEY_PHONE)) {
                userInfo.setPhone(userinfoJsonObject.getString(JSON_KEY_PHONE));
            }
        }
        return userInfo;
    }

    /**
     * Participants path: the object must be non-null and hold a participants array, or the first
     * lookup fails. An empty array yields an empty list, and the output keeps the array's order.
     */
    protected List<UserInfo> opsviewSupportedBuild(JSONObject userinfosJsonObject) throws JSONException {
        List<UserInfo> infos = new ArrayList<UserInfo>();
        JSONArray participants = userinfosJsonObject.getJSONArray(JSON_KEY_PARTICIPANTS);
        if (participants != null && participants.length() > 0) {
            for (int i = 0; i < participants.length(); i++) {
                UserInfo userInfo = new UserInfo();
                // Each element must be a JSON object for this cast to succeed.
                JSONObject participantsObject = (JSONObject) participants.get(i);
                if (participantsObject != null) {
                    if (participantsObject.has(JSON_KEY_INCIDENT_NAME)) {
                        userInfo.setIncidentName(participantsObject.getString(JSON_KEY_INCIDENT_NAME));
                    }
                    if (participantsObject.has(JSON_KEY_INCIDENT_ID)) {
                        userInfo.setIncidentId(participantsObject.getString(JSON_KEY_INCIDENT_ID));
                    }
                    if (participantsObject.has(JSON_KEY_TEAM_NAME)) {
                        userInfo.setTeamName(participantsObject.getString(JSON_KEY_TEAM_NAME));
                    }
                    if (participantsObject.has(JSON_KEY_TRACK_DESIGNATION)) {
                        userInfo.setTrackDesignation(participantsObject.getString(JSON_KEY_TRACK_DESIGNATION));
                    }
                    if (participantsObject.has(JSON_KEY_USER_UUID)) {
                        userInfo.setUserUUID(participantsObject.getString(JSON_KEY_USER_UUID));
                    }
                    // userDetails is required for every participant; getJSONObject throws
                    // JSONException when it is missing, which aborts the whole list.
                    JSONObject userDetailsObject =   participantsObject.getJSONObject(JSON_KEY_USER_DETAILS);
                    if(userDetailsObject != null){
                        // These setters do not collide with the participant-level ones, which set
                        // only the incident, team, track and UUID fields.
                        if (userDetailsObject.has(JSON_KEY_FIRST_NAME)) {
                            userInfo.setFirstName(userDetailsObject.getString(JSON_KEY_FIRST_NAME));
                        }
                        if (userDetailsObject.has(JSON_KEY_LAST_NAME)) {
                            userInfo.setLastName(userDetailsObject.getString(JSON_KEY_LAST_NAME));
                        }
                        if (userDetailsObject.has(JSON_KEY_TITLE)) {
                            userInfo.setTitle(userDetailsObject.getString(JSON_KEY_TITLE));
                        }
                        if (userDetailsObject.has(JSON_KEY_SCREENNAME)) {
                            userInfo.setScreenName(userDetailsObject.getString(JSON_KEY_SCREENNAME));
                        }
                        if (userDetailsObject.has(JSON_KEY_RANK)) {
                            userInfo.setRank(userDetailsObject.getString(JSON_KEY_RANK));
                        }
                        if (userDetailsObject.has(JSON_KEY_EMAIL)) {
                            userInfo.setEmail(userDetailsObject.getString(JSON_KEY_EMAIL));
                        }
                        if (userDetailsObject.has(JSON_KEY_PHONE)) {
                            userInfo.setPhone(userDetailsObject.getString(JSON_KEY_PHONE));
                        }
                    }
                    infos.add(userInfo);
                }
            }
        }
            return infos;
    }

    /**
     *
     * Parses JSONObject to UserInfo beans
     * @param userinfoJsonObject JSON object to parse
     * @param opsview true if opsview supported
     * @return list of {@link UserInfo} bean objects
     */
    public static List<UserInfo> build(JSONObject userinfoJsonObject, boolean opsview) throws JSONException {
        // A fresh instance is made for each call, so nothing is shared between calls.
        UserInfoFactory userInfoFactory = new UserInfoFactory();
        UserInfo userInfo = new UserInfo();
        List<UserInfo> userInfos = new ArrayList<UserInfo>();
        // true selects the participants shape, while false wraps the single flat bean in a
        // one-element list.
        if (opsview) {
          userInfos = userInfoFactory.opsviewSupportedBuild(userinfoJsonObject);
        } else {
            userInfos.add(userInfoFactory.noOpsviewSupportedBuild(userinfoJsonObject));
        }
        return userInfos;
    }
}
