package com.valnera.gxp.mobile.gxpxplorer.androidsdk.client;

import android.content.Context;
import android.location.Location;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.DatasetQueryParams;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.UploadTask;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerSettingsEventListener;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Callback;

/**
 * GXPXplorerClient interface.
 * <p>
 * This interface defines all the possible interaction between
 * GXPXplorerSDK-Android and the GXP Xplorer backend.
 * <p>
 */
public interface GXPXplorerClient extends GXPXplorerSettingsEventListener, GXPXplorerConnectionEventListener {
    /**
     * Login to GXP Xplorer Server.
     * <p>
     * Connection info will be taken from the Connection_info object passed
     * previously.
     *
     * @param listener
     *            this is a GXPXplorerListener which will be notified
     *            when the SystemInfo is available
     */
    public void connectToXplorer(final GXPXplorerListener listener) throws IllegalStateException;

    /**
     * Send to listener version and build of GXP Xplorer.
     *
     * @param listener
     */
    public void getApiInfo(final GXPXplorerListener listener);

    /**
     * Get the connection info.
     */
    public ConnectionInfo getConnectionInfo();

    /**
     * Return true if connected.
     *
     * @return
     */
    public boolean isXplorerConnected();

    /**
     * Convenience method that uses given context to initiate file upload.
     *
     * @param applicationContext
     *            the application context
     * @param context
     *            the encapsulated UploadTask
     */
    public void upload(Context applicationContext, final UploadTask context);

    /**
     * Upload the given UploadTask. This convenience method provides alternative
     * callback for upload responses.
     *
     * @param applicationContext
     *            the application context
     * @param context
     *            the encapsulated UploadTask
     * @param callback
     *            The callback to be executed when upload response is received.
     */
    public void upload(Context applicationContext, final UploadTask context, Callback<ResponseBody> callback);

    /**
     * Initializing Synchronization with GXP Xplorer Server.
     *
     * @param listener
     *            this is a GXPXplorerListener which will be notified
     *            when the syncInfo is available
     * @param xplorerToken
     *            xplorerToken of user that runs GXP Xplorer
     * @param catalogId
     *            id of the catalog to synchronize
     * @param params
     *            dataset query parameters
     */
    public void initializeSync(final GXPXplorerListener listener, final String xplorerToken,
            final String catalogId, final DatasetQueryParams params);

    /**
     * Set application context.
     * <p>
     * Set application context that will be used by the client and its tasks.
     *
     * @param applicationContext
     */
    public void setApplicationContext(Context applicationContext);

    /**
     * Set the connection info.
     * <p>
     * The connection info must be set before starting any call to GXP Xplorer
     * Server. ConnectionInfo should be set (using this method) before calling
     * connectToXplorer() method
     *
     * @param connectionInfo
     *            point to a struct that contains all the connection info
     */
    public void setConnectionInfo(ConnectionInfo connectionInfo);

    /**
     * Gets metadata information about a particular dataset.
     *
     * @param listener
     * @param xplorerToken
     * @param datasetId
     */
    public void getDatasetMetadata(GXPXplorerListener listener, String xplorerToken, String datasetId);

    /**
     * Get new information of all the active users on the system.
     *
     * @param listener
     * @param xplorerTokens list containing single or multiple tokens.
     */
    public void getLocations(GXPXplorerListener listener, List<String> xplorerTokens);

    /**
     * Get information about a particular user.
     *
     * @param xplorerToken
     * @param userId
     * @param requestAfterLogin
     */
    public void getUserInfo(String xplorerToken, String userId, boolean requestAfterLogin);

    /**
     * Get number of participants in the particular system.
     *
     * @param xplorerToken
     * @param userId
     * @param requestAfterLogin
     */
    public void getNumParticipants(String xplorerToken, String userId, boolean requestAfterLogin);

    /**
     * Get user image of a particular user.
     *
     * @param userId
     */
    public void getUserImage(String userId);

    /**
     * Sets the current location of the user to server.
     *
     * @param listener
     * @param xplorerToken
     * @param location
     */
    public void setLocation(GXPXplorerListener listener, String xplorerToken, Location location);

    /**
     * Sync and get configuration sync info to get dataset with Xplorer.
     *
     * @param listener
     * @param xplorerToken
     * @param syncId
     */
    public void sync(GXPXplorerListener listener, String xplorerToken, String syncId);

    /**
     * Publish a file to server.
     *
     * @param listener
     * @param xplorerToken
     * @param datasetId
     */
    public void publishFileForDownload(GXPXplorerListener listener, String xplorerToken, String datasetId);

    /**
     * Start the Set Location service.
     *
     * @param listener
     * @param context
     */
    public void startSetLocationService(GXPXplorerListener listener, Context context);

}
