/*
 * Reads and writes incident metadata rows in the incident info table through a ContentResolver
 * pointed at OnSceneContentProvider.INCIDENT_INFO_URI, converting between cursor rows and
 * IncidentInfo objects. All methods are static and share no state other than the log tag, so each
 * call builds its own query or ContentValues. The database id links the calls: insertIncidentInfo
 * and getIncidentInfoId store it on the IncidentInfo, and updateIncidentInfo will not run until
 * that id is non-zero. The set-returning reads give an empty set, and getIncident gives null, when
 * nothing is found or the resolver is null.
 */
package com.valnera.gxp.mobile.onscene.dataaccess.rdbms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Accesses incident metadata in the database.
 */
public class IncidentMetadataAccessor {
    private static final String LOG_TAG = IncidentMetadataAccessor.class.getSimpleName();
    /**
     * Deletes all incident info records.
     * @param contentResolver the resolver for the content provider
     * @return the number of deleted rows, or 0 if the resolver is null
     */
    public static int deleteIncidentInfo( ContentResolver contentResolver ) {
        // Stays 0 when the resolver is null, so the return value alone does not tell a missing
        // resolver apart from an empty table.
        int deleteCount = 0;
        if (contentResolver == null) {
            Log.e(LOG_TAG, "ContentResolver is null");
        }
        else {
            // Delete all GXPIncidentInfo records.
            final Uri uri = OnSceneContentProvider.INCIDENT_INFO_URI;
            // Null selection and selection arguments ask the provider to delete every row of the
            // table.
            deleteCount = contentResolver.delete(uri, null, null);
        }
        return deleteCount;
    }


    /**
     * Deletes all incident info records.
     * @param contentResolver the resolver for the content provider
     */
    public static void deleteIncidents( ContentResolver contentResolver ) {
        if (contentResolver == null) {
            Log.e(LOG_TAG, "ContentResolver is null");
        }
        else {
            // Delete all GXPIncidentInfo records.
            final Uri uri = OnSceneContentProvider.INCIDENT_INFO_URI;
            // Same whole-table delete as deleteIncidentInfo, but the count is only logged, not
            // returned.
            int deleteCount = contentResolver.delete(uri, null, null);
            Log.d(LOG_TAG, "Deleted " + deleteCount + " rows from " + "incident info table");
        }
    }


    /**
     * Returns the database id for the specified IncidentDetail, or 0 if there isn't one.
     * @param contentResolver the resolver for the content provider
     * @param incidentDetail the incident detail to get infoid for
     * @return the database id for the specified IncidentDetail, or 0 if there isn't one.
     */
    public static int getIncidentInfoId(ContentResolver contentResolver, IncidentInfo incidentDetail) {
        // Both guards return 0 without touching the IncidentInfo, unlike a query that finds
        // nothing, which writes 0 into it below.
        if (contentResolver == null) {
            Log.e(LOG_TAG, "ContentResolver is null");
            return 0;
        }
        if (incidentDetail == null) {
            Log.e(LOG_TAG, "IncidentDetail is null");
            return 0;
        }
        Uri uri = OnSceneContentProvider.INCIDENT_INFO_URI;
        // Only the id column is requested, so column index 0 in the cursor is _incidentInfoId.
        final String[] projection = new String[]{
            "_incidentInfoId"
        };

        final String where = "AND " + "filename" + " = ? ";
        // The incident's name is the value matched, since names are stored in the filename column.
        final String[] selectionArgs = new String[]{incidentDetail.getName()};
        final Cursor cursor =  contentResolver.query(uri, projection, where,
                 selectionArgs, null);
        // 0 is the no-match value, which updateIncidentInfo treats as having no database id.
        int infoId = 0;
        if (cursor != null ) {
            if (cursor.moveToFirst()) {
                // Each row overwrites infoId, so when several rows share a name the last row the
                // cursor returns wins; for example ids 4 then 9 give 9.
                do {
                    final int incidentId = cursor.getInt(0); //_incidentInfoId
                    infoId = incidentId;
                } while (cursor.moveToNext());
            }
            // Closed on every non-null path; a null cursor leaves infoId at 0.
            cursor.close();
        }
        // The result is written back even when it is 0, replacing any id the object held before.
        incidentDetail.setIncidentInfoId(infoId);
        return infoId;
    }


