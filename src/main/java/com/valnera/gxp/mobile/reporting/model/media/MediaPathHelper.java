/*
 * Resolves content Uris for picked or captured images and videos to file paths by querying
 * MediaStore and the Uri's own provider. Each path found is passed through
 * ValidationUtils.pathIsOnExternalStorage before it is returned. getImagePath and getVideoPath
 * read the DATA column straight from the given Uri and fall back to the Uri's path when the query
 * yields no cursor. getImagePathAPI19Plus tries three lookups in turn (by display name, by the id
 * parsed from a document Uri, then by the id read from the Uri's first column) and stops at the
 * first non-empty result. All methods are static and keep no state.
 */
package com.valnera.gxp.mobile.reporting.model.media;

import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.security.exception.ValidationException;
import com.valnera.gxp.mobile.coreui.security.validation.ValidationUtils;

public class MediaPathHelper {

    private static final String LOG_TAG = MediaPathHelper.class.getSimpleName();

    /**
     * Takes the document id of a DocumentsContract Uri and keeps the second ':'-separated piece,
     * or failing that the second ';'-separated piece. For example, an id of "image:42" becomes
     * "42", which the callers then match against a MediaStore _ID. An id with neither separator is
     * returned whole, and a null Uri gives null.
     */
    private static String extractDocumentId(Uri path) {
        String documentId = null;

        if (path != null) {
            // DocumentsContract.getDocumentId throws IllegalArgumentException for a Uri that is
            // not a document Uri. Nothing here catches it, so the callers' catch blocks decide
            // what that case returns.
            documentId = DocumentsContract.getDocumentId(path);
            if (documentId.indexOf(":") > -1) {
                documentId = documentId.split(":")[1];
            } else if (documentId.indexOf(";") > -1) {
                documentId = documentId.split(";")[1];
            }
        }

        return documentId;
    }

    /**
     * Reads the MediaStore DATA column of the first row that the Uri itself returns and vets it
     * with the external-storage check, returning null if that check throws.
     */
    public static String getImagePath(final Activity activity, final Uri uri) {
        String imagePath = null;

        if (uri == null) {
            return null;
        }

        final String[] filePathColumn = {MediaStore.Images.Media.DATA};
        final CursorLoader cursorLoader = new CursorLoader(
                activity, uri, filePathColumn, null, null, null);
        // loadInBackground runs the query synchronously on the calling thread, so this call blocks
        // until the provider answers.
        final Cursor cursor = cursorLoader.loadInBackground();
        if (cursor != null) {
            // getColumnIndexOrThrow throws IllegalArgumentException if the provider's result has
            // no DATA column.
            int column_index = cursor.getColumnIndexOrThrow(
                    MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            imagePath = cursor.getString(column_index);
            try {
                // The value the check returns replaces the raw column value; a ValidationException
                // ends the method with null after the rejected path is logged at debug level.
                imagePath = ValidationUtils.pathIsOnExternalStorage(imagePath);
            } catch (ValidationException e) {
                Log.w(LOG_TAG, "Error getting image path - " + e.getMessage());
                Log.d(LOG_TAG, "Invalid path provided is: " + imagePath);
                return null;
            }
        } else {
            // Without a cursor, the Uri's own path component is returned as is, without the
            // external-storage check.
            imagePath = uri.getPath();
        }

        return imagePath;
    }

    /**
     * Getting image path based on api of android, specifically for API 19 and above
     */
    public static String getImagePathAPI19Plus(Context context, final Uri uri) {
        // Starts as the empty string so that any exception caught below yields "" rather than
        // null. When all three lookups simply find nothing, the null from the last lookup is
        // returned instead.
        String imagePath = "";

        try {
            // First strategy: match the Uri's display name against the images table.
            imagePath = getImagePathByDisplayNameAPI19Plus(context, uri);
            if (imagePath == null || imagePath.length() == 0) {
                // Second strategy, tried only when the first gives null or "": look up the images
                // table by the id parsed from the document Uri. If the Uri is not a document Uri,
                // extractDocumentId throws and the catch below returns "" without trying the third
                // strategy.
                imagePath = getImagePathByDocumentIdAPI19Plus(context, extractDocumentId(uri));
            }

            if (imagePath == null || imagePath.length() == 0) {
                // Third strategy: treat whatever the Uri's first column holds as the image _ID.
                imagePath = getImagePathByDocumentIdAPI19Plus(context, queryForDocumentId(context, uri));
            }
        } catch (final Exception e) {
            Log.e(LOG_TAG, "Error getting image path - " + e.toString());
            imagePath = "";
        }
        return imagePath;
    }

    /**
     * Get image path through display name query, specifically for API 19 and above
     */
    public static String getImagePathByDisplayNameAPI19Plus(Context context, Uri uri) {
        Cursor displayNameCursor;
        // Queries the Uri with every column only to read its DISPLAY_NAME; a null cursor or an
        // empty result leads straight to a null return.
        displayNameCursor = context.getContentResolver().query(uri, null, null, null, null);

        String imagePath = null;
        if (displayNameCursor != null && displayNameCursor.moveToFirst()) {
            //trying to get the actual file name of the image to query
            String attachmentName = displayNameCursor.getString(displayNameCursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
            // The display-name cursor is closed before the second query, so at most one cursor is
            // open at a time.
            displayNameCursor.close();
            if (attachmentName != null && attachmentName.length() > 0) {
                // Searches the external images table for rows whose DISPLAY_NAME equals that name
                // and asks only for DATA, so column 0 below is the path. When several images share
                // the name, the first row in the provider's default order wins.
                Cursor actualCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Files.FileColumns.DATA}, MediaStore.Files.FileColumns.DISPLAY_NAME + "=?", new String[]{attachmentName}, null);
                if (actualCursor != null && actualCursor.moveToFirst()) {
                    imagePath = actualCursor.getString(0);
                    actualCursor.close();
                    try {
                        // A path that fails the external-storage check is discarded and null is
                        // returned.
                        imagePath = ValidationUtils.pathIsOnExternalStorage(imagePath);
                    } catch (ValidationException e) {
                        Log.w(LOG_TAG, "Error getting image path - " + e.getMessage());
                        Log.d(LOG_TAG, "Invalid path provided is: " + imagePath);
                        imagePath = null;
                    }
                } else if (actualCursor != null) {
                    actualCursor.close();
                }
            }
        } else if (displayNameCursor != null) {
            displayNameCursor.close();
        }

        return imagePath;
    }

