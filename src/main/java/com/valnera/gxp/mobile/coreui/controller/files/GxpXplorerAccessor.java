package com.valnera.gxp.mobile.coreui.controller.files;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;

/**
 * Gives access to a GXP Xplorer server: connecting and reading its API information.
 */
public interface GxpXplorerAccessor {

    /**
     * Connect to GXP Xplorer.
     *
     * @param connectionInfo where and as whom to connect
     * @param gxpXplorerListener listener of the result
     */
    void connectToXplorer(ConnectionInfo connectionInfo, GXPXplorerListener gxpXplorerListener);

    /**
     * Read the API information of the current GXP Xplorer.
     *
     * @param gxpXplorerListener listener of the result
     */
    void getGxpXplorerApiInfo(GXPXplorerListener gxpXplorerListener);

    /**
     * Read the API information of a GXP Xplorer.
     *
     * @param connectionInfo the GXP Xplorer to ask
     * @param gxpXplorerListener listener of the result
     */
    void getGxpXplorerApiInfo(ConnectionInfo connectionInfo, GXPXplorerListener gxpXplorerListener);
}
