package com.valnera.gxp.mobile.coreui.controller.files;

import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.ConnectionStatus;

/**
 * Connects to and disconnects from a remote data source and reports the state of that connection.
 */
public interface DataSourceAccessor {

    /**
     * Start connecting to the data source.
     *
     * @param dataSource the data source to connect to
     */
    void connect(DataSource dataSource);

    /**
     * Disconnect from the data source.
     *
     * @param dataSource the data source to disconnect from
     * @return true if the disconnection was started
     */
    boolean disconnect(DataSource dataSource);

    /**
     * @param dataSource the data source
     * @return the current connection status
     */
    ConnectionStatus getConnectionStatus(DataSource dataSource);

    /**
     * @param dataSource the data source
     * @return true if connected
     */
    boolean isConnected(DataSource dataSource);

    /**
     * @param dataSource the data source
     * @return the exception of the last failed connection attempt, or null
     */
    Exception getConnectionException(DataSource dataSource);

    /**
     * @param dataSource the data source
     * @return true if the connection was closed at the user's request
     */
    boolean isDisconnectedByRequest(DataSource dataSource);

    /**
     * Called when the user asks for a connection again.
     *
     * @param dataSource the data source
     */
    void onConnectionRequest(DataSource dataSource);
}
