/*
 * Shows the stored servers in a list and, in a separate row, the active server. The row's switch
 * logs in or out, and its name and status views open account settings. Each onResume registers
 * with both broadcast receivers, reloads servers and the active server from storage, rebuilds the
 * list adapter and reconfigures the active-server row; onStop unregisters. Connection callbacks
 * update the status text and switch, then rebind the switch's click handler so it matches whether
 * a valid token exists. mActiveServerInfo is shared by switch setup, click routing and every
 * callback that builds account-settings arguments, and most data callbacks have empty bodies.
 */
package com.valnera.gxp.mobile.onscene.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiBroadcastReceiver;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiConnectionEventListener;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiEventType;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.CoreUiGxpXplorerClient;
import com.valnera.gxp.mobile.coreui.model.serverinfo.ServerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ApiInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.DatasetMetadata;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.FilesMetadata;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.HTTPSResponseInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.Incident;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.MarkerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.PublishFileForDownloadResponse;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SyncResponse;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerBroadcastReceiver;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.SetLocationService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.HTTPSHelper;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.router.ActivityRouter;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.ServerInfoAccessor;
import com.valnera.gxp.mobile.onscene.view.listener.GxpOnSceneAccountFragment.GxpXplorerLogoutHandler;
import com.valnera.gxp.mobile.onscene.view.listener.GxpOnSceneAccountFragment.SeverFragmentAccountLoginHandler;
import com.valnera.gxp.mobile.onscene.view.listview.SeverManagementListRowAdapter;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.net.SocketException;
import java.util.List;
import java.util.Set;

public class ServerManagementFragment extends Fragment implements CoreUiConnectionEventListener, GXPXplorerConnectionEventListener, GXPXplorerListener, View.OnClickListener
{
    private static final String LOG_TAG = ServerManagementFragment.class.getSimpleName();
    /**
     * Replaced with a new adapter on every onResume, so the list always reflects the servers just
     * read from storage.
     */
    protected SeverManagementListRowAdapter mAdapter;
    /**
     * Inflated in onCreateView; onResume checks it for null before touching the list or the
     * active-server row.
     */
    View mRootView;
    private RecyclerView mRecyclerView;
    /**
     * Stored servers with the active one removed and a synthetic "Add Server" entry inserted at
     * index 0.
     */
    private List<ServerInfo> mServers;
    /**
     * Comes from storage or, when storage has none, from preferences; an empty unique id means no
     * active server and disables the switch.
     */
    private ServerInfo mActiveServerInfo;
    /**
     * Switch and the two text views below are bound once in onCreateView and reused by
     * initActiveServerSwitch and every connection callback.
     */
    private SwitchMaterial mActiveServerSwitch;
    private TextView mServerActiveName;
    private TextView mServerActiveConnectionStatus;

    public ServerManagementFragment()
    {
        super();
    }

    @Override
    public void onCreate(final Bundle icicle)
    {
        super.onCreate(icicle);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_gxp_onscene_server_management_layout, container, false);

        if (mRootView != null) {
            mActiveServerSwitch = mRootView.findViewById(R.id.id_active_server_switch);
            mServerActiveName = mRootView.findViewById(R.id.id_active_server_name);
            mServerActiveConnectionStatus = mRootView.findViewById(R.id.id_active_server_connection_status);
        }