    /**
     * Inserts the specified incident into the database.
     * @param contentResolver the resolver for the content provider
     * @param incidentDetail the incident detail to insert
     * @return true for success of insert, false otherwise
     */
    public static boolean insertIncidentInfo(ContentResolver contentResolver, IncidentInfo incidentDetail) {
        // The guards reject a null incident or a null or empty name; each rejection is logged and
        // falls through to return false.
        if (incidentDetail == null) {
            Log.e(LOG_TAG, "Cannot insert GXPIncidentInfo record for null incident");
        }
        else if ((incidentDetail.getName() == null) || (incidentDetail.getName().isEmpty())) {
            Log.e(LOG_TAG, "Cannot insert GXPIncidentInfo record for incident with no name");
        }
        else {
            Uri uri = OnSceneContentProvider.INCIDENT_INFO_URI;
            ContentValues cv = new ContentValues();

            // Insert the row into the database
            // The database will automatically assign an "_id" field.
            cv.put("uniqueId", incidentDetail.getUniqueId());
            cv.put("filename", incidentDetail.getName());
            cv.put("dateTimeCreated", incidentDetail.getDateTimeCreated());
            cv.put("incidentIsSelected", incidentDetail.getIncidentIsSelected());
            // Unlike updateIncidentInfo, the insert also writes tags, description and createdBy.
            cv.put("tags", incidentDetail.getTags());
            cv.put("description", incidentDetail.getDescription());
            cv.put("createdBy", incidentDetail.getCreatorUniqueID());
            String spatialCoverage = incidentDetail.getSpatialCoverage();
            // When null, the key is left out of the row entirely, so no value is sent for
            // spatialCoverage and the provider decides what the column holds.
            if (spatialCoverage != null) {
                cv.put("spatialCoverage", spatialCoverage);
            }
            // A null Uri from insert is treated as failure and logged below.
            Uri newUri = contentResolver.insert(uri, cv);

            if (newUri != null ) {
                // Set the id of the inserted record.
                String uriString = newUri.toString();
                // The new row id is taken from the last path segment of the returned Uri; for
                // example a Uri ending in /17 yields 17. A non-numeric last segment makes
                // Integer.parseInt throw NumberFormatException.
                int lastForwardSlash = uriString.lastIndexOf("/");
                int id = Integer.parseInt(uriString.substring(lastForwardSlash+1));
                // Storing the id lets updateIncidentInfo later address this row by
                // _incidentInfoId.
                incidentDetail.setIncidentInfoId(id);
                return true;
            }
            else {
                Log.e(LOG_TAG, "Failed to insert GXPIncidentInfo record for " + incidentDetail.getName());
            }
        }
        return false;
    }


    /**
     * Method to get incident from the db table under given incidentId
     * @param contentResolver
     * @return Incident having given incidentId
     */
    public static IncidentInfo getIncident(ContentResolver contentResolver, String incidentId) {
        // Null is returned both for a null resolver and when no row matches the given uniqueId.
        if (contentResolver == null) {
            Log.e(LOG_TAG, "ContentResolver is null");
            return null;
        }

        IncidentInfo incidentInfo = null;

        Uri uri = OnSceneContentProvider.INCIDENT_INFO_URI;

        String selection = "uniqueId" + " = ?";
        // String.valueOf turns a null incidentId into the text "null", so a null id is matched
        // against that literal rather than raising an exception.
        String[] selectionArgs = new String[]{String.valueOf(incidentId)};
        // The projection "*" fetches every column, and the last argument is the sort order, so
        // rows are ordered by filename first and then by the other listed columns in turn.
        final Cursor cursor =  contentResolver.query(uri, new String[]{"*"}, selection, selectionArgs,
                String.format("%s, %s, %s, %s, %s, %s, %s",
                        "filename",
                        "dateTimeCreated",
                        "uniqueId",
                        "spatialCoverage",
                        "createdBy",
                        "tags",
                        "description"
                )
        );
        if (cursor != null ) {
            // Indexes are looked up by name because the projection is "*" and this query fixes no
            // column positions.
            int nameColumnIndex = cursor.getColumnIndex("filename");
            int createdDateTimeColumnIndex =  cursor.getColumnIndex("dateTimeCreated");
            int uniqueIdColumnIndex =  cursor.getColumnIndex("uniqueId");
            int spatialColumnIndex = cursor.getColumnIndex("spatialCoverage");
            int createdByColumnIndex = cursor.getColumnIndex("createdBy");
            int tagsColumnIndex = cursor.getColumnIndex("tags");
            int descriptionColumnIndex = cursor.getColumnIndex("description");

            final int rowCount = cursor.getCount();
            // Only the first row is read; if several rows share a uniqueId, the one that sorts
            // first by filename is returned.
            if (cursor.moveToFirst()) {
                final String name = cursor.getString(nameColumnIndex);
                final String createdDateTime = cursor.getString(createdDateTimeColumnIndex);
                final String uniqueId = cursor.getString(uniqueIdColumnIndex);
                final String spatialCoverage = cursor.getString(spatialColumnIndex);
                final String creatorUniqueID = cursor.getString(createdByColumnIndex);
                final String tags = cursor.getString(tagsColumnIndex);
                final String description = cursor.getString(descriptionColumnIndex);

                // Only these seven fields are filled; the database id and incidentIsSelected are
                // not read from the row.
                incidentInfo = new IncidentInfo();
                incidentInfo.setDateTimeCreated(createdDateTime);
                incidentInfo.setName(name);
                incidentInfo.setSpatialCoverage(spatialCoverage);
                incidentInfo.setUniqueId(uniqueId);
                incidentInfo.setCreatorUniqueID(creatorUniqueID);
                incidentInfo.setTags(tags);
                incidentInfo.setDescription(description);
            }
            cursor.close();
        }
        return incidentInfo;
    }


