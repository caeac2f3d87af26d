/*
 * Stores the list of users in OnSceneContentProvider's user info table and reads it back. Writes
 * take two steps: addUsersToContentValues queues one ContentValues per user in a static list, and
 * addAllUsers bulk-inserts that queue without emptying it. Only deleteUsers empties the queue, so
 * the order the code needs is deleteUsers, then queueing, then addAllUsers, which is the order
 * UsersMetadataPersister.onGetUsersInfo follows. getUsers rebuilds all six stored fields for every
 * row, while getUserInfo fetches only the names for one uuid.
 */
package com.valnera.gxp.mobile.onscene.dataaccess.rdbms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * UserInfo metadata accessor.
 */

public class UsersInfoMetadataAccessor {
    private static final String LOG_TAG = UsersInfoMetadataAccessor.class.getSimpleName();

    /**
     * Pending user rows shared by all callers; emptied only by deleteUsers.
     */
    private static List<ContentValues> mCVList = new ArrayList<ContentValues>();

    /**
     * convert UserInfo to content values and add to class list.
     * @param userInfo the UserInfo object containing user information.
     */
    public static void addUsersToContentValues(final UserInfo userInfo) {
        if (userInfo == null) {
            Log.e(LOG_TAG, "Cannot insert unserinfo record " + "for null user info");
            return;
        }

        // A user without a uuid is skipped, because uniqueId is the column getUserInfo looks rows
        // up by; e.g. an empty string is logged and not queued.
        if ((userInfo.getUserUUID() == null) || userInfo.getUserUUID().isEmpty()) {
            Log.e(LOG_TAG, "Cannot insert userinfo record " + "for user with no uuid");
            return;
        }

        ContentValues values = new ContentValues();
        values.put("uniqueId", userInfo.getUserUUID());
        values.put("firstname", userInfo.getFirstName());
        values.put("lastname", userInfo.getLastName());
        values.put("incidentId", userInfo.getIncidentId());
        values.put("incidentName", userInfo.getIncidentName());
        values.put("teamName", userInfo.getTeamName());

        //add these to the list
        mCVList.add(values);
    }

    /**
     * add the UserInfo records to database.
     * @param contentResolver
     */
    public static void addAllUsers(final ContentResolver contentResolver) {
        // Sends every queued row, including rows queued before an earlier addAllUsers call unless
        // deleteUsers has run since then.
        int rowsInserted = contentResolver.bulkInsert(OnSceneContentProvider.USER_INFO_URI,
                mCVList.toArray(new ContentValues[mCVList.size()]));
        Log.d(LOG_TAG, "Inserted " + rowsInserted + " records into userinfo table");
    }

    /**
     * delete all the UserInfo records from database.
     * @param contentResolver
     */
    public static void deleteUsers(final ContentResolver contentResolver) {
        if (contentResolver == null) {
            Log.e(LOG_TAG, "ContentResolver is null");
        } else {
            int rowsDeleted = contentResolver.delete(OnSceneContentProvider.USER_INFO_URI,
                    null, null);
            Log.d(LOG_TAG, "Deleted " + rowsDeleted + " rows from userinfo table");
        }
        // Runs even when the resolver is null, so the queue is always empty after this call.
        mCVList.clear();
    }