    /**
     * Get video path through display name query, specifically for API 19 and above
     */
    public static String getVideoPathByDisplayNameAPI19Plus(Context context, Uri uri) {
        Cursor displayNameCursor;
        // Mirrors getImagePathByDisplayNameAPI19Plus but resolves the name against the external
        // video table, so a name that matches only an image yields null.
        displayNameCursor = context.getContentResolver().query(uri, null, null, null, null);

        String videoPath = null;
        if (displayNameCursor != null && displayNameCursor.moveToFirst()) {
            //trying to get the actual file name of the video to query
            String attachmentName = displayNameCursor.getString(displayNameCursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
            displayNameCursor.close();
            if (attachmentName != null && attachmentName.length() > 0) {
                // Column 0 is DATA because it is the only column requested; with duplicate names,
                // the first row returned is used.
                Cursor actualCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Files.FileColumns.DATA}, MediaStore.Files.FileColumns.DISPLAY_NAME + "=?", new String[]{attachmentName}, null);
                if (actualCursor != null && actualCursor.moveToFirst()) {
                    videoPath = actualCursor.getString(0);
                    actualCursor.close();
                    try {
                        videoPath = ValidationUtils.pathIsOnExternalStorage(videoPath);
                    } catch (ValidationException e) {
                        Log.w(LOG_TAG, "Error getting image path - " + e.getMessage());
                        Log.d(LOG_TAG, "Invalid path provided is: " + videoPath);
                        videoPath = null;
                    }
                } else if (actualCursor != null) {
                    actualCursor.close();
                }
            }
        } else if (displayNameCursor != null) {
            displayNameCursor.close();
        }

