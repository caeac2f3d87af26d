/*
 * Connects to a server by running several requests one after another on the current background
 * thread and merging their results into one SystemInfo. If no API version is known yet, it first
 * fetches the API info; it then lists systems, logs in with the security provider found there, and
 * asks who-am-I with the new token. The first exception from any step ends the chain and is
 * returned instead of the SystemInfo, and onPostExecute sends it to the listener's exception
 * callback. This task never opens a connection itself, so its request hooks return null.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.task;

import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ApiInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;

import java.util.Map;

/**
 * This class implements a specialized task to connect server and retrieve its
 * valid token and API version.
 *
 */
public class GXPXplorerTaskConnectToXplorer extends GXPXplorerTask {

    @Override
    protected Object doInBackground(Void... arg0) {

        Exception exception = null;
        SystemInfo systemInfo = new SystemInfo();
        Object finalObjectToReturn = systemInfo;
        // Starts empty so a result without a who-am-I answer still carries a non-null user id.
        systemInfo.setOnSceneWhoAmIUserId("");

        // Returns null when the connection info is not ready, and onPostExecute then calls no
        // listener method.
        if (!ConnectionInfo.readyToConnect(mConnectionInfo)) {
            return null;
        }
        Object object = null;
        try {
            // The who-am-I step builds its path from the server's API version, known only once
            // api/info has answered in this process.
            if (ApiInfo.getCurrentVersion() == null) {
                GXPXplorerTask apiInfoTask = new GXPXplorerTaskGetApiInfo();
                apiInfoTask.setApplicationContext(mApplicationContext);
                apiInfoTask.setConnectionInfo(mConnectionInfo);
                // Runs synchronously so the version is known before the next requests; only an
                // exception result stops the chain, and any other result is ignored here.
                Object apiInfoResult = apiInfoTask.executeInCurrentThread();
                if (apiInfoResult instanceof Exception) {
                    // Rethrown into the catch below so it becomes the returned result.
                    throw (Exception) apiInfoResult;
                }
            }
            GXPXplorerTask task = new GXPXplorerTaskListSystems();
            task.setApplicationContext(mApplicationContext);
            task.setConnectionInfo(mConnectionInfo);
            object = task.executeInCurrentThread();
            // A result that is neither an exception nor a SystemInfo skips login and who-am-I, so
            // the empty SystemInfo is returned.
            if (!(object instanceof Exception)) {
                if (object instanceof SystemInfo) {
                    systemInfo.merge((SystemInfo) object);
                    GXPXplorerTaskTokenLogin loginTask = new GXPXplorerTaskTokenLogin();
                    loginTask.setApplicationContext(mApplicationContext);
                    loginTask.setConnectionInfo(mConnectionInfo);
                    // Login needs the security provider reported by the system list, so the merge
                    // must happen first.
                    loginTask.setSecurityResourceId(systemInfo.getXplorerSecurityProvider());
                    object = loginTask.executeInCurrentThread();
                    if (!(object instanceof Exception)) {
                        // A successful login returns the token as a String; any other
                        // non-exception result ends the chain without a token or user id.
                        if (object instanceof String) {
                            systemInfo.setXplorerToken(object.toString());
                            GXPXplorerTaskGetUserWhoAmI whoAmITask = new GXPXplorerTaskGetUserWhoAmI();
                            whoAmITask.setApplicationContext(mApplicationContext);
                            whoAmITask.setConnectionInfo(mConnectionInfo);
                            String xplorerToken = object.toString();
                            // The token just obtained is handed straight to the who-am-I task.
                            whoAmITask.addXplorerToken(xplorerToken);
                            object = whoAmITask.executeInCurrentThread();
                            if (!(object instanceof Exception)) {
                                if (object instanceof UserWhoAmI) {
                                    systemInfo.setOnSceneWhoAmIUserId(
                                            ((UserWhoAmI) object).getUserUUID());
                                }
                            } else {
                                exception = (Exception) object;
                            }
                        }
                    } else {
                        exception = (Exception) object;
                    }
                }
            } else {
                exception = (Exception) object;
            }
        } catch (Exception e) {
            exception = e;
        }
        // Any recorded exception replaces the SystemInfo, so data gathered before the failure is
        // discarded.
        if (exception != null) {
            finalObjectToReturn = exception;
        }

        if (finalObjectToReturn instanceof Exception) {
            Log.e(LOG_TAG, finalObjectToReturn.toString());
        }

        return finalObjectToReturn;
    }

    /**
     * Place the execution result (server information) in the destination
     * object.
     * @param listener listener object.
     * @param objectToReturn server information.
     */
    @Override
    protected void onPostExecute(
            GXPXplorerListener listener,
            final Object objectToReturn) {

        // Unlike the other tasks, exceptions go straight to the listener with no new-token retry.
        if (listener != null) {
            if (objectToReturn instanceof SystemInfo) {
                listener.onConnectToXplorer((SystemInfo) objectToReturn);
            } else if (objectToReturn instanceof Exception) {
                listener.onExceptionFromGXPXplorer((Exception) objectToReturn);
            }
        }
    }

    private static final String LOG_TAG =
            GXPXplorerTaskConnectToXplorer.class.getSimpleName();


    /**
     * Not used, since doInBackground is overridden without calling the base version.
     */
    @Override
    protected Map<String, String> buildQueryParams() {
        return null;
    }

    @Override
    protected String getUrlPathAfterVersion() {
        return null;
    }

    @Override
    public void onGetWhoAmI(UserWhoAmI userWhoAmI) {
    }

    @Override
    protected Object parseResponse(String responseString) {
        return null;
    }
}
