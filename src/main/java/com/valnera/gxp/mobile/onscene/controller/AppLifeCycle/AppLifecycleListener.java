/*
 * Ties process-wide foreground and background transitions to location reporting and to local
 * broadcast registration. It is meant to be added as an observer of the process lifecycle. Each
 * instance builds its own SetLocationServiceController, which registers for connection broadcasts
 * as soon as it is built. ON_START and ON_STOP then pass the current mode to that controller's
 * launchService. ON_CREATE and ON_DESTROY register and unregister the local broadcast helper.
 */
package com.valnera.gxp.mobile.onscene.controller.AppLifeCycle;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneLocalBroadcastHelper;

/**
 * This class monitors Foreground and Background
 */
public class AppLifecycleListener implements LifecycleObserver {

    private static final String LOG_TAG = AppLifecycleListener.class.getSimpleName();
    private Context mApplicationContext = null;


    /**
     * Created in the constructor and used for the whole life of this listener, so the controller's
     * background flag follows every start and stop event.
     */
    private SetLocationServiceController mServiceController = null;

    /**
     * Default constructor
     * @param applicationContext context reference
     */
    public AppLifecycleListener(Context applicationContext) {
        mApplicationContext = applicationContext;
        mServiceController = new SetLocationServiceController(mApplicationContext);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void registerBroadcastReceivers() {
        Log.d(LOG_TAG, "GXP OnScene running in foreground…");
        OnSceneLocalBroadcastHelper.register(mApplicationContext);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        Log.d(LOG_TAG, "GXP OnScene running in foreground…");
        // Passing false puts the controller in foreground mode: it clears the status notification,
        // reconnects and restarts the data services.
        mServiceController.launchService(false);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        Log.d(LOG_TAG, "GXP OnScene running in background…");
        // Passing true runs the controller's background checks and may start the foreground
        // reporting service.
        mServiceController.launchService(true);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        Log.d(LOG_TAG, "GXP OnScene is being destroyed…");
        OnSceneLocalBroadcastHelper.unregister(mApplicationContext);
    }

}
