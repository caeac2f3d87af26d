/*
 * Implements the client by turning each request into a short-lived task object. Most request
 * methods first check mConnectionInfo with ConnectionInfo.readyToConnect, then give a task the
 * shared application context, the connection info, the caller's listener and the request
 * arguments, and call execute. When generating a token, the instance adds itself next to the
 * caller's listener, so token and connection callbacks can update the shared mIsConnected flag and
 * mConnectionInfo. Uploads skip tasks and build a Retrofit call against the Xplorer URL plus an
 * /api/v<version>/ path, reporting through local broadcasts or a callback the caller supplies.
 * Request methods read the stored context and connection info, so setApplicationContext and
 * setConnectionInfo should come first; a failed check is caught here rather than rethrown.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.client;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.DatasetQueryParams;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.Incident;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.ExceptionExtractor;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.GxpXplorerApi;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.ServiceGenerator;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.UploadTask;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.AbstractGXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXPlorerTokenListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerBroadcastExceptionTask;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerEventType;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.GXPXplorerClientService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.SetLocationService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTask;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskGetApiInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskGetDatasetMetadata;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskGetLocations;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskGetUser;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskGetUserImage;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskInitializeSync;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskListSystems;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskPublishFileForDownload;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskSetLocation;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskSync;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * GXPXplorerClientImpl implements GXPXplorerClient.
 * <p>
 * This implementation is the implementation of all the possible interaction
 * between GXPXplorerSDK-Android and the GXP Xplorer backend
 * <p>
 *
 */
