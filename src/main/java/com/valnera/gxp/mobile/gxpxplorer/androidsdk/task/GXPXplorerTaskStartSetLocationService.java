/*
 * Starts, or restarts, the SetLocationService singleton instead of making an HTTP call, so its
 * request hooks all return null. doInBackground checks that an application context exists and that
 * mConnectionInfo passes ConnectionInfo.readyToConnect. It then gets the singleton, relaunches it
 * with the current connection info and returns it. onPostExecute gives that service to
 * onStartSetLocationService, or gives the exception to onExceptionFromGXPXplorer.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.task;

import android.content.Context;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.GXPXplorerClientService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.SetLocationService;

import java.util.Map;

public class GXPXplorerTaskStartSetLocationService extends GXPXplorerTask{
	
	@Override
	protected Object parseResponse(String data){
		return null;
	}

	@Override
	protected Map<String, String> buildQueryParams() {
		return null;
	}

	@Override
	protected String getUrlPathAfterVersion() {
		return null;
	}

	@Override
	public void onGetWhoAmI(UserWhoAmI responseInfo) {
		
	}

	@Override
	protected void onPostExecute(GXPXplorerListener listener, Object data) {
		// An IllegalStateException returned from doInBackground tells the listener that the
		// service was not started.
		if (listener != null && data instanceof SetLocationService) {
			SetLocationService setLocationService = (SetLocationService) data;
			listener.onStartSetLocationService(setLocationService);
		} else if (listener != null && data instanceof Exception) {
			listener.onExceptionFromGXPXplorer((Exception) data);
		}
	}
	
	@Override
	protected Object doInBackground(Void... args) {
		Object data = null;
		Context context = getApplicationContext();
		// Both failure paths return the exception as data rather than throwing it, so a failure
		// takes the same route to onPostExecute as a started service.
		if (context == null) {
			data = new IllegalStateException("Application Context not initialized");
		} else {
			try {
				ConnectionInfo.readyToConnect(mConnectionInfo);
			} catch (IllegalStateException e) {
				data = e;
			}
			if (data == null) {
				GXPXplorerClientService singleton = SetLocationService
						.getInstance(context);
				launchSetLocationService(context, singleton);
				data = singleton;
			}
		}
		return data;
	}

	// Restarts the service if it is already running, then starts it with the current connection info
	private void launchSetLocationService(Context context,
			GXPXplorerClientService singleton) {
		// PAUSED falls through into STARTED, so both stop the service first; any other status goes
		// straight to starting it.
		switch (singleton.getRunStatus()) {
		case PAUSED:
		case STARTED:
			singleton.stopService();
		default:
			break;
		}
		// The connection info is set after the stop, so the restarted service runs with the values
		// this task holds.
		singleton.setConnectionInfo(mConnectionInfo);
		singleton.startService();
	}

}
