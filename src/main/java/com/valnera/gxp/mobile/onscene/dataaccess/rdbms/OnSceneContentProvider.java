package com.valnera.gxp.mobile.onscene.dataaccess.rdbms;

import android.net.Uri;

import com.valnera.gxp.mobile.coreui.model.rdbms.CoreUiContentProvider;

/**
 * Content Provider class for GXP database.
 *
 */
public class OnSceneContentProvider extends CoreUiContentProvider {

    /**
     * Host part of every content URI below; getAuthority returns it to the base provider.
     */
    protected static String AUTHORITY = "com.valnera.gxp.mobile.onscene.dataaccess.rdbms.OnSceneContentProvider";

    protected static final String DATABASE_NAME = "gxp_on_scene";

    protected static final int DATABASE_VERSION = 7;

    // Database table names
    private static final String TABLE_NAME_PRODUCT_INFO = "GXPProductInfo";

    private static final String TABLE_NAME_INCIDENT_INFO = "GXPIncidentInfo";

    private static final String TABLE_NAME_FILES_INFO = "GXPFilesInfo";

    private static final String TABLE_NAME_MARKER_INFO = "GXPMarkerInfo";

    private static final String TABLE_NAME_USER_INFO = "GXPUsersInfo";

    private static final String TABLE_NAME_SERVER_INFO = "GXPServerInfo";

