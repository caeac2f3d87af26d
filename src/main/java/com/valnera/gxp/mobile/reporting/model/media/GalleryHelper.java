package com.valnera.gxp.mobile.reporting.model.media;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.valnera.gxp.mobile.coreui.model.utils.NumberUtils;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.GeoHelper;

import java.io.File;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class providing helper methods for launching media Intent requests for taking photos and videos
 */
public class GalleryHelper {

    /**
     * Results go back as string extras "type", "URI", "wktPoint" and "geotagAvailable"; the last
     * is the text "true" or "false", not a boolean.
     */
    private static final String LOG_TAG = GalleryHelper.class.getSimpleName();

    private static Intent initializeIntent(Activity activity, Class caller) {
        // With a caller this is an explicit intent to that activity. Without one it is a bare
        // intent that only carries the result extras.
        Intent intent;
        if (caller != null) {
            intent = new Intent(activity, caller);
        } else {
            intent = new Intent();
        }
        return intent;
    }

    /**
     * Start a device camera activity to add a video to the gallery and return the resultant Intent request result - success, cancelled, or failure
     *
     * @param activity    The application {@link Activity} which is currently active
     * @param caller      The {@link Class} which is the Java class of the activity awaiting the gallery Intent result
     * @param videoURI    The location of the video on the device (may been null if Intent was not successful)
     * @param fallbackLocation The fallback {android.location.Location} information if the Exif metadata of the media is not available or valid to hold a geotag
     * @return The resultant Intent returned from the result of the media Intent request
     */
    public static Intent addVideoToGallery(Activity activity, Class caller, String videoURI, Location fallbackLocation) {
        Intent intent = initializeIntent(activity, caller);
        intent.putExtra("type", "video");
        // For a null or blank URI, the intent is returned with only the "type" extra and nothing
        // is started.
        if (videoURI != null && videoURI.trim().length() != 0) {
            Uri fileUri = Uri.parse(videoURI);
            File fileObject = new File(fileUri.getPath());
            Uri scanUri = null;
            // Make sure the video file carries an .mp4 extension
            if (!(fileObject.getAbsolutePath().endsWith(".mp4"))) {
                File mp4File = new File(fileObject.getParent(), fileObject.getName() + ".mp4");
                if (fileObject.renameTo(mp4File)) {
                    Log.d(LOG_TAG, "Successfully renamed " + fileObject.getAbsolutePath() + " to " + mp4File.getAbsolutePath());
                    if (mp4File.exists()) {
                        Log.d(LOG_TAG, "File exists: " + mp4File.getAbsolutePath());
                    } else {
                        Log.d(LOG_TAG, "File doesn't exist: " + mp4File.getAbsolutePath());
                    }
                    scanUri = Uri.fromFile(mp4File);
                } else {
                    scanUri = Uri.fromFile(fileObject);
                }
            } else {
                scanUri = Uri.fromFile(fileObject); // The original uri remains unchanged
            }

            // The fallback location is stored on the MediaStore row twice: as latitude/longitude
            // columns and as TAGS text "VIDEO_LOCATION <longitude> <latitude>", e.g.
            // "VIDEO_LOCATION -0.5 51.25". selectMediaFromGallery reads it back in that order.
            if (fallbackLocation != null) {
                String videoPath = MediaPathHelper.getVideoPath(activity, scanUri);
                ContentValues contentvalues = new ContentValues(2);
                contentvalues.put(MediaStore.Video.Media.LATITUDE, fallbackLocation.getLatitude());
                contentvalues.put(MediaStore.Video.Media.LONGITUDE, fallbackLocation.getLongitude());
                contentvalues.put(MediaStore.Video.Media.TAGS, "VIDEO_LOCATION " + Double.toString(fallbackLocation.getLongitude()) + " " + Double.toString(fallbackLocation.getLatitude()));
                File f = new File(videoPath);
                Uri videoContentUri = getVideoContentUri(activity, f);
                if (videoContentUri != null) {
                    activity.getContentResolver().update(videoContentUri, contentvalues, null, null);
                }
            }

            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(scanUri);
            activity.sendBroadcast(mediaScanIntent);
            intent.putExtra("URI", scanUri.toString());

            // Check to see if we have geotag information available
            if (fallbackLocation != null) {
                intent.putExtra("wktPoint", GeoHelper.locationToWktPoint(fallbackLocation));
                intent.putExtra("geotagAvailable", "true");
            } else {
                intent.putExtra("geotagAvailable", "false");
            }

            // ONLY IF we have an Android caller Class requesting a new image, start the Android intent and get the Activity result
            if (caller != null) {
                // Request code 1010 is shared with addPhotoToGallery, so the result handler has to
                // use the "type" extra to tell video from image.
                activity.startActivityForResult(intent, 1010);
            }
        }
        // Return the resultant Intent
        return intent;
    }

