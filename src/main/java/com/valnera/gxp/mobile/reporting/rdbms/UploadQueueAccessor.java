package com.valnera.gxp.mobile.reporting.rdbms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.UploadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for access to UploadQueue rows in the database.
 */
public class UploadQueueAccessor
{

    /**
     * Log tag.
     */
    private static final String LOG_TAG = "UploadQueueAccessor";

    /**
     * Write an upload task to the UploadQueue.
     * 
     * @param contentResolver
     *            access to content provider
     * @param uploadTask
     *            this is the task to add to queue
     * @return number of UploadQueue rows created
     */
    public int addUploadTask(ContentResolver contentResolver, UploadTask uploadTask)
    {
        // Stays false for a null resolver or task, so those cases return 0 instead of throwing.
        boolean operationSucessful = false;

        // basic check
        if (contentResolver == null)
        {
            Log.e(LOG_TAG, "ContentResolver is null");
        }
        else if (uploadTask == null)
        {
            Log.e(LOG_TAG, "UploadTask is null");
        }
        // use content resolver to add upload task
        else
        {
            // A null result URI is taken as a failed insert. The queue id is not among the values,
            // so it is whatever the table assigns.
            Uri resultUri =
                contentResolver.insert(ReportingContentProvider.UPLOAD_QUEUE_URI,
                    getContentValues(uploadTask));

            // confirmed addition of upload task
            if (resultUri != null)
            {
                operationSucessful = true;
            }
            else
            {
                String fileUri = uploadTask.getFileUri();
                Log.e(LOG_TAG, "Failed to add UploadTask record for " + fileUri);
            }
        }

        // Result is 1 when the insert returned a URI and 0 otherwise.
        int rectCount = 0;
        if (operationSucessful)
        {
            rectCount++;
        }

        return rectCount;
    }

    /**
     * Delete an upload task from the UploadQueue.
     * 
     * @param contentResolver
     *            access to content provider
     * @param uploadTask
     *            this is the task to remove from queue
     * @return number of UploadQueue rows deleted
     */
    public int deleteUploadTask(ContentResolver contentResolver, UploadTask uploadTask)
    {
        // basic check
        if (contentResolver == null)
        {
            Log.e(LOG_TAG, "ContentResolver is null");
            return 0;
        }
        else if (uploadTask == null)
        {
            Log.e(LOG_TAG, "UploadTask is null");
            return 0;
        }

        // assemble the where clause
        String whereClause = ReportingContentProvider.COL_NAME_UPLOAD_QUEUE_ID + " = ? ";
        // Only the queue id is matched, so the task must carry the id read back from the table;
        // its other fields play no part.
        String[] whereArgs =
            new String[] {
                          Integer.toString(uploadTask.getUploadQueueId())
            };

        // use content resolver to delete task
        return contentResolver.delete(ReportingContentProvider.UPLOAD_QUEUE_URI, whereClause, whereArgs);
    }

    /**
     * Get all upload tasks. Provide a content resolver if desired.
     * 
     * @param contentResolver
     *            must provide a content resolver
     * @return an ordered List of upload tasks
     */
    public static List<UploadTask> getAllUploadTasks(ContentResolver contentResolver)
    {
        // An empty list, never null, comes back for a null resolver, a mock resolver, a null
        // cursor or an empty table.
        List<UploadTask> uploadTaskList = new ArrayList<UploadTask>();

        // basic check
        if (contentResolver == null)
        {
            Log.e(LOG_TAG, "ContentResolver is null");
        }
        // use content resolver to get tasks
        else
        {
            Cursor queryCursor = null;

            // mock content resolvers are not queried; a null queryCursor is handled below
            if (!contentResolver.getClass().getSimpleName().contains("Mock"))
            {
                // order by
                String orderCluase = ReportingContentProvider.COL_NAME_UPLOAD_QUEUE_ID + " ASC";

                // Ascending queue id is the same order in which getNextUploadTask picks its
                // lowest-id row.
                queryCursor =
                    contentResolver.query(
                        ReportingContentProvider.UPLOAD_QUEUE_URI,
                        ReportingContentProvider.UPLOAD_QUEUE_ALL_COLUMNS,
                        null,
                        null,
                        orderCluase);
            }

            // convert to upload task
            if (queryCursor != null)
            {
                // moveToFirst is false for an empty result, which skips the do/while so
                // getCursorValues never reads from an unpositioned cursor.
                if (queryCursor.moveToFirst())
                {
                    do
                    {
                        UploadTask uploadTask = getCursorValues(queryCursor);
                        uploadTaskList.add(uploadTask);
                    }
                    while (queryCursor.moveToNext());
                }
                queryCursor.close();
            }
        }

        return uploadTaskList;
    }

