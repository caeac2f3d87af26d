/*
 * Builds a UserWhoAmI from the raw text of a who-am-I reply. The text is parsed through
 * JSONHelper, the user id and UUID are copied, and the roles value is read back as text and parsed
 * a second time as an array. Each complete role adds to two lookups: role id to role name, and
 * role name to its permissions string. Both lookups are stored on the bean after the loop, and
 * they are empty when no usable role was found.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.beanfactory;

import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.JSONHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses String of {@link JSONObject} to {@link UserWhoAmI} bean
 *
 */
public class UserWhoAmIFactory {
	/**
	 * Tag for the debug log line written when reading the roles array throws JSONException.
	 */
	private static final String LOG_TAG = UserWhoAmIFactory.class.getSimpleName();
	
	// JSON Keys
	private static final String JSON_KEY_USER_ID = "userid";
	private static final String JSON_KEY_USER_UUID= "useruuid";
	private static final String JSON_KEY_ROLES= "roles";
	private static final String JSON_KEY_ROLE_ID= "roleid";
	private static final String JSON_KEY_ROLE_NAME= "name";
	private static final String JSON_KEY_PERMISSIONS= "permissions";
	
	/**
	 * Parse String of {@link JSONObject} and store user's id, roles, and permissions in a
	 * {@link UserWhoAmI} bean
	 * 
	 * @param jsonObjectString for whoAmI
	 * @return {@link UserWhoAmI} containing appropriate information
	 * @throws JSONException if something goes wrong when executing this method
	 */
	public static UserWhoAmI build(String jsonObjectString) throws JSONException {
		UserWhoAmI userWhoAmI = new UserWhoAmI();
        // If the text does not parse to a JSON object, no setter is called and the bean is
        // returned as constructed.
        Object parsedObject = JSONHelper.parseJSON(jsonObjectString);
        if (parsedObject instanceof JSONObject) {
            JSONObject whoAmIJsonObject = (JSONObject) parsedObject;
            String userId = JSONHelper.getString(whoAmIJsonObject, JSON_KEY_USER_ID);
            userWhoAmI.setUserId(userId);
            String userUuid = JSONHelper.getString(whoAmIJsonObject, JSON_KEY_USER_UUID);
            userWhoAmI.setUserUUID(userUuid);
				
            // The roles array is fetched as a string and parsed separately by parseRolesArray; a
            // null string there leaves both maps empty.
            String rolesArrayString =   JSONHelper.getString(whoAmIJsonObject, JSON_KEY_ROLES);
            parseRolesArray(rolesArrayString, userWhoAmI);
        }
        return userWhoAmI;
	}

    /**
     * Keeps only roles that carry roleid, name and permissions, and skips the rest silently. For
     * [{"roleid":3,"name":"Admin","permissions":"read"}] the maps become {3:"Admin"} and
     * {"Admin":"read"}. Two roles with the same name keep the later permissions.
     */
    private static void parseRolesArray(String jsonArrayString, UserWhoAmI userWhoAmI) {
        HashMap<String, String> rolesToPermissionsMap = new HashMap<String, String>();
        HashMap<Integer, String> roleIdToRoleNamesMap = new HashMap<Integer, String>();
        if (jsonArrayString != null) {
            JSONArray jsonArray;
            try {
                jsonArray = (JSONArray) JSONHelper.parseJSON(jsonArrayString);
                if (jsonArray != null) {
                    String name;
                    int roleId;
                    String permissions;
                    JSONObject roleJsonObject;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        roleJsonObject = (JSONObject) jsonArray.get(i);
                        if (roleJsonObject != null && roleJsonObject.has(JSON_KEY_ROLE_ID)
                                && roleJsonObject.has(JSON_KEY_ROLE_NAME)
                                && roleJsonObject.has(JSON_KEY_PERMISSIONS)) {

                            name = roleJsonObject.getString(JSON_KEY_ROLE_NAME);
                            roleId = roleJsonObject.getInt(JSON_KEY_ROLE_ID);
                            roleIdToRoleNamesMap.put(roleId, name);

                            permissions = roleJsonObject.getString(JSON_KEY_PERMISSIONS);
                            rolesToPermissionsMap.put(name, permissions);
                        }
                    }
                }
            } catch (JSONException jsonException) {
                // A JSONException stops the loop but is only logged; roles read before it stay in
                // the maps, which are still stored below.
                Log.d(LOG_TAG, "Exception caught: " + jsonException.getMessage());
            }
        }
        // Also reached after a null string or a caught JSONException, so the bean then receives
        // empty or partly filled maps.
        userWhoAmI.setRolesToPermissionsMap(rolesToPermissionsMap);
        userWhoAmI.setRoleIdToRoleNamesMap(roleIdToRoleNamesMap);
    }
}