    public static Uri getVideoContentUri(Context context, File videoFile) {
        String filePath = videoFile.getAbsolutePath();
        // The row is looked up by absolute path in the DATA column, and the first match's _ID is
        // appended to the external content URI.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATA + "=? ",
                new String[]{filePath}, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // When no row matches, a new row holding only the path is inserted, but only if the
            // file exists; otherwise null is returned.
            if (videoFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    private static float[] parseLocationMetadata(String rawMetadata) {
        // ISO 6709 needs an explicit sign on each number, e.g. "+51.5074-000.1278/" gives
        // [51.5074, -0.1278]. An altitude after the first two numbers is ignored. Null, no match,
        // or text like "+1.2.3" returns null.
        Pattern isoLocationPattern = Pattern.compile("([+\\-][0-9.]+)([+\\-][0-9.]+)");
        float[] coordinates = null;
        Matcher matcher = null;
        String latitude = null;
        String longitude = null;

        if (rawMetadata != null) {
            matcher = isoLocationPattern.matcher(rawMetadata);
            if (matcher.find() && matcher.groupCount() == 2) {
                latitude = matcher.group(1);
                longitude = matcher.group(2);
                try {
                    coordinates = new float[2];
                    coordinates[0] = Float.parseFloat(latitude);
                    coordinates[1] = Float.parseFloat(longitude);
                } catch (NumberFormatException e) {
                    // The array is reset so a half-filled one is never returned.
                    coordinates = null;
                    Log.d(LOG_TAG, "Caught exception parsing ISO-679 location metadata string + " + e.getMessage());
                }
            }
        }
        return coordinates;
    }

    private static void putGeotagAvailability(Activity activity, Intent intent, File imageFile, boolean withWriteBack, Location fallbackLocation) {
        // Existing EXIF GPS tags take precedence. The fallback location is written into the file
        // only when withWriteBack is true.
        if (imageFile != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri imageUri = Uri.fromFile(imageFile);

            // from Android Q the media is anonymized by default
            MediaStore.setRequireOriginal(imageUri);
        }

        // Load image exifMetadata for potential geotag
        ExifInterface exifMetadata = ExifHelper.getExifMetadata(imageFile);
        // Both GPS tags must be present, because extractWktPoint does not check them itself.
        if (exifMetadata != null && exifMetadata.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null && exifMetadata.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null) {
            String wktPoint = ExifHelper.extractWktPoint(exifMetadata);
            // A point at 0,0 is treated as having no geotag, so no wktPoint extra is added.
            if (wktPoint.contains("0.0 0.0")) {
                intent.putExtra("geotagAvailable", "false");
            } else {
                intent.putExtra("wktPoint", wktPoint);
                intent.putExtra("geotagAvailable", "true");
            }
            Log.i(LOG_TAG, "Received EXIF geotag from device camera: " + wktPoint);

        } else if (withWriteBack && ExifHelper.setGeotagAttribute(fallbackLocation, exifMetadata)) {
            // This branch is reached only when withWriteBack is true and the fallback was actually
            // saved; a null location or null metadata skips it.
            intent.putExtra("wktPoint", GeoHelper.locationToWktPoint(fallbackLocation));
            intent.putExtra("geotagAvailable", "true");
            String wktPoint = ExifHelper.extractWktPoint(exifMetadata);
            Log.w(LOG_TAG, "Saved EXIF geotag from android.location.Location: " + wktPoint);

        } else {
            intent.putExtra("geotagAvailable", "false");
            Log.w(LOG_TAG, "No EXIF geotag for " + imageFile.getAbsolutePath());
        }
    }

    /**
     * Start a device camera activity to add an image to the gallery and return the resultant Intent request result - success, cancelled, or failure
     *
     * @param activity        The application Activity which is currently active
     * @param caller          The Java class of the activity awaiting the gallery Intent result
     * @param imageURI        The location of the image on the device (may been null if Intent was not successful)
     * @param fallbackLocation The fallback {@link Location} information if the Exif metadata of the media is not available or valid to hold a geotag
     * @return The resultant Intent returned from the result of the media Intent request
     */
    public static Intent addPhotoToGallery(Activity activity, Class caller, String imageURI, Location fallbackLocation) {
        // Rotation runs before the media scan and the geotag read. rotateImage rewrites the file
        // and copies the EXIF tags, GPS included, back, so both later steps see the final file.
        Intent intent = initializeIntent(activity, caller);
        intent.putExtra("type", "image");
        // Scan the file for the media scanner to pick up and add to device galleries
        if (imageURI != null && imageURI.trim().length() != 0) {
            // First create a new File instance of our source image
            Uri fileUri = Uri.parse(imageURI);
            File fileObject = new File(fileUri.getPath());

            // Now determine whether the new image needs to be rotated, when taken from the device camera
            float imageRotation = ImageHelper.checkImageRotation(fileUri.getPath());
            if (imageRotation != 0.0f) {
                ImageHelper.rotateImage(fileObject, imageRotation);
            }

            // Prepare and broadcast the URI for the application's galleries to see the new image
            Uri scanUri = Uri.fromFile(fileObject);
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(scanUri);
            activity.sendBroadcast(mediaScanIntent);

            // Now return the extra information requested by our calling activity
            intent.putExtra("URI", scanUri.toString());
            // With write-back on, a camera photo with no EXIF geotag gets the fallback location
            // saved into the file.
            putGeotagAvailability(activity, intent, fileObject, true, fallbackLocation);

            // The following code is not reached if we didn't receive an Android caller Class requesting a new image
            if (caller != null) {
                // Start this activity expecting a result to be returned
                activity.startActivityForResult(intent, 1010);
            }
        }

        // Return the resultant Intent
        return intent;
    }

    /**
     * Handles the result of a media Intent (image or video) which was retrieved from the gallery
     *
     * @param activity    The application Activity which is currently active
     * @param caller      The Java class of the activity awaiting the gallery Intent result
     * @param videoIntent The Intent which provided the result screen from the controlled Intent sent to the gallery
     * @param fallbackLocation The fallback {@link Location} information if the Exif metadata of the media is not available or valid to hold a geotag
     * @return The resultant Intent returned from the result of the gallery Intent request
     */
    public static Intent selectMediaFromGallery(Activity activity, Class caller, Intent videoIntent, Location fallbackLocation) {
        Intent intent = initializeIntent(activity, caller);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The picked media is shown in a new task that replaces any existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        String videoPath = null;
        // Only content URIs are handled. Other schemes, or a missing result, return the intent
        // without "URI" or "type".
        if (videoIntent != null && videoIntent.getData() != null) {
            Uri uri = videoIntent.getData();
            // Check for content URI scheme
            if ("content".equals(uri.getScheme())) {
                String mimeType = activity.getContentResolver().getType(uri);
                if (mimeType != null && mimeType.contains("image")) {
                    // KITKAT is API 19, where the path lookup switches to the API 19+ helpers.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        videoPath = MediaPathHelper.getImagePath(activity, uri);
                    } else {
                        videoPath = MediaPathHelper.getImagePathAPI19Plus(activity, uri);
                    }
                    intent.putExtra("URI", videoPath);
                    intent.putExtra("type", "image");
                    // Write-back is off, so images picked from the gallery are never modified.
                    putGeotagAvailability(activity, intent, new File(videoPath), false, fallbackLocation);
                } else if (mimeType != null && mimeType.contains("video")) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        videoPath = MediaPathHelper.getVideoPath(activity, uri);
                    } else {
                        videoPath = MediaPathHelper.getVideoPathByDisplayNameAPI19Plus(activity.getApplication(), uri);
                    }
                    if (uri != null) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(activity.getApplicationContext(), uri);
                        } catch (RuntimeException exception) {
                            // Failure is only logged, and location extraction still goes ahead.
                            Log.e(LOG_TAG, "Cannot retrieve video file", exception);
                        }

                        // Parse the METADATA_KEY_LOCATION data provided by the video codec in ISO 6709 format
                        String rawMetadata = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
                        try {
                            retriever.release();
                        } catch (Exception exception) {
                            Log.e(LOG_TAG, "Cannot release video retriever", exception);
                        }
                        // If there was location metadata present
                        float[] coordinates = parseLocationMetadata(rawMetadata);
                        // Location sources are tried in order: ISO 6709 from the container, then
                        // the MediaStore latitude/longitude columns, then the TAGS text written by
                        // addVideoToGallery.
                        if (coordinates != null) {
                            Location location = new Location(GalleryHelper.class.getSimpleName());
                            location.setLatitude(coordinates[0]);
                            location.setLongitude(coordinates[1]);

                            // And set the geometry WKT text value provided it contains valid coordinates
                            String wktPoint = GeoHelper.locationToWktPoint(location);
                            if (wktPoint.contains("0.0 0.0")) {
                                intent.putExtra("geotagAvailable", "false");
                            } else {
                                intent.putExtra("wktPoint", wktPoint);
                                intent.putExtra("geotagAvailable", "true");
                            }
                        } else {
                            // Check for any other geotag information was supplied with the video file itself
                            double latitude = 0;
                            double longitude = 0;
                            Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                int latColumn = cursor.getColumnIndex(MediaStore.Video.Media.LATITUDE);
                                int lonColumn = cursor.getColumnIndex(MediaStore.Video.Media.LONGITUDE);
                                int tagColumn = cursor.getColumnIndex(MediaStore.Video.Media.TAGS);
                                if (latColumn != -1 && lonColumn != -1) {
                                    latitude = cursor.getDouble(latColumn);
                                    longitude = cursor.getDouble(lonColumn);
                                }
                                // TAGS is consulted only when both columns are missing or zero.
                                if (NumberUtils.equals(longitude, 0.0) && NumberUtils.equals(latitude, 0.0) && tagColumn != -1) {
                                    // Fall back to the location stored in the tags, "VIDEO_LOCATION <longitude> <latitude>"
                                    String tagsDescription = cursor.getString(tagColumn);
                                    if (tagsDescription != null) {
                                        StringTokenizer token = new StringTokenizer(tagsDescription, " ", false);
                                        // Exactly three tokens are expected: the label is skipped,
                                        // then longitude, then latitude. A non-numeric token
                                        // is treated as 0,0.
                                        if (token.countTokens() == 3) {
                                            token.nextToken();
                                            try {
                                                longitude = Double.parseDouble(token.nextToken());
                                                latitude = Double.parseDouble(token.nextToken());
                                            } catch (NumberFormatException e) {
                                                longitude = 0;
                                                latitude = 0;
                                            }
                                            // A parsed 0,0 leaves neither geotag extra set.
                                            if (!(NumberUtils.equals(longitude, 0.0) && NumberUtils.equals(latitude, 0.0))) {
                                                Location location = new Location(GalleryHelper.class.getSimpleName());
                                                location.setLatitude(latitude);
                                                location.setLongitude(longitude);

                                                // And set the geometry WKT text value provided it contains valid coordinates
                                                String wktPoint = GeoHelper.locationToWktPoint(location);
                                                if (wktPoint.contains("0.0 0.0")) {
                                                    intent.putExtra("geotagAvailable", "false");
                                                } else {
                                                    intent.putExtra("wktPoint", wktPoint);
                                                    intent.putExtra("geotagAvailable", "true");
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Reached with non-zero column values, and also with zero
                                    // values when there is no TAGS column.
                                    Location location = new Location(GalleryHelper.class.getSimpleName());
                                    location.setLatitude(latitude);
                                    location.setLongitude(longitude);

                                    // And set the geometry WKT text value provided it contains valid coordinates
                                    String wktPoint = GeoHelper.locationToWktPoint(location);
                                    if (wktPoint.contains("0.0 0.0")) {
                                        intent.putExtra("geotagAvailable", "false");
                                    } else {
                                        intent.putExtra("wktPoint", wktPoint);
                                        intent.putExtra("geotagAvailable", "true");
                                    }
                                }
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    // Now return the extra information requested by our calling activity
                    intent.putExtra("URI", videoPath);
                    intent.putExtra("type", "video");
                }
            }

            // ONLY IF we have an Android caller Class requesting an available media item, start the Android intent
            if (caller != null) {
                // Started without expecting a result, unlike the two add methods.
                activity.startActivity(intent);
            }
        }
        // return resultant Intent
        return intent;
    }
}