public class GXPXplorerClientImpl extends AbstractGXPXplorerListener implements
        GXPXplorerClient,
        GXPXplorerConnectionEventListener, GXPXPlorerTokenListener {

    /**
     * Fallback version in case the version cannot be read from the resources.
     */
    private static final String DEFAULT_GXP_XPLORER_API_VERSION = "1.2";

    private static final String LOG_TAG = GXPXplorerClientImpl.class.getSimpleName();
    /**
     * Shared by every task this client creates and by the TokenManager lookups; each upload call
     * overwrites it with the context it receives.
     */
    private Context mApplicationContext;
    /**
     * Endpoint and credentials handed to every task; replaced by setConnectionInfo, by
     * onXplorerConnectionInfoChanged, and by the token callbacks with the TokenManager's copy.
     */
    private ConnectionInfo mConnectionInfo;
    /**
     * Read by isXplorerConnected; set true by the restoring constructor, the token callbacks or a
     * SystemInfo with a token, and cleared by disconnect, a connection exception or a SystemInfo
     * without a token.
     */
    private boolean mIsConnected;

    /**
     * Leaves mConnectionInfo null and mIsConnected false; connection info has to come later
     * through setConnectionInfo or a token callback.
     */
    protected GXPXplorerClientImpl() {
        // do nothing;
    }

    /**
     * Restores mConnectionInfo and mIsConnected from the given TokenManager
     * when it holds a valid token.
     *
     * @param tm
     *            old TokenManager
     */
    protected GXPXplorerClientImpl(TokenManager tm) {
        // A null manager or one without a valid token leaves the client disconnected with no
        // connection info.
        if (tm != null && tm.validTokenExists()) {
            mIsConnected = true;
            mConnectionInfo = tm.getConnectionInfo();
        }
    }

    @Override
    public void connectToXplorer(GXPXplorerListener listener)
            throws IllegalStateException {

        // An IllegalStateException from the readiness check or the token request is caught and
        // logged here, so despite the throws clause it never reaches the caller, and
        // generateNewToken is skipped when the check fails.
        try {
            // ensures all necessary data is captured in the connection info
            ConnectionInfo.readyToConnect(mConnectionInfo);

            TokenManager tokenManager = TokenManager
                    .getInstance(mApplicationContext);

            // If no TokenManager is available the call does nothing further and no listener hears
            // back from this method.
            if (tokenManager != null) {

                // Adding this client as a second listener lets its own token callbacks
                // (onNewTokenAcquired, onNewTokenException) update the connection state alongside
                // the caller's listener.
                List<GXPXplorerListener> listeners = new ArrayList<>();
                listeners.add(listener);
                listeners.add(this);

                Log.d(LOG_TAG, "connectToXplorer : calling generate new token");
                tokenManager.generateNewToken(mConnectionInfo, listeners);
            }
        } catch (IllegalStateException exception) {
            Log.e(LOG_TAG + ".connectToXplorer", exception.toString());
        }
    }

    @Override
    public boolean isXplorerConnected() {
        // Reflects only the last token or connection callback received; nothing here asks the
        // server.
        return mIsConnected;
    }

    @Override
    public void getApiInfo(GXPXplorerListener listener) {
        try {
            // ensures all necessary data is captured in the connection info
            ConnectionInfo.readyToConnect(mConnectionInfo);

            // Same task pattern as the other request methods: context, listener and connection
            // info are all set before execute.
            GXPXplorerTask task = new GXPXplorerTaskGetApiInfo();
            task.setApplicationContext(mApplicationContext);
            task.addListener(listener);
            task.setConnectionInfo(mConnectionInfo);
            task.execute();
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG + ".getApiInfo", e.toString());
        }
    }

    /**
     * Hands the UPLOAD_FAILED event to a broadcast task carrying both the exception and the upload
     * task, so receivers learn what failed and why.
     */
    private void notifyUploadFailure(final UploadTask context,
                                     final Exception exception) {
        Log.e(LOG_TAG, "Failed to upload " + context.getIdentifier() + " - " + exception);
        GXPXplorerEventType failedEvent = GXPXplorerEventType.UPLOAD_FAILED;

        GXPXplorerBroadcastExceptionTask task = new GXPXplorerBroadcastExceptionTask(
                failedEvent);
        task.setApplicationContext(mApplicationContext);
        task.setException(exception);
        task.setUploadTask(context);
        task.execute();
    }

    /**
     * Clears the task's location before it is put in the intent, then broadcasts UPLOAD_COMPLETED
     * locally with the UploadTask stored under UploadTask's simple class name, the same key
     * receivers read it back with.
     */
    public void notifyUploadSuccess(final UploadTask context) {

        Log.d(LOG_TAG, "Successfully uploaded " + context.getIdentifier());

        context.nullifyLocation();

        Intent success = new Intent();

        success.setAction(GXPXplorerEventType.UPLOAD_COMPLETED.name());
        success.putExtra(UploadTask.class.getSimpleName(), context);

        LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(success);
    }

    /**
     * Uploads the file of the given task and broadcasts the upload start,
     * completion and failure events.
     */
    @Override
    public void upload(Context applicationContext, final UploadTask context) {

        // Overwrites the shared context; the later broadcasts and the failure task use this one.
        mApplicationContext = applicationContext;

        // Without connection info there is no base URL, so the upload is dropped with only a log
        // entry and no failure broadcast.
        if (mConnectionInfo == null) {
            Log.e(LOG_TAG, "ConnectionInfo not initialized");
            return;
        }

        final String catalogId = context.getGxpXplorerCatalog();
        final String fileUri = context.getFileUri();
        final String identifier = context.getIdentifier();
        context.getTitle();
        final String token = context.getGxpXplorerToken();
        context.getUploadType();

        String apiVersion = applicationContext.getResources().getString(R.string.gxp_xplorer_api_version);

        // For example, an Xplorer URL X and version 1.2 give X/api/v1.2/; Retrofit needs the
        // trailing slash to resolve the endpoint paths against it.
        String baseUrl = mConnectionInfo.getXplorerUrl() + "/api/v" + apiVersion + "/";

        // Get API instance
        GxpXplorerApi api = ServiceGenerator.createService(
                GxpXplorerApi.class, baseUrl);

        // Get file to upload
        File fileToUpload = new File(Uri.parse(fileUri).getPath());

        // Fail early if no file found
        if (!fileToUpload.exists()) {

            // A missing file is reported as UPLOAD_FAILED with a FileNotFoundException before any
            // request is built or UPLOAD_STARTED is sent.
            Exception e = new FileNotFoundException(
                    "Error attempting to upload " + identifier);
            notifyUploadFailure(context, e);

            return;
        }

        // Create tokens
        List<String> tokens = new ArrayList<>();
        // The API takes a list of tokens; a single upload sends a one-element list holding the
        // task's own token.
        tokens.add(token);

        RequestBody requestFile = RequestBody.create(
                MediaType.parse("multipart/form-data"), fileToUpload);

        // The file goes out as the multipart part named "file", using the file's own name as the
        // filename.
        MultipartBody.Part file = MultipartBody.Part.createFormData("file",
                fileToUpload.getName(), requestFile);

        // removes intermediate location access to "clean" data before upload
        context.nullifyLocation();

        // UPLOAD_STARTED is sent only after the file check passes and the location is cleared, and
        // is then followed by a completion or failure event from the callback below.
        Intent started = new Intent();
        started.setAction(GXPXplorerEventType.UPLOAD_STARTED.name());
        started.putExtra(UploadTask.class.getSimpleName(), context);

        LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(started);

        // Create request
        Call<ResponseBody> call = api.upload(tokens, catalogId, file, context);

        // Asynchronously send request and notify result
        call.enqueue(new Callback<ResponseBody>() {
            // Retrofit calls this for every HTTP response, error statuses included; only codes 200
            // to 299 count as success.
            @Override
            public void onResponse(Call<ResponseBody> call,
                                   Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // The success body is closed without being read, which releases the underlying
                    // connection.
                    response.body().close();
                    notifyUploadSuccess(context);
                } else {
                    // For a non-success code such as 413, the error body is turned into an
                    // exception before it is closed, because it cannot be read after closing.
                    int statusCode = response.code();

                    Exception exception = ExceptionExtractor
                            .extract(response.errorBody());

                    Log.e(LOG_TAG, "Upload failed with status code " + statusCode);
                    response.errorBody().close();
                    notifyUploadFailure(context, exception);
                }
            }

            // Network or I/O failures with no HTTP response arrive here; the Throwable is wrapped
            // so the failure broadcast always carries an Exception.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                notifyUploadFailure(context, new Exception(t));
            }
        });
    }

    /**
     * Parallel version of
     * {@link #upload(Context applicationContext, final UploadTask context)}
     * that notifies the given user callback instead.
     */
    @Override
    public void upload(Context applicationContext, final UploadTask context, Callback<ResponseBody> callback) {

        // Same shared-context overwrite and connection-info guard as the other upload.
        mApplicationContext = applicationContext;

        if (mConnectionInfo == null) {
            Log.e(LOG_TAG, "ConnectionInfo not initialized");
            return;
        }

        final String catalogId = context.getGxpXplorerCatalog();

        // These values are copied into a fresh UploadTask, and the request sends that copy as
        // metadata instead of the caller's object; this variant makes no file-existence check and
        // sends no broadcasts, so every outcome reaches only the given callback.
        final String description = context.getDescription();
        final String title = context.getTitle();
        final String token = context.getGxpXplorerToken();
        final String uploadType = context.getUploadType();
        final String fileUri = context.getFileUri();
        final String creator = context.getCreator();


        // Starts from the fallback so a failed resource lookup still yields a usable URL, for
        // example X/api/v1.2/.
        String apiVersion = DEFAULT_GXP_XPLORER_API_VERSION;

        try {
            // If this lookup throws UnsupportedOperationException, the fallback version stays in
            // place.
            apiVersion = applicationContext.getResources().getString(R.string.gxp_xplorer_api_version);
        } catch (UnsupportedOperationException resourceIdentifierNotFound) {
            // default
        }

        String baseUrl = mConnectionInfo.getXplorerUrl() + "/api/v" + apiVersion + "/";

        // Get API instance
        GxpXplorerApi api = ServiceGenerator.createService(
                GxpXplorerApi.class, baseUrl);

        // Get file to upload
        File fileToUpload = new File(Uri.parse(fileUri).getPath());

        // Create tokens
        List<String> tokens = new ArrayList<>();
        tokens.add(token);

        RequestBody requestFile = RequestBody.create(
                MediaType.parse("multipart/form-data"), fileToUpload);

        MultipartBody.Part file = MultipartBody.Part.createFormData("file",
                fileToUpload.getName(), requestFile);

        // Construct UploadTask
        UploadTask uploadTask = new UploadTask(title, description, creator, null, uploadType);

        // removes intermediate location access to "clean" data before upload
        context.nullifyLocation();

        // Create request
        Call<ResponseBody> call = api.upload(tokens, catalogId, file, uploadTask);

        // Execute user callback
        call.enqueue(callback);
    }

    @Override
    public void initializeSync(GXPXplorerListener listener, String xplorerToken, String catalogId, DatasetQueryParams params) {

        try {
            // ensures all necessary data is captured in the connection info
            ConnectionInfo.readyToConnect(mConnectionInfo);

            // The task carries the catalog id, the query params and the token, besides the shared
            // context and connection info.
            GXPXplorerTaskInitializeSync task = new GXPXplorerTaskInitializeSync();
            task.addListener(listener);
            task.setApplicationContext(mApplicationContext);
            task.setCatalogId(catalogId);
            task.setConnectionInfo(mConnectionInfo);
            task.setDatasetQueryParams(params);
            task.setXplorerToken(xplorerToken);
            task.execute();
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG + ".initializeSync", e.toString());
        }
    }

    @Override
    public void onConnectToXplorer(SystemInfo systemInfo) {
        // Connected only when a SystemInfo with a token arrives; a null SystemInfo or a null token
        // both mark the client disconnected.
        if (systemInfo != null && systemInfo.getXplorerToken() != null) {
            mIsConnected = true;
        } else {
            mIsConnected = false;
        }
    }

    @Override
    public void setApplicationContext(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    @Override
    public ConnectionInfo getConnectionInfo() {
        return mConnectionInfo;
    }

    @Override
    public void setConnectionInfo(ConnectionInfo connectionInfo) {

        // The check only logs: the info is stored even when readyToConnect rejects it, and each
        // request method then runs the same check again before doing anything.
        try {
            // ensures all necessary data is captured in the connection info
            ConnectionInfo.readyToConnect(connectionInfo);
        } catch (IllegalStateException exception) {
            Log.e(LOG_TAG + ".setConnectionInfo", exception.toString());
        }

        mConnectionInfo = connectionInfo;
    }

    @Override
    public void getDatasetMetadata(GXPXplorerListener listener,
                                   String xplorerToken, String datasetId) {
        try {
            // ensures all necessary data is captured in the connection info
            ConnectionInfo.readyToConnect(mConnectionInfo);

            // Sends one dataset id with the caller's token; results go to the given listener.
            GXPXplorerTaskGetDatasetMetadata task = new GXPXplorerTaskGetDatasetMetadata();
            task.setApplicationContext(mApplicationContext);
            task.addListener(listener);
            task.setConnectionInfo(mConnectionInfo);
            task.setDatasetId(datasetId);
            task.setXplorerToken(xplorerToken);
            task.execute();
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG + ".getDatasetMetadata", e.toString());
        }
    }

    @Override
    public void getLocations(GXPXplorerListener listener,
                             List<String> xplorerTokens) {
        try {
            // ensures all necessary data is captured in the connection info
            ConnectionInfo.readyToConnect(mConnectionInfo);

            GXPXplorerTaskGetLocations task = new GXPXplorerTaskGetLocations();
            task.addListener(listener);
            // Hands the task the whole token list at once, unlike getUserInfo, which adds a single
            // token.
            task.addXplorerTokens(xplorerTokens);
            task.setApplicationContext(mApplicationContext);
            task.setConnectionInfo(mConnectionInfo);
            task.execute();
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG + ".getLocations", e.toString());
        }
    }

    @Override
    public void getUserInfo(String xplorerToken, String userId,
                            boolean requestAfterLogin) {
        try {
            // ensures all necessary data is captured in the connection info
            ConnectionInfo.readyToConnect(mConnectionInfo);

            // No listener is registered on this task; it gets the user id, one token and the
            // requestAfterLogin flag.
            GXPXplorerTaskGetUser task = new GXPXplorerTaskGetUser(userId);
            task.addXplorerToken(xplorerToken);
            task.setApplicationContext(mApplicationContext);
            task.setConnectionInfo(mConnectionInfo);
            task.setRequestAfterLogin(requestAfterLogin);
            task.execute();
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG + ".getUserInfo", e.toString());
        }
    }

    @Override
    public void getNumParticipants(String xplorerToken, String userId,
                                   boolean requestAfterLogin) {
        try {
            // ensures all necessary data is captured in the connection info
            ConnectionInfo.readyToConnect(mConnectionInfo);

            // Same task class and setup as getUserInfo; the only difference is the true second
            // constructor argument.
            GXPXplorerTaskGetUser task = new GXPXplorerTaskGetUser(userId, true);
            task.addXplorerToken(xplorerToken);
            task.setApplicationContext(mApplicationContext);
            task.setConnectionInfo(mConnectionInfo);
            task.setRequestAfterLogin(requestAfterLogin);
            task.execute();
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG + ".getNumParticipants", e.toString());
        }
    }

    @Override
    public void getUserImage(String userId) {
        try {
            // ensures all necessary data is captured in the connection info
            ConnectionInfo.readyToConnect(mConnectionInfo);

            // Needs only the user id and connection info; no token or listener is given to the
            // task.
            GXPXplorerTaskGetUserImage task = new GXPXplorerTaskGetUserImage(userId);
            task.setApplicationContext(mApplicationContext);
            task.setConnectionInfo(mConnectionInfo);
            task.execute();
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG + ".getUserImage", e.toString());
        }
    }

    @Override
    public void onXplorerDisconnected() {
        // Blanks URL, user name, password and API version inside the shared object itself, so
        // anyone holding the same ConnectionInfo reference sees the empty values too.
        mIsConnected = false;
        mConnectionInfo.setXplorerApiVersion("");
        mConnectionInfo.setXplorerCipherPassWord("");
        mConnectionInfo.setXplorerUserName("");
        mConnectionInfo.setXplorerUrl("");
    }

    @Override
    public void onXplorerConnected() {
        // do nothing
    }

    @Override
    public void onXplorerConnectionException(Exception exception) {
        // Only the flag is cleared; the connection info is kept as it was.
        mIsConnected = false;
    }

    @Override
    public void onXplorerConnectionInfoChanged(ConnectionInfo connectionInfo) {
        // Replaces the reference directly, with no readiness check, unlike setConnectionInfo.
        mConnectionInfo = connectionInfo;
    }

    @Override
    public void setLocation(GXPXplorerListener listener, String xplorerToken,
                            Location location) {
        try {
            // ensures all necessary data is captured in the connection info
            ConnectionInfo.readyToConnect(mConnectionInfo);

            // The Location object is passed to the task as given, together with the caller's
            // token.
            GXPXplorerTaskSetLocation task = new GXPXplorerTaskSetLocation();
            task.addListener(listener);
            task.setApplicationContext(mApplicationContext);
            task.setConnectionInfo(mConnectionInfo);
            task.setLocation(location);
            task.setXplorerToken(xplorerToken);
            task.execute();
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG + ".setLocation", e.toString());
        }
    }

    @Override
    public void sync(GXPXplorerListener listener, String xplorerToken,
                     String syncId) {
        try {
            // ensures all necessary data is captured in the connection info
            ConnectionInfo.readyToConnect(mConnectionInfo);

            // The sync id selects which sync the task runs, using the caller's token and listener.
            GXPXplorerTaskSync task = new GXPXplorerTaskSync();
            task.addListener(listener);
            task.setApplicationContext(mApplicationContext);
            task.setConnectionInfo(mConnectionInfo);
            task.setSyncId(syncId);
            task.setXplorerToken(xplorerToken);
            task.execute();
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG + ".sync", e.toString());
        }
    }

    @Override
    public void publishFileForDownload(GXPXplorerListener listener,
                                       String xplorerToken, String datasetId) {
        try {
            // ensures all necessary data is captured in the connection info
            ConnectionInfo.readyToConnect(mConnectionInfo);

            // Asks the server to publish the dataset for download; the outcome goes to the given
            // listener.
            GXPXplorerTaskPublishFileForDownload task = new GXPXplorerTaskPublishFileForDownload();
            task.addListener(listener);
            task.setApplicationContext(mApplicationContext);
            task.setConnectionInfo(mConnectionInfo);
            task.setDatasetId(datasetId);
            task.setXplorerToken(xplorerToken);
            task.execute();
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG + ".publishFileForDownload", e.toString());
        }
    }

    @Override
    public void startSetLocationService(GXPXplorerListener listener,
                                        Context applicationContext) {
        try {
            // Here a failed check is swallowed without any log, and the service is not started.
            ConnectionInfo.readyToConnect(mConnectionInfo);

            GXPXplorerClientService service = SetLocationService
                    .getInstance(applicationContext);
            // The service gets this client's connection info before startService, so it starts
            // against the current endpoint.
            service.setConnectionInfo(mConnectionInfo);
            service.startService();

            // The listener is told only when one was given and the instance really is a
            // SetLocationService.
            if (listener != null && service instanceof SetLocationService) {
                listener.onStartSetLocationService((SetLocationService) service);
            }
        } catch (IllegalStateException exception) {
            // connection info not ready, the service is not started
        }
    }

    @Override
    public void onNewTokenAcquired(SystemInfo systemInfo) {
        // On a valid token the client replaces its own connection info with the TokenManager's
        // copy, so both stay in step.
        if (systemInfo != null && systemInfo.getXplorerToken() != null) {
            mIsConnected = true;

            TokenManager tokenManager = TokenManager
                    .getInstance(mApplicationContext);

            mConnectionInfo = tokenManager.getConnectionInfo();
        } else {
            mIsConnected = false;
        }
    }

    @Override
    public void onTokenValidated() {
        // There is no SystemInfo to check here, so a validated token alone marks the client
        // connected and reloads the TokenManager's connection info.
        mIsConnected = true;

        TokenManager tokenManager = TokenManager
                .getInstance(mApplicationContext);

        mConnectionInfo = tokenManager.getConnectionInfo();
    }

    /**
     * Token errors leave mIsConnected and mConnectionInfo unchanged.
     */
    @Override
    public void onNewTokenException(Exception exception) {

    }


    @Override
    public void onGetIncidents(List<Incident> incidents) {
        // not applicable to the GXPXplorerClientImpl
    }

    @Override
    public void onEditUser(String participantId) {

    }

    /**
     * Use this to Retrieve raw System/Catalog information.
     * <p>
     *  Full connection execution.
     */
    public void listSystems(GXPXplorerListener listener, Context applicationContext, ConnectionInfo connectionInfo) {

        // Uses the connectionInfo argument with no readiness check instead of mConnectionInfo, so
        // systems can be listed before any connection info is stored.
        GXPXplorerTask task = new GXPXplorerTaskListSystems();
        task.addListener(listener);
        task.setApplicationContext(mApplicationContext);
        task.setConnectionInfo(connectionInfo);
        task.execute();
    }

    /**
     * This client ignores settings changes; each settings callback from the extended interfaces
     * has an empty body.
     */
    @Override
    public void onSetLocationSettingsChanged(ConnectionInfo connectionInfo, int newFrequency) {
    }

    @Override
    public void onSetLocationAccuracySettingsChanged(ConnectionInfo connectionInfo, int newAccuracy) {
    }

    @Override
    public void onGetLocationsSettingsChanged(ConnectionInfo connectionInfo, int newFrequency, int newThreshold) {
    }

    @Override
    public void onGetIncidentsSettingsChanged(ConnectionInfo connectionInfo, int newFrequency) {
    }
}
