/*
 * Shows a searchable, sorted list of responders built from the GeolocatedPerson data held by
 * GetLocationsService, with a header that counts the rows shown. onCreateView builds the row list
 * and adapter first, then wires the search box, whose text watcher needs that adapter. After that,
 * onGetLocations rebuilds the rows each time the service reports locations and applies any search
 * text. Search text is saved to a static field in onPause and written back in onResume unless
 * setShouldClearSearchText was called. Receiver and service listeners are added in onStart and
 * removed in onStop, and losing internet connectivity empties the list.
 */
package com.valnera.gxp.mobile.onscene.view.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiBroadcastReceiver;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiConnectionEventListener;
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
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.GetLocationsService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.SetLocationService;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.preferences.OnSceneUserPreferences;
import com.valnera.gxp.mobile.onscene.view.button.SortButton;
import com.valnera.gxp.mobile.onscene.view.listener.ResponderListOnClickListener;
import com.valnera.gxp.mobile.onscene.view.listener.RespondersSearchTextWatcher;
import com.valnera.gxp.mobile.onscene.view.listview.ResponderListView;
import com.valnera.gxp.mobile.onscene.view.listview.RespondersListRow;
import com.valnera.gxp.mobile.onscene.view.listview.RespondersListRowAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A Fragment class that displays a scrollable list of Responders.
 *
 */
public class RespondersFragment extends Fragment implements CoreUiConnectionEventListener, GXPXplorerConnectionEventListener, GXPXplorerListener, View.OnClickListener {

    private static final String LOG_TAG = "RespondersFragment";

    private View mRootView;

    /**
     * Static, so every instance of this fragment shares one list. initializeResponderListView
     * replaces it with a new list each time a view is created, and the adapter is built over that
     * same list, so changes to it show up after notifyDataSetChanged.
     */
    private static List<RespondersListRow> mListOfResponderRows;

    /**
     * Static, so a watcher made for an earlier view survives until initializeResponderListView
     * repoints it and initializeEditText replaces it.
     */
    private static RespondersSearchTextWatcher mRespondersSearchTextWatcher;

    private static RespondersListRowAdapter mRespondersListRowAdapter;

    private ResponderListView mResponderListView;

    private static EditText mRespondersSearchTextBox;

    private TextView mResponderCountView;

    private TextView mCancelButton;

    /**
     * Holds the search text between onPause and onResume. onResume writes it back and then resets
     * it to "", so a saved value is applied only once.
     */
    private static String mSearchFieldText;

    /**
     * Set by setShouldClearSearchText, read in the next onPause to drop the search text instead of
     * saving it, and reset to false in onResume.
     */
    private static boolean mShouldClear;

    private void initializeResponderList(View parentView) {

        mResponderListView = (ResponderListView) parentView.findViewById(R.id.responderList);

        OnSceneUserPreferences onSceneUserPreferences =
                OnSceneUserPreferences.getInstance(getActivity().getApplicationContext());

        GetLocationsService getLocationsService = (GetLocationsService) GetLocationsService.getInstance();
        List<GeolocatedPerson> currentLocations = null;
        if (getLocationsService != null) {
            currentLocations = getLocationsService.getGeoLocatedPersons();
        }

        if (onSceneUserPreferences.getRunGetLocationsServiceWhenConnected()) {
            mResponderListView.buildResponderList(getActivity(), currentLocations);
        }

        ResponderListOnClickListener responderListOnClickListener = new ResponderListOnClickListener(mResponderListView);
        mResponderListView.setOnItemClickListener(responderListOnClickListener);

        GXPXplorerBroadcastReceiver.register(mResponderListView);

    }

    /**
     * Creates a new responderListRow and adds it to the mListOfResponderRows class variable.
     *
     * @param geolocatedPerson, the new responders data.
     */
    private void addRespondersListRow(GeolocatedPerson geolocatedPerson) {
        try {
            RespondersListRow newRow = new RespondersListRow(getResources(), geolocatedPerson);
            mListOfResponderRows.add(newRow);
            // Sorts after every insertion, so adding a batch of n people runs n sorts and n change
            // notifications instead of one.
            mRespondersListRowAdapter.sortResponders(SortButton.DEFAULT_SORT_TYPE);
            mRespondersListRowAdapter.notifyDataSetChanged();
        } catch (IllegalStateException e) {
            // getResources() throws if the fragment is no longer attached.
        }
    }

