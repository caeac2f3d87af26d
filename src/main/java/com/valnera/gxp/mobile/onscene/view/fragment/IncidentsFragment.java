package com.valnera.gxp.mobile.onscene.view.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnera.gxp.mobile.coreui.controller.files.IncidentMetadataReceiver;
import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiConnectionEventListener;
import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;
import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.CoreUiGxpXplorerClient;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.RemoteFileDAO;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.UserAccountException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskGetIncidents;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.HTTPSHelper;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneConnectionHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneIncidentsListEventListener;
import com.valnera.gxp.mobile.onscene.dataaccess.incidents.IncidentsInfoManager;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.IncidentMetadataAccessor;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.IncidentMetadataPersister;
import com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.dao.RemoteFileDAOFactory;
import com.valnera.gxp.mobile.onscene.view.button.SortButton;
import com.valnera.gxp.mobile.onscene.view.listener.ConnectionBannerOnClickListener;
import com.valnera.gxp.mobile.onscene.view.listener.IncidentsSearchTextWatcher;
import com.valnera.gxp.mobile.onscene.view.listener.IncidentsSlidingPanelHeightUpdater;
import com.valnera.gxp.mobile.onscene.view.listview.IncidentListRow;
import com.valnera.gxp.mobile.onscene.view.listview.IncidentsListRowAdapter;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class IncidentsFragment extends Fragment implements TextWatcher,
        CoreUiConnectionEventListener, IncidentMetadataReceiver,
        OnSceneIncidentsListEventListener, GXPXplorerConnectionEventListener {
    private static final String LOG_TAG = "IncidentsFragment";

    private static IncidentsFragment mInstance;

    private EditText mIncidentsSearchTextBox;

    private IncidentsSearchTextWatcher mIncidentsSearchTextWatcher;

    /**
     * Helper to manage the sliding panel.
     */
    private IncidentsSlidingPanelHeightUpdater mSlidingPanelHeightUpdater;

    /**
     * Row adapter for the list of incidents.
     */
    private IncidentsListRowAdapter mIncidentsListRowAdapter;

    /**
     * List of incident row items for the View.
     */
    private List<IncidentListRow> mListOfIncidentRows;

    /**
     * Currently assigned incident.
     */
    private IncidentInfo mUserAssignedIncident;

    /**
     * Denotes the state of whether we have requested (via async task) the
     * IncidentInfos yet.
     */
    private boolean mRequestedIncidents;

    private boolean connectionChanged = false;

    private TextView mConnectionBanner;

    private String mTextFilter = "";

    private View mRootView;

    /**
     * Returns the one and only instance of this {@link Fragment}.
     *
     * @return IncidentsFragment
     */
    public static IncidentsFragment getInstance() {
        return mInstance;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start,
            final int count, final int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, final int start,
            final int before, final int count) {
        // get the textbox content
        if (null != mIncidentsSearchTextBox && null != mIncidentsListRowAdapter) {
            String searchTerm = mIncidentsSearchTextBox.getText().toString();
            mIncidentsListRowAdapter.updateRowsForSearch(searchTerm);
        }
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // get the textbox content
        if (null != mIncidentsSearchTextBox && null != mIncidentsListRowAdapter) {
            String searchTerm = mIncidentsSearchTextBox.getText().toString();
            // An empty term is skipped here, but onTextChanged still passes it to the adapter, so
            // clearing the box still resets the rows.
            if (!searchTerm.isEmpty()) {
                mIncidentsListRowAdapter.updateRowsForSearch(searchTerm);
            }
        }
    }

    /**
     * Adds a row to the list view for the supplied IncidentInfo.
     *
     * @param incidentToAdd
     *            The IncidentInfo to be represented in the list view.
     */
    private void addIncidentListRow(final IncidentInfo incidentToAdd) {

        /*
         * Need to wait for fragment to be shown (i.e. attached to its pager
         * adapter) before we have a resource object - putting this in a
         * try-catch for the time being to prevent crashing.
         */
        try {
            IncidentListRow listRow = new IncidentListRow(getResources(),
                    incidentToAdd);
            // mListOfIncidentRows is the adapter's backing list, so the row is added here and the
            // adapter is then notified.
            mListOfIncidentRows.add(listRow);
            mIncidentsListRowAdapter.notifyDataSetChanged();
            // Every add re-sorts with SortButton.DEFAULT_SORT_TYPE, so the list goes back to the
            // default order whatever sort was shown before.
            mIncidentsListRowAdapter
                    .sortIncidents(SortButton.DEFAULT_SORT_TYPE);
        } catch (IllegalStateException ise) {

        }
    }

    /**
     * Removes the list view row for the supplied IncidentInfo.
     *
     * @param incidentToRemove
     *            IncidentInfo whose list view row needs to be removed.
     */
    private void removeIncidentListRow(final IncidentInfo incidentToRemove) {

        /*
         * Need to wait for fragment to be shown (i.e. attached to its pager
         * adapter) before we have a resource object - putting this in a
         * try-catch for the time being to prevent crashing.
         */
        try {
            IncidentListRow listRow = new IncidentListRow(getResources(),
                    incidentToRemove);
            // This builds a fresh row for the incident and relies on IncidentListRow equality to
            // match the existing row. The result is false when no row matched, and the list is
            // then left unchanged.
            boolean result = mListOfIncidentRows.remove(listRow);

            Log.d(LOG_TAG, "Status of removal from view: " + result);

            mIncidentsListRowAdapter.notifyDataSetChanged();
            mIncidentsListRowAdapter
                    .sortIncidents(SortButton.DEFAULT_SORT_TYPE);
        } catch (IllegalStateException ise) {

        }
    }

    /**
     * Clears the search box, resets list view order and hides keyboard.
     *
     * @param view
     *            The view that triggered this action, may be null if called
     *            from other than the cancel button in the search box.
     */
    public void clearIncidentsSearchTextBox(final View view) {
        if (mIncidentsSearchTextBox != null) {
            mIncidentsSearchTextBox.setText("");
            // applyTextFilter re-reads the box, so the cleared text is what later refills apply.
            mTextFilter = "";
            mIncidentsListRowAdapter
                    .setEditTextToClearFocus(mIncidentsSearchTextBox);
            mIncidentsSearchTextBox.clearFocus();
        }
        // The keyboard is hidden even when the search box has not been created.
        OnSceneActivityHelper.hideSoftKeyboard(getActivity());
    }

    /**
     * Enables or disables the sliding panel height updater.
     *
     * @param enable
     *            If true, enable the sliding panel height updater, otherwise
     *            disable it.
     */
    public void enableSlidingPanelHeightUpdater(final boolean enable) {
        mSlidingPanelHeightUpdater.setEnabled(enable);

        // When the updater is disabled, the height is also set to zero so a swipe on the list
        // shows no panel.
        if (!enable) {
            /*
             * When we don't want the sliding panel to show (i.e. we don't want
             * it visible when the user swipes on the list), we set the current
             * height to zero.
             */
            mSlidingPanelHeightUpdater.setPanelHeight(0);
        }
    }

    /**
     * Initializes the search edit text.
     *
     * @param view
     *            The View containing the search edit text.
     */
    private void initializeEditText(final View view) {

        mIncidentsSearchTextWatcher = new IncidentsSearchTextWatcher();
        mIncidentsSearchTextWatcher.setArrayAdapter(mIncidentsListRowAdapter);

        // add the listener so it will try to suggest while the user types
        mIncidentsSearchTextBox = (EditText) mRootView
                .findViewById(R.id.searchIncidentsTextBox);
        mIncidentsSearchTextBox.addTextChangedListener(
                mIncidentsSearchTextWatcher);

        // consume the return/enter key press
        mIncidentsSearchTextBox.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(final View v, final int keyCode,
                    final KeyEvent event) {
                // Only the ENTER key-down is consumed; the matching key-up and all other keys pass
                // through.
                return event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER;
            }
        });

        mIncidentsSearchTextBox.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(final View view,
                            final boolean hasFocus) {
                        TextView cancelButton =
                                (TextView) mRootView.findViewById(
                                        R.id.cancelIncidentSearchButton);
                        // The cancel button is shown only while the box has focus. The hint is
                        // cleared while focused and restored when focus leaves.
                        if (hasFocus) {
                            cancelButton.setVisibility(View.VISIBLE);
                            mIncidentsSearchTextBox.setHint("");

                        } else {
                            cancelButton.setVisibility(View.GONE);
                            String hintWhenEmpty = getResources().getString(
                                    R.string.incidents_search_box_hint);
                            mIncidentsSearchTextBox.setHint(hintWhenEmpty);
                        }
                    }
                }
        );

        mIncidentsSearchTextWatcher.setEditText(mIncidentsSearchTextBox);
    }

    /**
     * Initializes the list contained in the supplied View.
     *
     * @param view
     *            The View containing the list.
     * @return The initialized list view.
     */
    private ListView initializeListView(final View view) {

        // Each call replaces the row list and adapter, which drops every existing row. This
        // runs from onCreateView and again each time the refresh panel is shown.
        mListOfIncidentRows = new ArrayList<IncidentListRow>();
        mIncidentsListRowAdapter = new IncidentsListRowAdapter(getActivity(),
                mListOfIncidentRows);

        IncidentsSearchTextWatcher textWatcher = mIncidentsSearchTextWatcher;
        // On re-initialization the existing search watcher is pointed at the new adapter, so
        // typing keeps filtering the visible list.
        if (null != textWatcher) {
            textWatcher.setArrayAdapter(mIncidentsListRowAdapter);
        }

        ListView listView = (ListView) view.findViewById(R.id.incidentsList);
        listView.setAdapter(mIncidentsListRowAdapter);

        return listView;
    }

    /**
     * Initializes the sliding up panel components of the supplied view.
     *
     * @param view
     *            The view containing the sliding up panel.
     * @param listView
     *            The list view within the view.
     */
    private void initializeSlidingPanel(final View view,
            final ListView listView) {

        // get the sliding panels wrapper
        LinearLayout slidingPanelWrapper =
                (LinearLayout) view.findViewById(R.id.slidingRefreshStatusPanelIncidents);
        Resources res = view.getResources();
        int panelMaxHeight = res.getInteger(
                R.integer.products_list_refresh_panel_max_height);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The updater is built only once, with the first list view and panel wrapper. Later calls
        // reuse it and only attach it as the touch listener of the new list view.
        if (null == mSlidingPanelHeightUpdater) {
            mSlidingPanelHeightUpdater =
                    new IncidentsSlidingPanelHeightUpdater(
                            getActivity(),
                            listView,
                            slidingPanelWrapper,
                            layoutParams.width,
                            panelMaxHeight);
            int threshold = res.getInteger(
                    R.integer.products_list_refresh_panel_notification_threshold);

            mSlidingPanelHeightUpdater.setPanelHeightNotificationThreshold(threshold);
        }

        listView.setOnTouchListener(mSlidingPanelHeightUpdater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        mRootView = inflater.inflate(
                R.layout.fragment_incidents,
                container,
                false);

        // Create and initialize the ListView.
        ListView newList = initializeListView(mRootView);
        initializeSlidingPanel(mRootView, newList);
        mSlidingPanelHeightUpdater.setEnabled(true);

        initializeEditText(mRootView);
        mIncidentsListRowAdapter
                .setEditTextToClearFocus(mIncidentsSearchTextBox);

        // Both subscriptions made here are undone in onDestroy.
        OnSceneSubscriptionHelper.subscribe(this);

        IncidentsInfoManager manager = IncidentsInfoManager.getInstance(
                getActivity().getApplicationContext());
        manager.subscribe(this);

        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OnSceneSubscriptionHelper.unsubscribe(this);
        IncidentsInfoManager manager = IncidentsInfoManager.getInstance(
                getActivity().getApplicationContext());
        manager.unsubscribe(this);
        if (mInstance == this) {
            mInstance = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The manager's last update time is saved each time the fragment pauses.
        saveGxpOnSceneIncidentsLastUpdateTime();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getInstance returns null until the first onResume, and afterwards the most recently
        // resumed instance.
        mInstance = this;

        mConnectionBanner = (TextView) mRootView.findViewById(R.id.id_incidents_connection_banner);
        ConnectionBannerOnClickListener listener = new ConnectionBannerOnClickListener(getActivity());
        mConnectionBanner.setOnClickListener(listener);

        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());

        // Clearing focus on resume hides the cancel button and restores the hint through the focus
        // listener.
        if (null != mIncidentsSearchTextBox) {
            mIncidentsSearchTextBox.clearFocus();
        }

        // The list is only refreshed when the helper reports the activity as accessible. The
        // banner and focus setup above run either way.
        if (!OnSceneActivityHelper.isActivityAccessible(IncidentsFragment.this)) {
            return;
        }

        updateIncidentsList();
    }

    @Override
    public void onStart() {
        super.onStart();

        synchronized (this) {
            // The flag is set before the connectivity check, so a SocketException or a missing
            // connection still counts as requested, and later starts skip this block.
            if (!mRequestedIncidents || connectionChanged) {
                mRequestedIncidents = true;
                connectionChanged = false;

                // request incidents if not already requested but we have a
                // connection
                Context context = getActivity().getApplicationContext();

                IncidentsInfoManager manager = IncidentsInfoManager.getInstance(context);

                try {
                    HTTPSHelper.validateInternetConnectivity(context);
                    if (OnSceneConnectionHelper.isConnected(context, DataSource.GXP_XPLORER)) {
                        IncidentInfo assignedIncident = manager.getUserAssignedIncident();
                        if (null != assignedIncident) {
                            mIncidentsSearchTextBox.setVisibility(View.GONE);
                            receiveIncident(assignedIncident);
                        } else {
                            manager.requestIncidentMetadata(this);
                        }
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void receiveIncident(final IncidentInfo addedIncident) {
        // don't populate the incidents while the refresh panel is visible
        if (!mSlidingPanelHeightUpdater.isPanelVisible() && addedIncident != null) {
            // add the incident if the list doesn't contain it yet
            if (!mIncidentsListRowAdapter.contains(addedIncident)) {
                addIncidentListRow(addedIncident);
            }
        }
    }

    @Override
    public void receiveIncident(final Set<IncidentInfo> incidents) {
        // don't populate the incidents while the refresh panel is visible
        if (!mSlidingPanelHeightUpdater.isPanelVisible() && null != incidents && !incidents.isEmpty()) {
            // show the last update date
            updateSlidingPanelDateValue(true);

            Iterator<IncidentInfo> it = incidents.iterator();
            while (it.hasNext()) {
                IncidentInfo incident = it.next();
                receiveIncident(incident);
            }
        }

        // This runs even when nothing was added. It writes the box's own text back into it,
        // which fires the text watchers and refilters the rows, and it puts the cursor at the end.
        applyTextFilter();
    }

    @Override
    public void receiveIncident(final Set<IncidentInfo> removedIncidents,
            final Set<IncidentInfo> addedIncidents) {

        // Remove the rows for the removed incidents.
        if (null != removedIncidents && !removedIncidents.isEmpty()) {
            Iterator<IncidentInfo> it = removedIncidents.iterator();
            while (it.hasNext()) {
                IncidentInfo incident = it.next();
                removeIncidentListRow(incident);
            }
        }

        IncidentsInfoManager manager = IncidentsInfoManager.getInstance(
                getActivity().getApplicationContext());

        // Add any incidents that have been added.
        if (null != manager && null == manager.getUserAssignedIncident()) {
            if (null != addedIncidents && !addedIncidents.isEmpty()) {
                Iterator<IncidentInfo> it = addedIncidents.iterator();
                while (it.hasNext()) {
                    IncidentInfo incident = it.next();
                    receiveIncident(incident);
                }
            }
        }

        // The date is refreshed unconditionally, even when both sets are null or empty.
        updateSlidingPanelDateValue(true);
    }

    @Override
    public void receiveUserAssignedIncident(final IncidentInfo incident) {
        Set<IncidentInfo> currentIncidents = IncidentsInfoManager.getInstance(
                getActivity().getApplicationContext()).getIncidents();

        updateSlidingPanelDateValue(true);

        if (null != incident) {
            for (IncidentInfo current : currentIncidents) {
                if (!current.equals(incident)) {
                    removeIncidentListRow(current);
                }
            }

            mIncidentsSearchTextBox.setVisibility(View.GONE);

            mUserAssignedIncident = incident;
        } else if (null != mUserAssignedIncident && null == incident) {
            // The assignment was removed, so refresh the whole list.
            updateIncidentsList();
            mUserAssignedIncident = incident;
        }
    }

    public void removeIncident(IncidentInfo incident) {
        if (!mSlidingPanelHeightUpdater.isPanelVisible() && null != incident) {
            removeIncidentListRow(incident);
        }
    }

    public void removeIncident(Set<IncidentInfo> incidents) {
        if (!mSlidingPanelHeightUpdater.isPanelVisible() && null != incidents && !incidents.isEmpty()) {
            Iterator<IncidentInfo> it = incidents.iterator();
            while (it.hasNext()) {
                IncidentInfo incident = it.next();
                // Each element goes through the single-incident removal, which checks the panel
                // and null again.
                removeIncident(incident);
            }

            updateSlidingPanelDateValue(true);
        }

    }

    private void updateIncidentsList() {
        // Nothing is refreshed while the refresh panel is visible.
        // onIncidentsListRefreshPanelHidden calls this after the panel hides.
        if (mSlidingPanelHeightUpdater.isPanelVisible()) {
            return;
        }

        Context context = getActivity().getApplicationContext();
        IncidentsInfoManager manager
                = IncidentsInfoManager.getInstance(context);

        try {
            //check if an incident is already assigned
            IncidentInfo assignedIncident
                    = manager.getUserAssignedIncident();
            // With an assigned incident only that incident is shown, and the search box is hidden
            // because there is nothing to filter.
            if (null != assignedIncident) {
                updateSlidingPanelDateValue(true);

                mIncidentsSearchTextBox.setVisibility(View.GONE);
                receiveIncident(assignedIncident);
            } else {
                mIncidentsSearchTextBox.setVisibility(View.VISIBLE);

                // This throws SocketException when there is no connectivity, and the catch below
                // then falls back to the local database.
                HTTPSHelper.validateInternetConnectivity(context);

                //no assigned incident, request updated incident list
                RemoteFileDAO dao = RemoteFileDAOFactory
                        .accessRemoteService(
                                context,
                                DataSource.GXP_XPLORER);

                // When connected, the server is asked for incidents. Otherwise the rows come from
                // the local database through receiveIncident.
                if (dao.isConnected(DataSource.GXP_XPLORER)) {
                    manager.requestIncidentMetadata(this);
                } else {
                    Log.d(LOG_TAG, "Not connected to server, load incidents "
                            + "from database");
                    loadIncidentsFromLocalDatabase();
                }
            }
        } catch (SocketException ex) {
            Log.d(LOG_TAG, "No internet connection, load incidents "
                    + "from database");
            loadIncidentsFromLocalDatabase();
        }
    }

    /**
     * Resume the incidents list: requests incidents when connected to
     * GXP_XPLORER with an empty list, or connects when not connected.
     */
    private void resumeIncidentsList() {
        RemoteFileDAO dao = RemoteFileDAOFactory
                .accessRemoteService(
                        getActivity().getApplicationContext(),
                        DataSource.GXP_XPLORER);

        String msg = "On Fragment resume, ";

        // A null DAO is logged and nothing else is done.
        if (null == dao) {
            msg += "cannot connect to GXP_XPLORER";
            Log.w(LOG_TAG, msg);
            return;
        }

        switch (dao.getConnectionStatus(DataSource.GXP_XPLORER)) {
        // When connected, the list is refreshed only if it has no rows. NOT_CONNECTED starts a
        // connection, and any other status is ignored.
        case CONNECTED:
            // If we have no incidents, update the list (i.e. try to request
            // latest).
            if (mIncidentsListRowAdapter.getCount() == 0) {
                msg += RemoteFileDAO.class.getSimpleName()
                        + " is connected to GXP_XPLORER"
                        + " but needs to request incidents";
                Log.i(LOG_TAG, msg);
                updateIncidentsList();
            }

            break;
        case NOT_CONNECTED:
            msg += RemoteFileDAO.class.getSimpleName()
                    + " needs to connect to GXP_XPLORER";
            Log.i(LOG_TAG, msg);
            dao.connect(DataSource.GXP_XPLORER);
            break;
        default:
            break;
        }
    }

    /**
     * When the down list refresh panel is hidden, if connected to GXP Xplorer,
     * a download incidents request is made.
     */
    @Override
    public void onIncidentsListRefreshPanelHidden() {
        // The panel is already hidden here, so updateIncidentsList goes ahead instead of returning
        // early.
        updateIncidentsList();

        boolean isConnectedToGxpXplorer = isConnectedToAnyDataSource();

        Context context = getActivity().getApplicationContext();

        // setup the incident persister to persist incidents
        IncidentMetadataPersister persister
                = IncidentMetadataPersister.getInstance(context);
        persister.setSecondaryReceiver(
                IncidentsInfoManager.getInstance(context));

        // If connected to GXP Xplorer, request incidents explicitly.
        RemoteFileDAO dao = RemoteFileDAOFactory
                .accessRemoteService(
                        context,
                        DataSource.GXP_XPLORER);

        if (dao.isConnected(DataSource.GXP_XPLORER)) {
            GXPXplorerTaskGetIncidents task
                    = new GXPXplorerTaskGetIncidents();
            ConnectionInfo info = CoreUiGxpXplorerClient.initConnectionInfo(
                    null,
                    context);
            CoreUiUserPreferences prefs = CoreUiUserPreferences
                    .getInstance(context);
            // The request is authenticated with the Xplorer token stored in the user preferences.
            String xplorerToken = prefs.getGxpXplorerToken();

            task.setConnectionInfo(info);
            task.setXplorerToken(xplorerToken);
            task.addListener(persister);
            task.setApplicationContext(context);

            Log.d(LOG_TAG, "IncidentsActivity: User swiped down to refresh "
                    + "list, requesting incidents from server");
            task.execute();
        }
    }

    /**
     * When the down list refresh panel is shown, completely re-initialize the
     * ListView and the sliding panel. If not connected, show the
     * "Not Connected" notification instead of the progress spinner.
     */
    @Override
    public void onIncidentsListRefreshPanelShown() {
        // clear any search
        clearIncidentsSearchTextBox(null);

        Context context = getActivity().getApplicationContext();

        RemoteFileDAO dao
                = RemoteFileDAOFactory.accessRemoteService(
                context,
                DataSource.GXP_XPLORER);
        //update the connection status
        try {
            HTTPSHelper.validateInternetConnectivity(context);

            // The result is ignored; the call is only made to update the connection status. A
            // SocketException is swallowed so the list is still re-initialized.
            dao.isConnected(DataSource.GXP_XPLORER);
        } catch (SocketException ex) {
        }

        // re-initialize the list
        ListView listView = initializeListView(mRootView);
        initializeSlidingPanel(mRootView, listView);

        ProgressBar progressSpinner =
                (ProgressBar) mRootView.findViewById(R.id.refreshListProgressBarIncidents);
        // If connected, show the progress bar, otherwise show a not connected
        // view.
        TextView notConnectedView = (TextView) mRootView.findViewById(R.id.refreshListNotificationNotConnected);
        if (isConnectedToAnyDataSource()) {
            progressSpinner.setVisibility(View.VISIBLE);
            notConnectedView.setVisibility(View.GONE);
        } else {
            progressSpinner.setVisibility(View.GONE);
            notConnectedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true if connected to the GXP Xplorer data source.
     *
     * @return true if connected to GXP Xplorer
     */
    private boolean isConnectedToAnyDataSource() {
        return OnSceneConnectionHelper.isConnected(
                getActivity().getApplicationContext(),
                DataSource.GXP_XPLORER);
    }

    private void loadIncidentsFromLocalDatabase() {
        // This goes through the set overload, so the panel check, the date update and the text
        // filter apply to database results too.
        receiveIncident(IncidentMetadataAccessor.getIncidents(
                getActivity().getApplicationContext().getContentResolver()));
    }

    /**
     * Saves the last update time for the incidents information.
     */
    private void saveGxpOnSceneIncidentsLastUpdateTime() {
        CoreUiUserPreferences coreUiUserPreferences = CoreUiUserPreferences
                .getInstance(getActivity().getApplicationContext());

        IncidentsInfoManager infoManager = IncidentsInfoManager.getInstance(
                getActivity().getApplicationContext());

        coreUiUserPreferences.setIncidentsLastUpdateTime(
                infoManager.getLastUpdateTime());

        coreUiUserPreferences.save();
    }

    private void updateSlidingPanelDateValue(final boolean connected) {
        IncidentsInfoManager iim = IncidentsInfoManager.getInstance(
                getActivity().getApplicationContext());

        TextView textViewHeaderDateValue
                = (TextView) mRootView.findViewById(R.id.refreshIncidentListProgressTextDate);

        // When the manager has no last update time, the previously shown date is left in place.
        if (null != iim.getLastUpdateTime()) {
            textViewHeaderDateValue.setText(iim.getLastUpdateTime());
        }
    }

    private void applyTextFilter() {
        if (null != mIncidentsSearchTextBox) {
            mTextFilter = mIncidentsSearchTextBox.getText().toString();
            // setText fires the registered text watchers, so the adapter refilters for this term.
            mIncidentsSearchTextBox.setText(mTextFilter);
            mIncidentsSearchTextBox.setSelection(mIncidentsSearchTextBox.getText().length());
        }
    }

    @Override
    public void onInternetConnectivityChanged(boolean connected) {
        // A connectivity change clears the search, reloads the list and saves the last update time
        // before it updates the banner.
        clearIncidentsSearchTextBox(null);
        updateIncidentsList();
        saveGxpOnSceneIncidentsLastUpdateTime();

        // When connected but not yet ready to connect, the helper decides the banner. When ready
        // the banner is hidden, and when offline it shows the offline text.
        if (connected) {
            if (!CoreUiActivityHelper.readyToConnect(getActivity())) {
                CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
            } else {
                mConnectionBanner.setVisibility(View.GONE);
            }
        } else {
            mConnectionBanner.setVisibility(View.VISIBLE);
            mConnectionBanner.setText(getString(R.string.banner_offline));
        }
    }

    @Override
    public void onXplorerConnected() {
        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
        updateIncidentsList();
    }

    @Override
    public void onXplorerDisconnected() {
        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
    }

    @Override
    public void onXplorerConnectionException(Exception ex) {
        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
        // Only a UserAccountException clears the rows; any other exception just updates the
        // banner.
        if (ex instanceof UserAccountException) {
            mListOfIncidentRows.clear();
            mIncidentsListRowAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onXplorerConnectionInfoChanged(ConnectionInfo info) {
        // not used.
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved, as no state is restored.
    }

    @Override
    public void setUserAssignedIncident(GeolocatedPerson person) {
        // not used.
    }
}
