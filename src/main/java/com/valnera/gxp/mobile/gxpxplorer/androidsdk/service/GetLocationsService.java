/*
 * Polls the Xplorer server for the users' last locations on a background thread, one
 * GXPXplorerTaskGetLocations per wake-up, and hands each result to onGetLocations. That callback
 * filters the list by age, marks hidden persons, keeps it and passes it to every registered
 * listener while the status is STARTED. The volatile run status ties the pieces together:
 * startService, pauseService and stopService set it, the loop in run reads it on each pass, and
 * the token callbacks use it to choose between launching and rebuilding. A STOPPED instance is
 * never restarted; getInstance replaces it with a fresh one that inherits its connection, token,
 * age limit and listeners.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.service;

import android.content.Context;
import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.beanfactory.GeolocatedPersonFactory;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.InvalidTokenException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.UserAccountException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.AbstractGXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXPlorerTokenListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerBroadcastReceiver;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerServiceEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerSettingsEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskGetLocations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Singleton that polls for the last locations of the users on its own thread and passes the
 * results, filtered by age and marked with the ids hidden on the map, to registered listeners.
 * Connection, settings and token changes replace the instance through GetLocationsServiceLauncher.
 */
public class GetLocationsService extends AbstractGXPXplorerListener
        implements GXPXplorerClientService, GXPXplorerConnectionEventListener,
        GXPXplorerServiceEventListener, GXPXplorerSettingsEventListener, GXPXPlorerTokenListener {

    /**
     * Lower bound for the poll interval. run raises any smaller sleep time to this value, and
     * getInstance ignores a smaller value for a live instance.
     */
    private static final int MIN_SLEEP_MILLIS = 1000;

    private static final String LOG_TAG = "GetLocationsService";

    /**
     * The single live instance. It is replaced whenever getInstance finds it STOPPED, so callers
     * should fetch it again rather than keep a reference.
     */
    private static GetLocationsService mService;

    private ConnectionInfo mConnectionInfo;
    /**
     * Locations older than this are dropped; -1 until set, which keeps every location.
     */
    private int mMaxLocationAgeSeconds = -1;

    // Shared by the polls of this instance until a token or account error resets it.
    private String mXplorerToken;

    /**
     * The constructor always overwrites this default with the value passed to getInstance.
     */
    private int mSleepTimeMillis = 5000;
    /**
     * Volatile because the polling thread reads it while broadcast, token and UI callbacks write
     * it from other threads.
     */
    private volatile RunStatus mRunStatus;
    /**
     * A HashSet, so registering the same listener twice has the same effect as registering it
     * once.
     */
    private Set<GXPXplorerListener> mListeners;
    private Context mApplicationContext;
    private TokenManager mTokenManager;
    /**
     * Set once the polling thread runs, so a service started paused without a token can still be
     * launched when one arrives.
     */
    private volatile boolean mThreadRunning;

    /**
     * Last list received from the server. It is emptied on a settings change and set to null by
     * stopService.
     */
    private List<GeolocatedPerson> mGeoLocatedPersons;

    /**
     * Static, so the ids hidden by the user survive the rebuilds of the service.
     */
    private static List<String> mPersonIdsToHideOnMap;

    /**
     * A null listener is ignored.
     */
    public void addListener(GXPXplorerListener listener, boolean removeOtherListenersOfSameClass) {
        // When removeOtherListenersOfSameClass is true, an older instance of the same listener
        // class is dropped first, so a recreated screen does not receive every callback twice.
        if (listener != null) {
            if (removeOtherListenersOfSameClass) {
                removeListenersByClass(listener);
            }

            mListeners.add(listener);
        }
    }

    protected Context getApplicationContext() {
        return mApplicationContext;
    }

    //  SINGLETON PATTERN
    public static synchronized GXPXplorerClientService getInstance() {
        return mService;
    }

    /**
     * Returns the live instance, or a new one when none exists or the current one is STOPPED, as
     * GetIncidentsService.getInstance does. A null context or negative sleep time keeps the old
     * value.
     */
    public static synchronized GXPXplorerClientService getInstance(Context applicationContext,
            GXPXplorerListener listener, int sleepTimeMillis) {

        // Example: a STOPPED service called with a null context and sleepTimeMillis -1 is rebuilt
        // with the old context and old sleep time. On a live service, 500 is ignored because it is
        // below 1000, while 2000 replaces the interval.
        if (mService == null) {
            mService = new GetLocationsService(applicationContext, sleepTimeMillis);

        } else if (mService.getRunStatus() == RunStatus.STOPPED) {
            // rebuild it
            ConnectionInfo connectionInfo = mService.getConnectionInfo();
            // The rebuilt instance starts NOT_STARTED, so only these values carry over; the run
            // status and thread flag start fresh.
            String xplorerToken = mService.getXplorerToken();
            int maxLocationAgeSeconds = mService.getMaxLocationAgeSeconds();
            Set<GXPXplorerListener> listeners = mService.getListeners();

            Context context = (applicationContext == null) ? mService.getApplicationContext() : applicationContext;
            int sleepTime = (sleepTimeMillis < 0) ? mService.getSleepTimeMillis() : sleepTimeMillis;
            mService = new GetLocationsService(context, sleepTime);
            mService.setConnectionInfo(connectionInfo);
            mService.setXplorerToken(xplorerToken);
            mService.setMaxLocationAgeSeconds(maxLocationAgeSeconds);

            if (listeners != null) {
                for (GXPXplorerListener l : listeners) {
                    mService.addListener(l, false);
                }
            }

        } else if (sleepTimeMillis >= MIN_SLEEP_MILLIS) {
            mService.setSleepTimeMillis(sleepTimeMillis);
        }

        // The new listener is added after any rebuild so that it lands on the instance being
        // returned.
        if (listener != null) {
            mService.addListener(listener, false);
        }

        return mService;
    }

    @Override
    public RunStatus getRunStatus() {
        return mRunStatus;
    }

    public ConnectionInfo getConnectionInfo() {
        return mConnectionInfo;
    }

    @Override
    public void setConnectionInfo(ConnectionInfo connectionInfo) {
        mConnectionInfo = connectionInfo;
    }

    protected Set<GXPXplorerListener> getListeners() { return mListeners; }

    public int getSleepTimeMillis() { return mSleepTimeMillis; }
    public void setSleepTimeMillis(int sleepTimeMillis) { mSleepTimeMillis = sleepTimeMillis; }

    protected String getXplorerToken() { return mXplorerToken; }
    protected void setXplorerToken(String xplorerToken) { mXplorerToken = xplorerToken; }

    protected boolean isThreadRunning() { return mThreadRunning; }

    /**
     * Runs until the status becomes STOPPED or the thread is interrupted. Because the status is
     * checked after each sleep, a stop takes effect at the next wake-up, at most one interval
     * later.
     */
    @Override
    public void run() {
        mThreadRunning = true;
        // While PAUSED the thread keeps waking but sends no request.
        do {
            // The first pass turns LAUNCHED into STARTED, so a launched service polls right away
            // without waiting one interval.
            if (mRunStatus == RunStatus.LAUNCHED) {
                mRunStatus = RunStatus.STARTED;
                Log.d(LOG_TAG, "GetLocationsService running");
            }

            if (mRunStatus == RunStatus.STARTED) {
                requestLocations();
            }

            try {
                // The raise is stored, so a configured 200 ms becomes 1000 ms for the rest of this
                // instance's life.
                if (mSleepTimeMillis < MIN_SLEEP_MILLIS) {
                    mSleepTimeMillis = MIN_SLEEP_MILLIS;
                }

                Thread.sleep(mSleepTimeMillis);

            } catch (InterruptedException ie) {
                Log.e(LOG_TAG, ie.toString());
                // An interrupt is treated as a stop: the status is set so that getInstance will
                // rebuild the instance, and the loop ends at once.
                mRunStatus = RunStatus.STOPPED;
                break;
            }

        } while (mRunStatus != RunStatus.STOPPED);
    }

    @Override
    public void onXplorerDisconnected() {
        // Blanks the shared ConnectionInfo fields and the token before stopping, so a rebuilt
        // instance inherits no credentials.
        mConnectionInfo.setXplorerApiVersion("");
        mConnectionInfo.setXplorerCipherPassWord("");
        mConnectionInfo.setXplorerUserName("");
        mConnectionInfo.setXplorerUrl("");
        mXplorerToken = "";
        stopService();
    }

    @Override
    public void onXplorerConnected() { }

    @Override
    public void onXplorerConnectionException(Exception exception) {
        Log.d(LOG_TAG, "Caught an exception connecting to server: " + exception.toString());

        // Only token and account failures reset the token and rebuild the service, and only these
        // are forwarded to the listeners; any other exception is just logged.
        if (exception instanceof InvalidTokenException || exception instanceof UserAccountException) {
            mXplorerToken = "";
            new GetLocationsServiceLauncher(this).rebuildService();

            for (GXPXplorerListener listener : mListeners) {
                if (listener != null) {
                    listener.onExceptionFromGXPXplorer(exception);
                }
            }
        }
    }

    @Override
    public void onXplorerConnectionInfoChanged(ConnectionInfo connectionInfo) {
        new GetLocationsServiceLauncher(this).onXplorerConnectionInfoChanged(connectionInfo);
    }

    @Override
    public void onNewTokenAcquired(SystemInfo systemInfo) {
        // The token is stored before the launcher runs, so the launched or rebuilt service uses
        // the new one.
        mXplorerToken = systemInfo.getXplorerToken();
        Log.d(LOG_TAG, "New token received");
        // Without a thread yet (launch() needs a valid token), start it now. If STARTED, rebuild
        // so the new instance polls with this token.
        if (mRunStatus == RunStatus.LAUNCHED || (mRunStatus == RunStatus.PAUSED && !mThreadRunning)) {
            new GetLocationsServiceLauncher(this).launch();
        } else if (mRunStatus == RunStatus.STARTED) {
            new GetLocationsServiceLauncher(this).rebuildService();
        }
    }

    @Override
    public void onNewTokenException(Exception exception) { }

    @Override
    public void onTokenValidated() {
        // Unlike onNewTokenAcquired, a STARTED service is not rebuilt here. It only reloads the
        // current token from the TokenManager for its next poll.
        if (mRunStatus == RunStatus.LAUNCHED || (mRunStatus == RunStatus.PAUSED && !mThreadRunning)) {
            new GetLocationsServiceLauncher(this).launch();
        } else if (mRunStatus == RunStatus.STARTED) {
            mXplorerToken = TokenManager.getInstance(mApplicationContext).getToken();
        }
    }

    /**
     * Drops the locations older than the max age, marks the hidden persons, keeps the list and
     * passes it on while STARTED, with the user's own location.
     */
    @Override
    public void onGetLocations(List<GeolocatedPerson> locations) {
        Log.d(LOG_TAG, "received locations from server");
        // A negative limit disables the filter. Multiplying by 1000L does the math in long: 3600 s
        // becomes 3,600,000 ms, and very large limits cannot overflow int.
        if (mMaxLocationAgeSeconds >= 0) {
            GeolocatedPersonFactory.filterByAge(locations, mMaxLocationAgeSeconds * 1000L);
        }
        GeolocatedPersonFactory.updateDisplayOnMapProperty(locations, getPersonIdsToHideOnMapDisplay());
        // The list is kept even when the service is not STARTED, for example for a reply that
        // arrives after a pause, so getGeoLocatedPersons stays current.
        mGeoLocatedPersons = locations;
        if (mRunStatus == RunStatus.STARTED) {
            GeolocatedPerson userLocation = GeolocatedPersonFactory.getUserLocation(locations);
            for (GXPXplorerListener listener : mListeners) {
                if (listener != null) {
                    // Every listener gets the same list instance, so one that changes it changes
                    // what the others see.
                    listener.onGetLocations(mGeoLocatedPersons);
                    listener.onGetUserLocation(userLocation);
                }
            }
        }
    }

    @Override
    public void onGetLocationsSettingsChanged(ConnectionInfo connectionInfo, int sleepTimeSeconds, int maxLocationAgeSeconds) {
        // Drops the locations filtered under the old settings before the launcher applies the new
        // ones.
        if (mGeoLocatedPersons != null) {
            mGeoLocatedPersons.clear();
        }
        new GetLocationsServiceLauncher(this).onGetLocationsSettingsChanged(connectionInfo,
                sleepTimeSeconds, maxLocationAgeSeconds);
    }

    @Override
    public void onToggleGetLocationsService(boolean turnOn) {
        if (turnOn) {
            startService();
        } else {
            pauseService();
        }
    }

    @Override
    public void onEditUser(String email) { }
    @Override
    public void onToggleSetLocationService(boolean turnOn) {}
    @Override
    public void onSetLocationSettingsChanged(ConnectionInfo connectionInfo, int sleepTimeSeconds) {}
    @Override
    public void onSetLocationAccuracySettingsChanged(ConnectionInfo connectionInfo, int maxAccuracyRangeInMetres) {}
    @Override
    public void onGetIncidentsSettingsChanged(ConnectionInfo connectionInfo, int sleepTimeSeconds) {}

    @Override
    public void pauseService() {
        // Only a STARTED service can be paused. A LAUNCHED one whose thread has not made its first
        // pass stays LAUNCHED.
        if (mRunStatus == RunStatus.STARTED) {
            mRunStatus = RunStatus.PAUSED;
        }
    }

    /**
     * These methods lock on the instance, while the hidden-id list is static and shared across
     * rebuilds.
     */
    public synchronized List<GeolocatedPerson> getGeoLocatedPersons() {
        return mGeoLocatedPersons;
    }

    public synchronized List<String> getPersonIdsToHideOnMapDisplay() {
        return mPersonIdsToHideOnMap;
    }

    public synchronized void addPersonIdToHideOnMapDisplay(String personId) {
        // Created on the first add; until then the getter returns null, which is what
        // onGetLocations passes to the factory.
        if (mPersonIdsToHideOnMap == null) {
            mPersonIdsToHideOnMap = new ArrayList<String>();
        }
        // Duplicates are allowed, and each removal deletes only one copy, so an id added twice
        // needs two removals.
        mPersonIdsToHideOnMap.add(personId);
    }

    public synchronized void removePersonIdToHideOnMapDisplay(String personId) {
        if (mPersonIdsToHideOnMap != null) {
            int index = mPersonIdsToHideOnMap.indexOf(personId);
            if (index >= 0) {
                mPersonIdsToHideOnMap.remove(index);
            }
        }
    }

    /**
     * Runs on the polling thread. The task is given the singleton's context rather than this
     * instance's, and gets no context at all if the singleton is null.
     */
    private void requestLocations() {
        // A new task is built for every poll; it reports back through onGetLocations.
        GXPXplorerTaskGetLocations task = new GXPXplorerTaskGetLocations();
        task.setConnectionInfo(mConnectionInfo);
        task.addXplorerToken(mXplorerToken);
        task.addListener(this);
        if (mService != null) {
            task.setApplicationContext(mService.getApplicationContext());
        }
        task.execute();
    }

    protected int getMaxLocationAgeSeconds() {
        return mMaxLocationAgeSeconds;
    }

    public void removeListenersByClass(GXPXplorerListener gxpXplorerListener) {
        if (gxpXplorerListener != null) {
            // Classes are matched by exact name, so subclasses of the given listener's class are
            // kept. Matches are collected first and removed afterwards, so the set is not changed
            // while it is being iterated.
            if (mListeners.size() > 0) {
                List<GXPXplorerListener> listenersToRemove = new ArrayList<GXPXplorerListener>();
                String listenerClassName = gxpXplorerListener.getClass().getName();
                for (GXPXplorerListener oldListener : mListeners) {
                    if (listenerClassName.equals(oldListener.getClass().getName())) {
                        listenersToRemove.add(oldListener);
                    }
                }
                mListeners.removeAll(listenersToRemove);
            }
        }
    }

    public void setMaxLocationAgeSeconds(int maxLocationAgeSeconds) {
        mMaxLocationAgeSeconds = maxLocationAgeSeconds;
    }

    @Override
    public void startService() {
        startService(true);
    }

    /**
     * Launches the service and registers it for broadcasts and token events. With requestLocations
     * false a new service starts PAUSED, polling nothing until the toggle turns it on.
     */
    public void startService(boolean requestLocations) {
        boolean launched = false;
        // Only PAUSED and NOT_STARTED lead to registration. LAUNCHED and STARTED are already
        // registered, and a STOPPED instance must be replaced through getInstance.
        switch (mRunStatus) {
            case LAUNCHED:    // fall through
            case STARTED:
                break;

            case PAUSED:
                // With requestLocations false a paused service stays paused, but it still
                // registers, so a toggle broadcast can turn it on later.
                if (requestLocations) {
                    mRunStatus = RunStatus.STARTED;
                }
                launched = true;
                break;

            case STOPPED:
                Log.e(LOG_TAG, "Cannot start a stopped service");
                break;
            case NOT_STARTED:
                // The status is set before launch() is called.
                ConnectionInfo.readyToConnect(mConnectionInfo);
                // The status is set before launch() so a thread started now finds it.
                mRunStatus = requestLocations ? RunStatus.LAUNCHED : RunStatus.PAUSED;
                new GetLocationsServiceLauncher(this).launch();
                Log.d(LOG_TAG, "GetLocationsService launched");
                launched = true;
                break;
        }

        if (launched) {
            // The casts pick the register overload for each listener interface, because this class
            // implements all three.
            GXPXplorerBroadcastReceiver.register((GXPXplorerConnectionEventListener) this);
            GXPXplorerBroadcastReceiver.register((GXPXplorerServiceEventListener) this);
            GXPXplorerBroadcastReceiver.register((GXPXplorerSettingsEventListener) this);
            if (mTokenManager != null) {
                mTokenManager.register(this);
            }
        }
    }

    @Override
    public void stopService() {
        // The status is set first so the polling loop ends at its next wake-up, and getInstance
        // will rebuild the instance from then on.
        mRunStatus = RunStatus.STOPPED;
        mGeoLocatedPersons = null;
        GXPXplorerBroadcastReceiver.unregister((GXPXplorerConnectionEventListener) this);
        GXPXplorerBroadcastReceiver.unregister((GXPXplorerServiceEventListener) this);
        GXPXplorerBroadcastReceiver.unregister((GXPXplorerSettingsEventListener) this);
        if (mTokenManager != null) {
            mTokenManager.unregister(this);
        }
    }

    /**
     * Private so that instances are made only through getInstance. The TokenManager is fetched
     * here because startService and stopService register this instance with it and remove it
     * again.
     */
    private GetLocationsService(Context applicationContext, int sleepTimeMillis) {
        mApplicationContext = applicationContext;
        mSleepTimeMillis = sleepTimeMillis;
        mRunStatus = RunStatus.NOT_STARTED;
        mTokenManager = TokenManager.getInstance(mApplicationContext);
        mListeners = new HashSet<GXPXplorerListener>();
    }

}