    /**
     * Method to assemble content values for a given upload task.
     * 
     * @param uploadTask
     *            this is the task to add to queue
     * @return ContentValues
     */
    protected static ContentValues getContentValues(UploadTask uploadTask)
    {
        // create content values from given upload task
        ContentValues contentValues = new ContentValues();
        // A null task yields empty ContentValues. The queue id column is never written here.
        if (uploadTask != null)
        {
            contentValues.put(ReportingContentProvider.COL_NAME_CREATOR, uploadTask.getCreator());
            contentValues.put(ReportingContentProvider.COL_NAME_DESCRIPTION, uploadTask.getDescription());
            contentValues.put(ReportingContentProvider.COL_NAME_IDENTIFIER, uploadTask.getIdentifier());
            contentValues.put(ReportingContentProvider.COL_NAME_FILE_URI, uploadTask.getFileUri());
            contentValues.put(ReportingContentProvider.COL_NAME_TITLE, uploadTask.getTitle());
            contentValues.put(ReportingContentProvider.COL_NAME_UPLOAD_TYPE, uploadTask.getUploadType());
            contentValues.put(ReportingContentProvider.COL_NAME_WKT_POINT, uploadTask.getWktPoint());
        }

        return contentValues;
    }

    /**
     * A utility method for getting all cursor values for an upload task.
     * 
     * @param queryCursor
     *            cursor
     * @return UploadTask
     */
    protected static UploadTask getCursorValues(Cursor queryCursor)
    {
        // The cursor must already be on a row. A null cursor returns null.
        UploadTask uploadTask = null;
        if (queryCursor != null)
        {
            // get result
            String identifier =
                queryCursor.getString(queryCursor
                    .getColumnIndex(ReportingContentProvider.COL_NAME_IDENTIFIER));

            String description =
                queryCursor.getString(queryCursor
                    .getColumnIndex(ReportingContentProvider.COL_NAME_DESCRIPTION));

            String creator =
                queryCursor.getString(queryCursor.getColumnIndex(ReportingContentProvider.COL_NAME_CREATOR));

            String wktPoint =
                queryCursor.getString(queryCursor.getColumnIndex(ReportingContentProvider.COL_NAME_WKT_POINT));

            String uploadType =
                queryCursor.getString(queryCursor
                    .getColumnIndex(ReportingContentProvider.COL_NAME_UPLOAD_TYPE));

            uploadTask = new UploadTask(identifier, description, creator, wktPoint, uploadType);

            // set unique values
            uploadTask.setFileUri(queryCursor.getString(queryCursor
                .getColumnIndex(ReportingContentProvider.COL_NAME_FILE_URI)));

            // getColumnIndex gives -1 for a column missing from the projection. Callers here query
            // UPLOAD_QUEUE_ALL_COLUMNS, which holds every column read.
            uploadTask.setUploadQueueId(queryCursor.getInt(queryCursor
                .getColumnIndex(ReportingContentProvider.COL_NAME_UPLOAD_QUEUE_ID)));
        }

        return uploadTask;
    }