    /**
     * Updates the specified incident in the database.
     * @param contentResolver the resolver for the content provider
     * @param incidentDetail the incident detail to update
     * @return true for success of update, false otherwise
     */
    public static boolean updateIncidentInfo(ContentResolver contentResolver, IncidentInfo incidentDetail) {
        // Starts false so every rejected or failed path returns false without further assignment.
        boolean updateSucceeded = false;
        if (incidentDetail == null) {
            Log.e(LOG_TAG, "Cannot insert GXPIncidentInfo record for null incident");
        } else if (incidentDetail.getIncidentInfoId() == 0) {
            Log.e(LOG_TAG, "Cannot update GXPIncidentInfo record for incident with no database id");
        } else {
            Uri uri = OnSceneContentProvider.INCIDENT_INFO_URI;
            ContentValues cv = new ContentValues();

            // Only uniqueId, filename, dateTimeCreated, incidentIsSelected and, when non-null,
            // spatialCoverage are written; tags, description and createdBy keep their stored
            // values.
            cv.put("uniqueId", incidentDetail.getUniqueId());
            cv.put("filename", incidentDetail.getName());
            cv.put("dateTimeCreated", incidentDetail.getDateTimeCreated());
            cv.put("incidentIsSelected", incidentDetail.getIncidentIsSelected());
            String spatialCoverage = incidentDetail.getSpatialCoverage();
            if (spatialCoverage != null) {
                cv.put("spatialCoverage", spatialCoverage);
            }
            // The row is addressed by its database id rather than by uniqueId or name, so those
            // fields can themselves be changed by this update.
            String whereClause = "_incidentInfoId" + " = ?";
            String[] whereArgs = new String[]{Integer.toString(incidentDetail.getIncidentInfoId())};
            int rowsUpdated = contentResolver.update(uri, cv, whereClause, whereArgs);

            // Exactly one updated row counts as success; 0 rows (no row with that id) or more than
            // one are logged and give false.
            if (rowsUpdated != 1) {
                Log.e(LOG_TAG, "Updated " + rowsUpdated
                        + " GXPIncidentInfo records for _incidentInfoId" + "="
                        + incidentDetail.getIncidentInfoId());
            } else {
                updateSucceeded = true;
            }
        }
        return updateSucceeded;
    }



