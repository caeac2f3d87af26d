package com.valnera.gxp.mobile.gxpxplorer.androidsdk.util;

import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.MarkerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.beanfactory.MarkerFactory;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to factorise JSON handling operations across the SDK.
 */
public class JSONHelper {

    private final static String LOG_TAG = JSONHelper.class.getSimpleName();

    /**
     * Retrieve boolean value in JSONObject.
     *
     * @param jobj The JSONObject object.
     * @param key The key for the boolean object.
     * @return The boolean value held in the JSON object or false if it was missing/invalid.
     */
    public static boolean getBoolean(JSONObject jobj, String key) {
        boolean result = false;

        // An absent key and an unreadable value both give false, the same as a stored false.
        if (jobj.has(key)) {
            try {
                result = jobj.getBoolean(key);
            } catch (JSONException e) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Retrieve double value in JSONObject.
     *
     * @param jobj The JSONObject object.
     * @param key The key for the double object.
     * @return The double value held in the JSON object or 0 if it was missing/invalid.
     */
    public static double getDouble(JSONObject jobj, String key) {
        double result = 0;

        // 0 covers both an absent key and a non-numeric value, so neither can be told apart from a
        // stored 0.
        if (jobj.has(key)) {
            try {
                result = jobj.getDouble(key);
            } catch (JSONException e) {
                result = 0;
            }
        }

        return result;
    }

    /**
     * Retrieve integer value in JSONObject.
     *
     * @param jobj The JSONObject object.
     * @param key The key for the int object.
     * @return The int value held in the JSON object or 0 if it was missing/invalid.
     */
    public static int getInt(JSONObject jobj, String key) {
        int result = 0;

        if (jobj.has(key)) {
            try {
                // A fractional number is truncated, e.g. 2.9 reads as 2. Absent or non-numeric
                // values give 0.
                result = jobj.getInt(key);
            } catch (JSONException e) {
                result = 0;
            }
        }

        return result;
    }

    /**
     * Retrieve long value in JSONObject.
     *
     * @param jobj The JSONObject object.
     * @param key The key for the long object.
     * @return The long value held in the JSON object or 0 if it was missing/invalid.
     */
    public static long getLong(JSONObject jobj, String key) {
        long result = 0L;

        if (jobj.has(key)) {
            try {
                result = jobj.getLong(key);
            } catch (JSONException e) {
                result = 0L;
            }
        }

        return result;
    }

    /**
     * Retrieve String value in JSONObject.
     *
     * @param jobj The JSONObject object.
     * @param key The key for the String object.
     * @return The String value held in the JSON object or null if it was missing/invalid.
     */
    public static String getString(JSONObject jobj, String key) {
        String result = null;

        if (jobj.has(key)) {
            try {
                // A JSON null value comes back as the text "null", not as Java null. Numbers come
                // back as text, e.g. 5 -> "5".
                result = jobj.getString(key);
            } catch (JSONException e) {
                result = null;
            }
        }

        return result;
    }

    /**
     * Parse the provided String to a JSON object, or JSON Array.
     *
     * @param data The data to parse.
     * @return The resulting JSONObject, or JSONArray, or null if it was empty or invalid.
     * @throws JSONException if thrown during operations.
     */
    public static Object parseJSON(String data) throws JSONException {
        Object result = null;
        if (data != null) {
            // Only the first and last characters are checked. Surrounding whitespace or a bare
            // scalar such as "42" gives null, while malformed text between matching brackets still
            // throws JSONException.
            if (data.startsWith("[") && data.endsWith("]")) {
                result = new JSONArray(data);
            } else if (data.startsWith("{") && data.endsWith("}")) {
                result = new JSONObject(data);
            }
        }
        return result;
    }

    /**
     * Convert an exception to a JSONObject.
     *
     * @param exc The Exception to convert.
     * @return The JSONObject encapsulating the exception.
     */
    public static JSONObject toJSON(Exception exc) {
        JSONObject jExc = new JSONObject();
        if (exc != null) {
            try {
                // The result looks like {"Exception":"java.io.IOException: timeout"}. A null exc
                // gives an empty object.
                jExc.put(Exception.class.getSimpleName(), exc.toString());
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.toString());
            }
        }
        return jExc;
    }

    /**
     * Parse the provided String to a Set of MarkerInfo objects.
     *
     * @param data The data to parse.
     * @return The resulting Set holding the loaded MarkerInfo objects.
     * @throws JSONException if thrown during operations.
     */
    public static Set<MarkerInfo> parseMarkers(String data) throws JSONException {
        // Never returns null. Null input, or a failure to read the markers array, gives an empty
        // set.
        Set<MarkerInfo> result = new HashSet();

        if (data != null) {
            try {
                Object markersJSON = parseJSON(data);

                if (markersJSON instanceof JSONObject) {
                    // If "markers" is missing or not an array, this throws. The outer catch logs
                    // it and an empty set is returned.
                    JSONArray jmarkers = ((JSONObject) markersJSON).getJSONArray("markers");

                    if (jmarkers != null) {
                        for (int i = 0; i < jmarkers.length(); i++) {
                            // Entries that are not JSON objects are skipped silently.
                            Object markerJSON = jmarkers.get(i);
                            if (markerJSON instanceof JSONObject) {
                                JSONObject jmarker = (JSONObject) markerJSON;

                                // A bad marker is logged and skipped, so one malformed entry does
                                // not drop the rest.
                                try {
                                    MarkerInfo markerInfo = MarkerFactory.build(jmarker);
                                    result.add(markerInfo);
                                } catch (JSONException jse) {
                                    Log.e(LOG_TAG, jse.toString() + " parsing " + jmarker);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException jse) {
                Log.e(LOG_TAG, jse.toString());
            }
        }

        return result;
    }
}
