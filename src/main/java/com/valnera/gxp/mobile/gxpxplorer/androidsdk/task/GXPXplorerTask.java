/*
 * Runs one HTTPS request to the server off the main thread and turns its outcome into a single
 * result object: parsed content, a status summary, or an exception. doInBackground asks the
 * subclass for query parameters, openHttpURLConnection builds the URL from the connection info and
 * the subclass path (sending a POST form body for four tasks), and the body is then handed to
 * parseResponse or parseByteArray. On failure, the message in a JSON error body is mapped to an
 * exception type that depends on the task. onPostExecute passes the result to each registered
 * listener through a per-listener overload, and the exception overload requests a new token once
 * before reporting a token failure. setConnectionInfo and setApplicationContext must be called
 * before the task runs.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ApiInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.DatasetMetadata;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.DatasetQueryParams;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.FilesMetadata;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.HTTPSResponseInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.Incident;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.MarkerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.PublishFileForDownloadResponse;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SyncResponse;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.client.R;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.InvalidCredentialsException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.InvalidTokenException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.LockedAccountException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.PasswordResetRequiredException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.SetLocationService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.HTTPSHelper;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.StreamHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the abstract parent class for all the asynchronous tasks.
 *
 */
public abstract class GXPXplorerTask extends AsyncTask<Void, Void, Object>
        implements GXPXplorerListener {

    /**
     * toException searches server error messages for this exact, case-sensitive text; any message
     * containing it becomes an InvalidTokenException.
     */
    private static final String COULD_NOT_VALIDATE_TOKEN = "could not validate the token";

    /**
     * doInBackground's error path tells these statuses apart only for the login task.
     */
    private static final int INVALID_CREDENTIALS_CODE = 401;
    private static final int LOCKED_ACCOUNT_CODE = 423;
    private static final int PASSWORD_RESET_REQUIRED_CODE = 449;
    private static final int SERVICE_UNAVAILABLE_CODE = 503;

    /**
     * A 200 response whose content fails to read or parse is reported as an HTTPSResponseInfo
     * rather than as an exception.
     */
    protected static final int HTTP_RESPONSE_CODE_OK = 200;

    /**
     * A HashSet, so a listener added twice is called once per result, and listeners are called in
     * no defined order.
     */
    protected Set<GXPXplorerListener> mListeners = new HashSet<GXPXplorerListener>();

    protected ConnectionInfo mConnectionInfo;
    /**
     * Joins the base and concrete class names, e.g. "GXPXplorerTask/GXPXplorerTaskGetApiInfo", so
     * log lines show which subclass wrote them.
     */
    private String mLogTag;

    /**
     * Set when a token refresh is requested, so retryTaskWithNewToken returns false for every
     * later failure of the same task instance.
     */
    protected boolean mRetriedWithNewToken;

    /**
     * Used for the connectivity check, the token manager and the reset-password help string, so it
     * must be set before the task runs.
     */
    protected Context mApplicationContext;

    public GXPXplorerTask() {
        super();
        // getClass() resolves at run time, so the tag names the concrete subclass even though it
        // is built in the base constructor.
        mLogTag = GXPXplorerTask.class.getSimpleName() + "/" + getClass().getSimpleName();
    }

    public void addListener(GXPXplorerListener listener) {
        mListeners.add(listener);
    }

    /**
     * Pick information from server response.
     * @param urlConnection http connection.
     * @return http response information.
     */
    private HTTPSResponseInfo collectResponseInfo(HttpsURLConnection urlConnection) {
        // If the connection is null or reading the status fails, the returned object keeps its
        // default code and message.
        HTTPSResponseInfo responseInfo = new HTTPSResponseInfo();
        if (urlConnection != null) {
            try {
                responseInfo.setResponseCode(urlConnection.getResponseCode());
                responseInfo.setResponseMessage(urlConnection.getResponseMessage());
            } catch (IOException ioException) {
                Log.e(mLogTag, ioException.toString());
            }
        }
        return responseInfo;
    }

    /**
     * For the four POST tasks these parameters become the form body; for every other task they are
     * appended to the URL.
     */
    protected abstract Map<String, String> buildQueryParams();

    /**
     * Start the HTTP request.
     * @param voidParams not used
     * @return resulting object.
     */
    @Override
    protected Object doInBackground(Void... voidParams) {
        // Stays null when no connection is opened (connection info not ready, or opening the URL
        // failed), and that null is what the listeners receive.
        Object result = null;
        Map<String, String> queryParams = buildQueryParams();
        HttpsURLConnection urlConnection;
        try {
            // A SocketException from the connection setup is returned as the result instead of
            // being thrown, so listeners see it like any other failure.
            urlConnection = openHttpURLConnection(queryParams);
        } catch (SocketException socketException) {
            Log.e(mLogTag, socketException.toString());
            result = socketException;
            return result;
        }
        if (urlConnection != null) {
            java.io.InputStream inputStream = null;
            String response = null;
            try {
                // Reading the content sends the request; for an error status it throws, which
                // moves control to the error path below.
                Object content = urlConnection.getContent();
                if (content instanceof java.io.InputStream) {
                    inputStream = (java.io.InputStream) content;
                    Log.d(mLogTag, "Length of content is " + String.valueOf(
                            urlConnection.getContentLength()));
                    Log.d(mLogTag, "number of bytes available for reading "
                            + inputStream.available());
                    // The user image response is binary, so it is read as bytes; every other task
                    // reads it as text.
                    if (this instanceof GXPXplorerTaskGetUserImage) {
                        byte[] imageArray = StreamHelper.readBytes(inputStream);
                        result = parseByteArray(imageArray);
                    } else {
                        response = StreamHelper.read(inputStream);
                        // An empty body yields the status code and message instead of a parsed
                        // object.
                        if (response.isEmpty()) {
                            result = collectResponseInfo(urlConnection);
                        } else {
                            result = parseResponse(response);
                        }
                    }
                } else {
                    // Content that is not a stream is only logged, and the result stays null.
                    if (content != null) {
                        String className = content.getClass().getSimpleName();
                        Log.e(mLogTag, "Unexpected content type " + className);
                    }
                }
            } catch (Exception generic) {
                // The JSON error body is read before the status code because its message decides
                // which exception type is returned.
                String errorMessage = extractErrorMessage(urlConnection);
                // Stays 0 if reading the status fails, a value that matches none of the special
                // codes below.
                int responseCode = 0;
                try {
                    responseCode = urlConnection.getResponseCode();
                    if (responseCode == HTTP_RESPONSE_CODE_OK) {
                        // The request itself succeeded, only its content could not be handled
                        return collectResponseInfo(urlConnection);
                    }
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
                Log.d(mLogTag, "Response code is " + responseCode);
                // Without a JSON message the original exception is returned unchanged; a
                // FileNotFoundException here is one of the two kinds that retryTaskWithNewToken
                // treats as a token failure.
                if (errorMessage != null) {
                    // For the login task, statuses other than these three become a plain Exception.
                    if (this instanceof GXPXplorerTaskTokenLogin) {
                        if (responseCode == LOCKED_ACCOUNT_CODE) {
                            result = new LockedAccountException(errorMessage);
                        } else if (responseCode == PASSWORD_RESET_REQUIRED_CODE) {
                            result = new PasswordResetRequiredException(errorMessage);
                        } else if (responseCode == INVALID_CREDENTIALS_CODE) {
                            result = new InvalidCredentialsException(errorMessage);
                        } else {
                            result = new Exception(errorMessage);
                        }
                    } else if (this instanceof GXPXplorerTaskUserResetPassword) {
                        // The localized resource string supplies the format into which the server
                        // message is substituted with String.format.
                        int resourceId = R.string.gxp_xplorer_password_reset_help;
                        String resString = mApplicationContext
                                .getResources().getString(resourceId);
                        String errorMessageString = String.format(resString, errorMessage);
                        result = new Exception(errorMessageString);
                    } else {
                        result = toException(errorMessage);
                    }
                } else {
                    result = generic;
                }
            } finally {
                // Runs on every path, including the early return for a 200 status, so the stream
                // is closed and the connection released each time.
                StreamHelper.close(inputStream);
                HTTPSHelper.disconnect(urlConnection);
            }
        }
        // Logs each failed result once, whichever branch produced it.
        if (result instanceof Exception) {
            Log.e(mLogTag, result.toString());
        }
        return result;
    }

    /**
     * Runs the same request synchronously on the caller's thread, without AsyncTask and without
     * onPostExecute, so no listener is notified; GXPXplorerTaskConnectToXplorer chains requests
     * this way.
     */
    public Object executeInCurrentThread() {
        return doInBackground();
    }

    /**
     * Look into the http response and if it is a structured JSON message,
     * get the error description from its message field.
     * @param urlConnection http connection.
     * @return error message.
     */
    private String extractErrorMessage(HttpsURLConnection urlConnection) {
        String errorMessage = null;
        InputStream errorStream = null;
        // Only a Content-Type exactly equal to "application/json" is read; a value with a charset
        // suffix fails the equals test and yields null.
        if (urlConnection != null && "application/json".equals(urlConnection.getContentType())) {
            try {
                errorStream = urlConnection.getErrorStream();
                // A read or parse failure is logged and leaves the message null, so the caller
                // falls back to the original exception.
                errorMessage = extractErrorMessage(StreamHelper.read(errorStream));
            } catch (Exception exception) {
                Log.e(mLogTag, exception.toString());
            } finally {
                StreamHelper.close(errorStream);
            }
        }
        return errorMessage;
    }

    /**
     * Get the error description from the message field of a structured JSON error body; also used
     * by ExceptionExtractor for Retrofit error bodies.
     * @param errorResponse error body.
     * @return error message, or null if the body holds none.
     */
    public static String extractErrorMessage(String errorResponse) throws JSONException {
        String errorMessage = null;
        // Text not wrapped in braces yields null without parsing; text wrapped in braces but
        // malformed throws JSONException to the caller.
        if (errorResponse != null
                && errorResponse.startsWith("{")
                && errorResponse.endsWith("}")) {
            JSONObject jsonObject = new JSONObject(errorResponse);
            if (jsonObject.has("message")) {
                errorMessage = jsonObject.getString("message");
            }
        }
        if (errorMessage != null) {
            // Newlines, carriage returns and tabs become spaces before pairs of spaces are merged,
            // so "a\n\nb" becomes "a  b" and then "a b".
            errorMessage = errorMessage.replaceAll("\n", " ");
            errorMessage = errorMessage.replaceAll("\r", " ");
            errorMessage = errorMessage.replaceAll("\t", " ");
            errorMessage = errorMessage.replaceAll("  ", " ");
        }
        return errorMessage;
    }

    /**
     * Maps an error message of any task but the login and password reset tasks to an exception;
     * also used by ExceptionExtractor.
     * @param errorMessage error message.
     * @return the exception.
     */
    public static Exception toException(String errorMessage) {
        // errorMessage must not be null, since indexOf is called on it directly.
        if (errorMessage.indexOf(COULD_NOT_VALIDATE_TOKEN) != -1) {
            return new InvalidTokenException(errorMessage);
        }
        return new Exception(errorMessage);
    }

    /**
     * Appended to the server URL; for most tasks it follows "/api/v" plus the API version and a
     * slash.
     */
    protected abstract String getUrlPathAfterVersion();

    /**
     * These four tasks send their parameters as a POST form body; every other task sends a GET
     * with the parameters in the URL.
     */
    private boolean isRequestMethodPost() {
        return (this instanceof GXPXplorerTaskTokenLogin)
                || (this instanceof GXPXPlorerTaskUserChangePassword)
                || (this instanceof GXPXplorerTaskUserResetPassword)
                || (this instanceof GXPXplorerTaskUserEditUser);
    }

    /**
     * On the first token failure a new token is requested instead of reporting the exception, and
     * the listener hears how that request ends; otherwise the listener receives the exception.
     */
    protected void onPostExecute(GXPXplorerListener listener, Exception exception) {
        if (retryTaskWithNewToken(exception)) {
            mRetriedWithNewToken = true;
            requestNewToken(listener);
        } else {
            listener.onExceptionFromGXPXplorer(exception);
        }
    }

    /**
     * Hands the response content to every registered listener.
     * @param object response content.
     */
    @Override
    protected void onPostExecute(Object object) {
         // The same result object goes to each listener; the base per-listener overload ignores
         // it, so each subclass overrides it to choose the callback.
         for (GXPXplorerListener listener : mListeners) {
            onPostExecute(listener, object);
         }
    }

    protected void onPostExecute(GXPXplorerListener listener, Object  object) {
    }

    protected abstract Object parseResponse(String result) throws JSONException;

    /**
     * Only the user image task's bytes are passed here; the default returns null.
     */
    protected Object parseByteArray(byte[] args) {
        return null;
    }

    /**
     * Configure and open HTTP connection.
     * @return openend HTTP connection.
     */
    protected HttpsURLConnection openHttpURLConnection(Map<String, String> queryParams)
            throws SocketException {
        // Returns null without touching the network when the connection info is not ready.
        if (!ConnectionInfo.readyToConnect(mConnectionInfo)) {
            return null;
        }
        HttpsURLConnection urlConnection = null;
        HTTPSHelper.validateInternetConnectivity(mApplicationContext);
        StringBuilder urlStringBuilder = new StringBuilder();
        String xplorerUrl = mConnectionInfo.getXplorerUrl();
        String httpsProtocol = "https";
        if (!xplorerUrl.startsWith(httpsProtocol)) {
            urlStringBuilder.append(httpsProtocol + "://");
        }
        urlStringBuilder.append(xplorerUrl);
        // The api info path gets a "/" before it; the locations and user paths are appended
        // directly, so they need their own leading slash; all others go under "/api/v" plus the
        // version, e.g. version 2 and "dataset/metadata" give ".../api/v2/dataset/metadata".
        if (this instanceof GXPXplorerTaskGetApiInfo) {
            urlStringBuilder.append("/");
            String path = getUrlPathAfterVersion();
            urlStringBuilder.append(path);
        } else if (this instanceof GXPXplorerTaskGetLocations) {
            String path = getUrlPathAfterVersion();
            urlStringBuilder.append(path);
        } else if ((this instanceof GXPXplorerTaskGetUser)
                || (this instanceof GXPXplorerTaskGetUserImage)
                || (this instanceof GXPXplorerTaskGetUserWhoAmI)) {
            String path = getUrlPathAfterVersion();
            urlStringBuilder.append(path);
        } else {
            urlStringBuilder.append("/api/v");
            urlStringBuilder.append(mConnectionInfo.getXplorerApiVersion());
            urlStringBuilder.append("/");
            urlStringBuilder.append(getUrlPathAfterVersion());
        }
        // Built for both methods, but only GET requests append it to the URL.
        String query = HTTPSHelper.buildQueryString(queryParams);
        if (!isRequestMethodPost()) {
            urlStringBuilder.append(query);
        }
        try {
            String urlString = urlStringBuilder.toString();
            URL url = new URL(urlString);
            urlConnection = (HttpsURLConnection) url.openConnection();
            if (isRequestMethodPost()) {
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                // For POST the same parameters are written as the form body instead.
                byte[] postData = HTTPSHelper.buildPostData(queryParams);
                urlConnection.getOutputStream().write(postData);
            }
        } catch (IOException ioException) {
            // The exception is only logged; the connection returned may be null, and
            // doInBackground then returns null.
            Log.e(mLogTag, ioException.toString());
        }
        return urlConnection;
    }

    /**
     * True only once per task, and only for a FileNotFoundException or an InvalidTokenException
     * while the connection info is ready.
     */
    protected boolean retryTaskWithNewToken(Exception exception) {
        if (!ConnectionInfo.readyToConnect(mConnectionInfo)) {
            return false;
        }
        return (!mRetriedWithNewToken)
                && ((exception instanceof FileNotFoundException)
                || (exception instanceof InvalidTokenException))
                && (mConnectionInfo != null);
    }

    /**
     * Empty callbacks let the task serve as a GXPXplorerListener; subclasses override only the
     * ones they need.
     */
    @Override
    public void onConnectToXplorer(SystemInfo systemInfo) {
    }

    @Override
    public void onCreateMarkers(Set<MarkerInfo> markerInfo) {
    }

    @Override
    public void onDeleteMarkers(Set<MarkerInfo> markerInfo) {
    }

    @Override
    public void onEditUser(String userUUID) {
    }

    @Override
    public void onExceptionFromGXPXplorer(Exception exception) {
    }

    @Override
    public void onGetApiInfo(ApiInfo apiInfo) {
    }

    @Override
    public void onGetDatasetMetadata(DatasetMetadata datasetMetadata) {
    }

    @Override
    public void onGetFiles(List<FilesMetadata> filesMetadata, int hitCount,
                           int nextOffset) {
    }

    @Override
    public void onGetIncidents(List<Incident> incidents) {
    }

    @Override
    public void onGetLocations(List<GeolocatedPerson> geolocatedPersonList) {
    }

    @Override
    public void onGetMarkers(Set<MarkerInfo> markerInfo) {
    }

    @Override
    public void onGetUserLocation(GeolocatedPerson geolocatedPerson) {
    }

    @Override
    public void onGetWhoAmI(UserWhoAmI userWhoAmI) {
    }

    @Override
    public void onInitializeSync(SyncResponse syncResponse) {
    }

    @Override
    public void onListSystems(SystemInfo systemInfo) {
    }

    @Override
    public void onPublishFileForDownload(PublishFileForDownloadResponse fileResponse) {
    }

    @Override
    public void onSetLocation(HTTPSResponseInfo httpsResponseInfo) {
    }

    @Override
    public void onStartSetLocationService(SetLocationService setLocationService) {
    }

    @Override
    public void onSync(SyncResponse syncResponse) {
    }

    /**
     * Must be set before the task runs; without ready connection info no request is sent and the
     * result is null.
     */
    public void setConnectionInfo(ConnectionInfo connectionInfo) {
        mConnectionInfo = connectionInfo;
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    public void setApplicationContext(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    /**
     * Copies only the fields that are set; a negative limit adds no "limit" parameter, while a
     * limit of 0 is sent as "0".
     */
    protected void transferOptionalParams(DatasetQueryParams datasetQueryParams,
                                          Map<String, String> queryParams) {
        if (datasetQueryParams != null) {
            if (datasetQueryParams.getQueryLanguage() != null) {
                queryParams.put("query.language", datasetQueryParams.getQueryLanguage());
            }
            if (datasetQueryParams.getQueryLimit() >= 0) {
                queryParams.put("limit", Integer.toString(datasetQueryParams.getQueryLimit()));
            }
            if (datasetQueryParams.getQuerySearchString() != null) {
                queryParams.put("query", datasetQueryParams.getQuerySearchString());
            }
            if (datasetQueryParams.getQuerySelectionFields() != null) {
                queryParams.put("select", datasetQueryParams.getQuerySelectionFields());
            }
        }
    }

    /**
     * Only the listener whose result failed is handed to the token manager, so other registered
     * listeners do not hear how the new-token request ends.
     */
    private void requestNewToken(GXPXplorerListener listener) {
        TokenManager tokenManager = TokenManager.getInstance(mApplicationContext);
        ArrayList<GXPXplorerListener> listeners = new ArrayList<GXPXplorerListener>();
        listeners.add(listener);
        String baseClassName = "GXPXplorerTask.java";
        Log.d(baseClassName, "requestNewToken : calling generate new token");
        tokenManager.generateNewToken(mConnectionInfo, listeners);
    }
}
