package com.valnera.gxp.mobile.gxpxplorer.androidsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.client.R;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Utility class to facilitate HTTPS Connections handling.
 *
 */
public class HTTPSHelper {

    private final static String LOG_TAG = HTTPSHelper.class.getSimpleName();

    /**
     * Build the binary data to be used as the body of a HTTP POST request.
     * @param queryParams The Map containing the keys and values to push to the server.
     * @return The byte array containing the data formatted for the POST request or null on error.
     */
    @SuppressWarnings("checkstyle:javadocmethod")
    public static byte[] buildPostData(Map<String, String> queryParams) {
        // queryParams must be non-null here, unlike in buildQueryString.
        StringBuilder sb = new StringBuilder("");
        byte[] binaryPostData = null;
        try {
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                if (sb.length() != 0) {
                    sb.append('&');
                }
                // Keys and values are URL-encoded as UTF-8, and a null value becomes the text
                // "null". For example, {a: "x y"} gives "a=x+y".
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=') //NOPMD
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            binaryPostData = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch, which returns null, is not
            // expected to run.
            Log.e(LOG_TAG, e.toString());
        }
        return binaryPostData;
    }

    /**
     * Utility to build the query string from supplied parameters.
     * @param queryParams Map of keys and values to be added
     * @return the query String to attach to the Url.
     */
    @SuppressWarnings("checkstyle:javadocmethod")
    public static String buildQueryString(Map<String, String> queryParams) {
        StringBuilder result = new StringBuilder();
        if (queryParams != null && !queryParams.isEmpty()) {
            int index = 0;
            // Unlike buildPostData, values are appended raw except for the keys handled below.
            // Pair order follows the map's iteration order.
            for (String key : queryParams.keySet()) {
                index++;
                if (index == 1) {
                    result.append("?"); //NOPMD
                } else {
                    result.append("&");
                }
                result.append(key).append("=");
                // A null value for any key other than name is appended as the text "null".
                String param = queryParams.get(key);
                // Escape characters that are special in the REST Url
                if ("syncID".equals(key)) {
                    // For example, "a+b" becomes "a%2Bb".
                    param = replace(param, "+", "%2B"); //Encode the + symbol
                } else if ("point".equals(key)) {
                    // For example, "1.5 2" becomes "1.5+2".
                    param = replace(param, " ", "+"); //Replace the space by the + symbol
                } else if ("name".equals(key)) {
                    // % is escaped first so that the escapes added afterwards are not escaped
                    // again, e.g. "a b&c" -> "a%20b%26c". A null name throws NullPointerException.
                    param = param.replaceAll("%", "%25").replaceAll("\\+", "%2B").replaceAll(" ",
                            "%20").replaceAll("&", "%26").replaceAll("#", "%23");
                }
                result.append(param);
            }
        } else {
            result.append("");
        }
        return result.toString();
    }

    /**
     * Disconnect supplied HttpURLConnection, if non-null.
     * @param conn The connection to close.
     */
    @SuppressWarnings("checkstyle:javadocmethod")
    public static void disconnect(HttpURLConnection conn) {
        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * Replace utility.
     * @param in String to investigate.
     * @param token String to be replaced.
     * @param replace String to use instead of token.
     * @return Resulting String.
     */
    private static String replace(String in, String token, String replace) {
        String result = in;
        if (result != null) {
            // The replacement must not contain the token, or this loop never ends.
            while (result.contains(token)) {
                result = result.replace(token, replace);
            }
        }
        return result;
    }

    /**
     * Validate if the device is connected to the Internet.
     * @param context The application context.
     * @throws SocketException if the device isn't connected.
     */
    @SuppressWarnings("checkstyle:javadocmethod")
    public static void validateInternetConnectivity(Context context)
            throws SocketException {
        // A null context or a missing ConnectivityManager skips the check, so no exception is
        // thrown.
        if (context != null) {
            ConnectivityManager conMgr = null;
            try {
                conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            } catch (UnsupportedOperationException e) {
                conMgr = null;
            }
            if (conMgr != null) {
                NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
                // A network that is still connecting counts as connected.
                boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
                if (!isConnected) {
                    String errorMsg = context.getResources().
                            getString(R.string.error_no_internet_connection);
                    throw new SocketException(errorMsg);
                }
            }
        }
    }
}
