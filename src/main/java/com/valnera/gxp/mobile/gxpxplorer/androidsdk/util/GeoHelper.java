package com.valnera.gxp.mobile.gxpxplorer.androidsdk.util;

import android.location.Location;
import android.util.Log;

import java.util.StringTokenizer;

/**
 * Utility class to facilitate conversion processes.
 */
public class GeoHelper {

    private static final String LOG_TAG = GeoHelper.class.getSimpleName();

    /**
     * Convert a Location object into WKT point String.
     * @param location The Location object to convert.
     * @return the string representing the point or null if parameter was null.
     */
    @SuppressWarnings("checkstyle:javadocmethod")
    public static String locationToWktPoint(Location location) {
        String wktPoint = null;
        if (location != null) {
            // WKT puts longitude before latitude. For example, lat 51.5 and lon -0.1 give
            // "POINT(-0.1 51.5)".
            wktPoint = "POINT(" + location.getLongitude();
            wktPoint += " " + location.getLatitude();
            wktPoint += ")";
        }
        return wktPoint;
    }

    /**
     * Convert a WKT point String to Location object .
     * @param wktPoint The WKT point string.
     * @return The Location object or null if provided String was null or invalid format.
     */
    @SuppressWarnings("checkstyle:javadocmethod")
    public static Location wktPointToLocation(String wktPoint) {
        Location result = null;
        // This rejects multi-part shapes (double brackets or commas) and any text not written
        // exactly as "POINT(...)". A space before the bracket fails startsWith.
        if (wktPoint != null && !wktPoint.contains("((") && !wktPoint.contains("))")
                && !wktPoint.contains(",") && wktPoint.startsWith("POINT(") && wktPoint.endsWith(")")) {
            // The delimiters are the single characters P, O, I, N, T, brackets and space, not the
            // word POINT. So "POINT(1.5 2)" yields the tokens "1.5" and "2".
            StringTokenizer tokenizer = new StringTokenizer(wktPoint, "POINT( )", false);
            // Any other token count, such as a 3D point, returns null without logging.
            if (tokenizer.countTokens() == 2) {
                // A non-numeric token throws NumberFormatException, which is logged and returns null.
                try {
                    double long_x = Double.parseDouble(tokenizer.nextToken());
                    double lat_y = Double.parseDouble(tokenizer.nextToken());
                    result = new Location(GeoHelper.class.getSimpleName());
                    result.setLongitude(long_x);
                    result.setLatitude(lat_y);
                } catch (NumberFormatException nfe) {
                    Log.e(LOG_TAG, nfe.toString());
                }
            }
        } else {
            IllegalArgumentException iae =
                    new IllegalArgumentException("Invalid WKT point: " + wktPoint);
            Log.e(LOG_TAG, iae.toString());
        }
        return result;
    }
}
