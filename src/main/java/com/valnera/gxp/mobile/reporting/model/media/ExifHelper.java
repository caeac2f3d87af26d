package com.valnera.gxp.mobile.reporting.model.media;

import android.location.Location;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * Class providing helper methods for Exif metadata handling
 */
public class ExifHelper {

    /**
     * All members are static and keep no state; failures are logged and reported as null or false
     * rather than thrown, except where a comment says otherwise.
     */
    private static final String LOG_TAG = ExifHelper.class.getSimpleName();

    /**
     * DMS decimal power denominator for seconds value
     */
    private static final int DMS_DENOMINATOR_POWER = 3;

    /**
     * Convert the double value passed in from decimal degrees to geotag
     * in degress/minutes/seconds using Rational format used to store in EXIF metadata,
     * i.e. degrees/1,minutes/1,seconds/1000
     *
     * @param decDeg Input decimal degrees value to be converted, e.g. 51.58333
     * @return The geotag information in Rational format, for saving to Exif metadata
     */
    public static String decimalDegreesToGeotag(double decDeg) {
        // The sign is dropped, so the hemisphere must be written separately as the ref tag. Each
        // stage truncates toward zero, e.g. 20.125 gives 20 degrees, 7.5 minutes truncated to 7,
        // then 30 seconds, producing "20/1,7/1,30000/1000".
        StringBuilder tag = new StringBuilder();

        // Calculate degree
        double posDeg = Math.abs(decDeg);
        // Taking the absolute value first keeps degrees, minutes and seconds all non-negative,
        // which the Rational format requires.
        int degree = (int) posDeg;
        tag.append("" + degree + "/1,");

        // Calculate minute
        double exactMinutes = (posDeg * 60) - (degree * 60);
        int minute = (int) exactMinutes;
        tag.append("" + minute + "/1,");

        // Calculate second
        double exactSeconds = (exactMinutes * 60) - (minute * 60);
        // With a power of 3 the denominator is 1000, so seconds keep thousandths and drop anything
        // finer. Powers up to 7 keep 60 times the denominator within int range.
        int dmsDenominator = (int) Math.pow(10, DMS_DENOMINATOR_POWER);
        int second = (int) ( exactSeconds * dmsDenominator );
        tag.append("" + second + "/" + dmsDenominator);

        // And return resultant tag as a String
        return tag.toString();
    }

    /**
     * Retrieve the Exif metadata information from the supplied ExifInterface metadata
     * and return the WKT Point geometry describing that metadata's geotag.
     * <p/>
     * Note: It is the responsibility of the caller to verify the Exif metadata has a valid geotag present.
     *
     * @param exifMetadata Source Exif metadata relevant for the current image
     * @return WKT Point text value describing the geotag information for the supplied Exif metadata
     */
    public static String extractWktPoint(ExifInterface exifMetadata) {
        // The caller must check that both GPS tags exist. A coordinate that fails to parse comes
        // back as null and is appended as the text "null".
        String longitudeRef = exifMetadata.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
        Double longitude = geotagToDecimalDegress(
                exifMetadata.getAttribute(ExifInterface.TAG_GPS_LONGITUDE),
                longitudeRef);

        String latitudeRef = exifMetadata.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
        Double latitude = geotagToDecimalDegress(
                exifMetadata.getAttribute(ExifInterface.TAG_GPS_LATITUDE),
                latitudeRef);

        // Build the WKT Point geometry, longitude first
        StringBuilder point = new StringBuilder();
        // WKT puts x before y, so longitude comes before latitude.
        point.append("POINT(");
        point.append(longitude);
        point.append(" ");
        point.append(latitude);
        point.append(")");

        return point.toString();
    }

