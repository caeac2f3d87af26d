package com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;

/**
 * Receives the results of the TokenManager's token requests.
 */
public interface GXPXPlorerTokenListener {

    /**
     * Called when a new token was acquired.
     * @param systemInfo the system information, holding the new token
     */
    void onNewTokenAcquired(SystemInfo systemInfo);

    /**
     * Called when the existing token was validated.
     */
    void onTokenValidated();

    /**
     * Called when no new token could be acquired.
     * @param exception the failure
     */
    void onNewTokenException(Exception exception);
}
