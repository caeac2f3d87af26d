/*
 * Starts the SetLocation service on its own thread once an Xplorer client has been built and
 * registered, and connects a GoogleApiClient whose onConnected callback requests fused location
 * updates delivered to that service. Settings and connection-info callbacks copy the new values
 * into the service and call rebuildService. rebuildService stops the service, takes the object
 * from SetLocationService.getInstance, copies the saved state into it, and restarts it only if it
 * had been running. mService is the state shared by every callback and can be replaced during a
 * rebuild. mGoogleApiClient is set by launch, through connectToGoogleApiClient, before onConnected
 * reads it.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.client.GXPXplorerClient;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.client.GXPXplorerClientFactory;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.AbstractGXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerBroadcastReceiver;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerSettingsEventListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Launches the SetLocation background service, connects it to the fused location provider and
 * rebuilds it when the connection or location settings change.
 * 
 */
public class SetLocationServiceLauncher extends AbstractGXPXplorerListener
		implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GXPXplorerConnectionEventListener, GXPXplorerSettingsEventListener {
	/** tag for logging purposes */
	private static final String LOG_TAG = SetLocationServiceLauncher.class.getSimpleName();

	/**
	 * Null until connectToGoogleApiClient runs; onConnected hands it to the service along with the
	 * location request.
	 */
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Reassigned by rebuildService, so callbacks that arrive after a rebuild act on the object
	 * returned by getInstance.
	 */
	private SetLocationService mService;
	
	/**
     * Constructor
     */
	public SetLocationServiceLauncher(SetLocationService setLocationService) {
		this.mService = setLocationService;
	}

	private void connectToGoogleApiClient() {
		Context appContext = mService.getApplicationContext();
		mGoogleApiClient = new GoogleApiClient.Builder(appContext)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();

		// The connection is asynchronous; the outcome arrives later in onConnected,
		// onConnectionFailed or onConnectionSuspended.
		mGoogleApiClient.connect();
	}
	
	/**
	 * launch the service
	 */
	
	public void launch() {
		
		// Any IllegalStateException thrown in this block is only logged, and the service thread is
		// then not started.
		try{
			ConnectionInfo connectionInfo = mService.getConnectionInfo();
			ConnectionInfo.readyToConnect(connectionInfo);
			
			GXPXplorerClient xplorerClient = GXPXplorerClientFactory.buildClient();
			xplorerClient.setApplicationContext(mService.getApplicationContext());
			xplorerClient.setConnectionInfo(connectionInfo);
			GXPXplorerBroadcastReceiver.register(xplorerClient);
			// The client is registered with the broadcast receiver and stored on the service
			// before the token lookup, so it is in place even when no launch follows.
			mService.setXplorerClient(xplorerClient);
	
			TokenManager tm=TokenManager.getInstance(mService.getApplicationContext ());
			// When getInstance returns null nothing is started and nothing is logged; a null token
			// is still passed on to launch.
			if(tm!=null){
				String token = tm.getToken();
				Log.d(LOG_TAG, "Token exists, launching service");
				this.launch(token);
			}
		}catch(IllegalStateException e){
			Log.e(LOG_TAG, e.toString());
		}
	}
	
	private void launch(String token) {
		// The location client connection is started before the thread, and the token is set before
		// the thread starts, so the service's run method already sees it.
		this.connectToGoogleApiClient();

		mService.setXplorerToken(token);

		// SetLocationService is run as a Runnable on a new thread each time launch succeeds.
		new Thread(mService).start();
	}
	

	@Override
	public void onSetLocationSettingsChanged (ConnectionInfo connectionInfo, int locationUpdateSeconds) {
		// Each settings callback ignores events when no service is held.
		if (mService == null) return;
		
		mService.setConnectionInfo(connectionInfo);
		mService.setLocationUpdateSeconds(locationUpdateSeconds);
		// Rebuilding applies the new interval, since the existing request was built from the old
		// value in onConnected.
		rebuildService();
	}
	
	@Override
	public void onSetLocationAccuracySettingsChanged (ConnectionInfo connectionInfo, int locationAccuracy) {		
		if (mService == null) return;
		
		mService.setConnectionInfo(connectionInfo);
		mService.setLocationAccuracy(locationAccuracy);
		rebuildService();
	}
	
	@Override
	public void onGetIncidentsSettingsChanged (ConnectionInfo connectionInfo, int getIncidentsSeconds) {
		// do nothing
	}
	
	@Override
	public void onGetLocationsSettingsChanged (ConnectionInfo connectionInfo, int getLocationsSeconds, int distanceMetres) {
		// do nothing
	}
	
	@Override
	public void onXplorerConnected() {
		// do nothing
	}
	
	@Override // this is activated on a ConnectionInfo state change (e.g. login detail change)
	public void onXplorerConnectionInfoChanged(ConnectionInfo connectionInfo) {
		if (mService == null) return;
		
		mService.setConnectionInfo(connectionInfo);
		rebuildService();
		// Starts the service whatever its run status was before the rebuild, unlike the settings
		// callbacks.
		mService.startService();
	}
	
	@Override
	public void onXplorerDisconnected() {
		// do nothing
	}
	
	@Override
	public void onXplorerConnectionException(Exception e) {
		// do nothing
	}

	@Override
	public void onConnected(Bundle connectionHint) {

		// Both values are read from the service at connect time, so later changes need a rebuild
		// to take effect.
		int minTimeSeconds = mService.getLocationUpdateSeconds();
		int locationAccuracy = mService.getLocationAccuracy();
		int locationPriority = mService.convertAccuracySetting(locationAccuracy);

		// The interval is in milliseconds: 30 update seconds give setInterval(30000).
		LocationRequest locationRequest = LocationRequest.create()
				.setPriority(locationPriority)
				.setInterval(minTimeSeconds * 1000);

		// Updates are requested only when fine location permission is granted; otherwise the
		// client and request are still stored on the service, but no updates are requested.
		if (ContextCompat.checkSelfPermission(mService.getApplicationContext(),
				android.Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			Log.d(LOG_TAG, "onscene location: requesting location updates with minTime " + minTimeSeconds + " accuracy " +  locationPriority);
			LocationServices.FusedLocationApi.requestLocationUpdates(
					mGoogleApiClient, locationRequest, mService);
		}

		mService.setGoogleApiClient(mGoogleApiClient);
		mService.setLocationRequest(locationRequest);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		String errorString = getConnectionResultDescription(result.getErrorCode());
		Log.e(LOG_TAG, "Location services connection failed: " + errorString);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Only the two documented causes get a text; any other value logs "Unspecified reason".
		String errorString = (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) ? "The service was disconnected."
				: (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) ? "The network was lost." : "Unspecified reason";
		Log.e(LOG_TAG, "Location services connection suspended: " + errorString);
	}

	protected void rebuildService() {
		if (mService == null) return;
		
		ConnectionInfo connectionInfo = mService.getConnectionInfo();
		Context applicationContext = mService.getApplicationContext();
		GXPXplorerClient gxpClient = mService.getXplorerClient();
		String xplorerToken = mService.getXplorerToken();
		int minTimeSeconds = mService.getLocationUpdateSeconds();
		int locationAccuracy = mService.getLocationAccuracy();

		Log.d(LOG_TAG, "onscene location: rebuilding service with minTime " + minTimeSeconds + " accuracy " +  locationAccuracy);

		// The run status is read before stopService, since stopping the service would overwrite
		// it.
		GXPXplorerClientService.RunStatus oldRunStatus = mService.getRunStatus();
		mService.stopService();

		// The cast relies on getInstance returning a SetLocationService; the client, token and
		// settings saved above are copied into it.
		mService = (SetLocationService) SetLocationService.getInstance(applicationContext);
		mService.setConnectionInfo(connectionInfo);
		mService.setLocationUpdateSeconds(minTimeSeconds);
		mService.setLocationAccuracy(locationAccuracy);
		mService.setXplorerClient(gxpClient);
		mService.setXplorerToken(xplorerToken);
		
		// Only a service that was STARTED is restarted; any other status leaves it stopped.
		switch(oldRunStatus) {
			case STARTED: mService.startService(); break;
			default: break;
		}
	}

	/**
	 * Convert GMS Connection Result code to text
	 */
	private static String getConnectionResultDescription(int errorCode)  {
		String description;

		// Codes not listed here, including ones added to ConnectionResult later, fall to the
		// default text.
		switch (errorCode) {
			case ConnectionResult.SUCCESS: description = "The connection was successful."; break;
			case ConnectionResult.SERVICE_MISSING: description = "Google Play services is missing on this device."; break;
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: description = "The installed version of Google Play services is out of date."; break;
			case ConnectionResult.SERVICE_DISABLED: description = "The installed version of Google Play services has been disabled on this device."; break;
			case ConnectionResult.SIGN_IN_REQUIRED: description = "The client attempted to connect to the service but the user is not signed in."; break;
			case ConnectionResult.INVALID_ACCOUNT: description = "The client attempted to connect to the service with an invalid account name specified."; break;
			case ConnectionResult.RESOLUTION_REQUIRED: description = "Completing the connection requires some form of resolution."; break;
			case ConnectionResult.NETWORK_ERROR: description = "A network error occurred."; break;
			case ConnectionResult.INTERNAL_ERROR: description = "An internal error occurred."; break;
			case ConnectionResult.SERVICE_INVALID: description = "The version of the Google Play services installed on this device is not authentic."; break;
			case ConnectionResult.DEVELOPER_ERROR: description = "The application is misconfigured."; break;
			case ConnectionResult.LICENSE_CHECK_FAILED: description = "The application is not licensed to the user."; break;
			default: description = "Unspecified reason"; break;
		}

		return description;
	}
}
