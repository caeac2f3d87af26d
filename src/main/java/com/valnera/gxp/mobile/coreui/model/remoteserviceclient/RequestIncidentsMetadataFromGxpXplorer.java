/*
 * Fetches incident metadata from the Xplorer service inside doInBackground. It first checks that a
 * context and a client were supplied, then asks CoreUiUserPreferences whether the Xplorer source
 * is ready. If it is, it builds a GXPXplorerTaskGetIncidents from the client's connection info and
 * the stored token and runs it in the current thread. Otherwise it overwrites the stored token and
 * saves the preferences. The method returns null on every path.
 */
package com.valnera.gxp.mobile.coreui.model.remoteserviceclient;

import android.content.Context;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.controller.files.IncidentMetadataReceiver;
import com.valnera.gxp.mobile.coreui.model.files.RequestIncidentsMetadataTask;
import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;
import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.client.GXPXplorerClient;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskGetIncidents;

import java.util.Set;

public class RequestIncidentsMetadataFromGxpXplorer extends RequestIncidentsMetadataTask {

    private static final String LOG_TAG = RequestIncidentsMetadataFromGxpXplorer.class
            .getSimpleName();
    private Context mApplicationContext;
    private GXPXplorerClient mGXPXplorerClient;
    private CoreUiGxpXplorerClient mOnSceneClient;
    private boolean mRetryOnException;

    public RequestIncidentsMetadataFromGxpXplorer(Context applicationContext,
                                                  GXPXplorerClient gxpXplorerClient,
                                                  CoreUiGxpXplorerClient onSceneClient,
                                                  IncidentMetadataReceiver incidentMetadataReceiver) {
        super(incidentMetadataReceiver);
        mApplicationContext = applicationContext;
        mGXPXplorerClient = gxpXplorerClient;
        mOnSceneClient = onSceneClient;
        mRetryOnException = true;
    }

    @Override
    protected Set<IncidentInfo> doInBackground(Void... arguments) {

        // A missing context or client is only logged, and no request is made.
        if (mApplicationContext == null) {
            Log.e(LOG_TAG, "Application context not initialized");
        }
        else if (mGXPXplorerClient == null) {
            Log.e(LOG_TAG, "GXPXplorerClient not initialized");
        }
        else {
            CoreUiUserPreferences userPreferences =
                    CoreUiUserPreferences.getInstance(mApplicationContext);
            if (CoreUiUserPreferences.readyToConnect(userPreferences, DataSource.GXP_XPLORER)) {

                String xplorerToken = userPreferences.getGxpXplorerToken();

                // Starts from the client's own connection info and passes it with the context
                // through initConnectionInfo before the task uses it.
                ConnectionInfo connectionInfo =
                        CoreUiGxpXplorerClient.initConnectionInfo(mGXPXplorerClient.getConnectionInfo(), mApplicationContext);

                GXPXplorerTaskGetIncidents getIncidentsTask = new GXPXplorerTaskGetIncidents();
                getIncidentsTask.setConnectionInfo(connectionInfo);
                getIncidentsTask.setXplorerToken(xplorerToken);
                getIncidentsTask.executeInCurrentThread();
            }
            else {

                String message = "Connection halted because of missing GXP Xplorer account settings";
                Log.w(LOG_TAG, message);

                // The stored token is overwritten, and save persists the change so it outlives
                // this task.
                userPreferences.setGxpXplorerToken("");
                userPreferences.save();
            }
        }

        return null;
    }
}