    /**
     * Convert the geotag string passed in from Exif metadata format to a decimal degrees double value.
     * <p/>
     * The geotag is expected in the form degrees/denominator,minutes/denominator,seconds/denominator
     *
     * @param geoTag The Exif geotag string, in degrees/minutes/seconds
     * @param ref    the relevant Exif reference direction, eg W, S etc
     * @return decimal degrees value for the supplied geotag, or null if geotag parameter is not valid
     */
    public static Double geotagToDecimalDegress(String geoTag, String ref) {
        // Prepare for parsing by removing any trailing comma in the supplied geotag
        String cleanGeoTag = geoTag;
        // Input must contain a comma that is not the first character. Null, comma-free or
        // leading-comma input returns null, and only one trailing comma is removed.
        if (geoTag != null && geoTag.indexOf(",") > 0) {
            if (geoTag.endsWith(",")) {
                cleanGeoTag = geoTag.substring(0, geoTag.length() - 1);
            }
        } else {
            return null;
        }

        // Split geotag into components
        String deg = "0";
        String min = "0";
        String sec = "0";
        // With a limit of 3, any fourth component stays attached to the seconds part and then
        // fails to parse below.
        String[] parts = cleanGeoTag.split(",", 3);

        if (parts != null && parts.length == 3) {
            // Check the degrees component has a denominator, e.g. 51/1
            if (parts[0].indexOf("/") > 0) {
                deg = parts[0];
            } else {
                return null;
            }

            // Check the minutes component has a denominator, e.g. 15/1
            if (parts[1].indexOf("/") > 0) {
                min = parts[1];
            } else {
                return null;
            }

            // Check the seconds component has a denominator, e.g. 44/1
            if (parts[2].indexOf("/") > 0) {
                sec = parts[2];
            } else {
                return null;
            }

        } else {
            return null;
        }

        // Parse dmsParts into degrees, minutes and seconds, and remove any denominator value
        String[] dParts = deg.split("/", 2);
        String[] mParts = min.split("/", 2);
        String[] sParts = sec.split("/", 2);
        if (dParts == null || dParts.length != 2 ||
                mParts == null || mParts.length != 2 ||
                sParts == null || sParts.length != 2) {
            return null;
        }
        // Example: "51/1,15/1,44/1" gives 51 + 15/60 + 44/3600 = 51.26222. A non-numeric numerator
        // or denominator throws NumberFormatException here instead of returning null, and a zero
        // denominator yields infinity or NaN.
        Double dDenominator = new Double(dParts[0]) / new Double(dParts[1]);
        Double mDenominator = new Double(mParts[0]) / new Double(mParts[1]);
        Double sDenominator = new Double(sParts[0]) / new Double(sParts[1]);

        // Convert DMS values to decimal degrees double
        Double decimalDegrees =
                dDenominator +
                        (mDenominator / 60) +
                        (sDenominator / 3600);

        // Southern latitudes and western longitudes are negative
        if (ref.equals(ExifInterface.LATITUDE_SOUTH) || ref.equals(ExifInterface.LONGITUDE_WEST)) {
            decimalDegrees = -1.0 * decimalDegrees;
        }

        return decimalDegrees;
    }

    /**
     * Load the sourceFile and return the ExifInterface version of the metadata it contains
     *
     * @param sourceFile File containing Exif metadata
     * @return {@link ExifInterface} metadata, if any, or null if file is not accessible
     */
    public static ExifInterface getExifMetadata(File sourceFile) {
        // Returns null for a null file, a missing path, a directory, or any exception while
        // reading, so every caller must handle null.
        ExifInterface exifMetadata = null;
        if (sourceFile != null) {
            if (!sourceFile.exists()) {
                Log.w(LOG_TAG, "File does not exist - " + sourceFile.getAbsolutePath());
            } else if (!sourceFile.isFile()) {
                Log.w(LOG_TAG, "File is not a file - " + sourceFile.getAbsolutePath());
            } else {
                try {
                    exifMetadata = new ExifInterface(sourceFile.getAbsolutePath());
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Error getting EXIF metadata from source image - " + e.toString());
                }
            }
        }
        return exifMetadata;
    }