    /**
     * This method clears the text in the responders search text box, and clears the focus of the text
     * box, and hides the keyboard.
     */
    public void clearRespondersSearchTextBox() {
        if (mRespondersSearchTextBox != null) {
            mRespondersSearchTextBox.setText("");
            mSearchFieldText = "";
            // Hands the search box to the adapter again before focus is cleared, as onCreateView
            // does.
            mRespondersListRowAdapter.setEditTextToClearFocus(mRespondersSearchTextBox);
            mRespondersSearchTextBox.clearFocus();
        }
        // mCancelButton is assigned in onCreateView, so this method needs the view to exist. The
        // keyboard is hidden through the cancel button's window token and again through the
        // helper.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mCancelButton.getWindowToken(), 0);
        }

        OnSceneActivityHelper.hideSoftKeyboard(getActivity());
    }

    /**
     * This method initializes the EditText for the filtering of Responders. It also adds the key
     * and focus listeners for the EditText.
     *
     * @param parentView The viewgroup that houses the Edittext
     */
    private void initializeEditText(View parentView) {
        // Needs mRespondersListRowAdapter to exist already. onCreateView meets this by calling
        // initializeResponderListView before this method.
        mRespondersSearchTextWatcher = new RespondersSearchTextWatcher();
        mRespondersSearchTextWatcher.setArrayAdapter(mRespondersListRowAdapter);
        mRespondersSearchTextWatcher.setRespondersFragment(this);

        mRespondersSearchTextBox = (EditText) mRootView.findViewById(R.id.searchRespondersTextBox);
        mRespondersSearchTextBox.addTextChangedListener(mRespondersSearchTextWatcher);
        mRespondersSearchTextBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes only the key-down of Enter, so pressing Enter never reaches the text
                // box's own handling. Every other key, and Enter's key-up, returns false and is
                // processed normally.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    return true;
                }
                return false;
            }
        });
        mRespondersSearchTextBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While the box has focus, the cancel button is shown and the hint is removed.
                // When focus leaves, the button is hidden and the hint is reloaded from resources.
                TextView cancelButton = (TextView) mRootView.findViewById(R.id.cancelResponderSearchButton);
                if (hasFocus) {
                    cancelButton.setVisibility(View.VISIBLE);
                    mRespondersSearchTextBox.setHint("");
                } else {
                    cancelButton.setVisibility(View.GONE);
                    String hintText = getResources().getString(R.string.responders_search_box_hint);
                    mRespondersSearchTextBox.setHint(hintText);
                }

            }
        });
        // The watcher gets its adapter, this fragment and the text box, in that order, before any
        // typing can reach it.
        mRespondersSearchTextWatcher.setEditText(mRespondersSearchTextBox);
    }

    /**
     * @return String of the current Search bar text, even if it is empty.
     */
    public String getSearchBarText() {

        // Never returns null: a missing box or an empty box both yield "".
        if ((mRespondersSearchTextBox != null) && (mRespondersSearchTextBox.length() != 0)) {
            String searchBarText = mRespondersSearchTextBox.getText().toString();
            if (!searchBarText.isEmpty()) {
                return searchBarText;
            }
        }
        return "";
    }

    /**
     * This method initializes the ResponderRowListView that contains the actual list of responders.
     *
     * @param parentView the view group that contains the ListView
     */
    private void initializeResponderListView(View parentView) {
        // A fresh list and adapter are made on every view creation, so rows from an earlier view
        // are dropped.
        mListOfResponderRows = new ArrayList<>();
        mRespondersListRowAdapter = new RespondersListRowAdapter(getActivity(), mListOfResponderRows);

        // A watcher left in the static field by an earlier view is pointed at the new adapter
        // before initializeEditText builds a new one.
        if (mRespondersSearchTextWatcher != null) {
            mRespondersSearchTextWatcher.setArrayAdapter(mRespondersListRowAdapter);
        }

        ListView mRespondersList = (ListView) parentView.findViewById(R.id.respondersList);
        mRespondersList.setAdapter(mRespondersListRowAdapter);

        GetLocationsService getLocationsService = (GetLocationsService) GetLocationsService.getInstance();
        List<GeolocatedPerson> currentLocations = null;

        if (getLocationsService != null) {
            currentLocations = getLocationsService.getGeoLocatedPersons();
            // Added here in onCreateView and again in onStart; onStop removes every listener of
            // this class with removeListenersByClass.
            getLocationsService.addListener(this, true);
        }

        OnSceneUserPreferences onSceneUserPreferences =
                OnSceneUserPreferences.getInstance(getActivity().getApplicationContext());

        // Rows are added only when the preference allows the location service to run. Otherwise
        // the header shows 0, even if the service already holds locations. For example, three
        // locations with the preference on give three rows and "3 Responders".
        if ((currentLocations != null) && onSceneUserPreferences.getRunGetLocationsServiceWhenConnected()) {
            for (GeolocatedPerson currentLocation : currentLocations) {
                addRespondersListRow(currentLocation);
            }
            updateListViewHeader(currentLocations != null ? currentLocations.size() : 0);
        } else {
            updateListViewHeader(0);
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_responders, container, false);
        initializeResponderListView(mRootView);
        initializeEditText(mRootView);

        // A "searchText" argument is written into the box. Because the text watcher is already
        // attached, this setText also reaches the watcher.
        if (getArguments() != null) {
            String searchText = getArguments().getString("searchText");
            mRespondersSearchTextBox.setText(searchText);
        }
        mRespondersListRowAdapter.setEditTextToClearFocus(mRespondersSearchTextBox);

        // The cancel button's clicks go to onClick, which clears the search.
        mCancelButton = (TextView) mRootView.findViewById(R.id.cancelResponderSearchButton);
        mCancelButton.setOnClickListener(this);

        return mRootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        GXPXplorerBroadcastReceiver.unregister(mResponderListView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onInternetConnectivityChanged(boolean isInternetUp) {
        // Only the loss of connectivity is handled. The rows and the adapter's hidden rows are
        // cleared and the header reset to 0, and nothing is rebuilt when the connection returns
        // until onGetLocations runs.
        if (!isInternetUp) {
            if (mListOfResponderRows != null) {
                mListOfResponderRows.clear();
                mRespondersListRowAdapter.clearHiddenRows();
                mRespondersListRowAdapter.notifyDataSetChanged();
                updateListViewHeader(0);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers for connectivity and GXPXplorer connection events while started. onStop
        // unregisters both.
        CoreUiBroadcastReceiver.register(this);
        GXPXplorerBroadcastReceiver.register(this);
        GetLocationsService getLocationsService = (GetLocationsService) GetLocationsService.getInstance();
        if (getLocationsService != null) {
            // Removing every listener of this class before adding keeps a single registration,
            // even though initializeResponderListView has already added one during onCreateView.
            getLocationsService.removeListenersByClass(this);
            getLocationsService.addListener(this, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unless a clear was requested, the current search text is kept in the static field so
        // onResume can restore it. For example, typing "med" and pausing saves "med", and the next
        // onResume writes "med" back.
        OnSceneActivityHelper.hideSoftKeyboard(getActivity());

        if (!mShouldClear) {
            if (mRespondersSearchTextBox != null && mRespondersSearchTextBox.getText() != null) {
                mSearchFieldText = mRespondersSearchTextBox.getText().toString();
            }

        } else {
            mSearchFieldText = "";
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mRespondersSearchTextBox != null) {
            // setText here also reaches the text watcher, so the restored text is applied as a
            // search.
            mRespondersSearchTextBox.setText(mSearchFieldText);
        }
        mSearchFieldText = "";
        mShouldClear = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        CoreUiBroadcastReceiver.unregister(this);
        GXPXplorerBroadcastReceiver.unregister(this);
        GetLocationsService getLocationsService = (GetLocationsService) GetLocationsService.getInstance();
        if (getLocationsService != null) {
            // Stop receiving onGetLocations callbacks.
            getLocationsService.removeListenersByClass(this);
        }

    }

    /**
     * Informs the fragment that the search text should be cleared.
     */
    public void setShouldClearSearchText() {
        mShouldClear = true;
    }

    /**
     * This method updates the list view header to represent the current number of responders displayed.
     *
     * @param numberOfResponders, the number of Responders currently displayed as a rowToShow in the
     *                            underlying Responders List.
     */
    public void updateListViewHeader(int numberOfResponders) {
        // Looks the count view up on every call, so this needs mRootView from onCreateView. One
        // gives "1 Responder", while zero or five give "0 Responders" and "5 Responders".
        mResponderCountView = (TextView) mRootView.findViewById(R.id.responder_count);
        String headerText;
        if (numberOfResponders == 1) {
            headerText = "1 Responder";
        } else {
            headerText = String.format("%s Responders", numberOfResponders);
        }
        mResponderCountView.setText(headerText);

    }


    @Override
    public void onClick(View v) {
        // Clicks are registered only on the cancel button, so any click here clears the search.
        clearRespondersSearchTextBox();
    }

    /**
     * Like the other empty GXPXplorer callbacks below, a disconnect leaves the list unchanged.
     * Only onGetLocations and onInternetConnectivityChanged change the rows.
     */
    @Override
    public void onXplorerDisconnected() {

    }

    @Override
    public void onListSystems(SystemInfo systemInfo) {

    }

    @Override
    public void onGetUserLocation(GeolocatedPerson geolocatedPerson) {

    }

    @Override
    public void onSetLocation(HTTPSResponseInfo httpsResponseInfo) {

    }

    @Override
    public void onGetLocations(List<GeolocatedPerson> list) {
        // The callback can arrive while the fragment is detached. getActivity then returns null,
        // and the preferences lookup below would fail, so the update is dropped.
        if (getActivity() == null) {
            return;
        }
        OnSceneUserPreferences onSceneUserPreferences =
                OnSceneUserPreferences.getInstance(getActivity().getApplicationContext());

        // Clear out the current list of Responders and the listView on the page.
        if (mListOfResponderRows != null) {
            // The old rows are removed before rebuilding so people missing from the new list
            // disappear. The header resets to 0 even if no service instance exists below.
            mListOfResponderRows.clear();
            mRespondersListRowAdapter.clearHiddenRows();
            updateListViewHeader(0);
        }

        // Without a service instance the list stays empty after the clear above.
        if ((GetLocationsService) GetLocationsService.getInstance() != null) {

            if ((list != null) && onSceneUserPreferences.getRunGetLocationsServiceWhenConnected()) {

                // Each person becomes one row. addRespondersListRow re-sorts and notifies the
                // adapter after each add.
                for (GeolocatedPerson geolocatedPerson : list) {
                    addRespondersListRow(geolocatedPerson);
                }

                // If the search bar doesn't have anything in it.
                if ((mRespondersSearchTextBox == null) || (mRespondersSearchTextBox.length() == 0)) {
                    updateListViewHeader((list != null) ? list.size() : 0);
                } else {
                    String searchText = mRespondersSearchTextBox.getText().toString();
                    int size = mRespondersListRowAdapter.updateRowsForSearch(searchText);
                    updateListViewHeader(size);
                }

            } else {
                // When the preference disables the location service, the list stays empty and the
                // header reads "0 Responders".
                updateListViewHeader(0);
            }
        }
    }

    @Override
    public void onExceptionFromGXPXplorer(Exception e) {

    }

    @Override
    public void onEditUser(String s) {

    }

    @Override
    public void onCreateMarkers(Set<MarkerInfo> set) {

    }

    @Override
    public void onGetMarkers(Set<MarkerInfo> set) {

    }

    @Override
    public void onDeleteMarkers(Set<MarkerInfo> set) {

    }

    @Override
    public void onGetApiInfo(ApiInfo apiInfo) {

    }

    @Override
    public void onGetDatasetMetadata(DatasetMetadata datasetMetadata) {

    }

    @Override
    public void onGetFiles(List<FilesMetadata> list, int i, int i1) {

    }

    @Override
    public void onGetIncidents(List<Incident> list) {

    }

    @Override
    public void onGetWhoAmI(UserWhoAmI userWhoAmI) {

    }

    @Override
    public void onInitializeSync(SyncResponse syncResponse) {

    }

    @Override
    public void onPublishFileForDownload(PublishFileForDownloadResponse publishFileForDownloadResponse) {

    }

    @Override
    public void onSync(SyncResponse syncResponse) {

    }

    @Override
    public void onStartSetLocationService(SetLocationService setLocationService) {

    }

    /**
     * Connection events below do not touch the list. Only onGetLocations refills it.
     */
    @Override
    public void onConnectToXplorer(SystemInfo systemInfo) {

    }

    @Override
    public void onXplorerConnectionException(Exception e) {

    }

    @Override
    public void onXplorerConnected() {

    }

    @Override
    public void onXplorerConnectionInfoChanged(ConnectionInfo connectionInfo) {

    }
}
