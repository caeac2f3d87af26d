package com.valnera.gxp.mobile.coreui.model.remoteserviceclient;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.coreui.R;
import com.valnera.gxp.mobile.coreui.controller.files.IncidentMetadataReceiver;
import com.valnera.gxp.mobile.coreui.controller.files.ProductMetadataReceiver;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiBroadcastReceiver;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiConnectionEventListener;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiEventType;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiProductEventListener;
import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ApiInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.DatasetMetadata;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.FilesMetadata;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.HTTPSResponseInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.Incident;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.MarkerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.PublishFileForDownloadResponse;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SyncResponse;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.client.GXPXplorerClient;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.client.GXPXplorerClientFactory;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.client.GXPXplorerClientImpl;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.PasswordResetRequiredException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXPlorerTokenListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerBroadcastReceiver;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerEventType;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.GXPXplorerClientService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.GetIncidentsService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.GetLocationsService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.GetMarkersService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.SetLocationService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskSearchFiles;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.HTTPSHelper;

import java.net.SocketException;
import java.util.List;
import java.util.Set;

/** Implementation for connecting and downloading metadata and files
 * from GxpXplorer.  GxpXplorer notifies certain gxpXplorer broadcast
 * events to this class. */
public class CoreUiGxpXplorerClient
        extends RemoteFileDAO
        implements CoreUiConnectionEventListener,
        CoreUiProductEventListener,
        GXPXplorerConnectionEventListener,
        GXPXPlorerTokenListener,
        GXPXplorerListener {

    private static final String LOG_TAG = CoreUiGxpXplorerClient.class.getSimpleName();
    private static CoreUiGxpXplorerClient mInstance = null;
    private Context mApplicationContext;
    private Exception mConnectionException;
    private GXPXplorerClientService.RunStatus mGetLocationsServiceStatus;
    private GXPXplorerClientService.RunStatus mGetIncidentsServiceStatus;
    private GXPXplorerClientService.RunStatus mGetMarkersServiceStatus;
    private GXPXplorerClientService.RunStatus mSetLocationServiceStatus;
    private boolean mMarkerServiceSupoorted = true;
    private boolean mConnectionAttemptInProgress;

    private GXPXplorerClient mGXPXplorerClient;

    private ConnectionStatus mConnectionStatus;

    private CoreUiGxpXplorerClient(Context context) {
        mApplicationContext = context;
        mConnectionStatus = ConnectionStatus.NOT_CONNECTED;
    }

    @Override
    public void cancelDownloadProduct() {
        // can't be cancelled
    }

    @Override
    public void connect(DataSource dataSource) {
        mConnectionException = null;

        final CoreUiUserPreferences coreUiUserPreferences = CoreUiUserPreferences.getInstance(mApplicationContext);
        // Only an exact "LOGGED_OUT" account state blocks connecting. onNewTokenAcquired sets
        // "LOGGED_IN", so connecting can go ahead again after that.
        if (coreUiUserPreferences.getAccountState().compareTo("LOGGED_OUT") == 0) {
            return;
        }

        // Stops a second connection attempt while one is already running. Connectivity and
        // connection-info broadcasts can call connect() repeatedly. onConnect, onException and
        // disconnect clear the flag.
        if (mConnectionAttemptInProgress) {
            return;
        }

        // A fresh client is built only when the status is not CONNECTED or there is no client. A
        // connected client with an existing instance makes this call a no-op.
        if ((mConnectionStatus != ConnectionStatus.CONNECTED) || (mGXPXplorerClient == null)) {
            // The flag is set before any work so that calls re-entered from broadcasts during
            // setup return at the check above.
            mConnectionAttemptInProgress = true;
            setConnectionStatus(ConnectionStatus.NOT_CONNECTED);
            TokenManager tokenManager = TokenManager.getInstance(mApplicationContext);
            mGXPXplorerClient = GXPXplorerClientFactory.buildClient(tokenManager);
            mGXPXplorerClient.setApplicationContext(mApplicationContext);

            /* Construct the connection info, which will be passed to the new backing thread.
             * We can't reuse a ConnectionInfo created for another session because it may have an expired cachedWhoAmI. */
            ConnectionInfo connectionInfo = initConnectionInfo(null, mApplicationContext);

            // If the preferences do not yet hold enough to connect, no listSystems request,
            // receiver or connection task is started for the new client.
            if (!ConnectionInfo.readyToConnect(connectionInfo)) {
                mConnectionAttemptInProgress = false;
                return;
            }

            ((GXPXplorerClientImpl) mGXPXplorerClient).listSystems(this,
                    mApplicationContext, connectionInfo);

            // We passed a new copy of connectionInfo to the above constructor; make sure we have this
            // same copy persisted in our client.
            mGXPXplorerClient.setConnectionInfo(connectionInfo);

            // Register the broadcast receiver to receive status messages from the listSystems call and forward them to
            // onConnectToXplorer().
            GXPXplorerBroadcastReceiver.register(mGXPXplorerClient);

            // The client is registered with the token manager before the task starts, so token
            // events for this session reach it.
            tokenManager.register((GXPXPlorerTokenListener) mGXPXplorerClient);
            // The connection task is started only when no token acquisition is under way.
            if (!tokenManager.isAcquiringNewTokenInProgress()) {
                ConnectToGxpXplorerTask gxpXplorerConnectionTask =
                        new ConnectToGxpXplorerTask(mApplicationContext, mGXPXplorerClient, this);

                new Thread(gxpXplorerConnectionTask).start();
            }

            // This runs before the connection completes. Only services recorded as STARTED at the
            // last disconnect are started again.
            restartServices();
        }

    }

    /** Connect to GXP Xplorer and download a product.
     * There is no CoreUI API for this operation. */
    public void connectAndDownloadProduct(ProductInfo product) {
        // Unlike connect(), this path checks neither the account state nor the in-progress flag.
        // It always replaces the client with one built without the token manager.
        mConnectionException = null;

        setConnectionStatus(ConnectionStatus.NOT_CONNECTED);
        mGXPXplorerClient = GXPXplorerClientFactory.buildClient();
        mGXPXplorerClient.setApplicationContext(mApplicationContext);
        ConnectionInfo connectionInfo = initConnectionInfo(null, mApplicationContext);
        mGXPXplorerClient.setConnectionInfo(connectionInfo);

        // Register the broadcast receiver to receive status messages from the listSystems call and forward them to
        // onConnectToXplorer().
        GXPXplorerBroadcastReceiver.register(mGXPXplorerClient);

        ConnectToGxpXplorerTask gxpXplorerConnectionTask =
                new ConnectToGxpXplorerTask(mApplicationContext, mGXPXplorerClient, this);
        // The task carries the product and this requester, so the download can follow once the
        // connection is made.
        gxpXplorerConnectionTask.setProductDownloadRequester(this);
        gxpXplorerConnectionTask.setProductToDownload(product);
        new Thread(gxpXplorerConnectionTask).start();

        restartServices();
    }

    @Override
    public boolean disconnect(DataSource dataSource) {
        // The flag is cleared so the next connect() is not rejected as already in progress.
        mConnectionAttemptInProgress = false;
        mConnectionException = null;
        TokenManager tokenManager = TokenManager.getInstance(mApplicationContext);
        if (tokenManager != null) {
            // The client is unregistered before the field is cleared below. Once it is null, it
            // can no longer be unregistered.
            tokenManager.unregister((GXPXPlorerTokenListener) mGXPXplorerClient);
        }
        mGXPXplorerClient = null;
        // In this status downloadProduct throws until onConnectionRequest sets the status back to
        // NOT_CONNECTED.
        setConnectionStatus(ConnectionStatus.DISCONNNECTED_BY_REQUEST);

        // Don't let GxpXplorer continue uploading snail trail when the user logs out.
        // Remember which services are in a running state.  The services may be restarted later.
        GXPXplorerClientService getLocationsService = GetLocationsService.getInstance();
        // The run status is captured before stopping, so restartServices can tell which services
        // were active. A service with no instance keeps the status saved at an earlier disconnect.
        if (getLocationsService != null) {
            mGetLocationsServiceStatus = getLocationsService.getRunStatus();
            getLocationsService.stopService();
        }

        // Remember the status of the set location service.
        GXPXplorerClientService setLocationService = SetLocationService.getInstance();
        if (setLocationService != null) {
            mSetLocationServiceStatus = setLocationService.getRunStatus();
            setLocationService.stopService();
        }

        // Remember the status of the get incidents service.
        GXPXplorerClientService getIncidentsService = GetIncidentsService.getInstance();
        if (getIncidentsService != null) {
            mGetIncidentsServiceStatus = getIncidentsService.getRunStatus();
            getIncidentsService.stopService();
        }

        // Remember the status of the get markers service.
        GXPXplorerClientService getMarkersService = GetMarkersService.getInstance();
        if (getMarkersService != null) {
            mGetMarkersServiceStatus = getMarkersService.getRunStatus();
            getMarkersService.stopService();
        }

        return true;
    }

    @Override
    public boolean downloadProduct(Object context,
                                   ProductInfo product,
                                   boolean ignoreNetworkType)
            throws IllegalStateException, SocketException {

        // This is called before the connection status is examined, whatever that status turns out
        // to be.
        HTTPSHelper.validateInternetConnectivity(mApplicationContext);
        boolean downloadStarted = false;
        // The result is true only when a download request was actually executed here. Paths that
        // connect first return false, even though the connection task may start the download
        // later.
        switch (mConnectionStatus) {
        case CONNECTED:
            // Start the download immediately
            // TODO - Do we need to check the product version
            if (mGXPXplorerClient == null) {
                connectAndDownloadProduct(product);
            } else {
                String token = TokenManager.getInstance(mApplicationContext).getToken();
                String datasetId = product.getResource();
                ConnectionInfo connectionInfo = getConnectionInfo();
                try {
                    // A product with a null or empty resource is logged and not downloaded, and
                    // the method returns false.
                    if (datasetId == null || datasetId.isEmpty()) {
                        Log.e(LOG_TAG, "Cannot download product with missing dataset id");
                    } else if (ConnectionInfo.readyToConnect(connectionInfo)) {
                        RequestProductDownloadFromGxpXplorer download =
                                new RequestProductDownloadFromGxpXplorer(mApplicationContext, product,
                                        ignoreNetworkType, connectionInfo, token, datasetId);
                        download.setOnFailReconnectAndRetry(true);
                        download.execute();
                        downloadStarted = true;
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.toString());
                }
            }
            break;
        case NOT_CONNECTED:
            connectAndDownloadProduct(product);
            break;
        case DISCONNNECTED_BY_REQUEST:
            // For example: "CoreUiGxpXplorerClient|DISCONNNECTED_BY_REQUEST".
            String message = CoreUiGxpXplorerClient.class.getSimpleName() + "|"
                    + ConnectionStatus.DISCONNNECTED_BY_REQUEST.name();
            throw new IllegalStateException(message);
        default:
            break;
        }

        return downloadStarted;
    }

    /**
     * The client's existing ConnectionInfo is reused rather than replaced, so its cached data
     * survives. The URL, user name and password are refreshed from preferences on each call.
     */
    public ConnectionInfo getConnectionInfo() {
        ConnectionInfo existingConnectionInfo = null;
        if (mGXPXplorerClient != null) {
            existingConnectionInfo = mGXPXplorerClient.getConnectionInfo();
        }
        ConnectionInfo connectionInfo = initConnectionInfo(existingConnectionInfo, mApplicationContext);

        /* Persist the newly-built ConnectionInfo in our backing model by sending it to our underlying client.
         * This is critically important - we need to keep the cachedWhoAmI data up-to-date. */
        if (mGXPXplorerClient != null) {
            mGXPXplorerClient.setConnectionInfo(connectionInfo);
        }

        return connectionInfo;
    }

    /**
     * When an instance is passed in, it is changed in place and returned; with null, a new one is
     * created. The URL, user name and cipher password always come from preferences.
     */
    public static ConnectionInfo initConnectionInfo(ConnectionInfo connectionInfo, Context context) {
        ConnectionInfo result;
        if (connectionInfo == null) {
            result = new ConnectionInfo();
        } else {
            result = connectionInfo;
        }

        CoreUiUserPreferences userPreferences = CoreUiUserPreferences.getInstance(context);
        result.setXplorerUrl(userPreferences.getGxpXplorerUrl());
        result.setXplorerUserName(userPreferences.getGxpXplorerUsername());
        result.setXplorerCipherPassWord(userPreferences.getGxpXplorerCipherPassword());
        // The API version from resources is applied only when none is set, so a version already
        // present is kept.
        if (result.getXplorerApiVersion() == null) {
            // ApiVersion is not getting stored as part of the user preferences, so it it set up from here.
            Resources res = context.getResources();
            result.setXplorerApiVersion(res.getString(R.string.gxp_xplorer_api_version));
        }

        return result;
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.GXP_XPLORER;
    }

    @Override
    public ConnectionStatus getConnectionStatus(DataSource dataSource) {
        return mConnectionStatus;
    }

    /**
     * Synchronized so that only one instance and one set of receiver registrations are created.
     * The context from the first call is kept for the singleton's lifetime, and later arguments
     * are ignored.
     */
    public static synchronized RemoteFileDAO getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CoreUiGxpXplorerClient(context);

            CoreUiBroadcastReceiver.register((CoreUiConnectionEventListener) mInstance);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                // This is a new receiver registered with the given context for the system
                // connectivity action, separate from the static listener registrations above and
                // below.
                context.registerReceiver(new CoreUiBroadcastReceiver(), filter);
            }

            CoreUiBroadcastReceiver.register((CoreUiProductEventListener) mInstance);
            GXPXplorerBroadcastReceiver.register(mInstance);
        }
        return mInstance;
    }

    /**
     * This builds a standalone client without the token manager. It does not touch the singleton
     * or its mGXPXplorerClient.
     */
    public static GXPXplorerClient initGXPXplorerClient(Context context) {
        GXPXplorerClient gxpXplorerClient = GXPXplorerClientFactory.buildClient();
        gxpXplorerClient.setApplicationContext(context);
        GXPXplorerBroadcastReceiver.register(gxpXplorerClient);
        return gxpXplorerClient;
    }

    @Override
    public boolean isConnected(DataSource dataSource) {
        return mConnectionStatus == ConnectionStatus.CONNECTED;
    }

    @Override
    public Exception getConnectionException(DataSource dataSource) {
        return mConnectionException;
    }

    @Override
    public boolean isDisconnectedByRequest(DataSource dataSource) {
        return mConnectionStatus == ConnectionStatus.DISCONNNECTED_BY_REQUEST;
    }

    @Override
    public void onConnectionRequest(DataSource dataSource) {
        // Only DISCONNNECTED_BY_REQUEST is reset. Any other status is left unchanged.
        if (isDisconnectedByRequest(dataSource)) {
            mConnectionStatus = ConnectionStatus.NOT_CONNECTED;
        }
    }

    @Override
    public void onConnect(SystemInfo systemInfo) {
        // Clearing the flag lets later connect() calls proceed again.
        mConnectionAttemptInProgress = false;

        setConnectionException(null);
        // The status and the token preferences are updated before the XPLORER_CONNECTED broadcast
        // below, so receivers observe the saved state.
        setConnectionStatus(ConnectionStatus.CONNECTED);
        saveGxpXplorerToken(systemInfo);
        saveGxpOnSceneUserId(systemInfo);
        mMarkerServiceSupoorted = systemInfo.isMarkerServiceSupported();

        Intent intent = new Intent();
        intent.setAction(GXPXplorerEventType.XPLORER_CONNECTED.name());

        // Create GxpXplorerClient if it wasn't already created (may not have been created if the connection task
        // used its own copy). This is necessary to ensure we start updating vessel location information and markers.
        if (mGXPXplorerClient == null) {
            mGXPXplorerClient = GXPXplorerClientFactory.buildClient(TokenManager.getInstance(mApplicationContext));
            mGXPXplorerClient.setApplicationContext(mApplicationContext);
            GXPXplorerBroadcastReceiver.register(mGXPXplorerClient);
        }
        // The broadcast goes out last, after a client is guaranteed to exist.
        LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(intent);
    }

    @Override
    public void onConnectToXplorer(SystemInfo systemInfo) {
        Log.d("CoreUIGxpXplorerClient", "onConnectToXplorer: got systemInfo");

        onConnect(systemInfo);
    }

    /**
     * Unlike onConnect, the in-progress flag is left unchanged and no XPLORER_CONNECTED broadcast
     * is sent.
     */
    @Override
    public void onNewTokenAcquired(SystemInfo systemInfo) {
        // This is not an entire reconnection to gxp xplorer. Reset the connection exception, the
        // connection status, and save the gxp xplorer token.
        setConnectionException(null);
        setConnectionStatus(ConnectionStatus.CONNECTED);
        saveGxpXplorerToken(systemInfo);
        saveGxpOnSceneUserId(systemInfo);
        mMarkerServiceSupoorted = systemInfo.isMarkerServiceSupported();

        // Mark the account as logged in.
        CoreUiUserPreferences coreUiUserPreferences = CoreUiUserPreferences.getInstance(mApplicationContext);
        coreUiUserPreferences.setAccountState("LOGGED_IN");
        coreUiUserPreferences.save();

        // The user may now be re-assigned to products.  Re-request all of the gxp xplorer files.
        requestAllFiles();
    }

    /**
     * This requests the first page, starting at index 0. onGetFiles asks for the following pages.
     * The connection info and token come from the token manager, not from this client.
     */
    public void requestAllFiles() {

        TokenManager tokenManager = TokenManager.getInstance(mApplicationContext);
        CoreUiUserPreferences coreUiUserPreferences = CoreUiUserPreferences.getInstance(mApplicationContext);

        GXPXplorerTaskSearchFiles task = new GXPXplorerTaskSearchFiles(
                coreUiUserPreferences.getGxpXplorerCatalogId(),
                tokenManager.getToken(),
                0);
        task.addListener(this);
        task.setConnectionInfo(tokenManager.getConnectionInfo());
        task.setApplicationContext(mApplicationContext);
        task.execute();
    }

    /**
     * This is the same request as requestAllFiles but starts at startIndex. It is reached only
     * through onGetFiles paging.
     */
    private void requestMoreFiles(int startIndex) {
        // Get more files (starting with index startIndex).
        TokenManager tokenManager = TokenManager.getInstance(mApplicationContext);
        CoreUiUserPreferences coreUiUserPreferences = CoreUiUserPreferences.getInstance(mApplicationContext);

        GXPXplorerTaskSearchFiles task = new GXPXplorerTaskSearchFiles(
                coreUiUserPreferences.getGxpXplorerCatalogId(),
                tokenManager.getToken(),
                startIndex);
        task.addListener(this);
        task.setConnectionInfo(tokenManager.getConnectionInfo());
        task.setApplicationContext(mApplicationContext);
        task.execute();
    }

    @Override
    public void onTokenValidated() {
        // An existing token was validated. Reset the connection exception
        // and the connection status.
        // The validated token does not need to be saved again.
        setConnectionException(null);
        // The token preferences are not rewritten here.
        setConnectionStatus(ConnectionStatus.CONNECTED);
    }

    @Override
    public void onNewTokenException(Exception exception) {
        // NoOp at this level
    }

    /**
     * The in-progress flag is cleared, the token preferences are emptied, and the status is set to
     * DISCONNNECTED_BY_REQUEST. The client field is left as it is.
     */
    @Override
    public void onException(Exception exception) {
        mConnectionAttemptInProgress = false;

        setConnectionException(exception);
        saveGxpXplorerToken(null);
        setConnectionStatus(ConnectionStatus.DISCONNNECTED_BY_REQUEST);
    }

    @Override
    public void onExceptionFromGXPXplorer(Exception exception) {
        // onException runs first, so the status and the cleared token are already in place when
        // ACCOUNT_RESET_REQUIRED is broadcast.
        onException(exception);
        if (exception instanceof PasswordResetRequiredException) {

            // Notify the ui that the password has been reset.
            Intent intent = new Intent();
            intent.setAction(CoreUiEventType.ACCOUNT_RESET_REQUIRED.name());
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mApplicationContext);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onGetFiles(List<FilesMetadata> receivedFiles, int totalFiles, int nextIndex) {
        // Paging continues until nextIndex reaches totalFiles. For example, with total 120: next
        // 50 requests from 50, next 100 requests from 100, and next 120 stops.
        if (nextIndex < totalFiles) {
            // Request an additional page of files.
            requestMoreFiles(nextIndex);
        }

    }

    @Override
    public void onInternetConnectivityChanged(boolean isConnected) {
        // Losing connectivity goes through disconnect, which records and stops the services.
        // Regaining it goes through connect, which restarts those that had been running. Every
        // registered connectivity receiver passes the change on, so it can arrive twice; a second
        // disconnect would record the services as STOPPED and connect would restart none.
        if (!isConnected) {
            if (!isDisconnectedByRequest(DataSource.GXP_XPLORER)) {
                disconnect(DataSource.GXP_XPLORER);
            }
        } else {
            connect(DataSource.GXP_XPLORER);
        }
    }

    @Override
    public void checkConnectionStatus() {
        // There is no connection check to be made for GXP Xplorer
    }

    @Override
    public void onGetApiInfo(ApiInfo apiInfo) {}

    @Override
    public void onListSystems(SystemInfo systemInfo) {
        Log.d("CoreUIGxpXplorerClient", "onListSystems: got systemInfo");
    }

    @Override
    public void onXplorerConnected() {
        setConnectionStatus(ConnectionStatus.CONNECTED);

        // restart user preferences settings
        restartServices();
    }

    @Override
    public void onDeleteMarkers(Set<MarkerInfo> deletedMarkets) {
        // NoOp at this level
    }

    @Override
    public void onInitializeSync(SyncResponse syncResponse) {
        // NoOp at this level
    }

    @Override
    public void onPublishFileForDownload(PublishFileForDownloadResponse publishFileForDownloadResponse) {
        // NoOp at this level
    }

    @Override
    public void onSync(SyncResponse syncResponse) {
        // NoOp at this level
    }

    @Override
    public void onXplorerDisconnected() {
        disconnect(DataSource.GXP_XPLORER);
    }

    @Override
    public void onXplorerConnectionInfoChanged(ConnectionInfo connectionInfo) {
        // A reconnect happens only when currently connected. disconnect() first clears the client
        // and the CONNECTED status so that connect() rebuilds with the new settings.
        if (isConnected(DataSource.GXP_XPLORER)) {
            disconnect(DataSource.GXP_XPLORER);

            // reconnect to gxp xplorer
            connect(DataSource.GXP_XPLORER);
        }
    }

    @Override
    public void onXplorerConnectionException(Exception exception) {
        // NoOp at this level
    }

    @Override
    public boolean requestPermissionAndDownloadProduct(ProductInfo product,
                                                       boolean ignoreNetworkType)
            throws IllegalStateException, SocketException {
        // Always false; nothing is requested or downloaded.
        return false;
    }

    @Override
    public void onCreateMarkers(Set<MarkerInfo> newMarkers) {
        // NoOp at this level
    }

    @Override
    public void onEditUser(String whoIAm) {
        // NoOp at this level
    }

    @Override
    public void onGetDatasetMetadata(DatasetMetadata datasetMetadata) {
        // NoOp at this level
    }

    @Override
    public void onGetIncidents(List<Incident> incidentsList) {
        // NoOp at this level
    }

    @Override
    public void onGetLocations(List<GeolocatedPerson> locationsList) {
        // NoOp at this level
    }

    @Override
    public void onGetMarkers(Set<MarkerInfo> markers) {
        // NoOp at this level
    }

    @Override
    public void onGetUserLocation(GeolocatedPerson location) {
        // NoOp at this level
    }

    @Override
    public void onGetWhoAmI(UserWhoAmI whoAmI) {
        // NoOp at this level
    }

    @Override
    public void onSetLocation(HTTPSResponseInfo responseInfo) {
        // NoOp at this level
    }

    @Override
    public void requestProductMetadata(final ProductMetadataReceiver productMetadataReceiver) {
        // Connect first if there is no usable client; otherwise request the product metadata.
        if (mGXPXplorerClient == null || mConnectionStatus == ConnectionStatus.NOT_CONNECTED) {
            connect(DataSource.GXP_XPLORER);
        } else if (!isDisconnectedByRequest(DataSource.GXP_XPLORER)) {
            new RequestProductMetadataFromGxpXplorer(mApplicationContext, mGXPXplorerClient, this,
                    productMetadataReceiver).execute();
        }
    }

    /**
     * Send a request to GxpXplorer to list the incidents for this vessel.
     */
    @Override
    public void requestIncidentMetadata(final IncidentMetadataReceiver incidentsMetadataReceiver) {
        // Same rule as requestProductMetadata: connect when there is no usable client, and do
        // nothing when disconnected by request.
        if (mGXPXplorerClient == null || mConnectionStatus == ConnectionStatus.NOT_CONNECTED) {
            connect(DataSource.GXP_XPLORER);
        } else if (!isDisconnectedByRequest(DataSource.GXP_XPLORER)) {
            new RequestIncidentsMetadataFromGxpXplorer(mApplicationContext, mGXPXplorerClient, this,
                    incidentsMetadataReceiver).execute();
        }
    }

    @Override
    public void onXplorerProductMetadataReceived(int productCount) {
        // Update the metadata model count.
        setCountOfProductsReceived(productCount);
    }

    /** Restart gxp xplorer services that were stopped due to an xplorer disconnection. */
    private void restartServices() {
        CoreUiUserPreferences preferences = CoreUiUserPreferences.getInstance(mApplicationContext);
        // Restarted services get connection info built from preferences, not the client's
        // ConnectionInfo.
        ConnectionInfo connectionInfo = preferences.buildConnectionInfo(mApplicationContext);

        // Restart the getLocations service if it had been running previously.
        if (mGetLocationsServiceStatus == GXPXplorerClientService.RunStatus.STARTED) {
            GXPXplorerClientService getLocationsService = GetLocationsService.getInstance(null, null, -1);
            getLocationsService.setConnectionInfo(connectionInfo);
            getLocationsService.startService();
        }

        // Restart the set location service if it had been running previously.
        GXPXplorerClientService setLocationService = SetLocationService.getInstance(mApplicationContext);
        // Only services recorded as STARTED are restarted. A null status, meaning no disconnect
        // was seen, restarts nothing.
        if (mSetLocationServiceStatus == GXPXplorerClientService.RunStatus.STARTED) {
            setLocationService.setConnectionInfo(connectionInfo);
            setLocationService.startService();
        }

        // Restart the getIncidents service if it had been running previously.
        if (mGetIncidentsServiceStatus == GXPXplorerClientService.RunStatus.STARTED) {
            GXPXplorerClientService getIncidentsService = GetIncidentsService.getInstance(null, null, -1);
            getIncidentsService.setConnectionInfo(connectionInfo);
            getIncidentsService.startService();
        }

        // Restart the getMarkers service if it had been running previously.
        if (mGetMarkersServiceStatus == GXPXplorerClientService.RunStatus.STARTED) {
            GXPXplorerClientService getMarkersService = GetMarkersService.getInstance(null, -1);
            getMarkersService.setConnectionInfo(connectionInfo);
            getMarkersService.startService();
        }
    }

    /**
     * With a token present, its catalog id, security provider, token and opsview flag are stored.
     * With null systemInfo, those settings are cleared to empty and false. With systemInfo but no
     * token, nothing changes and false is returned.
     */
    private boolean saveGxpXplorerToken(SystemInfo systemInfo) {
        boolean result = false;
        if (systemInfo != null && systemInfo.getXplorerToken() != null) {
            CoreUiUserPreferences coreUiUserPreferences = CoreUiUserPreferences.getInstance(mApplicationContext);
            coreUiUserPreferences.setGxpXplorerCatalogId(systemInfo.getXplorerCatalogId());
            coreUiUserPreferences.setSecurityProvider(systemInfo.getXplorerSecurityProvider());
            coreUiUserPreferences.setGxpXplorerToken(systemInfo.getXplorerToken());
            // The opsview flag is read through a static SystemInfo getter, not from this
            // systemInfo instance.
            coreUiUserPreferences.setIsOpsViewSupported(SystemInfo.isOpsviewSupported());
            coreUiUserPreferences.save();
            result = true;
        } else if (systemInfo == null) {
            CoreUiUserPreferences coreUiUserPreferences = CoreUiUserPreferences.getInstance(mApplicationContext);
            if (coreUiUserPreferences != null) {
                coreUiUserPreferences.setGxpXplorerCatalogId("");
                coreUiUserPreferences.setSecurityProvider("");
                coreUiUserPreferences.setGxpXplorerToken("");
                coreUiUserPreferences.setIsOpsViewSupported(false);
                coreUiUserPreferences.save();
                result = true;
            }
        }

        return result;
    }

    private boolean saveGxpOnSceneUserId(SystemInfo systemInfo) {
        boolean result = false;
        if (systemInfo != null) {
            CoreUiUserPreferences coreUiUserPreferences = CoreUiUserPreferences.getInstance(mApplicationContext);
            // The user id comes from a static SystemInfo getter. The instance only controls
            // whether anything is saved.
            coreUiUserPreferences.setGxpOnSceneUserId(SystemInfo.getOnSceneWhoAmIUserId());
            coreUiUserPreferences.save();
            result = true;
        }

        return result;
    }

    @Override
    public void onStartSetLocationService(SetLocationService setLocationService) {

    }

    public Exception getConnectionException() {
        return mConnectionException;
    }

    private void setConnectionException(Exception mConnectionException) {
        this.mConnectionException = mConnectionException;
    }

    @Override
    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.mConnectionStatus = connectionStatus;
    }

    @Override
    public void verifyApiInfo(ApiInfo apiInfo, String xplorerURL) throws Exception {
        String errorMessage = null;
        Resources res = mApplicationContext.getResources();
        String prefsApiVersion = res.getString(R.string.gxp_xplorer_api_version);
        if (apiInfo != null && apiInfo.getSupportedVersions() != null) {
            if (!apiInfo.getSupportedVersions().contains(prefsApiVersion)) {
                // Supported versions does not have what we want. Set the error.
                errorMessage = String.format(res.getString(R.string.gxp_xplorer_login_mismatched_api_version),
                        xplorerURL,
                        prefsApiVersion);
            }
        } else {
            errorMessage = res.getString(R.string.gxp_xplorer_login_missing_api_info);
        }

        if (errorMessage != null) {
            // Either error is raised as a plain Exception carrying the localized message.
            throw new Exception(errorMessage);
        }
    }

    /**
     * Reflects the last SystemInfo received. It is true until an onConnect or onNewTokenAcquired
     * call reports otherwise.
     */
    public boolean isMarkerServiceSupported() {
        return mMarkerServiceSupoorted;
    }
}