    /**
     * Add an Exif geotag containing the current fallback android.location.Location
     * to the supplied exifMetadata and save it.
     * <p/>
     * Any existing Exif geotag is replaced with the fallback location.
     *
     * @param fallbackLocation The fallback android.location.Location information if the Exif exifMetadata is not available or valid to hold a geotag
     * @param exifMetadata     The Exif metadata for the current media, if provided by the device
     * @return true if the geotag was saved, false otherwise
     */
    public static boolean setGeotagAttribute(Location fallbackLocation, ExifInterface exifMetadata) {
        if (fallbackLocation == null || exifMetadata == null) {
            return false;
        }

        // Null location or null metadata returns false before anything is written to the file.
        boolean savedGeotag = false;

        // Replace any existing (or write a new) Exif geo tag
        String latitudeValue = decimalDegreesToGeotag(fallbackLocation.getLatitude());
        String latitudeRef = latitudeRef(fallbackLocation.getLatitude());
        String longitudeValue = decimalDegreesToGeotag(fallbackLocation.getLongitude());
        String longitudeRef = longitudeRef(fallbackLocation.getLongitude());
        // The value and its ref are written together because the value is unsigned. Changing one
        // without the other would move the point to the opposite hemisphere.
        exifMetadata.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitudeValue);
        exifMetadata.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitudeRef);
        exifMetadata.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitudeValue);
        exifMetadata.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitudeRef);
        try {
            // This rewrites the image file itself. Only an IOException here turns the result into
            // false.
            exifMetadata.saveAttributes();
            savedGeotag = true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error saving EXIF geotag from android.location.Location - " + e.toString());
        }
        return savedGeotag;
    }

    /**
     * Copy the built-in subset of Exif metadata tags from the source metadata to the target file
     *
     * @param sourceMetadata Exif metadata to be copied from, ignored if null
     * @param targetFile     File whose Exif metadata is to be copied to
     */
    public static void transferExifMetadata(ExifInterface sourceMetadata, File targetFile) {
        // A null source does nothing. Failure to open the target, including a null target, and
        // failure while copying or saving are both logged and never thrown.
        if (sourceMetadata != null) {
            try {
                ExifInterface targetMetadata = new ExifInterface(targetFile.getAbsolutePath());
                try {
                    transferExifMetadata(sourceMetadata, targetMetadata);
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Error transferring EXIF metadata to rotated image - " + e.toString());
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "Error getting EXIF metadata from rotated image - " + e.toString());
            }
        }
    }

    /**
     * latitudeRef return the Exif Latitude Reference direction for the supplied latitude
     *
     * @param latitude Decimal latitude for the current geotag, eg -20.12
     * @return Exif Latitude Reference direction N or S for the supplied latitude
     */
    public static String latitudeRef(double latitude) {
        // Zero, and negative zero, both map to north.
        return latitude < 0.0d ? ExifInterface.LATITUDE_SOUTH : ExifInterface.LATITUDE_NORTH;
    }

    /**
     * longitudeRef return the Exif Longitude Reference direction for the supplied longitude
     *
     * @param longitude Decimal longitude for the current geotag, eg 20.12
     * @return Exif Longitude Reference direction E or W for the supplied longitude
     */
    public static String longitudeRef(double longitude) {
        return longitude < 0.0d ? ExifInterface.LONGITUDE_WEST : ExifInterface.LONGITUDE_EAST;
    }

    /**
     * Copy the built-in subset of Exif metadata tags from source to target and save the target
     *
     * @param sourceMetadata Exif metadata to be copied from
     * @param targetMetadata Exif metadata to be copied to
     * @throws IOException on exception while saving the target Exif metadata
     */
    private static void transferExifMetadata(ExifInterface sourceMetadata, ExifInterface targetMetadata) throws IOException {
        // Every tag is set on the target first, and the file is saved once at the end.
        transferExifMetadataInt(sourceMetadata, targetMetadata, ExifInterface.TAG_FLASH);
        transferExifMetadataString(sourceMetadata, targetMetadata, ExifInterface.TAG_GPS_ALTITUDE);
        transferExifMetadataInt(sourceMetadata, targetMetadata, ExifInterface.TAG_GPS_ALTITUDE_REF);
        transferExifMetadataInt(sourceMetadata, targetMetadata, ExifInterface.TAG_IMAGE_LENGTH);
        transferExifMetadataInt(sourceMetadata, targetMetadata, ExifInterface.TAG_IMAGE_WIDTH);
        transferExifMetadataInt(sourceMetadata, targetMetadata, ExifInterface.TAG_ORIENTATION);
        transferExifMetadataInt(sourceMetadata, targetMetadata, ExifInterface.TAG_WHITE_BALANCE);

        transferExifMetadataString(sourceMetadata, targetMetadata, ExifInterface.TAG_F_NUMBER);
        transferExifMetadataString(sourceMetadata, targetMetadata, ExifInterface.TAG_DATETIME);
        transferExifMetadataString(sourceMetadata, targetMetadata, ExifInterface.TAG_EXPOSURE_TIME);

        transferExifMetadataString(sourceMetadata, targetMetadata, ExifInterface.TAG_FOCAL_LENGTH);
        transferExifMetadataString(sourceMetadata, targetMetadata, ExifInterface.TAG_GPS_DATESTAMP);
        transferExifMetadataString(sourceMetadata, targetMetadata, ExifInterface.TAG_GPS_LATITUDE);
        transferExifMetadataString(sourceMetadata, targetMetadata, ExifInterface.TAG_GPS_LATITUDE_REF);
        transferExifMetadataString(sourceMetadata, targetMetadata, ExifInterface.TAG_GPS_LONGITUDE);
        transferExifMetadataString(sourceMetadata, targetMetadata, ExifInterface.TAG_GPS_LONGITUDE_REF);
        transferExifMetadataString(sourceMetadata, targetMetadata, ExifInterface.TAG_GPS_PROCESSING_METHOD);
        transferExifMetadataString(sourceMetadata, targetMetadata, ExifInterface.TAG_GPS_TIMESTAMP);

        transferExifMetadataString(sourceMetadata, targetMetadata, ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY);
        transferExifMetadataString(sourceMetadata, targetMetadata, ExifInterface.TAG_MAKE);
        transferExifMetadataString(sourceMetadata, targetMetadata, ExifInterface.TAG_MODEL);
        targetMetadata.saveAttributes();
    }

    /**
     * Copies the supplied Exif metadata Integer tag/attribute from the source to the same tag/attribute on the target
     *
     * @param sourceMetadata Exif metadata to be copied from
     * @param targetMetadata Exif metadata to be copied to
     * @param attributeName  Target name of the Exif metadata public attribute to be copied
     */
    private static void transferExifMetadataInt(ExifInterface sourceMetadata, ExifInterface targetMetadata, String attributeName) {
        // A tag that is missing or not an integer in the source is written to the target as "0"
        // rather than skipped.
        int value = sourceMetadata.getAttributeInt(attributeName, 0);
        targetMetadata.setAttribute(attributeName, Integer.toString(value));
    }

    /**
     * Copies the supplied Exif metadata String tag/attribute from the source to the same tag/attribute on the target
     *
     * @param sourceMetadata Exif metadata to be copied from
     * @param targetMetadata Exif metadata to be copied to
     * @param attributeName  Target name of the Exif metadata public attribute to be copied
     */
    private static void transferExifMetadataString(ExifInterface sourceMetadata, ExifInterface targetMetadata, String attributeName) {
        String value = sourceMetadata.getAttribute(attributeName);
        // A tag that is absent in the source leaves any existing target value untouched.
        if (value != null) {
            targetMetadata.setAttribute(attributeName, value);
        }
    }
}