    /**
     * Returns the row with the lowest queue id. It returns null for an empty table, a null or mock
     * resolver, or a null cursor.
     */
    public UploadTask getNextUploadTask(ContentResolver contentResolver)
    {
        UploadTask uploadTask = null;

        // basic check
        if (contentResolver == null)
        {
            Log.e(LOG_TAG, "ContentResolver is null");
        }
        // use content resolver to get task
        else
        {
            Cursor queryCursor = null;

            // mock content resolvers are not queried; a null queryCursor is handled below
            if (!contentResolver.getClass().getSimpleName().contains("Mock"))
            {
                // query for minimum ID in UploadQueue
                String whereClause =
                    ReportingContentProvider.COL_NAME_UPLOAD_QUEUE_ID
                        + " = (SELECT MIN("
                        + ReportingContentProvider.COL_NAME_UPLOAD_QUEUE_ID
                        + ")" + " FROM UploadQueue" + ")";

                // The subquery names the table literally, so renaming UPLOAD_QUEUE_TABLE_NAME
                // needs a matching change in that string.
                queryCursor =
                    contentResolver.query(
                        ReportingContentProvider.UPLOAD_QUEUE_URI,
                        ReportingContentProvider.UPLOAD_QUEUE_ALL_COLUMNS,
                        whereClause,
                        null,
                        null);
            }

            // convert to next upload task
            if (queryCursor != null)
            {
                if (queryCursor.moveToFirst())
                {
                    // Only the first returned row is converted.
                    uploadTask = getCursorValues(queryCursor);
                }
                queryCursor.close();
            }
        }

        return uploadTask;
    }

    /**
     * Finds the queue id by identifier, file URI, upload type and WKT point together. It returns 0
     * when nothing matches or no query runs, and takes the first row if several match.
     */
    public int getUploadQueueId(ContentResolver contentResolver, UploadTask uploadTask)
    {
        int uploadQueueId = 0;

        // get upload queue ID for given upload task
        String colStr = ReportingContentProvider.COL_NAME_UPLOAD_QUEUE_ID;
        Uri uri = ReportingContentProvider.UPLOAD_QUEUE_URI;
        String[] projection =
            new String[] {
                          colStr
            };
        String selection =
            ReportingContentProvider.COL_NAME_IDENTIFIER
                + " = ? "
                + "AND "
                + ReportingContentProvider.COL_NAME_FILE_URI
                + " = ? "
                + "AND "
                + ReportingContentProvider.COL_NAME_UPLOAD_TYPE
                + " = ? "
                + "AND "
                + ReportingContentProvider.COL_NAME_WKT_POINT
                + " = ? ";
        // Argument order must follow the four placeholders: identifier, file URI, upload type, WKT
        // point.
        String[] selectionArgs =
            new String[] {
                          uploadTask.getIdentifier(),
                          uploadTask.getFileUri(),
                          uploadTask.getUploadType(),
                          uploadTask.getWktPoint()
            };

        Cursor cursor = null;
        // mock content resolvers are not queried; a null cursor is handled below
        if (!contentResolver.getClass().getSimpleName().contains("Mock"))
        {
            cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
        }

        if (cursor != null)
        {
            // get the result
            if (cursor.moveToFirst())
            {
                // upload queue id
                uploadQueueId = cursor.getInt(0);
            }
            cursor.close();
        }
        else
        {
            // Logged only for a null cursor; a query that matches no row returns 0 silently.
            Log.w(LOG_TAG, "Failed to get upload queue id for " + uploadTask);
        }
        return uploadQueueId;
    }

    /**
     * Counts queue rows with a COUNT expression. It returns 0 for a mock resolver or a null
     * cursor.
     */
    public int getUploadQueueTaskCount(ContentResolver contentResolver)
    {
        int count = 0;

        // Passed as a projection column, this expression goes through getColumnsToQuery unchanged
        // because only empty projections are replaced.
        String columns = "COUNT(" + ReportingContentProvider.COL_NAME_UPLOAD_QUEUE_ID + ")";
        Uri uri = ReportingContentProvider.UPLOAD_QUEUE_URI;
        String[] projection =
            new String[] {
                          columns
            };
        String selection = null;
        String[] selectionArgs = null;

        Cursor cursor = null;
        // mock content resolvers are not queried; a null cursor is handled below
        if (!contentResolver.getClass().getSimpleName().contains("Mock"))
        {
            cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
        }

        if (cursor != null)
        {
            // get the result
            if (cursor.moveToFirst())
            {
                // queue count
                count = cursor.getInt(0);
            }
            cursor.close();
        }

        return count;
    }

}
