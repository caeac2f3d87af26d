package com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.dao;

import android.content.Context;

import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.CoreUiGxpXplorerClient;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.RemoteFileDAO;

/**
 * Defines a factory through which the application can retrieve access to the remote device.
 */
public class RemoteFileDAOFactory {

    /**
     * Retrieves a Data Access Object by which a device instance can be interrogated.
     *
     * @param applicationContext - Context
     * @param dataSource         - DataSource
     * @return the remote file DAO, or null if the data source is not supported
     */
    public static RemoteFileDAO accessRemoteService(Context applicationContext, DataSource dataSource) {

        RemoteFileDAO remoteFileDAOImpl = null;

        // A null data source returns null, because switching on a null enum throws
        // NullPointerException.
        if (dataSource != null) {

            switch (dataSource) {
                case GXP_XPLORER:
                    // Returns encapsulation of GXPXplorerClient class
                    remoteFileDAOImpl = CoreUiGxpXplorerClient.getInstance(applicationContext);
                    break;
                // Every source other than GXP_XPLORER gets null, so callers must check the result.
                default:
                    // Not implemented
                    break;
            }
        }
        return remoteFileDAOImpl;
    }
}
