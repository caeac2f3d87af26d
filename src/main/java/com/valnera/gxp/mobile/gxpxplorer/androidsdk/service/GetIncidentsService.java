/*
 * Polls the server for incidents on a background thread at a fixed interval and passes each result
 * to registered listeners. getInstance returns one shared instance. startService moves it from
 * NOT_STARTED to LAUNCHED and asks GetIncidentsServiceLauncher to start the thread once a valid
 * token exists. run then switches it to STARTED and issues one request per cycle. Connection,
 * settings and token events arrive through registrations made on start, and several of them
 * rebuild the instance through the launcher, which stops the current one and copies its connection
 * info, token, listeners and interval into a fresh one, since a stopped instance is never
 * restarted.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.service;

import android.content.Context;
import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.Incident;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.InvalidTokenException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.UserAccountException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.AbstractGXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXPlorerTokenListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerBroadcastReceiver;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerServiceEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerSettingsEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskGetIncidents;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GetIncidentsService extends AbstractGXPXplorerListener
        implements GXPXplorerClientService, GXPXplorerConnectionEventListener,
        GXPXplorerServiceEventListener, GXPXplorerSettingsEventListener, GXPXPlorerTokenListener {

    /**
     * Lower bound on the polling interval: run raises smaller values to it before sleeping, and
     * getInstance ignores smaller values when updating a live instance.
     */
    private static final int MIN_SLEEP_MILLIS = 1000; // 1 second is the fastest the service is allowed to go

    private static final String LOG_TAG = "GetIncidentsService";

    /**
     * The shared instance; once STOPPED it is replaced rather than reused, either by getInstance
     * or by the launcher's rebuild.
     */
    private static GetIncidentsService mService;

    // Attributes
    private ConnectionInfo mConnectionInfo;
    /**
     * Stays -1 until set; here it is only stored and copied onto rebuilt instances.
     */
    private int mMaxLocationAgeSeconds = -1;

    // This token is shared amongst listeners, and is valid for the duration of this service,
    //  unless there's a connectivity or server problem such as an invalid token exception, in which
    //  case the token must be reset and invalidated.
    private String mXplorerToken;

    /**
     * Wait between request cycles in run.
     */
    private int mSleepTimeMillis = 5000;
    /**
     * Volatile because the polling thread reads it while start, pause, stop and event callbacks
     * change it from other threads.
     */
    private volatile RunStatus mRunStatus;
    /**
     * A HashSet, so adding the same listener twice keeps only one entry.
     */
    private Set<GXPXplorerListener> mListeners;
    private Context mApplicationContext;
    private TokenManager mTokenManager;

    /**
     * Null listeners are ignored. With removeOtherListenersOfSameClass set, every listener whose
     * runtime class name matches the new one is dropped first, so a new instance replaces older
     * instances of its class instead of joining them.
     */
    public void addListener(GXPXplorerListener listener, boolean removeOtherListenersOfSameClass) {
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
        // suppose service must have already been created
        return mService;
    }

    /**
     * Creates the instance on the first call. If the current instance is STOPPED, builds a new one
     * that carries over its connection info, token, max location age and listeners. Otherwise only
     * an interval of at least MIN_SLEEP_MILLIS is applied to the live instance: 500 is ignored,
     * 2000 is applied. In every case the given listener is added last.
     */
    public static synchronized GXPXplorerClientService getInstance(Context applicationContext,
            GXPXplorerListener listener, int sleepTimeMillis) {

        if (mService == null) {
            mService = new GetIncidentsService(applicationContext, sleepTimeMillis);

        } else if (mService.getRunStatus() == RunStatus.STOPPED) {
            // rebuild it
            ConnectionInfo connectionInfo = mService.getConnectionInfo();
            String xplorerToken = mService.getXplorerToken();
            int maxLocationAgeSeconds = mService.getMaxLocationAgeSeconds();
            Set<GXPXplorerListener> listeners = mService.getListeners();

            // A null context or a negative interval falls back to the stopped instance's value, so
            // passing -1 keeps the old interval.
            Context context = (applicationContext == null) ? mService.getApplicationContext() : applicationContext;
            int sleepTime = (sleepTimeMillis < 0) ?mService.getSleepTimeMillis() : sleepTimeMillis;
            mService = new GetIncidentsService(context, sleepTime);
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

    /**
     * Loops until the status is STOPPED. The first pass after launch turns LAUNCHED into STARTED.
     * Requests go out only while STARTED, so a PAUSED service keeps looping and sleeping without
     * requesting. Status changes made elsewhere take effect at most one sleep later.
     */
    @Override
    public void run() {
        do {
            if (mRunStatus == RunStatus.LAUNCHED) {
                mRunStatus = RunStatus.STARTED;
                Log.d(LOG_TAG, "GetIncidentsService running");
            }

            if (mRunStatus == RunStatus.STARTED) {
                requestIncidents();
            }

            try {
                // For example, 500 is raised to 1000 and stored back, so later cycles use 1000
                // too.
                if (mSleepTimeMillis < MIN_SLEEP_MILLIS) {
                    mSleepTimeMillis = MIN_SLEEP_MILLIS;
                }

                Thread.sleep(mSleepTimeMillis);

            } catch (InterruptedException ie) {
                Log.e(LOG_TAG, ie.toString());
                mRunStatus = RunStatus.STOPPED;
                break;

            }

        } while (mRunStatus != RunStatus.STOPPED);
    }

    /**
     * Clears the credentials and the token before stopping, so a later rebuild from this stopped
     * instance copies the emptied values. Expects mConnectionInfo to be set.
     */
    @Override
    public void onXplorerDisconnected() {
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

        // Only token and account errors are acted on; other exceptions are only logged. The token
        // is cleared first, so the rebuilt instance inherits an empty token. Listeners are
        // notified after the rebuild, through this now stopped instance's set.
        if (exception instanceof InvalidTokenException || exception instanceof UserAccountException) {
            mXplorerToken = "";
            new GetIncidentsServiceLauncher(this).rebuildService();

            for (GXPXplorerListener listener : mListeners) {
                if (listener != null) {
                    listener.onExceptionFromGXPXplorer(exception);
                }
            }
        }
    }

    /**
     * The launcher stores the new info, rebuilds the instance and starts the replacement.
     */
    @Override
    public void onXplorerConnectionInfoChanged(ConnectionInfo connectionInfo) {
        new GetIncidentsServiceLauncher(this).onXplorerConnectionInfoChanged(connectionInfo);
    }

    /**
     * Called when a new token is available.
     */
    @Override
    public void onNewTokenAcquired(SystemInfo systemInfo) {
        mXplorerToken = systemInfo.getXplorerToken();
        Log.d(LOG_TAG, "New token received");
        if (mRunStatus == RunStatus.LAUNCHED) {
            new GetIncidentsServiceLauncher(this).launch();
        } else if (mRunStatus == RunStatus.STARTED) {
            new GetIncidentsServiceLauncher(this).rebuildService();
        }
    }

    @Override
    public void onNewTokenException(Exception exception) { }

    @Override
    public void onTokenValidated() {
        if (mRunStatus == RunStatus.LAUNCHED) {
            new GetIncidentsServiceLauncher(this).launch();
        } else if (mRunStatus == RunStatus.STARTED) {
            mXplorerToken = TokenManager.getInstance(mApplicationContext).getToken();
        }
    }

    @Override
    public void onGetIncidents(List<Incident> incidents) {
        Log.d(LOG_TAG, "received incidents from server");
        mIncidents = incidents;
        if (mRunStatus == RunStatus.STARTED) {
            for (GXPXplorerListener listener : mListeners) {
                if (listener != null) {
                    listener.onGetIncidents(mIncidents);
                }
            }
        }
    }

    @Override
    public void onGetIncidentsSettingsChanged(ConnectionInfo connectionInfo, int sleepTimeSeconds) {
        if (mIncidents != null) {
            mIncidents.clear();
        }
        new GetIncidentsServiceLauncher(this).onGetIncidentsSettingsChanged(connectionInfo, sleepTimeSeconds);
    }

    @Override
    public void onEditUser(String email) { }
    @Override
    public void onToggleSetLocationService(boolean turnOn) {}
    @Override
    public void onToggleGetLocationsService(boolean turnOn) {}
    @Override
    public void onSetLocationSettingsChanged(ConnectionInfo connectionInfo, int sleepTimeSeconds) {}
    @Override
    public void onSetLocationAccuracySettingsChanged(ConnectionInfo connectionInfo, int maxAccuracyRangeInMetres) {}
    @Override
    public void onGetLocationsSettingsChanged(ConnectionInfo connectionInfo, int sleepTimeSeconds, int maxLocationAgeSeconds) {}

    @Override
    public void pauseService() {
        switch (mRunStatus) {
            case STARTED:
                mRunStatus = RunStatus.PAUSED;
                break;

            case STOPPED:
                // do nothing
            case PAUSED:
                // do nothing
            case LAUNCHED:
                // nothing to pause
            case NOT_STARTED:
                break;
        }
    }

    /**
     * Last received list; null until the first result arrives and again after stopService.
     */
    private List<Incident> mIncidents;

    public synchronized List<Incident> getIncidents() {
        return mIncidents;
    }

    private List<String> mPersonIdsToHideOnMap;

    public synchronized List<String> getPersonIdsToHideOnMapDisplay() {
        return mPersonIdsToHideOnMap;
    }

    /**
     * Created on first use. The list keeps duplicates: adding an id twice stores it twice, and
     * each removal deletes only the first occurrence, so the id stays hidden until it has been
     * removed as many times as it was added.
     */
    public synchronized void addPersonIdToHideOnMapDisplay(String personId) {
        if (mPersonIdsToHideOnMap == null) {
            mPersonIdsToHideOnMap = new ArrayList<String>();
        }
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
     * Builds a fresh task each cycle with the current connection info and token and registers this
     * service for its result. The context comes from the shared instance when one exists.
     */
    private void requestIncidents() {
        GXPXplorerTaskGetIncidents task = new GXPXplorerTaskGetIncidents();
        task.setConnectionInfo(mConnectionInfo);
        task.setXplorerToken(mXplorerToken);
        task.addListener(this);
        if (mService != null) {
            task.setApplicationContext(mService.getApplicationContext());
        }
        task.execute();
    }

    protected int getMaxLocationAgeSeconds() {
        return mMaxLocationAgeSeconds;
    }

    /**
     * Matches on runtime class name, not on equality. Matches are collected first and removed
     * after the loop, because removing from the set while iterating it would throw
     * ConcurrentModificationException.
     */
    public void removeListenersByClass(GXPXplorerListener gxpXplorerListener) {
        if (gxpXplorerListener != null) {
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
        boolean launched = false;
        switch (mRunStatus) {
            case LAUNCHED:    // fall through
            case STARTED:     // fall through
                break;

            case PAUSED:
                mRunStatus = RunStatus.STARTED;
                launched = true;
                break;

            case STOPPED:
                Log.e(LOG_TAG, "Cannot start a stopped service");
                break;
            case NOT_STARTED:
                ConnectionInfo.readyToConnect(mConnectionInfo);
                new GetIncidentsServiceLauncher(this).launch();
                Log.d(LOG_TAG, "GetIncidentsService launched");
                mRunStatus = RunStatus.LAUNCHED;
                launched = true;
                break;
        }

        // Registrations are made only when leaving NOT_STARTED or PAUSED: once under each of the
        // three event interfaces, plus with the token manager when one was obtained.
        if (launched) {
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
        mRunStatus = RunStatus.STOPPED;
        mIncidents = null;
        GXPXplorerBroadcastReceiver.unregister((GXPXplorerConnectionEventListener) this);
        GXPXplorerBroadcastReceiver.unregister((GXPXplorerServiceEventListener) this);
        GXPXplorerBroadcastReceiver.unregister((GXPXplorerSettingsEventListener) this);
        if (mTokenManager != null) {
            mTokenManager.unregister(this);
        }
    }

    /**
     * Private, so instances come only from getInstance. Each one starts NOT_STARTED with an empty
     * listener set and looks up its token manager once for the given context.
     */
    private GetIncidentsService(Context applicationContext, int sleepTimeMillis) {
        mApplicationContext = applicationContext;
        mSleepTimeMillis = sleepTimeMillis;
        mRunStatus = RunStatus.NOT_STARTED;
        mTokenManager = TokenManager.getInstance(mApplicationContext);
        mListeners = new HashSet<GXPXplorerListener>();
    }

}