    public static final Uri PRODUCT_INFO_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME_PRODUCT_INFO);

    public static final Uri INCIDENT_INFO_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME_INCIDENT_INFO);

    public static final Uri FILES_INFO_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME_FILES_INFO);

    public static final Uri MARKER_INFO_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME_MARKER_INFO);

    public static final Uri USER_INFO_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME_USER_INFO);

    public static final Uri SERVER_INFO_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME_SERVER_INFO);

    // GXPProductInfo & GXPFilesInfo COLUMN NAMES
    public static final String COL_NAME_UNIQUE_ID = "uniqueId";

    public static final String COL_NAME_DATA_SOURCE = "dataSource";

    public static final String COL_NAME_FILE_NAME = "filename";

    public static final String COL_NAME_FILE_SIZE = "fileSize";

    public static final String COL_NAME_MODIFIED_DATE = "modifiedDate";

    public static final String COL_NAME_PATH = "path";

    public static final String COL_NAME_PRODUCT_IS_SELECTED = "productIsSelected";

    public static final String COL_NAME_PRODUCT_IS_DOWNLOADED = "productIsDownloaded";

    public static final String COL_NAME_PRODUCT_WAS_DELETED = "productWasDeleted";

    public static final String COL_NAME_RESOURCE = "resource";

    public static final String COL_NAME_SPATIAL_COVERAGE = "spatialCoverage";

    public static final String COL_NAME_FILE_FORMAT = "fileFormat";

    public static final String COL_NAME_ADAPTIVE_STREAMING_URI = "adaptiveStreamingURI";

    public static final String COL_NAME_OVERVIEW_URI = "overviewURI";

    public static final String COL_NAME_VIDEO_FRAME_HEIGHT = "videoFramHeight";

    public static final String COL_NAME_VIDEO_FRAME_WIDTH = "videoFrameWidth";

    public static final String COL_NAME_IMAGE_HEIGHT = "imageHeight";

    public static final String COL_NAME_IMAGE_WIDTH = "imageWidth";

    public static final String COL_NAME_DESCRIPTION = "description";

    public static final String COL_NAME_TYPE = "type";

    public static final String COL_NAME_LIBRARY_IMPORT_DATE = "libraryImportDate";

    public static final String COL_NAME_DATETIME_CREATED = "dateTimeCreated";

    public static final String COL_NAME_CENTER_POINT = "centerPoint";

    public static final String COL_NAME_LOCATION_POINT = "locationPoint";

    public static final String COL_NAME_CREATED_BY = "createdBy";

    public static final String COL_NAME_TAGS = "tags";

    // GXPMarkerInfo COLUMN NAMES
    public static final String COL_NAME_MAKER_TYPE_HASH = "markerTypeHash";

    public static final String COL_NAME_MARKER_NAME = "markerName";

    /**
     * Holds the same value as COL_NAME_INCIDENT_ID, so markers and incidents use an identically
     * named incidentId column.
     */
    public static final String COL_NAME_MARKER_INCIDENT_ID = "incidentId";

    // GXPProductInfo & GXPIncident INFO COLUMN NAMES
    public static final String COL_NAME_PUBLISHED_VIDEO_PREVIEW_S = "publishedVideoPreview_s";

    public static final String COL_NAME_PUBLISHED_THUMBNAIL = "publishedThumbnail";

    public static final String COL_NAME_PUBLISHED_OVERVIEW = "publishedOverview";

    // GXPIncident INFO COLUMN NAMES

    public static final String COL_NAME_INTERNAL_INCIDENT_INFO_ID = "_incidentInfoId";

    public static final String COL_NAME_INCIDENT_ID = "incidentId";

    public static final String COL_NAME_TEAM_NAME = "teamName";

    public static final String COL_NAME_INCIDENT_NAME = "incidentName";

    public static final String COL_NAME_INCIDENT_IS_SELECTED = "incidentIsSelected";

    // GXPUsersInfo COLUMN NAMES

    public static final String COL_NAME_USER_NAME = "userName";

    public static final String COL_NAME_PASSWORD = "password";

    public static final String COL_NAME_USER_FIRST_NAME = "firstname";

    public static final String COL_NAME_USER_LAST_NAME = "lastname";

    public static final String COL_NAME_IS_ACTIVE = "isActive";

    // GXPServerInfo COLUMN NAMES

    public static final String COL_NAME_SERVER_NAME = "serverName";

    public static final String COL_NAME_SERVER_URL = "serverURL";

    public static final String COL_NAME_IS_ACTIVE_SERVER = "isActiveServer";

    public static final String COL_NAME_IS_LOGGED_IN = "isLoggedIn";

    /**
     * Picks the columns for a query: the caller's projection if it has any entries, otherwise the
     * fixed product info list, otherwise an exception.
     */
    @Override
    protected String[] getColumnsToQuery(String uri, String[] projection) {
        String[] queryColumns;
        // A null URI string is rejected before any matching.
        if (uri == null) {
            throw new IllegalArgumentException("Uri text is null");
        }
        // An empty projection array is treated the same as null.
        if (projection == null || projection.length <= 0) {
            // Matching uses the end of the URI string, so a URI with an extra segment after the
            // table name, such as .../GXPProductInfo/5, does not match and falls through to the
            // exception.
            if (uri.endsWith(TABLE_NAME_PRODUCT_INFO)) {
                queryColumns =
                    new String[]{COL_NAME_DATA_SOURCE, COL_NAME_UNIQUE_ID, COL_NAME_RESOURCE,
                        COL_NAME_FILE_NAME, COL_NAME_FILE_SIZE, COL_NAME_MODIFIED_DATE, COL_NAME_PATH,
                        COL_NAME_PRODUCT_IS_DOWNLOADED, COL_NAME_PRODUCT_IS_SELECTED, COL_NAME_PRODUCT_WAS_DELETED,
                        COL_NAME_SPATIAL_COVERAGE};
            } else {
                // Thrown for every table other than product info when no projection is given.
                throw new IllegalArgumentException("Unrecognized URI: " + uri);
            }
        } else {
            // A non-empty projection is returned unchanged for any URI, without being checked
            // against the table's columns.
            queryColumns = projection;
        }

        return queryColumns;
    }

    @Override
    protected String getAuthority() {
        return AUTHORITY;
    }

    @Override
    public boolean onCreate() {
        // Opens the writable database as soon as the provider is created and stores it in the
        // inherited mDatabase field; Android's getWritableDatabase throws if the database cannot
        // be opened.
        mDatabase = (new DatabaseHelper(getContext())).getWritableDatabase();
        // Returning true tells Android the provider loaded.
        return true;
    }

}
