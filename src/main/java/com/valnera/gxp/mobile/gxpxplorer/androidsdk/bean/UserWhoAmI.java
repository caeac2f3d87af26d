package com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Parcelable holder for the current user's id, UUID, permission map and role map; the parcel form
 * is defined by writeToParcel and the Parcel constructor together.
 */
public class UserWhoAmI implements Parcelable {
  /**
   * User ID (aka screen name)
   */
  private String mUserId;

  /**
   * User UUID
   */
  private String mUserUUID;

  /**
   * Map of permissions (key is the permission name, value is the description)
   */
  private HashMap<String, String> mRolesToPermissionsMap;
  
  /**
   * Map of all roles (key is the role id, value is name of role)
   */
  private HashMap<Integer, String> mRoleIdToRoleNamesMap;

  /**
   * Constructor
   */
  public UserWhoAmI() {
    // Start with empty strings and empty maps so the getters and getFormattedRoles work before any
    // setter has run.
    mUserId = "";
    mUserUUID = "";
    mRolesToPermissionsMap = new HashMap<String, String>();
    mRoleIdToRoleNamesMap = new HashMap<Integer, String>();
  }

  /**
   * Setter for the user id
   * @param userId
   *          User id
   */
  public void setUserId(String userId) {
    mUserId = userId;
  }

  /**
   * Getter for the user id
   * @return User id. Empty string if not specified
   */
  public String getUserId() {
    return mUserId;
  }

  /**
   * Setter for the permissions to roles map
   * @param rolePermissionsMap
   *          The map of permissions, key is the permission name and value is the role name
   */
  public void setRolesToPermissionsMap(HashMap<String, String> rolePermissionsMap) {
    // Stores the caller's map by reference, so later changes the caller makes to that map show up
    // here.
    mRolesToPermissionsMap = rolePermissionsMap;
  }
  
  /**
   * Setter for the role ids to role names map
   * @param roles 
   *          The map of roles and their names, key is the role id and value is the role name
   */
  public void setRoleIdToRoleNamesMap(HashMap<Integer, String> roles) {
    mRoleIdToRoleNamesMap = roles;
  }

  /**
   * Getter for the userUUID
   * @return UUID UUID string. Empty string if not specified.
   */
  public String getUserUUID() {
    return mUserUUID;
  }

  /**
   * Setter for the user UUID
   * @param uuid
   *          UUID UUID string
   */
  public void setUserUUID(String uuid) {
    mUserUUID = uuid;
  }

  /**
   * Getter for the permissions to roles map
   * @return Permissions map (key is permission name and value is role name)
   */
  public HashMap<String, String> getRolesToPermissionsMap() {
    return mRolesToPermissionsMap;
  }
  
  /**
   * Getter for the role ids to role names map
   * @return Roles map (key is role id and value is role name)
   */
  public HashMap<Integer, String> getRolIdToRoleNamesMap() {
    return mRoleIdToRoleNamesMap;
  }
  
  /**
   * Returns the role ids as a comma separated string
   * @return Role ids separated by commas
   */
  public String getFormattedRoles() {
      // Order follows HashMap key iteration and is not fixed; keys 3 and 7 may give "3,7" or
      // "7,3". An empty map gives "".
      Set<Integer> rolesIntSet = mRoleIdToRoleNamesMap.keySet();
      StringBuilder roleBuilder = new StringBuilder();
      for(Integer i : rolesIntSet) {
          roleBuilder.append(i);
          roleBuilder.append(",");
      }
      if (roleBuilder.length() > 0) {
          // drop the trailing separator
          roleBuilder.deleteCharAt(roleBuilder.length() - 1);
      }
      return roleBuilder.toString();
  }

  /* (non-Javadoc)
   * @see android.os.Parcelable#describeContents()
   */
  @Override
  public int describeContents() {
    return 0;
  }

  /* (non-Javadoc)
   * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
   */
  @Override
  public void writeToParcel(Parcel dest, int arg1) {
    // Write order must match the read order in UserWhoAmI(Parcel): user id, permissions bundle,
    // role count, then one id/name pair per role.
    dest.writeString(mUserId);
    Bundle b = new Bundle();
    Set<Map.Entry<String, String>> rolesToPerms = mRolesToPermissionsMap.entrySet();
    for (Map.Entry<String, String> e : rolesToPerms) {
      b.putString(e.getKey(), e.getValue());
    }
    dest.writeBundle(b);
    int roleSize = mRoleIdToRoleNamesMap.size();
    // The count goes first so the reader knows how many id/name pairs follow.
    dest.writeInt(roleSize);
    for(Map.Entry<Integer, String> e : mRoleIdToRoleNamesMap.entrySet()) {
        dest.writeInt(e.getKey());
        dest.writeString(e.getValue());
    }
  }

  // this is used to regenerate your object. All Parcelables must have a CREATOR that implements
  // these two methods
  public static final Parcelable.Creator<UserWhoAmI> CREATOR =
      new Parcelable.Creator<UserWhoAmI>() {
        @Override
        public UserWhoAmI createFromParcel(Parcel in) {
          return new UserWhoAmI(in);
        }

        @Override
        public UserWhoAmI[] newArray(int size) {
          return new UserWhoAmI[size];
        }
      };

  /**
   * Constructor used for de-serialization
   * @param in
   *          Parcel
   */
  protected UserWhoAmI(Parcel in) {
    // Reads back in exactly the order writeToParcel wrote; reordering either side breaks the
    // other.
    mUserId = in.readString();
    Bundle b = in.readBundle();
    Set<String> keys = b.keySet();
    mRolesToPermissionsMap = new HashMap<String, String>();
    for (String s : keys) {
      mRolesToPermissionsMap.put(s, b.getString(s));
    }
    mRoleIdToRoleNamesMap = new HashMap<Integer, String>();
    // Loops over the count written by writeToParcel; a count of 0 leaves the role map empty.
    int roleSize = in.readInt();
    for(int i = 0; i < roleSize; i++) {
        int id = in.readInt();
        String name = in.readString();
        mRoleIdToRoleNamesMap.put(id, name);
    }
  }
}
