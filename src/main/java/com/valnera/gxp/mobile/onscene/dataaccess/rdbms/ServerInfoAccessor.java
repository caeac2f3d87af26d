/*
 * Moves server records between ServerInfo objects and the server info table behind
 * OnSceneContentProvider, through a ContentResolver. Writes take two steps:
 * addServerInfoToContentValues queues one row in a static list shared by all callers, then
 * addServers bulk-inserts every queued row and empties the list. updateServerInfo does both steps
 * in one call. Reads ask for the seven columns from getProjectionForAllColumns and map each cursor
 * row with getServerInfo. The single-row lookups return a blank ServerInfo instead of null when
 * nothing matches or the resolver is null.
 */
package com.valnera.gxp.mobile.onscene.dataaccess.rdbms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.model.serverinfo.ServerInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * ServerInfo metadata accessor.
 */
public class ServerInfoAccessor {
    private static final String LOG_TAG = ServerInfoAccessor.class.getSimpleName();

    /**
     * Rows waiting for the next addServers call. Being static, rows queued by any caller go out
     * together, and both addServers and deleteAllServers empty it.
     */
    private static List<ContentValues> mCVList = new ArrayList<ContentValues>();

    /**
     * convert ServerInfo to content values and add to class list.
     * @param serverInfo the ServerInfo object containing server information.
     */
    public static void addServerInfoToContentValues(ServerInfo serverInfo) {
        // A null record is logged and dropped, so it never reaches the pending list.
        if (serverInfo == null) {
            Log.e(LOG_TAG, "Cannot insert server record " + "for null server info" );
            return;
        }

        ContentValues values = new ContentValues();

        values.put("uniqueId", serverInfo.getUniqueId());
        values.put("serverName", serverInfo.getServerName());
        values.put("serverURL", serverInfo.getServerURL());
        values.put("userName", serverInfo.getUserName());
        // The password column takes whatever getEncryptedPassword returns, and getServerInfo hands
        // it back through setEncryptedPassword, so a write and a read round-trip the same value.
        values.put("password", serverInfo.getEncryptedPassword());
        // Both flags go in as Boolean values; getServerInfo reads them back with getInt and treats
        // any nonzero value as true.
        values.put("isActiveServer", serverInfo.isActiveServer());
        values.put("isLoggedIn", serverInfo.isLoggedIn());

        // add these to the list
        mCVList.add(values);
    }

    /**
     * add the ServerInfo records to database.
     * @param contentResolver
     */
    public static void addServers(final ContentResolver contentResolver) {
        // Converts the whole pending list to an array for a single bulkInsert; an empty list gives
        // a zero-length array.
        int rowsInserted = contentResolver.bulkInsert(OnSceneContentProvider.SERVER_INFO_URI,
                mCVList.toArray(new ContentValues[mCVList.size()]));
        Log.d(LOG_TAG, "Inserted "+rowsInserted+" records into server info table");
        // Clearing after the insert keeps these rows from going out again with the next call.
        mCVList.clear();
    }

    /**
     * delete all the ServerInfo records from database.
     * @param contentResolver
     */
    public static void deleteAllServers(final ContentResolver contentResolver) {
        if (contentResolver == null) {
            Log.e(LOG_TAG, "ContentResolver is null");
        } else {
            int rowsDeleted = contentResolver.delete(OnSceneContentProvider.SERVER_INFO_URI, null, null);
            Log.d(LOG_TAG, "Deleted " + rowsDeleted + " rows from GXPServerInfo table");
        }
        // The pending list is emptied even when the resolver is null, so queued rows never outlive
        // a delete-all.
        mCVList.clear();
    }

    /**
     * delete the ServerInfo record with given uniqueId from database.
     * @param contentResolver
     * @param uniqueId
     */
    public static int deleteServer(ContentResolver contentResolver, String uniqueId) {
        int rowsDeleted = 0;
        // Only rows whose uniqueId equals the argument are removed; the value is bound as a
        // selection argument rather than pasted into the SQL text.
        rowsDeleted+= contentResolver.delete(OnSceneContentProvider.SERVER_INFO_URI,
                "uniqueId = ?", new String[] { uniqueId });
        return rowsDeleted;
    }


    /**
     * get the ServerInfo records from database.
     * @param contentResolver
     */
    public static List<ServerInfo> getServers(final ContentResolver contentResolver) {
        // Starts empty, so a null resolver or a null cursor yields an empty list rather than null.
        Vector<ServerInfo> serverInfoReturned = new Vector<ServerInfo>();
        if (contentResolver == null) {
            Log.e(LOG_TAG, "ContentResolver is null");
        } else {
            final Cursor serverInfoCursor = contentResolver.query(OnSceneContentProvider.SERVER_INFO_URI,
                    getProjectionForAllColumns(), null, null,
                    "serverName DESC");

            if (serverInfoCursor != null) {
                Log.d(LOG_TAG, "getServers extracted " + serverInfoCursor.getCount()
                        + " rows from GXPServerInfo table");

                if (serverInfoCursor.moveToFirst()) {
                    Log.d(LOG_TAG, "Extracted " + serverInfoCursor.getCount()
                            + " rows from GXPServerInfo table");

                    do {

                        ServerInfo serverInfo = getServerInfo(serverInfoCursor);
                        if (serverInfo != null) {
                            serverInfoReturned.add(serverInfo);
                        }

                    } while (serverInfoCursor.moveToNext());

                }
                // Closed after the loop, and also when moveToFirst found no rows.
                serverInfoCursor.close();
            }
        }
        return serverInfoReturned;
    }

