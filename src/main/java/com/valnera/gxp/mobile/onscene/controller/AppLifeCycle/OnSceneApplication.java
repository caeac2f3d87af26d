/*
 * Runs once when the process starts and wires the startup pieces in order. The GXP Xplorer remote
 * file DAO is first attached to the singleton token manager, as both a general listener and a
 * token listener. Next, the active server is restored from preferences. Last, the lifecycle
 * listener is attached to the process lifecycle, so location reporting follows the app between
 * foreground and background from then on.
 */
package com.valnera.gxp.mobile.onscene.controller.AppLifeCycle;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.RemoteFileDAO;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXPlorerTokenListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.dao.RemoteFileDAOFactory;

/**
 * OnScene application that wires the token manager and the app lifecycle listener
 */

public class OnSceneApplication extends Application {

    private static final String LOG_TAG = OnSceneApplication.class.getSimpleName();


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "OnSceneApplication...onCreate");

        // The token manager is the same singleton that SetLocationServiceController fetches, so
        // listeners added here are the ones it serves later.
        TokenManager tokenManager = TokenManager.getInstance(this.getApplicationContext());
        // The object returned for GXP_XPLORER is cast to both listener interfaces below, so it
        // must implement both; any other type fails with ClassCastException during startup.
        RemoteFileDAO fileDao = RemoteFileDAOFactory.accessRemoteService(this.getApplicationContext(), DataSource.GXP_XPLORER);
        tokenManager.addListener((GXPXplorerListener) fileDao);
        tokenManager.register((GXPXPlorerTokenListener) fileDao);

        // Restore the active server from the preferences
        OnSceneActivityHelper.initActiveServerFromPreferences(this.getApplicationContext(), this.getContentResolver());

        // Built with the application context rather than this Application, so the listener and its
        // controller hold no activity reference.
        final AppLifecycleListener appLifecycleListener = new AppLifecycleListener(this.getApplicationContext());

        // addObserver brings a new observer up to the owner's current state, so the listener's
        // ON_CREATE handler runs during this call and registers the broadcast receivers before any
        // activity starts.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(appLifecycleListener);

    }
}