    /**
     * Method to get all incidents from the db table
     * @param contentResolver
     * @return Set of all incidents
     */
    public static Set<IncidentInfo> getIncidents( ContentResolver contentResolver ) {
        // An empty set, never null, is returned when the resolver or cursor is null or the table
        // is empty.
        Set<IncidentInfo> incidentInfoList = new HashSet<>();
        if (contentResolver == null) {
            Log.e(LOG_TAG, "ContentResolver is null");
        }
        else {
            Uri uri = OnSceneContentProvider.INCIDENT_INFO_URI;
            // No selection, so every row is read with the same sort order as getIncident; that
            // order is not kept, because a HashSet has no defined iteration order.
            final Cursor cursor =  contentResolver.query(uri, new String[]{"*"}, null, null,
                    String.format("%s, %s, %s, %s, %s, %s, %s",
                            "filename",
                            "dateTimeCreated",
                            "uniqueId",
                            "spatialCoverage",
                            "createdBy",
                            "tags",
                            "description"
                            )
                        );
            if (cursor != null ) {
                int nameColumnIndex = cursor.getColumnIndex("filename");
                int createdDateTimeColumnIndex =  cursor.getColumnIndex("dateTimeCreated");
                int uniqueIdColumnIndex =  cursor.getColumnIndex("uniqueId");
                int spatialColumnIndex = cursor.getColumnIndex("spatialCoverage");
                int createdByColumnIndex = cursor.getColumnIndex("createdBy");
                int tagsColumnIndex = cursor.getColumnIndex("tags");
                int descriptionColumnIndex = cursor.getColumnIndex("description");

                final int rowCount = cursor.getCount();
                if (cursor.moveToFirst()) {
                    final int incidentCount = cursor.getCount();
                    // Each row becomes a new IncidentInfo with the same seven fields as
                    // getIncident; whether two rows collapse into one set entry depends on
                    // IncidentInfo's equals and hashCode.
                    do {
                        final String name = cursor.getString(nameColumnIndex);
                        final String createdDateTime = cursor.getString(createdDateTimeColumnIndex);
                        final String uniqueId = cursor.getString(uniqueIdColumnIndex);
                        final String spatialCoverage = cursor.getString(spatialColumnIndex);
                        final String creatorUniqueID = cursor.getString(createdByColumnIndex);
                        final String tags = cursor.getString(tagsColumnIndex);
                        final String description = cursor.getString(descriptionColumnIndex);

                        IncidentInfo incidentInfo = new IncidentInfo();
                        incidentInfo.setDateTimeCreated(createdDateTime);
                        incidentInfo.setName(name);
                        incidentInfo.setSpatialCoverage(spatialCoverage);
                        incidentInfo.setUniqueId(uniqueId);
                        incidentInfo.setCreatorUniqueID(creatorUniqueID);
                        incidentInfo.setTags(tags);
                        incidentInfo.setDescription(description);
                        incidentInfoList.add(incidentInfo);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return incidentInfoList;
    }


    /**
     * Method to get all incidents from the db table; the filters are not applied.
     * @param contentResolver, filters
     * @return Set of all incidents
     */
    public static Set<IncidentInfo> getIncidentsByPosition( ContentResolver contentResolver, String[] filters ) {
        // The filters argument is not read, so the result matches getIncidents for the same table
        // contents.
        Set<IncidentInfo> incidentInfoList = new HashSet<>();
        if (contentResolver == null) {
            Log.e(LOG_TAG, "ContentResolver is null");
        }
        else {
            Uri uri = OnSceneContentProvider.INCIDENT_INFO_URI;
            // Same unfiltered query and sort order as getIncidents.
            final Cursor cursor =  contentResolver.query(uri, new String[]{"*"}, null, null,
                    String.format("%s, %s, %s, %s, %s, %s, %s",
                                    "filename",
                                    "dateTimeCreated",
                                    "uniqueId",
                                    "spatialCoverage",
                                    "createdBy",
                                    "tags",
                                    "description"
                            )
            );
            if (cursor != null ) {
                int nameColumnIndex = cursor.getColumnIndex("filename");
                int createdDateTimeColumnIndex =  cursor.getColumnIndex("dateTimeCreated");
                int uniqueIdColumnIndex =  cursor.getColumnIndex("uniqueId");
                int spatialColumnIndex = cursor.getColumnIndex("spatialCoverage");
                int createdByColumnIndex = cursor.getColumnIndex("createdBy");
                int tagsColumnIndex = cursor.getColumnIndex("tags");
                int descriptionColumnIndex = cursor.getColumnIndex("description");

                final int rowCount = cursor.getCount();
                if (cursor.moveToFirst()) {
                    final int incidentCount = cursor.getCount();
                    do {
                        final String name = cursor.getString(nameColumnIndex);
                        final String createdDateTime = cursor.getString(createdDateTimeColumnIndex);
                        final String uniqueId = cursor.getString(uniqueIdColumnIndex);
                        final String spatialCoverage = cursor.getString(spatialColumnIndex);
                        final String creatorUniqueID = cursor.getString(createdByColumnIndex);
                        final String tags = cursor.getString(tagsColumnIndex);
                        final String description = cursor.getString(descriptionColumnIndex);

                        IncidentInfo incidentInfo = new IncidentInfo();
                        incidentInfo.setDateTimeCreated(createdDateTime);
                        incidentInfo.setName(name);
                        incidentInfo.setSpatialCoverage(spatialCoverage);
                        incidentInfo.setUniqueId(uniqueId);
                        incidentInfo.setCreatorUniqueID(creatorUniqueID);
                        incidentInfo.setTags(tags);
                        incidentInfo.setDescription(description);
                        incidentInfoList.add(incidentInfo);
                    } while (cursor.moveToNext());
                }
                // Closed after the loop; a null cursor leaves the returned set empty.
                cursor.close();
            }
        }
        return incidentInfoList;
    }

}
