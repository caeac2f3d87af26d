package com.valnera.gxp.mobile.onscene.controller.helper;

import android.app.Activity;
import android.content.Context;

import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.ConnectionStatus;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.RemoteFileDAO;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.HTTPSHelper;
import com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.dao.RemoteFileDAOFactory;

import java.net.SocketException;

/**
 * A helper class for querying and establishing remote service
 * connections.
 *
 */

public class OnSceneConnectionHelper {

    private static final String LOG_TAG = "OnSceneConnectionHelper";

    /**
     * Establish a connection to the specified remote service.
     *
     * @param activity
     *            The parent activity
     * @param dataSource
     *            The remote service type
     *
     */
    public static void connect(final Activity activity, final DataSource dataSource) {
        // The factory gets the application context, which outlives the activity, not the activity
        // itself. Unlike the Context overload, this one connects whatever the account state is.
        final Context context = activity.getApplicationContext();
        final RemoteFileDAO client = RemoteFileDAOFactory
                .accessRemoteService(context, dataSource);
        client.connect(dataSource);
    }

    /**
     * Establish a connection to the specified remote service, only when the
     * account is logged in.
     *
     * @param context
     *            The application context
     * @param dataSource
     *            The remote service type
     *
     */
    public static void connect(final Context context, final DataSource dataSource) {
        final String accountState = CoreUiUserPreferences.getInstance(context).getAccountState();

        // Only the exact state "LOGGED_IN" connects; any other state returns without doing
        // anything. getAccountState() must not return null here, since calling compareTo on null
        // throws NullPointerException.
        if (accountState.compareTo("LOGGED_IN") == 0) {
            final RemoteFileDAO client = RemoteFileDAOFactory
                    .accessRemoteService(context, dataSource);
            client.connect(dataSource);
        }
    }

    /**
     * Disconnect from the specified remote service.
     *
     * @param context
     *            The application context
     * @param dataSource
     *            The remote service type
     *
     */
    public static void disconnect(final Context context, final DataSource dataSource) {
        final RemoteFileDAO client = RemoteFileDAOFactory.accessRemoteService(
                context, dataSource);
        client.disconnect(dataSource);
    }

    /**
     * Obtain the connection exception, if any.
     *
     * @param context
     *            The application context
     * @param dataSource
     *            The remote service type
     * @return The connection exception or null (if either no exception or the
     *         client has not been accessed, that is does not have a connection
     *         status)
     */
    public static Exception getConnectionException(final Context context,
            final DataSource dataSource) {
        final RemoteFileDAO remoteFileDAO
                = RemoteFileDAOFactory.accessRemoteService(context, dataSource);

        final Exception toReturn;

        // A connected client yields null even if an exception was recorded earlier, and so does a
        // null DAO from the factory.
        if (remoteFileDAO != null && !remoteFileDAO.isConnected(dataSource)) {
            toReturn = remoteFileDAO.getConnectionException(dataSource);
        } else {
            toReturn = null;
        }
        return toReturn;
    }

    /**
     * Query the status of the specified remote service connection.
     *
     * @param context
     *            The application context
     * @param dataSource
     *            The remote service type
     * @return True if already connected, otherwise false if not.
     *
     */
    public static boolean isConnected(final Context context, final DataSource dataSource) {
        boolean connected = false;
        try {
            // Throws SocketException when there is no connectivity; the DAO is then never queried
            // and the result stays false.
            HTTPSHelper.validateInternetConnectivity(context);
            // A null dataSource gives false without asking the factory.
            if (context != null && dataSource != null) {
                final RemoteFileDAO client =
                        RemoteFileDAOFactory
                                .accessRemoteService(context, dataSource);
                if (client != null) {
                    connected = client.isConnected(dataSource);
                }
            }
        } catch (final SocketException e) {
            // No internet connectivity: report as not connected
        }
        return connected;
    }

    /**
     * API Gxp Xplorer Connectivity changed. Indicates whether the connectivity
     * to the internet is available or not.
     *
     * @param isConnected indication if connected to local network
     * @param context application context
     */
    public static void onInternetConnectivityChanged(final boolean isConnected, final Context context) {

        // Loss of connectivity (false) is ignored. Only GXP_XPLORER is reconnected, and an
        // explicit disconnect by the user must survive a network change, so its status is checked
        // first.
        if (isConnected) {
            final RemoteFileDAO remoteService = RemoteFileDAOFactory
                    .accessRemoteService(context, DataSource.GXP_XPLORER);
            // if it is disconnected by request don't do anything just return
            if (remoteService.getConnectionStatus(DataSource.GXP_XPLORER)
                    == ConnectionStatus.DISCONNNECTED_BY_REQUEST) {
                return;
            }
            // Internet is available again, so reconnect.
            remoteService.connect(DataSource.GXP_XPLORER);
        }
    }
}
