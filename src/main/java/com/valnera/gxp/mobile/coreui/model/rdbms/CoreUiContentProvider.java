package com.valnera.gxp.mobile.coreui.model.rdbms;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

/**
 * Base Content Provider that maps the last path segment of a uri onto a table of {@link #mDatabase}.
 */
public abstract class CoreUiContentProvider extends ContentProvider {

    private static final String LOG_TAG = CoreUiContentProvider.class
            .getSimpleName();

    /**
     * Every data method uses this without a null check, so a subclass must assign it before the
     * provider serves any request.
     */
    protected SQLiteDatabase mDatabase;

    @Override
    public int delete(Uri uri, String arg1, String[] arg2) {

        if (uri == null) {
            throw new IllegalArgumentException("Uri is null");
        }

        // A uri with no '/' yields the whole string as the table name, since lastIndexOf returns
        // -1 and substring then starts at 0.
        String tableName = uri.toString().substring(uri.toString().lastIndexOf("/") + 1);
        return mDatabase.delete(tableName, arg1, arg2);
    }

    protected abstract String getAuthority();

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("getType is not implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        if (uri == null) {
            throw new IllegalArgumentException("Uri is null");
        }

        String tableName = uri.toString().substring(uri.toString().lastIndexOf("/") + 1);
        long id = mDatabase.insert(tableName, null, values);
        // The returned uri holds only the authority and the row id, not the table;
        // SQLiteDatabase.insert returns -1 on failure, which gives a uri ending in /-1.
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + getAuthority() + "/" + id);
    }

    protected abstract String[] getColumnsToQuery(String uri, String[] projections);

    @Override
    public Cursor query(Uri uri, String[] projections, String selection,
            String[] selectionArguments, String sortOrder) {

        if (uri == null) {
            throw new IllegalArgumentException("Uri is null");
        }

        String uriString = uri.toString();
        String tableName = uriString.substring(uriString.lastIndexOf("/") + 1);
        Cursor cursor = null;
        String[] columnsToQuery = getColumnsToQuery(uriString, projections);

        try {
            cursor = mDatabase.query(tableName, columnsToQuery, selection, selectionArguments, /* groupBy */null,
                    /* having */ null, sortOrder);
        }
        catch (Exception e) {
            // assume there's no table in the tree whose name matches our uri
            Log.e(LOG_TAG, e.toString());
        }

        // A failed query is logged and returns null, so callers must handle a null cursor as well
        // as an empty one.
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArguments) {

        if (uri == null) {
            throw new IllegalArgumentException("Uri is null");
        }

        String tableName = uri.toString().substring(uri.toString().lastIndexOf("/") + 1);
        return mDatabase.update(tableName, values, selection, selectionArguments);
    }

    /**
     * This method runs in a transaction, so all values are inserted or fail as a group
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] valuesArray) {

        if (uri == null) {
            throw new IllegalArgumentException("Uri is null");
        }

        int rowsInserted = 0;
        String tableName = uri.toString().substring(uri.toString().lastIndexOf("/") + 1);
        // All inserts share one transaction: insertOrThrow throws on a failed row, which skips
        // setTransactionSuccessful, so endTransaction rolls back every row of the batch and the
        // exception reaches the caller.
        mDatabase.beginTransaction();

        try {
            for (ContentValues values : valuesArray) {
                long id = mDatabase.insertOrThrow(tableName, null, values);
                if (id == -1) {
                    // row not inserted; not counted
                }
                else if (id < -1) {
                    rowsInserted = -1;
                }
                else {
                    ++rowsInserted;
                }
            }
            mDatabase.setTransactionSuccessful();
            // The loop's running count is replaced by the array length, so a completed batch of 3
            // rows returns 3 whatever ids were seen.
            rowsInserted = valuesArray.length;
        }
        finally {
            mDatabase.endTransaction();
        }
        return rowsInserted;
    }
}