        return videoPath;
    }

    /**
     * Get image path through id query, specifically for API 19 and above
     */
    public static String getImagePathByDocumentIdAPI19Plus(Context context, String documentId) {

        // Looks up the one row of the external images table whose _ID equals documentId, for
        // example "42" from extractDocumentId or the value from queryForDocumentId.
        Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {
                MediaStore.Images.Media.DATA
        };

        String selection = MediaStore.Images.Media._ID + "=?";

        String[] selectionArgs = {
                documentId
        };

        Cursor actualCursor = context.getContentResolver().query(queryUri,
                projection, // Which columns to return
                selection, // Which columns to use for WHERE clause
                selectionArgs, // WHERE clause args
                null); // Order of results

        String imagePath = null;
        if (actualCursor != null) {
            String potentialImagePath = null;
            // With no matching row the path stays null, and that null is still passed to the
            // external-storage check.
            if (actualCursor.moveToFirst()) {
                potentialImagePath = actualCursor.getString(0);
            }
            actualCursor.close();
            try {
                // If the check throws, imagePath stays null; only a path the check returns is
                // handed back.
                imagePath = ValidationUtils.pathIsOnExternalStorage(potentialImagePath);
            } catch (ValidationException e) {
                Log.w(LOG_TAG, "Error getting video path - " + e.getMessage());
                Log.d(LOG_TAG, "Invalid path provided is: " + potentialImagePath);
            }
        }

        return imagePath;
    }

    public static String getVideoPath(Activity activity, Uri uri) {
        String videoPath;

        if (uri == null) {
            return null;
        }

        String[] projection = {MediaStore.Video.Media.DATA};

        // Queries the ContentResolver directly rather than through a CursorLoader; the result
        // handling otherwise follows getImagePath.
        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            cursor.moveToFirst();

            final String potentialVideoPath = cursor.getString(column_index);
            try {
                videoPath = ValidationUtils.pathIsOnExternalStorage(potentialVideoPath);
            } catch (ValidationException e) {
                Log.w(LOG_TAG, "Error getting video path - " + e.getMessage());
                Log.d(LOG_TAG, "Invalid path provided is: " + potentialVideoPath);
                videoPath = null;
            }
        } else {
            // As in getImagePath, a missing cursor returns the Uri's path without the check.
            videoPath = uri.getPath();
        }

        return videoPath;
    }

    public static String getVideoPathAPI19Plus(final Context context, final Uri uri) {
        // The empty string is what comes back when anything in the try block throws, including a
        // non-document Uri in extractDocumentId. A path rejected by the external-storage check
        // gives null instead.
        String videoPath = "";
        String di = null;
        try {
            di = extractDocumentId(uri);

            String potentialVideoPath = "";
            String[] projection = {MediaStore.Video.Media.DATA};
            // Looks up the external video table by _ID using the parsed document id, reading only
            // DATA.
            Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Video.Media._ID + "=?", new String[]{di}, null);
            int column_index = cursor.getColumnIndex(projection[0]);
            // With no matching row, the empty string rather than null goes to the external-storage
            // check.
            if (cursor.moveToFirst()) {
                potentialVideoPath = cursor.getString(column_index);
            }
            cursor.close();

            try {
                videoPath = ValidationUtils.pathIsOnExternalStorage(potentialVideoPath);
            } catch (ValidationException e) {
                Log.w(LOG_TAG, "Error getting video path - " + e.getMessage());
                Log.d(LOG_TAG, "Invalid path provided is: " + potentialVideoPath);
                videoPath = null;
            }
        } catch (final Exception e) {
            Log.e(LOG_TAG, "Error getting video path - " + e.toString());
        }
        return videoPath;
    }

    /**
     * Queries the given Uri and returns the first column of its first row, used as the document id.
     */
    public static String queryForDocumentId(Context context, Uri photoUri) {
        Cursor returnCursor = null;
        if (photoUri != null) {
            // All columns are requested, so the value read is whatever column the provider lists
            // first; getImagePathAPI19Plus uses it as a MediaStore _ID.
            returnCursor = context.getContentResolver().query(photoUri, null, null, null, null);
        }
        String id = null;

        if (returnCursor != null && returnCursor.moveToFirst()) {
            int idIndex = 0;
            id = returnCursor.getString(idIndex);
        }
        // The cursor is closed whether or not a row was found; a null Uri skips the query and
        // gives null.
        if (returnCursor != null) {
            returnCursor.close();
        }
        return id;
    }

}
