package com.valnera.gxp.mobile.reporting.rdbms;

import android.net.Uri;

import com.valnera.gxp.mobile.coreui.model.rdbms.CoreUiContentProvider;

/**
 * This class provides the means by which other Android application objects can interact with a
 * ReportingDatabaseHelper. It writes to the UploadQueue table.
 */
public class ReportingContentProvider extends CoreUiContentProvider
{

    /**
     * Name of column creator.
     */
    public static final String COL_NAME_CREATOR = "creator";

    /**
     * Name of column description.
     */
    public static final String COL_NAME_DESCRIPTION = "description";

    /**
     * Name of column fileUri.
     */
    public static final String COL_NAME_FILE_URI = "fileUri";

    /**
     * Name of column identifier.
     */
    public static final String COL_NAME_IDENTIFIER = "identifier";

    /**
     * Name of column title.
     */
    public static final String COL_NAME_TITLE = "title";

    /**
     * Name of column upload queue id.
     */
    public static final String COL_NAME_UPLOAD_QUEUE_ID = "_uploadQueueId";

    /**
     * Name of column upload type.
     */
    public static final String COL_NAME_UPLOAD_TYPE = "uploadType";

    /**
     * Name of column WKT point.
     */
    public static final String COL_NAME_WKT_POINT = "wktPoint";

    /**
     * The authority part of the URI.
     */
    protected static String AUTHORITY = "com.valnera.gxp.mobile.reporting.rdbms.ReportingContentProvider.release";

    /**
     * Name of database file.
     */
    protected static final String DATABASE_NAME = "gxp_mobile_reporting";

    /**
     * Version of database.
     */
    protected static final int DATABASE_VERSION = 1;

    /**
     * Name of the upload queue table.
     */
    protected static final String UPLOAD_QUEUE_TABLE_NAME = "UploadQueue";

    /**
     * This is how other application objects refer to this provider.
     */
    public static final Uri UPLOAD_QUEUE_URI =
        Uri.parse("content://" + AUTHORITY + "/" + UPLOAD_QUEUE_TABLE_NAME);

    /**
     * Log tag.
     */
    private static final String LOG_TAG = ReportingContentProvider.class.getSimpleName();

    /**
     * All upload queue columns.
     */
    protected static final String[] UPLOAD_QUEUE_ALL_COLUMNS =
        new String[] {
                      COL_NAME_CREATOR,
                      COL_NAME_DESCRIPTION,
                      COL_NAME_IDENTIFIER,
                      COL_NAME_FILE_URI,
                      COL_NAME_TITLE,
                      COL_NAME_UPLOAD_QUEUE_ID,
                      COL_NAME_UPLOAD_TYPE,
                      COL_NAME_WKT_POINT
        };

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getAuthority()
    {
        // UPLOAD_QUEUE_URI is built from AUTHORITY once, at class initialization. If AUTHORITY is
        // reassigned later, this method returns the new value but UPLOAD_QUEUE_URI keeps the old
        // one.
        return AUTHORITY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String[] getColumnsToQuery(String uriText, String[] colsToQuery)
    {
        // ensure non-null
        if (uriText == null)
        {
            // A null URI text is rejected with an IllegalArgumentException before endsWith is
            // called on it.
            throw new IllegalArgumentException("Uri text is null");
        }

        // use default projection if none provided
        String[] projection = colsToQuery;
        // Only a null or zero-length projection is replaced. A non-empty one is returned as given
        // whatever the URI, including SQL expressions such as the COUNT column used by
        // UploadQueueAccessor.
        if (projection == null || projection.length <= 0)
        {
            // Matched by suffix only, so any URI text ending in "UploadQueue" gets the full column
            // list.
            if (uriText.endsWith(UPLOAD_QUEUE_TABLE_NAME))
            {
                projection = UPLOAD_QUEUE_ALL_COLUMNS;
            }
            // unexpected
            else
            {
                // Reached only when no projection was given and the URI does not end with the
                // upload queue table name.
                throw new IllegalArgumentException("Unrecognized URI: " + uriText);
            }
        }

        return projection;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreate()
    {
        // configure database
        ReportingDatabaseHelper helper = new ReportingDatabaseHelper(getContext());
        // Opening the writable database here makes the helper run onCreate on first launch, so the
        // UploadQueue table exists before any query.
        mDatabase = helper.getWritableDatabase();
        return true;
    }
}
