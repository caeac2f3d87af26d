/*
 * Polls a server on a background thread for the map markers of the assigned incident and passes
 * each batch to the registered listeners. A single static instance comes from getInstance(context,
 * sleep). Once that instance is stopped, the next call builds a new one that carries over the
 * connection info, token, incident id, sleep time and listeners. startService moves the status
 * from NOT_STARTED to LAUNCHED and asks GetMarkersServiceLauncher to start run() on a new thread;
 * run() switches to STARTED and sends one list-markers task per loop until the status reads
 * STOPPED. Token, connection and exception callbacks update the token, rebuild the service through
 * the launcher, or stop it.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.service;

import android.content.Context;
import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.MarkerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.InvalidTokenException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.UserAccountException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.AbstractGXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXPlorerTokenListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerBroadcastReceiver;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskListMarkers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GetMarkersService extends AbstractGXPXplorerListener implements GXPXplorerClientService, GXPXplorerConnectionEventListener, GXPXPlorerTokenListener {

	private static final String LOG_TAG = GetMarkersService.class.getSimpleName();
	
	/**
	 * Lower bound applied in run(): a configured sleep below 1000 ms is raised to 1000 before each
	 * sleep, so 200 becomes 1000.
	 */
	private static final int MIN_SLEEP_MILLIS = 1 * 1000;
	
	private ConnectionInfo mConnectionInfo;
	
	/**
	 * Volatile because run() reads it on the polling thread while start, stop and callback methods
	 * write it from other threads; the loop ends once it reads STOPPED.
	 */
	private volatile RunStatus mRunStatus;
	/**
	 * A HashSet keeps the same listener object only once; removeListenersByClass removes entries
	 * by runtime class name.
	 */
	private Set<GXPXplorerListener> mListeners;
	private String mIncidentId;

	
	private TokenManager mTokenManager;
	private String mXplorerToken;

	/**
	 * Starts at -1; it is only stored here and copied across by the launcher's rebuildService.
	 */
	private int mMaxLocationAgeSeconds = -1;

	/**
	 * The default of 5000 is always replaced by the constructor argument.
	 */
	private int mSleepTimeMillis = 5000;
	/**
	 * Shared instance; getInstance(context, sleep) replaces it when the current one is STOPPED.
	 */
	private static GetMarkersService mService;
	private Context mApplicationContext;
	
	/**
	 * Only cleared and set to null, in stopService.
	 */
	private List<MarkerInfo> mMarkers;

	/**
	 * Private, so instances come only from getInstance. Each new instance starts as NOT_STARTED
	 * with an empty listener set.
	 */
	private GetMarkersService(Context applicationContext, int sleepTimeMillis) {
		this.mApplicationContext = applicationContext;
		this.mSleepTimeMillis = sleepTimeMillis;
		this.mRunStatus = RunStatus.NOT_STARTED;
		mTokenManager = TokenManager.getInstance(mApplicationContext);
		
		this.mListeners = new HashSet<>();
	}

	/**
	 * A null listener is ignored. With clearExisting, every listener of the same runtime class is
	 * removed first, so the new listener replaces any earlier one of that class.
	 */
	public void addListener(GXPXplorerListener listener, boolean clearExisting) {
		if (listener != null) {
			if (clearExisting) {
				removeListenersByClass(listener);
			}
			mListeners.add(listener);
		}
	}

	/**
	 * Compares class names rather than calling equals, so two separate instances of one listener
	 * class are both removed. Matches are gathered first and removed after the loop, because
	 * removing from the HashSet while iterating it would throw ConcurrentModificationException.
	 */
	public void removeListenersByClass(GXPXplorerListener aListener) {
		if (aListener != null && mListeners.size() > 0) {
			List<GXPXplorerListener> listeners = new ArrayList<>();
			String listenerClassName = aListener.getClass().getName();
			for (GXPXplorerListener element : mListeners) {
				if (listenerClassName.equals(element.getClass().getName())) {
					listeners.add(element);
				}
			}
			mListeners.removeAll(listeners);
		}
	}

	/**
	 * Returns null until getInstance(context, sleep) has run at least once.
	 */
	public synchronized static GXPXplorerClientService getInstance() {
		return GetMarkersService.mService;
	}

	/**
	 * Three cases: with no instance, one is created; with a STOPPED instance, a replacement copies
	 * its state; otherwise the existing instance is returned and both arguments are ignored.
	 */
	public static synchronized GXPXplorerClientService getInstance(Context context, int sleepTimeMillis) {
		if (GetMarkersService.mService == null) {
			GetMarkersService.mService = new GetMarkersService(context, sleepTimeMillis);
		}
		else if (GetMarkersService.mService.getRunStatus() == RunStatus.STOPPED) {
			ConnectionInfo connectionInfo = GetMarkersService.mService.mConnectionInfo;
			String token = GetMarkersService.mService.mXplorerToken;
			String incidentId = GetMarkersService.mService.mIncidentId;
			// The old sleep time wins. The constructor receives the new argument, but it is
			// overwritten with this saved value: an old value of 5000 called with 2000 still polls
			// every 5000 ms.
			int sleepTimeMillis_inner = GetMarkersService.mService.mSleepTimeMillis;
			Set<GXPXplorerListener> listeners = GetMarkersService.mService.mListeners;
			
			// A null context falls back to the context of the stopped instance.
			Context applicationContext = context;
			if (applicationContext == null) {
				applicationContext = GetMarkersService.mService.mApplicationContext;
			}

			GetMarkersService.mService = new GetMarkersService(applicationContext, sleepTimeMillis);
			GetMarkersService.mService.mConnectionInfo = connectionInfo;
			GetMarkersService.mService.mXplorerToken = token;
			GetMarkersService.mService.mSleepTimeMillis = sleepTimeMillis_inner;
			GetMarkersService.mService.mIncidentId = incidentId;
			if (listeners != null) {
				for (GXPXplorerListener aListener : listeners) {
					GetMarkersService.mService.addListener(aListener, false);
				}
			}
		}
		return GetMarkersService.mService;
	}

	@Override
	public RunStatus getRunStatus() {
		return mRunStatus;
	}

	@Override
	public void pauseService() {
		// Only STARTED changes, to PAUSED. run() keeps looping and sleeping but sends no requests
		// while paused.
		switch (mRunStatus) {
			case LAUNCHED:
				break;
			case NOT_STARTED:
				break;
			case PAUSED:
				break;
			case STARTED:
				mRunStatus = RunStatus.PAUSED;
				break;
			case STOPPED:
				break;
			default:
				break;
		}
	}

	@Override
	public void startService() {
		// Set only for NOT_STARTED and PAUSED; every other state returns without registering
		// callbacks.
		boolean startUpTasks = false;
		switch (mRunStatus) {
			case LAUNCHED:				
				break;
			case NOT_STARTED:
				ConnectionInfo.readyToConnect(mConnectionInfo);
				// The launcher starts the polling thread only if TokenManager reports a valid
				// token and marker support. Otherwise no thread starts here, and
				// onNewTokenAcquired or onTokenValidated launches it later while the status is
				// still LAUNCHED.
				new GetMarkersServiceLauncher(this).launch();
				Log.d(LOG_TAG, "GetIncidentsService launched");
				
				// run() on the new thread turns LAUNCHED into STARTED on its first pass.
				mRunStatus = RunStatus.LAUNCHED;
				startUpTasks = true;
				break;
			case PAUSED:
				mRunStatus = RunStatus.STARTED;
				startUpTasks = true;
				break;
			case STARTED:
				break;
			case STOPPED:
				Log.e(LOG_TAG, "Cannot start a stopped service");
			default:
				break;
		}

		if (!startUpTasks) {
			return;
		}
		
		// Registration for connection events and token callbacks happens both on the first start
		// and on resume from PAUSED.
		GXPXplorerBroadcastReceiver.register(this);
		if (mTokenManager != null) {
			mTokenManager.register(this);
		}
	}
	
	@Override
	public void stopService() {
		// STOPPED ends the run() loop after its current sleep. A stopped instance is not restarted
		// (startService only logs), only replaced through getInstance.
		mRunStatus = RunStatus.STOPPED;
		
		if (mMarkers != null) {
			mMarkers.clear();
		}
		mMarkers = null;
		
		GXPXplorerBroadcastReceiver.unregister(this);
		if (mTokenManager != null) {
			mTokenManager.unregister(this);
		}
	}

	@Override
	public void run() {
		// A do-while loop, so the body runs at least once; an instance already STOPPED on entry
		// still sleeps once before exiting.
		do {
			if (mRunStatus == RunStatus.LAUNCHED) {
				mRunStatus = RunStatus.STARTED;

				Log.d(LOG_TAG, "GetIncidentsService running");
			}

			if (mRunStatus == RunStatus.STARTED) {
				// make a request to gxpxplorer
				requestMarkers();
			}

			try {
				// The clamp is written back to the field, so the getter returns the raised value
				// afterwards.
				if (mSleepTimeMillis < MIN_SLEEP_MILLIS) {
					mSleepTimeMillis = MIN_SLEEP_MILLIS;
				}
				
				Thread.sleep(mSleepTimeMillis);
			}
			catch (InterruptedException e) {
				Log.e(LOG_TAG, e.toString());
				mRunStatus = RunStatus.STOPPED;
				break;
			}
		} while (mRunStatus != RunStatus.STOPPED);
	}

	/**
	 * Builds a new task for each poll with the current token and incident. Results return through
	 * onGetMarkers because this service registers itself as the task's listener.
	 */
	private void requestMarkers() {
		// construct and run the list markers task. task will use token
		GXPXplorerTaskListMarkers task = new GXPXplorerTaskListMarkers(mXplorerToken, mIncidentId);
		task.setConnectionInfo(mConnectionInfo);
		task.addListener(this);
		
		// The context comes from whatever instance the static field holds now, which after a
		// rebuild is the replacement rather than this one.
		GetMarkersService ms = (GetMarkersService) GetMarkersService.getInstance();
		Context applicationContext = null;
		if (ms != null) {
			applicationContext = ms.getApplicationContext();
			task.setApplicationContext(applicationContext);
		}
		task.execute();
	}
	
	protected Context getApplicationContext() {
		return mApplicationContext;
	}

	/**
	 * Callback for token
	 */
	public void onNewTokenAcquired(SystemInfo systemInfo) {
		// The token is stored before the support check, so it is kept even when the service then
		// stops.
		mXplorerToken = systemInfo.getXplorerToken();
		Log.d(LOG_TAG, "New token received");
		// If supported: LAUNCHED launches the thread, and the launcher checks TokenManager again;
		// STARTED rebuilds, stopping this instance and starting a replacement with the new token;
		// any other state only keeps the token.
		if (systemInfo.isMarkerServiceSupported()) {
			if (mRunStatus == RunStatus.LAUNCHED) {
				new GetMarkersServiceLauncher(this).launch();
			} else if (mRunStatus == RunStatus.STARTED) {
				new GetMarkersServiceLauncher(this).rebuildService(mIncidentId);
			}
		} else {
			stopService();
		}
	}

	@Override
	public void onNewTokenException(Exception exception) {
	}

	@Override
	public void onTokenValidated() {
		// Only LAUNCHED and STARTED react; in STARTED the token is refreshed in place from
		// TokenManager, with no rebuild.
		if (mRunStatus == RunStatus.LAUNCHED) {
			new GetMarkersServiceLauncher(this).launch();
		} else if (mRunStatus == RunStatus.STARTED) {
			TokenManager tokenManager = TokenManager.getInstance(mApplicationContext);
			mXplorerToken = tokenManager.getToken();
		}
	}

	/**
	 * Results are dropped unless STARTED, so a reply that arrives after a pause or stop is not
	 * forwarded.
	 */
	public void onGetMarkers(Set<MarkerInfo> result) {
		Log.d(LOG_TAG, "received markers from server");
		if (mRunStatus == RunStatus.STARTED) {
			for (GXPXplorerListener aListener : mListeners) {
				if (aListener != null) {
					aListener.onGetMarkers(result);
				}
			}
		}
	}

	public ConnectionInfo getConnectionInfo() {
		return mConnectionInfo;
	}

	public void setConnectionInfo(ConnectionInfo connectionInfo) {
		this.mConnectionInfo = connectionInfo;
	}
	
	protected Set<GXPXplorerListener> getListeners() {
		return mListeners;
	}

	public int getSleepTimeMillis() {
		return mSleepTimeMillis;
	}

	public void setSleepTimeMillis(int sleepTimeMillis) {
		this.mSleepTimeMillis = sleepTimeMillis;
	}

	/**
	 * Rebuilds with the new incident id; the replacement starts only if this instance was STARTED.
	 */
	public void onUserIncidentChanged(String incidentId) {
		GetMarkersServiceLauncher launcher = new GetMarkersServiceLauncher(this);
		launcher.rebuildService(incidentId);
	}
	
	/**
	 * Only stores the id; the next requestMarkers call sends it.
	 */
	public void setUserAssignedIncident(String incidentId) {
		mIncidentId = incidentId;
	}

	protected String getXplorerToken() {
		return mXplorerToken;
	}
	
	protected void setXplorerToken(String token) {
		mXplorerToken = token;
	}

	public void setMaxLocationAgeSeconds(int maxLocationAgeSeconds) {
		mMaxLocationAgeSeconds = maxLocationAgeSeconds;
	}
	
	protected int getMaxLocationAgeSeconds() {
		return mMaxLocationAgeSeconds;
	}
	
	@Override
	public void onXplorerConnected() {
		//no required behaviour
	}

	@Override
	public void onXplorerDisconnected() {
		// Expects mConnectionInfo to have been set. The connection fields and token are blanked
		// before stopping.
		mConnectionInfo.setXplorerApiVersion("");
		mConnectionInfo.setXplorerCipherPassWord("");
		mConnectionInfo.setXplorerUserName("");
		mConnectionInfo.setXplorerUrl("");
		
		mXplorerToken = "";
		stopService();
	}

	@Override
	public void onXplorerConnectionException(Exception e) {
		// Only token or account errors react. The token is cleared, the service is rebuilt under
		// the same incident, and this instance's listeners, which the rebuild copied over, are
		// told of the error.
		if (e instanceof InvalidTokenException || e instanceof UserAccountException) {
			mXplorerToken = "";
			new GetMarkersServiceLauncher(this).rebuildService(mIncidentId);

			for (GXPXplorerListener aListener : mListeners) {
				if (aListener != null) {
					aListener.onExceptionFromGXPXplorer(e);
				}
			}
		}
	}
	
	@Override
	public void onEditUser(String userRef) {
		//no required behaviour
	}

	@Override
	public void onXplorerConnectionInfoChanged(ConnectionInfo aConnectionInfo) {		
		// The launcher stores the new info, rebuilds, then calls startService on the replacement.
		GetMarkersServiceLauncher launcher = new GetMarkersServiceLauncher(this);
		launcher.onXplorerConnectionInfoChanged(aConnectionInfo);
	}

	@Override
	public void onExceptionFromGXPXplorer(Exception e) {
		Log.d(LOG_TAG, "Stopping service. Received exception from server " + e.getMessage());
		// Only a message containing this text stops the service; other exceptions are only logged.
		if (e != null) {
			String message = e.getMessage();
			if (message != null && message.indexOf("Unable to locate converter plugin for service") != -1) {
				stopService();
			}
		}
	}

	public String getAssignedIncidentId() {
		return this.mIncidentId;
	}
}
