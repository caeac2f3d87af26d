/*
 * Checks a stored token on the worker thread started by TokenManager and, if that fails, gets a
 * new one. The token check runs synchronously on this thread. If the check returns an Exception or
 * "INVALID", the task connects with the stored credentials to get a new token. Each outcome it
 * handles is reported through one of three TokenManager callbacks; other outcomes make no
 * callback.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager;

import android.content.Context;
import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTask;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskConnectToXplorer;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskTokenValidate;

public class TokenManagerInitializeTask implements Runnable {
    private static final String LOG_TAG = TokenManagerInitializeTask.class.getSimpleName();

    private String mTokenToValidate;

    private String mSecurityProvider;

    private ConnectionInfo mConnectionInfo;

    private Context mAppContex;

    private TokenManager mTokenManager;

    public TokenManagerInitializeTask(
            String tokenToValidate,
            String securityProvider,
            ConnectionInfo connectionInfo,
            Context appContext) {
        mTokenToValidate = tokenToValidate;
        mSecurityProvider = securityProvider;
        mConnectionInfo = connectionInfo;
        mAppContex = appContext;
        // The singleton already exists when TokenManager starts this task, so the context passed
        // here does not replace the one it holds.
        mTokenManager = TokenManager.getInstance(appContext);
    }

    @Override
    public void run() {
        // If the connection info is not ready to connect, run returns without calling back to the
        // manager.
        if (ConnectionInfo.readyToConnect(mConnectionInfo)) {
            try {
                Log.d(LOG_TAG, "run : validating token");
                GXPXplorerTaskTokenValidate tokenValidate = new GXPXplorerTaskTokenValidate(mTokenToValidate, mSecurityProvider);
                tokenValidate.setApplicationContext(mAppContex);
                tokenValidate.setConnectionInfo(mConnectionInfo);
                // Blocks this worker thread until the check finishes. Failures come back as the
                // returned value rather than being thrown, so the result is sorted by its type
                // below.
                Object validationResult = tokenValidate.executeInCurrentThread();
                // A failed check is treated the same as an invalid token: the task falls back to a
                // fresh connect with the same connection info.
                if (validationResult != null && validationResult instanceof Exception) {
                    Log.d(LOG_TAG, "run : caught exception validating token");
                    Log.d(LOG_TAG, "run : attempting to acquire new token");
                    GXPXplorerTask connectToXplorer = new GXPXplorerTaskConnectToXplorer();
                    connectToXplorer.setConnectionInfo(mConnectionInfo);
                    connectToXplorer.setApplicationContext(mAppContex);
                    Object systemInfoNew = connectToXplorer.executeInCurrentThread();
                    // A result that is neither a SystemInfo nor an Exception, such as null, makes
                    // no callback.
                    if (systemInfoNew != null && systemInfoNew instanceof SystemInfo) {
                        mTokenManager.onInitializeNewTokenAcquired((SystemInfo) systemInfoNew);
                    } else if (systemInfoNew != null && systemInfoNew instanceof Exception) {
                        mTokenManager.onInitializeTokenException((Exception) systemInfoNew);
                    }
                } else if (validationResult != null && validationResult instanceof String) {
                    // Any string other than "INVALID" or "VALID" makes no callback.
                    if (validationResult.equals("INVALID")) {
                        Log.d(LOG_TAG, "run : existing token is invalid");
                        Log.d(LOG_TAG, "run : attempting to acquire new token");
                        GXPXplorerTask connectToXplorer = new GXPXplorerTaskConnectToXplorer();
                        connectToXplorer.setConnectionInfo(mConnectionInfo);
                        connectToXplorer.setApplicationContext(mAppContex);
                        Object systemInfoNew = connectToXplorer.executeInCurrentThread();
                        if (systemInfoNew != null && systemInfoNew instanceof SystemInfo) {
                            mTokenManager.onInitializeNewTokenAcquired((SystemInfo) systemInfoNew);
                        } else if (systemInfoNew != null && systemInfoNew instanceof Exception) {
                            mTokenManager.onInitializeTokenException((Exception) systemInfoNew);
                        }
                    } else if (validationResult.equals("VALID")) {
                        // The manager receives the original token, because a valid token is kept
                        // rather than replaced.
                        mTokenManager.onInitializeTokenValidated(mTokenToValidate);
                    }
                }
            } catch (Exception e) {
                // Anything thrown inside the try, including an exception from a manager callback,
                // is reported as an initialization failure.
                mTokenManager.onInitializeTokenException(e);
            }
        }
    }

}
