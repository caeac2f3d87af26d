/*
 * Moves marker metadata between MarkerInfo objects and the marker table behind
 * OnSceneContentProvider.MARKER_INFO_URI. Inserts are staged: addMarkerToContentValues appends a
 * row to a static list shared by all callers, and addAllMarkers sends the whole list in one
 * bulkInsert. The list is emptied only by deleteMarkers(ContentResolver), which also clears the
 * table, so the expected order is delete, queue each marker, then bulk insert. Reads rebuild
 * MarkerInfo objects from eight text columns, and a second deleteMarkers overload removes
 * individual rows by uniqueId.
 */
package com.valnera.gxp.mobile.onscene.dataaccess.rdbms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.MarkerInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Accesses marker info in the database.
 */
public class MarkerMetadataAccessor {
    private static final String LOG_TAG = MarkerMetadataAccessor.class.getSimpleName();
    /**
     * Staged rows for the next bulk insert; being static, queued markers persist across calls
     * until deleteMarkers(ContentResolver) clears them.
     */
    private static List<ContentValues> mCVList = new ArrayList<ContentValues>();

    /**
     * Queues the specified marker for insertion by addAllMarkers().
     * @param marker the marker info to insert
     */
    public static void addMarkerToContentValues(MarkerInfo marker) {
        // Null markers and markers with a null or empty id are logged and skipped, so they never
        // enter the queue.
        if (marker == null) {
            Log.e(LOG_TAG, "Cannot insert marker record for null marker");
        }
        else if ((marker.getMarkerId() == null) || (marker.getMarkerId().isEmpty())) {
            Log.e(LOG_TAG, "Cannot insert marker record for marker with no id");
        }
        else {
            ContentValues cv = new ContentValues();

            // Queue the row for the bulk insert.
            cv.put("uniqueId", marker.getMarkerId());
            cv.put("markerName", marker.getName());
            cv.put("description", marker.getDescription());
            cv.put("type", marker.getType());
            cv.put("dateTimeCreated", marker.getFormattedDateTime());
            cv.put("locationPoint", marker.getLocationPointStr());
            cv.put("createdBy", marker.getCreatorUUID());
            // isActive and markerTypeHash are stored here but getMarkers does not read them back.
            cv.put("isActive", marker.isActive());
            cv.put("markerTypeHash", marker.getMarkerTypeHash());
            cv.put("incidentId", marker.getIncidentId());
            mCVList.add(cv);
        }
    }


    /**
     * Bulk insert all markers needs to be inserted
     */
    public static void addAllMarkers(ContentResolver contentResolver) {
        // The queue is copied into an array sized to it; for example three queued markers give a
        // three-element array sent in a single bulkInsert call.
        final Uri uri = OnSceneContentProvider.MARKER_INFO_URI;
        ContentValues[] cvs= new ContentValues[mCVList.size()];
        mCVList.toArray(cvs);
        // The queue is not cleared here, so calling again before deleteMarkers(ContentResolver)
        // sends the same rows again.
        int insertCount = contentResolver.bulkInsert(uri, cvs);
        Log.d(LOG_TAG, "Inserted " + insertCount + " records into marker table");
    }


    /**
     * Deletes all marker records and clears the queued markers.
     * @param contentResolver the resolver for the content provider
     */
    public static void deleteMarkers( ContentResolver contentResolver ) {
        if (contentResolver == null) {
            Log.e(LOG_TAG, "ContentResolver is null");
        }
        else {
            // Delete all old database records
            final Uri uri = OnSceneContentProvider.MARKER_INFO_URI;
            final int rowCount = contentResolver.delete(uri, null, null);
            Log.d(LOG_TAG, "Deleted " + rowCount + " rows from marker table");
        }
        // The queue is cleared even when the resolver is null, so staged markers are dropped in
        // every case.
        mCVList.clear();
    }


    /**
     * Method to get all markers from the DB
     * @param contentResolver
     * @return Set of all markers
     */
    public static Set<MarkerInfo> getMarkers( ContentResolver contentResolver ) {
        // An empty set, not null, is returned when the resolver or cursor is null or the table is
        // empty; the sort order is not kept in the HashSet.
        Set<MarkerInfo> markers = new HashSet<>();
        if (contentResolver == null) {
            Log.e(LOG_TAG, "ContentResolver is null");
        }
        else {
            Uri uri = OnSceneContentProvider.MARKER_INFO_URI;
            final Cursor cursor =  contentResolver.query(uri, new String[]{"*"}, null, null,
                    String.format("%s, %s, %s, %s, %s, %s, %s, %s",
                            "uniqueId",
                            "markerName",
                            "description",
                            "type",
                            "dateTimeCreated",
                            "locationPoint",
                            "createdBy",
                            "incidentId"
                            )
                        );
            if (cursor != null ) {
                int markerIDColumnIndex = cursor.getColumnIndex("uniqueId");
                int markerNameColumnIndex =  cursor.getColumnIndex("markerName");
                int markerDescColumnIndex =  cursor.getColumnIndex("description");
                int markerTypeColumnIndex = cursor.getColumnIndex("type");
                int dateTimeColumnIndex = cursor.getColumnIndex("dateTimeCreated");
                int locPointColumnIndex = cursor.getColumnIndex("locationPoint");
                int createdByColumnIndex = cursor.getColumnIndex("createdBy");
                int incideIdColumnIndex = cursor.getColumnIndex("incidentId");

                final int rowCount = cursor.getCount();
                if (cursor.moveToFirst()) {
                    final int markerCount = cursor.getCount();
                    // Each row yields a new MarkerInfo with eight string fields set by column
                    // name.
                    do {
                        final String markerId = cursor.getString(markerIDColumnIndex);
                        final String name = cursor.getString(markerNameColumnIndex);
                        final String desc = cursor.getString(markerDescColumnIndex);
                        final String type = cursor.getString(markerTypeColumnIndex);
                        final String dateTime = cursor.getString(dateTimeColumnIndex);
                        final String locPoint = cursor.getString(locPointColumnIndex);
                        final String createdBy = cursor.getString(createdByColumnIndex);
                        final String incideId = cursor.getString(incideIdColumnIndex);

                        MarkerInfo markerInfo = new MarkerInfo();
                        markerInfo.setmMarkerId(markerId);
                        markerInfo.setName(name);
                        markerInfo.setDescription(desc);
                        markerInfo.setType(type);
                        markerInfo.setFormattedDateTime(dateTime);
                        markerInfo.setLocationPoint(locPoint);
                        markerInfo.setCreatorUUID(createdBy);
                        markerInfo.setIncidentId(incideId);
                        markers.add(markerInfo);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return markers;
    }


    /**
     * Delete markers coming from updated incident
     * @return the number of deleted rows
     */
    public static int deleteMarkers( Set<MarkerInfo> markerInfos,  ContentResolver contentResolver ) {
        int deletedMarkerCount = 0;
        final Uri uri = OnSceneContentProvider.MARKER_INFO_URI;
        // markerInfos must be non-null, since iterating a null set throws NullPointerException; an
        // empty set returns 0.
        for (MarkerInfo markerInfo : markerInfos) {
            int deletedCount = contentResolver.delete(uri, "uniqueId = ? ", new String[]{markerInfo.getMarkerId()});
            // Counts are summed across markers; for example one marker matching one row and
            // another matching none return 1.
            deletedMarkerCount = deletedMarkerCount + deletedCount;
        }
        return deletedMarkerCount;
    }
}
