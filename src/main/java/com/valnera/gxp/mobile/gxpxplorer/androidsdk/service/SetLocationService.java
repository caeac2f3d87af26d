package com.valnera.gxp.mobile.gxpxplorer.androidsdk.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.HTTPSResponseInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.Incident;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.MarkerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.client.GXPXplorerClient;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.InvalidTokenException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.UserAccountException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.AbstractGXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXPlorerTokenListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerBroadcastReceiver;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerServiceEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerSettingsEventListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Concrete implementation of a GXP Xplorer service which
 * periodically acquires the user's location and sends it to GXP Xplorer.
 */
public class SetLocationService extends AbstractGXPXplorerListener implements GXPXplorerClientService,
        GXPXplorerConnectionEventListener, GXPXplorerServiceEventListener, GXPXplorerSettingsEventListener,
        GXPXPlorerTokenListener, LocationListener {
    /**
     * Tags used for Android logging.
     */
    private static final String LOG_TAG = "SetLocationService";
    /**
     * Default number of milliseconds to sleep in between updates.
     */
    private static final int DEFAULT_SLEEP_MILLIS = 10 * 1000;
    /**
     * Minimum number of milliseconds to sleep in between updates.
     */
    private static final int MIN_SLEEP_MILLIS = 1000;
    /**
     * Maximum number of successive failures to POST to GXPXplorer when the service should shutdown.
     */
    private static final int MAX_FAILURE_COUNT = 10;

    /**
     * Default accuracy setting for location requests.
     */
    private static final int DEFAULT_ACCURACY = LocationRequest.PRIORITY_HIGH_ACCURACY;

    /**
     * Single instance of this class.
     */
    private static SetLocationService mService;

    /**
     * Context for the application we are connecting to.
     */
    private Context mApplicationContext;
    /**
     * The current execution status of this service.
     */
    private volatile RunStatus mRunStatus;
    /**
     * The user account we are using to connect to the GXP Xplorer server.
     */
    private ConnectionInfo mConnectionInfo;
    /**
     * The GXPXplorer HTTPS client.
     */
    private GXPXplorerClient mXplorerClient;
    /**
     * The token we received from the GXP Xplorer server.
     */
    private String mXplorerToken;
    /**
     * Manages the GXP Xplorer service token.
     */
    private TokenManager mTokenManager;
    /**
     * The most accurate Location we've received so far.
     */
    private Location mLastLocation;
    /**
     * Guards mLastLocation between the run thread and location callbacks.
     */
    private final Object mLocationLock = new Object();
    /**
     * The accuracy setting for how we establish location provider.
     */
    private int mLocationAccuracy;

    /**
     * The number of successive failed updates we have sent to the GXP Xplorer server.
     */
    private int mFailureCount;
    /**
     * List of listeners who wish to receive updated location updates.
     */

    private CopyOnWriteArrayList<LocationListener> mLocationListeners;

    /**
     * The number of milliseconds to sleep in between location updates.
     */
    private int mSleepMillis;

    /**
     * Set by the first run loop of this instance.
     */
    private final AtomicBoolean mRunLoopStarted = new AtomicBoolean();

    /**
     * Constructor.
     *
     * @param applicationContext the context of the application we are running in.
     */
    private SetLocationService(Context applicationContext) {
        mApplicationContext = applicationContext;
        mRunStatus = RunStatus.NOT_STARTED;
        mSleepMillis =  DEFAULT_SLEEP_MILLIS;
        mTokenManager = TokenManager.getInstance(mApplicationContext);
        // Location fixes for run() come from this requester.
        mLocationRequester = new LocationRequester(applicationContext, null);
        mLocationListeners = new CopyOnWriteArrayList<>();
        // Register myself as a listener for GXPXplorer service events.
        GXPXplorerBroadcastReceiver.register((GXPXplorerServiceEventListener) this);
    }


    public void addLocationListener(LocationListener locationListener) {
        // Null and duplicate listeners are ignored. The copy-on-write list lets listeners be added
        // or removed while the run loop iterates it on another thread; a loop in progress sees the
        // old snapshot.
        if (locationListener != null && !mLocationListeners.contains(locationListener)) {
            mLocationListeners.add(locationListener);
        }
    }

    public void removeLocationListener(LocationListener locationListener) {
        if (locationListener != null) {
            mLocationListeners.remove(locationListener);
        }
    }
    /**
     * Send the current location to the GXPXplorer server, if a valid token exists.
     *
     * @param currentLocation the location to broadcast.
     */
    private void broadcastLocation(Location currentLocation) {
        // Validity is checked through the TokenManager, but the token sent is this instance's
        // mXplorerToken field.
        if (TokenManager.getInstance(mApplicationContext).validTokenExists()) {
            Log.v(LOG_TAG, "Calling GXPXplorerClient.setLocation(" + currentLocation + ")");
            mXplorerClient.setLocation(this, mXplorerToken, currentLocation);
        }
    }

    private void forwardToListeners(Location currentLocation) {
        for (LocationListener locationListener : mLocationListeners) {
            locationListener.onLocationChanged(currentLocation);
        }
    }

    /**
     * Accessor method for the application context.
     *
     * @return the context for the application.
     */
    public Context getApplicationContext() {
        return mApplicationContext;
    }

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private LocationRequester mLocationRequester;
    /**
     * Obtain the current location from the underlying Android Service and return it.
     *
     * @return the current location.
     */
    private Location getLocationWithBestAccuracy() {
        Task<Location> locationTask = mLocationRequester.getLastLocation();
        Location newLocation = null;

        if (locationTask != null) {
            // Wait up to mSleepMillis for the query to complete
            try {
                // Tasks.await blocks the calling thread, so run() must not be on the main thread.
                // With the default 10000 ms, one pass can take up to 10 s waiting here plus 10 s
                // sleeping.
                Tasks.await(locationTask, mSleepMillis, TimeUnit.MILLISECONDS);
                newLocation = locationTask.getResult();
            } catch (ExecutionException e) {
                // Any failure or timeout leaves newLocation null, so the previous mLastLocation is
                // returned unchanged. That may still be null.
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
        }

        // Keep the new location if we have none yet or it is more accurate
        synchronized (mLocationLock) {
            if (newLocation != null) {
                if (mLastLocation == null) {
                    mLastLocation = newLocation;
                } else {
                    if (newLocation.getAccuracy() < mLastLocation.getAccuracy()) {
                        mLastLocation = newLocation;
                    }

                    Log.d(LOG_TAG, "Location accuracy of mLastLocation is " + mLastLocation.getAccuracy());
                    Log.d(LOG_TAG, "Location accuracy of getLastLocaiton is " + newLocation.getAccuracy());
                }
            }
            return mLastLocation;
        }
    }

    /**
     * Used to access the singleton instantiation of this class.
     *
     * @return the single instance of this class.
     */
    public static synchronized GXPXplorerClientService getInstance() {
        // Returns null until getInstance(Context) has been called once.
        return mService;
    }

    /**
     * Used to access the singleton instantiation of this class.
     *
     * @param applicationContext the context in which an Activity is running.
     * @return the single instance of this class.
     */
    public static synchronized GXPXplorerClientService getInstance(Context applicationContext) {
        // A STOPPED instance cannot be restarted and its run loop has ended. So a new one is
        // built, copying connection info, client, token, interval and accuracy. Registered
        // location listeners are not copied and must be added again.
        if (null == mService) {
            mService = new SetLocationService(applicationContext);
        } else {
            if (RunStatus.STOPPED == mService.getRunStatus()) {
                Context newAppContext = applicationContext;
                // If a null context is passed, the stopped instance's context is reused. On first
                // creation a null context is stored as given.
                if (null == newAppContext) {
                    newAppContext = mService.getApplicationContext();
                }

                // Create a whole new service instance, otherwise you will not execute the run method!
                SetLocationService oldService = mService;
                ConnectionInfo connInfo = oldService.getConnectionInfo();
                GXPXplorerClient xplorerClient = oldService.getXplorerClient();
                String token = oldService.getXplorerToken();
                int sleepMillis = oldService.mSleepMillis;
                int locationAccuracy = oldService.getLocationAccuracy();
                // The new instance's constructor registers itself for service events. The old
                // instance is no longer referenced from here.
                mService = new SetLocationService(newAppContext);
                mService.setConnectionInfo(connInfo);
                SetLocationService setLocationService = mService;
                setLocationService.setXplorerClient(xplorerClient);
                setLocationService.setXplorerToken(token);
                setLocationService.mSleepMillis = sleepMillis;
                setLocationService.mLocationAccuracy = locationAccuracy;
            }
        }
        return (GXPXplorerClientService) mService;
    }
    
    private void updateLocationRequest() {
        LocationRequest locationRequest = LocationRequest.create();
        int locationPriority = convertAccuracySetting(mLocationAccuracy);
        locationRequest.setPriority(locationPriority);
        // This converts seconds to the request interval in milliseconds, for example 10 s gives
        // 10000 ms. Any sub-second part of mSleepMillis is lost, so 1500 ms becomes 1000 ms.
        locationRequest.setInterval(getLocationUpdateSeconds()*1000);

        // Without a GoogleApiClient, the new request is built but never applied.
        if (mGoogleApiClient != null) {
            Log.d(LOG_TAG,"onscene location : Updating location request with minTime "+(getLocationUpdateSeconds()*1000)+" accuracy "+mLocationAccuracy);
            // Old updates are removed before the new request is made, so the same listener is not
            // registered twice. Both calls use the singleton as listener, and neither result is
            // awaited.
            PendingResult<Status> pendingResult = LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mService );
            pendingResult.addStatusListener( new PendingResult.StatusListener() {
                                                 @Override
                                                 public void onComplete(Status status) {
                                                     if (status.isSuccess()) {
                                                         Log.d(LOG_TAG,"Successfully removed location updates");
                                                     }
                                                 }
                                             }
            );

            PendingResult<Status> p2 = LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, mService );
            p2.addStatusListener( new PendingResult.StatusListener() {
                                                 @Override
                                                 public void onComplete(Status status) {
                                                     if (status.isSuccess()) {
                                                         Log.d(LOG_TAG,"Successfully updated location request");
                                                     }
                                                 }
                                             }
            );
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public RunStatus getRunStatus() {
        return mRunStatus;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLocationChanged(Location location) {
        // The new fix replaces the stored one whatever its accuracy. A null location fails at
        // getAccuracy below.
        synchronized (mLocationLock) {
            mLastLocation = location;
            float accuracy = mLastLocation.getAccuracy();
            Log.d(LOG_TAG, "Location accuracy " + accuracy);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSetLocation(HTTPSResponseInfo setLocationResponse) {
        // Handle the response we got from GXP Xplorer
        if (null == setLocationResponse) {
            Log.w(LOG_TAG, "Received null response from GXPXplorerTaskSetLocation");
        } else if (200 == setLocationResponse.getResponseCode() && "OK".equals(setLocationResponse.getResponseMessage())) {
            mFailureCount = 0;
        } else {
            Log.e(LOG_TAG, "Failed to send Location to GXP Xplorer");
            mFailureCount++;
            // The check is "greater than", so the 11th successive failure stops the service. Any
            // success in between resets the count to 0.
            if (mFailureCount > MAX_FAILURE_COUNT) {
                Log.e(LOG_TAG, "Stopping " + SetLocationService.class.getSimpleName());
                stopService();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pauseService() {
        switch (mRunStatus) {
            // Only STARTED can be paused. The run loop keeps going while paused, so local
            // listeners still receive locations.
            case STARTED:
                mRunStatus = RunStatus.PAUSED;
                break;

            default:
                break;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // One loop per instance: a thread launched again (a token arriving while LAUNCHED) ends
        // here, so each location is sent once per period.
        if (!mRunLoopStarted.compareAndSet(false, true)) {
            return;
        }
        // Each pass fetches a location even while PAUSED and hands it to local listeners, but only
        // sends it to the server when STARTED. LAUNCHED becomes STARTED on the first pass. The
        // loop ends only on STOPPED or when the thread is interrupted.
        do {
            if (mRunStatus == RunStatus.LAUNCHED) {
                mRunStatus = RunStatus.STARTED;
                Log.d(LOG_TAG, "SetLocationService running");
            }
            Location currentLocation = getLocationWithBestAccuracy();
            if (mRunStatus == RunStatus.STARTED) {
                if (currentLocation != null) {
                    Log.d(LOG_TAG, "Calling broadcastLocation with new location");
                    broadcastLocation(currentLocation);
                }
            }
            // Listeners are called even when currentLocation is null, which happens before any fix
            // arrives. They must accept null.
            forwardToListeners(currentLocation);
            // Sleep for a while.
            try {
                // The interval is clamped to at least 1000 ms. For example,
                // setLocationUpdateSeconds(0) gives 0 ms, and the loop then sleeps 1000 ms.
                if (mSleepMillis < MIN_SLEEP_MILLIS) {
                    mSleepMillis = MIN_SLEEP_MILLIS;
                }
                Thread.sleep(mSleepMillis);
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, e.toString());
                mRunStatus = RunStatus.STOPPED;
                break;
            }
        } while (mRunStatus != RunStatus.STOPPED);
    }

    /**
     * Get connection info for GXP Xplorer.
     *
     * @return object containing all the information required to connect to GXP Xplorer.
     */
    public ConnectionInfo getConnectionInfo() {
        return mConnectionInfo;
    }
    public void resetIntervalAndAccuracySetting(int locationUpdateSeconds, int locationAccuracy) {

        int lastMinTime = getLocationUpdateSeconds();
        int lastAccuracy = getLocationAccuracy();
        // A rebuild happens only when the interval in whole seconds or the accuracy actually
        // changes.
        if (lastMinTime != locationUpdateSeconds || lastAccuracy != locationAccuracy) {
            Log.d(LOG_TAG, "onscene location: resetIntervalAndAccuracySetting to minTime " + locationUpdateSeconds + " accuracy " + locationAccuracy);
            Log.d(LOG_TAG, "Setting LocationRequest interval to " + locationUpdateSeconds + " and accuracy to " + locationAccuracy);
            setLocationUpdateSeconds(locationUpdateSeconds);
            setLocationAccuracy(locationAccuracy);

            (new SetLocationServiceLauncher(this)).rebuildService();
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onSetLocationSettingsChanged(ConnectionInfo connectionInfo, int newLocationUpdateSeconds) {
        (new SetLocationServiceLauncher(this)).onSetLocationSettingsChanged(connectionInfo, newLocationUpdateSeconds);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSetLocationAccuracySettingsChanged(ConnectionInfo connectionInfo, int newLocationAccuracy) {
        // An accuracy change updates the location request in place, without rebuilding the
        // service.
        if (mLocationAccuracy != newLocationAccuracy) {
            setLocationAccuracy(newLocationAccuracy);
            updateLocationRequest();
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onGetLocationsSettingsChanged(ConnectionInfo connectionInfo, int newLocationUpdateSeconds, int newLocationAccuracy) {
        
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onGetIncidentsSettingsChanged(ConnectionInfo connectionInfo, int newIncidentUpdateSeconds) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onToggleGetLocationsService(boolean enabled) {
        // Do nothing here,
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onToggleSetLocationService(boolean enabled) {
        if (enabled) {
            startService();
        } else {
            pauseService();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDeleteMarkers(Set<MarkerInfo> markerInfoSet) {
        // Do nothing, not used by this service.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onGetIncidents(List<Incident> incidentList) {
        // Do nothing, not used by this service.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onXplorerConnected() {
        // Nothing to do here,
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onXplorerDisconnected() {
        // This requires mConnectionInfo to have been set. Credentials are blanked rather than
        // nulled.
        mConnectionInfo.setXplorerApiVersion("");
        mConnectionInfo.setXplorerCipherPassWord("");
        mConnectionInfo.setXplorerUserName("");
        mConnectionInfo.setXplorerUrl("");
        mXplorerToken = "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onXplorerConnectionException(Exception exception) {
        Log.d(LOG_TAG, "Caught an exception connecting to server: " + exception.toString());
        // Only token and account errors clear the token and rebuild. Other exceptions are just
        // logged.
        if (exception instanceof InvalidTokenException || exception instanceof UserAccountException) {
            mXplorerToken = "";
            (new SetLocationServiceLauncher(this)).rebuildService();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onXplorerConnectionInfoChanged(ConnectionInfo connectionInfo) {
        (new SetLocationServiceLauncher(this)).onXplorerConnectionInfoChanged(connectionInfo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNewTokenAcquired(SystemInfo systemInfo) {
        mXplorerToken = systemInfo.getXplorerToken();
        Log.d(LOG_TAG, "New token received");
        // With no token the service waits in LAUNCHED, and a new token launches it. STARTED
        // rebuilds with the new token, and PAUSED resumes. In NOT_STARTED or STOPPED the token is
        // only stored.
        if (mRunStatus == RunStatus.LAUNCHED) {
            // The service is waiting for a token to start.
            new SetLocationServiceLauncher(this).launch();
        } else if (mRunStatus == RunStatus.STARTED) {
            // We acquired a new service token, so rebuild the service with the new token.
            (new SetLocationServiceLauncher(this)).rebuildService();
        } else if (mRunStatus == RunStatus.PAUSED) {
            startService();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNewTokenException(Exception exception) {
        // Do nothing.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTokenValidated() {
        Log.d(LOG_TAG, "Existing token validated");
        // This follows the same state rules as onNewTokenAcquired, except that STARTED only
        // refreshes the token and does not rebuild.
        if (mRunStatus == RunStatus.LAUNCHED) {
            // The service is waiting for a valid token to start.
            (new SetLocationServiceLauncher(this)).launch();
        } else if (mRunStatus == RunStatus.STARTED) {
            // Pick up the current token from the token manager.
            mXplorerToken = mTokenManager.getToken();
        } else if (mRunStatus == RunStatus.PAUSED) {
            startService();
        }

    }

    /**
     * Set connection info for GXP Xplorer.
     *
     * @param connInfo object containing the connection info for GXP Xplorer.
     */
    @Override
    public void setConnectionInfo(ConnectionInfo connInfo) {
        mConnectionInfo = connInfo;
    }


    /**
     * Without this client, updateLocationRequest does nothing and stopService skips the
     * disconnect.
     */
    public void setGoogleApiClient(GoogleApiClient googleApiClient) {
        mGoogleApiClient = googleApiClient;
    }

    protected void setLocationRequest(LocationRequest locationRequest) {
        mLocationRequest = locationRequest;
    }

    /**
     * Get the number of seconds in between location updates.
     */
    protected int getLocationUpdateSeconds() {
        // Integer division truncates: 10000 ms gives 10 and 1500 ms gives 1.
        return mSleepMillis / 1000;
    }
    /**
     * Get the accuracy setting for location updates.
     */
    protected int getLocationAccuracy() {
        return mLocationAccuracy;
    }

    /**
     * Set the number of seconds in between location updates.
     */
    public void setLocationUpdateSeconds(int locationUpdateSeconds) {
        // Values of 0 or below are clamped by run(). Values above 2147483 seconds overflow int.
        mSleepMillis = locationUpdateSeconds * 1000;
        Log.d(LOG_TAG, "battery : setting location mSleepMillis to " + mSleepMillis);
    }
    /**
     * Set the accuracy setting for location updates.
     */
    public void setLocationAccuracy(int locationAccuracy) {
        mLocationAccuracy = locationAccuracy;
        Log.d(LOG_TAG, "battery : setting location accuracy to " + mLocationAccuracy);
    }

    /**
     * Get instance of GXPXplorerClient object.
     *
     * @return client object
     */
    protected GXPXplorerClient getXplorerClient() {
        return mXplorerClient;
    }

    /**
     * Set instance of GXPXplorerClient object to use.
     *
     * @param xplorerClient the client object to use with this thread.
     */
    protected void setXplorerClient(GXPXplorerClient xplorerClient) {
        mXplorerClient = xplorerClient;
    }

    /**
     * Retrieve the current GXP Xplorer service token.
     *
     * @return the token given to this instance of the app by the GXP Xplorer server, or the empty string if none.
     */
    protected String getXplorerToken() {
        return mXplorerToken;
    }

    /**
     * Set the current GXP Xplorer service token.
     *
     * @param xplorerToken the service token given to this instance of the app by the GXP Xplorer server.
     */
    protected void setXplorerToken(String xplorerToken) {
        mXplorerToken = xplorerToken;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startService() {
        // Without fine location permission this returns silently and the status is unchanged. The
        // singleton's context is used, not a passed-in one.
        if (ContextCompat.checkSelfPermission(mService.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

        boolean initialise = false;
        switch (mRunStatus)
        {
            case NOT_STARTED:
                // The status is set before launch() so the thread started there finds LAUNCHED and
                // turns it into STARTED on its first pass.
                mRunStatus = RunStatus.LAUNCHED;
                new SetLocationServiceLauncher(this).launch();
                Log.d(LOG_TAG, "SetLocationService launched");
                initialise = true;
                break;

            // Resuming from PAUSED registers for connection and settings events again, as a fresh
            // launch does.
            case PAUSED:
                mRunStatus = RunStatus.STARTED;
                initialise = true;
                break;

            case STOPPED:
                // A stopped service stays stopped. getInstance(Context) supplies a fresh instance
                // instead.
                Log.e(LOG_TAG, "Cannot start a stopped service");
                break;

            default:
                break;
        }

        if (initialise) {
            // Register this object to receive broadcast GXPXplorer service connection and setting events.
            GXPXplorerBroadcastReceiver.register((GXPXplorerConnectionEventListener) this);
            GXPXplorerBroadcastReceiver.register((GXPXplorerSettingsEventListener) this);

            if (mTokenManager != null) {
                mTokenManager.register(this);
            }
        }
    }
    public void startServiceForInternalSharing() {
        if (ContextCompat.checkSelfPermission(mService.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

        switch (mRunStatus)
        {
            case NOT_STARTED:
                // Starting in PAUSED feeds location listeners without sending to the server. A
                // later token event calls startService() and switches to STARTED. Unlike
                // startService(), the status is set before launch().
                mRunStatus = RunStatus.PAUSED;
                new SetLocationServiceLauncher(this).launch();
                Log.d(LOG_TAG, "SetLocationService started in pause mode");
                // Register this object to receive broadcast GXPXplorer service connection and setting events.
                GXPXplorerBroadcastReceiver.register((GXPXplorerConnectionEventListener) this);
                GXPXplorerBroadcastReceiver.register((GXPXplorerSettingsEventListener) this);
                if (mTokenManager != null) {
                    mTokenManager.register(this);
                }
                break;

            default:
                break;
        }


    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopService() {
        // The status is set first so the run loop exits after its current sleep. It does not
        // interrupt that sleep.
        mRunStatus = RunStatus.STOPPED;
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        // Stop event listening
        GXPXplorerBroadcastReceiver.unregister(mXplorerClient);
        GXPXplorerBroadcastReceiver.unregister((GXPXplorerConnectionEventListener) this);
        GXPXplorerBroadcastReceiver.unregister((GXPXplorerServiceEventListener) this);
        GXPXplorerBroadcastReceiver.unregister((GXPXplorerSettingsEventListener) this);

        if (mTokenManager != null) {
            mTokenManager.unregister(this);
        }
    }
    protected int convertAccuracySetting(int locationAccuracy) {
        // A setting of 1 maps to balanced power. Every other value, including the default 0, maps
        // to high accuracy.
        return locationAccuracy == 1 ? LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY : LocationRequest.PRIORITY_HIGH_ACCURACY;
    }
}