    /**
     * get the UserInfo records from database.
     * @param contentResolver
     */
    public static Set<UserInfo> getUsers(final ContentResolver contentResolver) {
        // Returned empty for a null resolver or cursor. As a HashSet, its iteration order does not
        // follow the query's sort order.
        Set<UserInfo> usersReturned = new HashSet<UserInfo>();
        if (contentResolver == null) {
            Log.e(LOG_TAG, "ContentResolver is null");
        } else {
            final String[] PROJECTION_ALL = {"*"};
            // Builds the ORDER BY text "uniqueId, firstname, lastname, incidentId, incidentName,
            // teamName", so rows sort by uniqueId first and the other columns break ties.
            final String SORTORDER_DEFAULT = String.format("%s, %s, %s, %s, %s, %s"
                    ,"uniqueId"
                    ,"firstname"
                    ,"lastname"
                    ,"incidentId"
                    ,"incidentName"
                    ,"teamName");
                    
            final Cursor userInfoCursor = contentResolver.query(OnSceneContentProvider.USER_INFO_URI,
                    PROJECTION_ALL, null, null,
                    SORTORDER_DEFAULT);

            if (userInfoCursor != null) {
                //different integers for each column in the table
                int ColUUID = userInfoCursor.getColumnIndex("uniqueId");
                int ColFirstName = userInfoCursor.getColumnIndex("firstname");
                int ColLastName = userInfoCursor.getColumnIndex("lastname");
                int ColIncidentId = userInfoCursor.getColumnIndex("incidentId");
                int ColIncidentName = userInfoCursor.getColumnIndex("incidentName");
                int ColTeamName = userInfoCursor.getColumnIndex("teamName");


                if (userInfoCursor.moveToFirst()) {

                    do {
                        //get the columns
                        String uuid = userInfoCursor.getString(ColUUID);
                        String firstName = userInfoCursor.getString(ColFirstName);
                        String lastName = userInfoCursor.getString(ColLastName);
                        String incidentId = userInfoCursor.getString(ColIncidentId);
                        String incidentName = userInfoCursor.getString(ColIncidentName);
                        String teamName = userInfoCursor.getString(ColTeamName);


                        // Each row becomes a new UserInfo with all six fields set.
                        UserInfo userInfo = new UserInfo();
                        userInfo.setUserUUID(uuid);
                        userInfo.setFirstName(firstName);
                        userInfo.setLastName(lastName);
                        userInfo.setIncidentId(incidentId);
                        userInfo.setIncidentName(incidentName);
                        userInfo.setTeamName(teamName);
                        usersReturned.add(userInfo);

                    } while (userInfoCursor.moveToNext());

                }
                userInfoCursor.close();
            }
        }
        return usersReturned;
    }
    
    /**
     * get the specific UserInfo row using UUID.
     * @param contentResolver
     * @param uuid
     */
    public static UserInfo getUserInfo(ContentResolver contentResolver, String uuid) {
        // Stays null for a null resolver, a null cursor or no matching row, so callers have to
        // check for null.
        UserInfo userInfo = null;
        if (contentResolver == null) {
            Log.e(LOG_TAG, "ContentResolver is null");
            return userInfo;
        } else {
            final String[] PROJECTION_ALL 
                                = {"firstname", "lastname"};
            final String SORTORDER_DEFAULT = String.format("%s, %s"
                    ,"firstname"
                    ,"lastname");
        
            String where = "uniqueId=?";
            final Cursor userInfoCursor = contentResolver.query(OnSceneContentProvider.USER_INFO_URI,
                    PROJECTION_ALL, where, new String[] { String.valueOf(uuid) },
                    SORTORDER_DEFAULT);

            if (userInfoCursor != null) {

                
                // An empty result is only logged; moveToFirst below then fails and null is
                // returned.
                if (userInfoCursor.getCount() ==0) {
                    Log.d(LOG_TAG, "USER NOT FOUND "+uuid);
                }
                
                //different integers for each column in the table
                int ColFirstName = userInfoCursor.getColumnIndex("firstname");
                int ColLastName = userInfoCursor.getColumnIndex("lastname");
                

                // only the first matching row is used
                if (userInfoCursor.moveToFirst()) {
                    //get the columns
                    String firstName = userInfoCursor.getString(ColFirstName);
                    String lastName = userInfoCursor.getString(ColLastName);
                    

                    // Only the names are filled in; the uuid and incident fields keep whatever a
                    // new UserInfo holds.
                    userInfo = new UserInfo();
                    userInfo.setFirstName(firstName);
                    userInfo.setLastName(lastName);

                }
                userInfoCursor.close();
            }
        }
        return userInfo;
    }
}
