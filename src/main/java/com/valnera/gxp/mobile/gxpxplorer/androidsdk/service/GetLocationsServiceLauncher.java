/*
 * Keeps a GetLocationsService in step with connection and settings events. launch runs it on a new
 * thread once the token manager holds a valid token. The two handlers that act write their values
 * onto the current service, then call rebuildService, which snapshots that service's state, stops
 * it, obtains a replacement through getInstance and copies the state back. Every other listener
 * callback is empty.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.service;

import android.content.Context;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.AbstractGXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerSettingsEventListener;

import java.util.Set;

/**
 * Short-lived helper around one GetLocationsService instance. rebuildService swaps it for a new
 * singleton, so later calls on this helper act on the replacement.
 */
public class GetLocationsServiceLauncher extends AbstractGXPXplorerListener
        implements GXPXplorerConnectionEventListener, GXPXplorerSettingsEventListener {

    /**
     * When null, every method with a body returns without acting.
     */
    private GetLocationsService mService;

    public GetLocationsServiceLauncher(GetLocationsService service) {
        mService = service;
    }

    public void launch() {
        if (mService != null) {
            TokenManager tokenManager = TokenManager.getInstance(mService.getApplicationContext());
            // Without a valid token, nothing is set or started.
            if (tokenManager.validTokenExists()) {
                launch(tokenManager.getToken());
            }
        }
    }

    private void launch(String token) {
        mService.setXplorerToken(token);
        // The service is run as a Runnable, so each launch call starts another thread over the
        // same instance.
        new Thread(mService).start();
    }

    @Override
    public void onXplorerConnected() { }

    @Override
    public void onXplorerConnectionException(Exception exception) { }

    @Override
    public void onXplorerDisconnected() { }

    @Override
    public void onXplorerConnectionInfoChanged(ConnectionInfo connectionInfo) {
        if (mService == null) {
            return;
        }

        // Set before rebuilding, so the snapshot in rebuildService carries the new connection info
        // into the replacement.
        mService.setConnectionInfo(connectionInfo);
        rebuildService();
        // Starts the replacement whatever run status the old service had, after the rebuild's own
        // switch has run.
        mService.startService();
    }

    @Override
    public void onEditUser(String email) { }

    @Override
    public void onSetLocationSettingsChanged(ConnectionInfo connectionInfo, int sleepTimeSeconds) { }

    @Override
    public void onSetLocationAccuracySettingsChanged(ConnectionInfo connectionInfo, int maxAccuracyRangeInMetres) { }

    @Override
    public void onGetIncidentsSettingsChanged(ConnectionInfo connectionInfo, int sleepTimeSeconds) { }

    @Override
    public void onGetLocationsSettingsChanged(ConnectionInfo connectionInfo, int sleepTimeSeconds, int maxLocationAgeSeconds) {
        if (mService == null) {
            return;
        }

        // Seconds to milliseconds; the run loop raises values under one second to 1000.
        mService.setSleepTimeMillis(sleepTimeSeconds * 1000);
        // Like the sleep time, these are written to the old service only so that rebuildService
        // copies them across.
        mService.setMaxLocationAgeSeconds(maxLocationAgeSeconds);
        mService.setConnectionInfo(connectionInfo);
        // No startService follows, so only the run status switch in rebuildService decides whether
        // the replacement runs.
        rebuildService();
    }

    public void rebuildService() {
        if (mService == null) {
            return;
        }

        // Every value must be read before stopService, because afterwards mService points at the
        // replacement.
        ConnectionInfo connectionInfo = mService.getConnectionInfo();
        Context applicationContext = mService.getApplicationContext();
        String xplorerToken = mService.getXplorerToken();
        Set<GXPXplorerListener> listeners = mService.getListeners();
        int maxLocationAgeSeconds = mService.getMaxLocationAgeSeconds();
        int sleepTimeMillis = mService.getSleepTimeMillis();
        GetLocationsService.RunStatus runStatus = mService.getRunStatus();
        // Stopping first makes getInstance see STOPPED and build a fresh instance.
        mService.stopService();

        // Only the context and sleep time reach getInstance; the other values are applied to the
        // new instance afterwards.
        mService = (GetLocationsService) GetLocationsService.getInstance(applicationContext, null, sleepTimeMillis);
        mService.setConnectionInfo(connectionInfo);
        mService.setMaxLocationAgeSeconds(maxLocationAgeSeconds);
        mService.setXplorerToken(xplorerToken);
        for (GXPXplorerListener listener : listeners) {
            mService.addListener(listener, false);
        }

        // A STARTED service is restarted and a PAUSED one comes back paused, still listening for
        // the toggle; a LAUNCHED one stays NOT_STARTED.
        switch (runStatus) {
            case STARTED:
                mService.startService(true);
                break;
            case PAUSED:
                mService.startService(false);
                break;
            // Covers every status other than STARTED and PAUSED, leaving the replacement
            // unstarted.
            default:
                break;
        }
    }
}