    /**
     * get the ServerInfo record with given uniqueID.
     * @param contentResolver
     * @param uniqueId
     */
    public static ServerInfo getServerByUniqueId(ContentResolver contentResolver, String uniqueId) {
        // Default result: a blank ServerInfo, returned when the resolver or cursor is null or no
        // row has this uniqueId.
        ServerInfo serverByUniqueID = new ServerInfo();

        if (contentResolver == null) {
            Log.e(LOG_TAG, "ContentResolver is null");
        } else {
            final Cursor serverInfoCursor = contentResolver.query(OnSceneContentProvider.SERVER_INFO_URI,
                    getProjectionForAllColumns(),
                    "uniqueId = ?", new String[] { uniqueId },
                    null);

            if (serverInfoCursor != null) {
                Log.d(LOG_TAG, "Query by uniqueID " + serverInfoCursor.getCount());

                // Only the first matching row is mapped; any further rows with the same uniqueId
                // are ignored.
                if (serverInfoCursor.moveToFirst()) {
                    Log.d(LOG_TAG, "Extracted " + serverInfoCursor.getCount()
                            + " rows from GXPServerInfo table");

                    ServerInfo serverInfo = getServerInfo(serverInfoCursor);
                    if (serverInfo != null) {
                        serverByUniqueID = serverInfo;
                    }
                }
                serverInfoCursor.close();
            }
        }
        return serverByUniqueID;
    }

    /**
     * write the given ServerInfo record to the database.
     * @param contentResolver
     * @param serverInfo
     */
    public static void updateServerInfo(ContentResolver contentResolver, ServerInfo serverInfo) {
        // Queues this record behind anything already pending and then flushes the whole list, so
        // earlier queued rows go out in the same bulk insert. A null record is dropped by the
        // first call, but the flush still runs.
        addServerInfoToContentValues(serverInfo);
        addServers(contentResolver);
    }

    /**
     * get the active ServerInfo record from database.
     * @param contentResolver
     */
    public static ServerInfo getActiveServer(final ContentResolver contentResolver) {
        ServerInfo activeServer = new ServerInfo();

        if (contentResolver == null) {
            Log.e(LOG_TAG, "ContentResolver is null");
        } else {
            final Cursor serverInfoCursor = contentResolver.query(OnSceneContentProvider.SERVER_INFO_URI,
                    getProjectionForAllColumns(),
                    "isActiveServer = ?", new String[] { "1" },
                    null);

            if (serverInfoCursor != null) {
                Log.d(LOG_TAG, "Query for active server count returned " + serverInfoCursor.getCount());

                if (serverInfoCursor.moveToFirst()) {
                    Log.d(LOG_TAG, "Extracted " + serverInfoCursor.getCount()
                            + " rows from GXPServerInfo table");

                    ServerInfo serverInfo = getServerInfo(serverInfoCursor);
                    if (serverInfo != null) {
                        activeServer = serverInfo;
                    }
                }
                serverInfoCursor.close();
            }
        }
        return activeServer;
    }

    /**
     * create a ServerInfo object from the given cursor and return the ServerInfo.
     * @param serverInfoCursor
     * @return serverInfo
     */
    private static ServerInfo getServerInfo(final Cursor serverInfoCursor) {
        ServerInfo serverInfo = null;

        if (serverInfoCursor != null) {
            // Indexes are looked up by name on every call, so the cursor only has to contain these
            // columns, in any order.
            int uniqueIdColumnIndex = serverInfoCursor.getColumnIndex("uniqueId");
            int serverNameColumnIndex = serverInfoCursor.getColumnIndex("serverName");
            int serverURLColumnIndex = serverInfoCursor.getColumnIndex("serverURL");
            int userNameColumnIndex = serverInfoCursor.getColumnIndex("userName");
            int passwordColumnIndex = serverInfoCursor.getColumnIndex("password");
            int isActiveServerColumnIndex = serverInfoCursor.getColumnIndex("isActiveServer");
            int isLoggedInColumnIndex = serverInfoCursor.getColumnIndex("isLoggedIn");

            //if GXPServerInfo table changes, update here
            serverInfo = new ServerInfo();
             serverInfo.setServerName(serverInfoCursor.getString(serverNameColumnIndex));
            serverInfo.setServerURL(serverInfoCursor.getString(serverURLColumnIndex));
            serverInfo.setUserName(serverInfoCursor.getString(userNameColumnIndex));
            serverInfo.setEncryptedPassword(serverInfoCursor.getString(passwordColumnIndex));
            serverInfo.setUniqueId(serverInfoCursor.getString(uniqueIdColumnIndex));
            // A stored 1 gives true and a stored 0 gives false.
            serverInfo.setActiveServer(serverInfoCursor.getInt(isActiveServerColumnIndex)!=0);
            serverInfo.setLoggedIn(serverInfoCursor.getInt(isLoggedInColumnIndex)!=0);
        }
        return serverInfo;
    }


    /**
     * Convenience method that returns a projection of all columns in the table, prepared for the database query.
     * @return The array of all columns.
     */
    //if GXPServerInfo table changes, update here
    private static String[] getProjectionForAllColumns() {
        // These names must match the keys written in addServerInfoToContentValues and the names
        // read in getServerInfo.
        return new String[] {
                "uniqueId",
                "serverName",
                "serverURL",
                "userName",
                "password",
                "isActiveServer",
                "isLoggedIn",
        };

    }
}
