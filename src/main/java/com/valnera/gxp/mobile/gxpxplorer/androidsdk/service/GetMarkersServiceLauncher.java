/*
 * Starts the marker polling thread and swaps a GetMarkersService for a fresh instance. launch
 * checks TokenManager before running the service on a new thread. rebuildService takes a snapshot
 * of the service's state and stops it, so getInstance builds a replacement. It then copies the
 * state across and starts the replacement only if the old status was STARTED.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.service;

import android.content.Context;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.AbstractGXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;

import java.util.Set;

public class GetMarkersServiceLauncher extends AbstractGXPXplorerListener implements GXPXplorerConnectionEventListener {

	private static final String LOG_TAG = GetMarkersServiceLauncher.class.getSimpleName();
	
	/**
	 * rebuildService reassigns this to the replacement, so later calls on the same launcher act on
	 * the new instance.
	 */
	private GetMarkersService mService;
	
	public GetMarkersServiceLauncher(GetMarkersService ms) {
		this.mService = ms;
	}
	
	public void launch() {
		if (mService == null) {
			return;
		}
		TokenManager tokenManager = TokenManager.getInstance(mService.getApplicationContext());

		// If either check fails nothing happens, and the service stays LAUNCHED until a token
		// callback calls launch again.
		if (tokenManager.validTokenExists() && tokenManager.getIsMarkerServiceSupported()) {
			// token exists. run the service on a separate thread
			mService.setXplorerToken(tokenManager.getToken());
			// The service itself is the Runnable; each successful launch starts another thread.
			new Thread(mService).start();
		}
	}

	@Override
	public void onXplorerConnectionInfoChanged(ConnectionInfo aConnectionInfo) {
		if (mService == null) {
			return;
		}
		mService.setConnectionInfo(aConnectionInfo);
		
		// rebuild service
		rebuildService(mService.getAssignedIncidentId());
		
		// restart the service
		mService.startService();
	}

	public void rebuildService(String incidentId) {
		if (mService == null) {
			return;
		}

		ConnectionInfo connectionInfo = mService.getConnectionInfo();
		Context aApplicationContext = mService.getApplicationContext();
		
		String xplorerToken = mService.getXplorerToken();
		
		Set<GXPXplorerListener> mListeners = mService.getListeners();
		
		int maxSeconds = mService.getMaxLocationAgeSeconds();
		int sleepTime = mService.getSleepTimeMillis();
		
		// Read before stopService, which sets the status to STOPPED.
		GXPXplorerClientService.RunStatus status = mService.getRunStatus();
		
		// getInstance builds a new instance only while the singleton is STOPPED, so without this
		// step the same instance would come back.
		mService.stopService();
		
		// make a new service instance
		mService = (GetMarkersService) GetMarkersService.getInstance(aApplicationContext, sleepTime);
		
		// set the connection info
		mService.setConnectionInfo(connectionInfo);
		mService.setMaxLocationAgeSeconds(maxSeconds);
		
		// set the assigned incident
		mService.setUserAssignedIncident(incidentId);
		
		// set the token in same instance
		mService.setXplorerToken(xplorerToken);
		
		// carry the listeners over to the new instance
		for (GXPXplorerListener aListener : mListeners) {
			mService.addListener(aListener, false);
		}

		// Only STARTED restarts the replacement, which begins as NOT_STARTED; a LAUNCHED or PAUSED
		// original leaves it idle.
		switch (status) {
		case STARTED:
			mService.startService();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onXplorerConnected() {
		//no required behaviour
	}

	@Override
	public void onXplorerDisconnected() {
		//no required behaviour
	}

	@Override
	public void onXplorerConnectionException(Exception e) {
		//no required behaviour
	}

	@Override
	public void onEditUser(String userRef) {
		//no required behaviour
	}
}
