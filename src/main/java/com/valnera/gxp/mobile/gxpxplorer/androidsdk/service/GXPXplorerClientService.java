package com.valnera.gxp.mobile.gxpxplorer.androidsdk.service;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;

/**
 * Implementations serve as the body of their own polling thread.
 */
public interface GXPXplorerClientService extends Runnable {
    void setConnectionInfo(ConnectionInfo connectionInfo);

    void startService();
    void stopService();
    void pauseService();

    /**
     * STOPPED is final; a stopped instance is replaced, never restarted.
     */
    enum RunStatus {
        NOT_STARTED,    // service is created but not started
        LAUNCHED,       // service launched (thread started) but not yet running
        PAUSED,         // service running but not requesting data
        STARTED,        // service running
        STOPPED,        // service stopped, cannot be started again
    }

    RunStatus getRunStatus();
}
