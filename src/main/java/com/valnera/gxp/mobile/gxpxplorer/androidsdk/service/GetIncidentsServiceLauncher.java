/*
 * Short-lived helper wrapped around one GetIncidentsService. It starts the service's polling
 * thread and replaces the service with a rebuilt instance when connection info, settings or token
 * state change. launch starts a thread only when TokenManager holds a valid token. rebuildService
 * stops the current service, lets getInstance build a replacement from the stopped one, copies
 * state onto it and restarts it if it had been STARTED; afterwards mService refers to the new
 * instance. The callbacks unrelated to incidents are empty.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.service;

import android.content.Context;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.Incident;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.AbstractGXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerSettingsEventListener;

import java.util.List;
import java.util.Set;

public class GetIncidentsServiceLauncher extends AbstractGXPXplorerListener
        implements GXPXplorerConnectionEventListener, GXPXplorerSettingsEventListener {

    private final static String LOG_TAG = GetLocationsServiceLauncher.class.getSimpleName();

    /**
     * The service being acted on; rebuildService replaces it with the new instance.
     */
    private GetIncidentsService mService;

    // Constructor

    public GetIncidentsServiceLauncher(GetIncidentsService service) {
        mService = service;
    }

    /**
     * Does nothing without a service or a valid token; the service then stays LAUNCHED until a
     * token callback calls launch again.
     */
    public void launch() {
        if (mService != null) {
            TokenManager tokenManager = TokenManager.getInstance(mService.getApplicationContext());
            if (tokenManager.validTokenExists()) {
                launch(tokenManager.getToken());
            }
        }
    }

    /**
     * Each call starts another thread that runs the same service.
     */
    private void launch(String token) {
        mService.setXplorerToken(token);
        new Thread(mService).start();
    }

    @Override
    public void onXplorerConnected() { }

    @Override
    public void onXplorerConnectionException(Exception exception) { }

    @Override
    public void onXplorerDisconnected() { }

    /**
     * Rebuilds, then starts the replacement. A fresh NOT_STARTED instance is launched by this
     * call, and one already started by the rebuild ignores it.
     */
    @Override
    public void onXplorerConnectionInfoChanged(ConnectionInfo connectionInfo) {
        if (mService == null) {
            return;
        }

        mService.setConnectionInfo(connectionInfo);
        rebuildService();
        mService.startService();
    }

    @Override
    public void onEditUser(String email) { }

    @Override
    public void onSetLocationSettingsChanged(ConnectionInfo connectionInfo, int sleepTimeSeconds) { }

    @Override
    public void onSetLocationAccuracySettingsChanged(ConnectionInfo connectionInfo, int maxAccuracyRangeInMetres) { }

    @Override
    public void onGetLocationsSettingsChanged(ConnectionInfo connectionInfo, int sleepTimeSeconds, int maxLocationAgeSeconds) { }


    @Override
    public void onGetIncidentsSettingsChanged(ConnectionInfo connectionInfo, int sleepTimeSeconds) {
        if (mService == null) {
            return;
        }

        // Seconds become milliseconds, so 5 gives 5000; values under one second are raised in run.
        mService.setSleepTimeMillis(sleepTimeSeconds * 1000);
        mService.setConnectionInfo(connectionInfo);
        rebuildService();
    }

    /**
     * The status is read before stopService because stopping sets it to STOPPED. getInstance
     * builds a replacement because the shared instance is now STOPPED. The copies below repeat
     * values it already carried over; listeners are not duplicated because the set drops repeats.
     */
    public void rebuildService() {
        if (mService == null) {
            return;
        }

        ConnectionInfo connectionInfo = mService.getConnectionInfo();
        Context applicationContext = mService.getApplicationContext();
        String xplorerToken = mService.getXplorerToken();
        Set<GXPXplorerListener> listeners = mService.getListeners();
        int maxLocationAgeSeconds = mService.getMaxLocationAgeSeconds();
        int sleepTimeMillis = mService.getSleepTimeMillis();
        GetIncidentsService.RunStatus runStatus = mService.getRunStatus();
        mService.stopService();

        mService = (GetIncidentsService) GetIncidentsService.getInstance(applicationContext, null, sleepTimeMillis);
        mService.setConnectionInfo(connectionInfo);
        mService.setMaxLocationAgeSeconds(maxLocationAgeSeconds);
        mService.setXplorerToken(xplorerToken);
        for (GXPXplorerListener listener : listeners) {
            mService.addListener(listener, false);
        }

        // Only a STARTED service is restarted; in every other case the replacement stays
        // NOT_STARTED.
        switch (runStatus) {
            case LAUNCHED:
                break;
            case STARTED:
                mService.startService();
                break;
        }
    }

    @Override
    public void onGetIncidents(List<Incident> incidents) { }
}