        return mRootView;
    }

    @Override
    public void onResume()
    {
        // Registration happens on each resume; the matching unregister calls are in onStop.
        CoreUiBroadcastReceiver.register(this);
        GXPXplorerBroadcastReceiver.register(this);

        // Must run before the adapter is built and before initActiveServerSwitch, because it fills
        // mServers and mActiveServerInfo, which both read.
        initServers();

        if (mRootView != null) {
            // The RecyclerView is looked up again on each resume and given a fresh adapter built
            // from the reloaded server list.
            mRecyclerView = mRootView.findViewById(R.id.id_server_list_recycler_view);

            mAdapter = new SeverManagementListRowAdapter(mServers, getActivity());
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            initActiveServerSwitch();
        }
        super.onResume();
    }

    /**
     * Sets up the active-server row in one of three states. With no active server, it shows
     * "None", makes the rows unclickable and disables and unchecks the switch. Otherwise the rows
     * route to onClick. If connectivity validation passes, the switch reflects isLoggedIn and
     * setSwitchListener picks the handler. If validation throws SocketException, the switch is
     * shown unchecked and always gets the login handler, whatever the token state.
     */
    private void initActiveServerSwitch()
    {
        // mActiveServerInfo is dereferenced without a null check, so initServers must have set it.
        if (mActiveServerInfo.getUniqueId().isEmpty()) {
            mServerActiveName.setText("None");
            mServerActiveConnectionStatus.setText(getConnectionMessage());

            mServerActiveName.setClickable(false);
            mServerActiveConnectionStatus.setClickable(false);

            mActiveServerSwitch.setEnabled(false);
            mActiveServerSwitch.setChecked(false);
        } else {
            mServerActiveName.setClickable(true);
            mServerActiveConnectionStatus.setClickable(true);
            mServerActiveName.setOnClickListener(this);
            mServerActiveConnectionStatus.setOnClickListener(this);

            try {
                // A SocketException from this check skips the rest of the try block and sends
                // control to the catch branch.
                HTTPSHelper.validateInternetConnectivity(getActivity());
                String serverName = mActiveServerInfo.getServerName();
                mServerActiveName.setText(serverName);
                mServerActiveConnectionStatus.setText(getConnectionMessage());
                mActiveServerSwitch.setEnabled(true);
                mActiveServerSwitch.setChecked(mActiveServerInfo.isLoggedIn());
                this.setSwitchListener();
            } catch (SocketException e) {
                String serverName = mActiveServerInfo.getServerName();
                mServerActiveName.setText(serverName);
                mServerActiveConnectionStatus.setText(getConnectionMessage());
                mActiveServerSwitch.setEnabled(true);
                mActiveServerSwitch.setChecked(false);
                // The login handler is bound directly here instead of through setSwitchListener,
                // so a valid token does not turn this switch into a logout switch.
                SeverFragmentAccountLoginHandler severFragmentAccountLoginHandler = new SeverFragmentAccountLoginHandler(mActiveServerInfo, mServerActiveConnectionStatus, getActivity());
                mActiveServerSwitch.setOnClickListener(severFragmentAccountLoginHandler);
            }
        }
    }

    /**
     * Loads all servers, then the active one. If the active server has an id, it is removed from
     * the list so it appears only in its own row. Otherwise preferences provide the active server.
     * Finally an "Add Server" placeholder is prepended as the first row.
     */
    private void initServers()
    {
        mServers = ServerInfoAccessor.getServers(getActivity().getContentResolver());

        // Set Active Server
        mActiveServerInfo = ServerInfoAccessor.getActiveServer(getActivity().getContentResolver());

        if (!mActiveServerInfo.getUniqueId().isEmpty()) {
            // List.remove uses equals, so ServerInfo's equality decides whether the active entry
            // is found; if none matches, the list is left unchanged.
            mServers.remove(mActiveServerInfo);
        } else {
            // The preferences fallback may also yield an empty id; initActiveServerSwitch then
            // shows the "None" state.
            mActiveServerInfo = OnSceneActivityHelper.initActiveServerFromPreferences(getActivity().getApplicationContext(), getActivity().getContentResolver());
        }

        // Set add a new server button
        ServerInfo addNewServer = new ServerInfo();
        // The placeholder has only a name set, so its unique id is whatever a fresh ServerInfo
        // holds.
        addNewServer.setServerName("Add Server");

        if (mServers != null) {
            mServers.add(0, addNewServer);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        CoreUiBroadcastReceiver.unregister(this);
        GXPXplorerBroadcastReceiver.unregister(this);
    }

    /**
     * Checks in a fixed order: connected wins over a token refresh in progress, which wins over
     * not connected. For example, if the client reports connected while a new token is still being
     * acquired, the "connected" string is returned.
     */
    private String getConnectionMessage()
    {
        final Context appContext = getActivity().getApplicationContext();
        if (CoreUiGxpXplorerClient.getInstance(appContext).isConnected(DataSource.GXP_XPLORER)) {
            return getResources().getString(R.string.account_connected);
        } else if (TokenManager.getInstance(getActivity().getApplicationContext()).isAcquiringNewTokenInProgress()) {
            return getResources().getString(R.string.account_connecting);
        } else {
            return getResources().getString(R.string.account_not_connected);
        }
    }

    /**
     * Binds the switch's click handler: a valid token gives the logout handler, otherwise the
     * login handler. If TokenManager.getInstance returns null, whatever listener was bound before
     * is kept.
     */
    private void setSwitchListener()
    {
        TokenManager tokenManager = TokenManager.getInstance(getActivity().getApplicationContext());
        if (tokenManager != null) {
            if (tokenManager.validTokenExists()) {
                GxpXplorerLogoutHandler gxpXplorerLogoutHandler = new GxpXplorerLogoutHandler(mActiveServerInfo, mServerActiveConnectionStatus, getActivity());
                mActiveServerSwitch.setOnClickListener(gxpXplorerLogoutHandler);
            } else {
                SeverFragmentAccountLoginHandler severFragmentAccountLoginHandler = new SeverFragmentAccountLoginHandler(mActiveServerInfo, mServerActiveConnectionStatus, getActivity());
                mActiveServerSwitch.setOnClickListener(severFragmentAccountLoginHandler);
            }
        }
    }

    /**
     * Only the active server's name and status views lead here; the switch uses its own handlers.
     * Both views open account settings for the active server with addNewServer false.
     */
    @Override
    public void onClick(final View view)
    {
        if (view != null && (view.getId() == R.id.id_active_server_name || view.getId

                () == R.id.id_active_server_connection_status)) {
            Bundle args = new Bundle();
            args.putString("FROM", ServerManagementFragment.class.getSimpleName());
            args.putString("serverUniqueID", mActiveServerInfo.getUniqueId());
            args.putBoolean("addNewServer", false);
            ActivityRouter.routeToAccountSettings(getActivity(), args);
        }
    }

    /**
     * Losing access marks the server not connected, unchecks the switch, rebinds the handler and
     * opens account settings. Regaining access with a logged-in active server that has an id shows
     * connected and checks the switch. Any other case only rebinds the handler.
     */
    @Override
    public void onInternetConnectivityChanged(final boolean hasInternetAccess)
    {
        if (!hasInternetAccess) {
            mServerActiveConnectionStatus.setText(getResources().getString(R.string.account_not_connected));
            mActiveServerSwitch.setChecked(false);
            setSwitchListener();
            Bundle args = new Bundle();
            args.putString("FROM", ServerManagementFragment.class.getSimpleName());
            args.putString("serverUniqueID", mActiveServerInfo.getUniqueId());
            args.putBoolean("addNewServer", false);
            ActivityRouter.routeToAccountSettings(getActivity(), args);
        } else if (mActiveServerInfo != null && !mActiveServerInfo.getUniqueId().isEmpty() && mActiveServerInfo.isLoggedIn()) {
            mServerActiveConnectionStatus.setText(getResources().getString(R.string.account_connected));
            mActiveServerSwitch.setChecked(true);
            setSwitchListener();
        } else {
            setSwitchListener();
        }
    }

    /**
     * After updating the row, it broadcasts LOGIN_SUCCESSFUL through LocalBroadcastManager, using
     * the enum name as the intent action, so in-process receivers for that action are told.
     */
    @Override
    public void onXplorerConnected()
    {
        mServerActiveConnectionStatus.setText(getResources().getString(R.string.account_connected));
        mActiveServerSwitch.setChecked(true);
        setSwitchListener();
        Intent intent = new Intent();
        intent.setAction(CoreUiEventType.LOGIN_SUCCESSFUL.name());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public void onXplorerDisconnected()
    {
        mServerActiveConnectionStatus.setText(getResources().getString(R.string.account_not_connected));
        mActiveServerSwitch.setChecked(false);
        setSwitchListener();
    }

    /**
     * Same UI result as a disconnect, with a debug log entry added; the exception itself is not
     * inspected.
     */
    @Override
    public void onXplorerConnectionException(final Exception exception)
    {
        mServerActiveConnectionStatus.setText(getResources().getString(R.string.account_not_connected));
        mActiveServerSwitch.setChecked(false);
        Log.d(LOG_TAG, "onXplorerConnectionException");
        setSwitchListener();
    }

    @Override
    public void onXplorerConnectionInfoChanged(final ConnectionInfo connectionInfo)
    {

    }

    /**
     * Passes the exception message under "loginException" so account settings gets the failure
     * text; getMessage may return null, and the extra is then null. The switch state and its
     * handler are left unchanged here.
     */
    @Override
    public void onExceptionFromGXPXplorer(final Exception exception)
    {
        mServerActiveConnectionStatus.setText(getResources().getString(R.string.account_not_connected));
        Bundle args = new Bundle();
        args.putString("FROM", ServerManagementFragment.class.getSimpleName());
        args.putString("serverUniqueID", mActiveServerInfo.getUniqueId());
        args.putBoolean("addNewServer", false);
        args.putString("loginException", exception.getMessage());
        ActivityRouter.routeToAccountSettings(getActivity(), args);
    }

    /**
     * This and the following overrides are required by the implemented listener interfaces but
     * take no action in this fragment.
     */
    @Override
    public void onGetApiInfo(final ApiInfo apiInfo)
    {

    }

    @Override
    public void onGetWhoAmI(final UserWhoAmI userWhoAmI)
    {

    }

    @Override
    public void onGetLocations(final List<GeolocatedPerson> list)
    {

    }

    @Override
    public void onGetIncidents(final List<Incident> list)
    {

    }

    @Override
    public void onGetUserLocation(final GeolocatedPerson geolocatedPerson)
    {

    }

    @Override
    public void onConnectToXplorer(final SystemInfo systemInfo)
    {

    }

    @Override
    public void onListSystems(final SystemInfo systemInfo)
    {

    }

    @Override
    public void onEditUser(final String s)
    {

    }

    @Override
    public void onInitializeSync(final SyncResponse syncResponse)
    {

    }

    @Override
    public void onSync(final SyncResponse syncResponse)
    {

    }

    @Override
    public void onStartSetLocationService(final SetLocationService setLocationService)
    {

    }

    @Override
    public void onSetLocation(final HTTPSResponseInfo httpsResponseInfo)
    {

    }

    @Override
    public void onGetDatasetMetadata(final DatasetMetadata datasetMetadata)
    {

    }

    @Override
    public void onGetFiles(final List<FilesMetadata> list, final int i, final int i1)
    {

    }

    @Override
    public void onPublishFileForDownload(final PublishFileForDownloadResponse publishFileForDownloadResponse)
    {

    }

    @Override
    public void onCreateMarkers(final Set<MarkerInfo> set)
    {

    }

    @Override
    public void onDeleteMarkers(final Set<MarkerInfo> set)
    {

    }

    @Override
    public void onGetMarkers(final Set<MarkerInfo> set)
    {

    }
}
