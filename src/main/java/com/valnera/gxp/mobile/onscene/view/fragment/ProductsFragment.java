/*
 * Shows the product rows in a ListView and keeps them in step with local storage and the remote
 * GXP_XPLORER source. Refreshes go out as ProductInfoManager or RemoteFileDAO requests that name
 * this fragment as receiver. Results come back through the receive, receiveNew, receiveModified
 * and receiveDeletedProducts callbacks, which edit the shared row list and then sort or re-filter
 * it. The row list, adapter, search box and search watcher are static and are reassigned in
 * onCreateView, so the most recently created view owns them. While the sliding refresh panel is
 * visible, update requests are skipped and no rows are added; hiding the panel triggers a fresh
 * load.
 */
package com.valnera.gxp.mobile.onscene.view.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Trace;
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

import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadStatus;
import com.valnera.gxp.mobile.coreui.controller.files.ProductMetadataReceiver;
import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiBroadcastReceiver;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiConnectionEventListener;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiDownloadEventListener;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiProductEventListener;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.coreui.model.products.ProductLocation;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.RemoteFileDAO;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.HTTPSHelper;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.files.ProductsListParent;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneConnectionHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneProductEventListener;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneProductsListEventListener;
import com.valnera.gxp.mobile.onscene.controller.preferences.OnSceneUserPreferences;
import com.valnera.gxp.mobile.onscene.controller.properties.AssetsPropertiesAccessor;
import com.valnera.gxp.mobile.onscene.dataaccess.products.ProductInfoManager;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.ProductMetadataAccessor;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.ProductMetadataPersister;
import com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.dao.RemoteFileDAOFactory;
import com.valnera.gxp.mobile.onscene.view.button.SortButton;
import com.valnera.gxp.mobile.onscene.view.listener.ConnectionBannerOnClickListener;
import com.valnera.gxp.mobile.onscene.view.listener.ProductsSearchTextWatcher;
import com.valnera.gxp.mobile.onscene.view.listener.ProductsSlidingPanelHeightUpdater;
import com.valnera.gxp.mobile.onscene.view.listview.ProductsListRow;
import com.valnera.gxp.mobile.onscene.view.listview.ProductsListRowAdapter;
import com.valnera.gxp.mobile.onscene.view.listview.ProductsListRowModifier;

import java.io.Serializable;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Implements several listener interfaces so one object can subscribe to OnSceneSubscriptionHelper
 * and ProductInfoManager and receive connection, download, product-list and metadata events.
 * Subscribing happens in onCreateView and unsubscribing in onDestroy, so events are delivered only
 * between those two calls.
 */
@SuppressWarnings(
    {
        "PMD.ExcessiveImports",
        "PMD.TooManyMethods",
        "PMD.GodClass",
        "PMD.CyclomaticComplexity",
        "PMD.ExcessiveMethodLength",
        "PMD.NcssCount" }) public class ProductsFragment extends Fragment implements CoreUiConnectionEventListener,
        CoreUiDownloadEventListener, CoreUiProductEventListener, GXPXplorerConnectionEventListener,
        OnSceneProductEventListener, OnSceneProductsListEventListener, ProductMetadataReceiver, ProductsListParent
{
    // Bundle key under which onSaveInstanceState stores the product selected for the map and
    // extractSerializedProduct reads it back.
    private static final String KEY_PRODUCT_SELECTED_FOR_MAP = "PRODUCT_SELECTED_FOR_MAP";
    private static final String LOG_TAG = "ProductsFragment";

    // Static, so a callback on any instance acts on the adapter built by the last onCreateView; it
    // is constructed over mListOfProductRows and so shows whatever that list holds.
    private static ProductsListRowAdapter mProductsListRowAdapter;

    private static EditText mProductsSearchTextBox;

    private static ProductsSearchTextWatcher mProductsSearchTextWatcher;

    // Backing list shared with the adapter: rows added or removed here change what the adapter
    // displays once it is notified or sorted.
    private static List<ProductsListRow> mListOfProductRows;

    // Assigned in onResume and cleared in onDestroy while it still holds that fragment, so
    // getInstance returns null until a ProductsFragment has resumed.
    private static ProductsFragment mInstance = null;

    // Created once per fragment object in initializeSlidingPanel and reused after that; its
    // isPanelVisible result gates every list update and receive call.
    private ProductsSlidingPanelHeightUpdater mSlidingPanelHeightUpdater;

    private boolean mRequestedProducts;

    private View mRootView;

    private TextView mConnectionBanner;

    // Restored from the saved state in onCreateView and used by addProductsListRow to mark the
    // matching row as selected.
    private ProductInfo mProductSelectedForMap;

    // Created lazily by updateSlidingPanelDateValue from a string resource pattern and reused on
    // later calls.
    private SimpleDateFormat mDateFormatter;

    // Listens for CONNECTIVITY_ACTION broadcasts; it is registered and unregistered only on API
    // level N or higher, and both sides use the same check.
    private final BroadcastReceiver broadcast = new CoreUiBroadcastReceiver();

    private boolean connectionChanged = false;

    // Holds the search text most recently read by applyTextFilter, or empty after the box is
    // cleared.
    private String mTextFilter = "";

    /**
     * Adds a color filter for the specified product to the list adapter.
     */
    public void addColorFilter(final ProductInfo productInfo)
    {
        // Needs onCreateView to have run first, because the adapter is created there.
        mProductsListRowAdapter.addColorFilter(productInfo);
    }

    /**
     * Adds (to the ListView) the specified ProductInfo as a new row.
     *
     * @param productInfo
     *            Represents the located and unpacked .gxp file.
     */
    private void addProductsListRow(final ProductInfo productInfo)
    {
        try
        {
            // The row is only added to the backing list here; callers notify or sort the adapter
            // afterwards so the change appears on screen.
            final ProductsListRow productsListRow = new ProductsListRow(productInfo);
            // A product equal to the saved map selection is added already selected, so the
            // highlight survives a rebuild. When nothing was saved, mProductSelectedForMap is null
            // and no row is marked.
            productsListRow.selectedRow = productInfo.equals(mProductSelectedForMap);
            mListOfProductRows.add(productsListRow);
        }
        catch (final IllegalStateException ex)
        {
            /*
             * If ProductsListRow instantiation fails, then there is no reliable
             * way of storing it in the ListView. As such, it's better to just
             * catch this exception and ignore the product entirely.
             */
        }
    }

    // Passes the request to the adapter, which tracks the row being downloaded.
    public void cancelDownloadProduct()
    {
        mProductsListRowAdapter.cancelDownloadProduct();
    }

    /**
     * @param view
     *            Search box cancel button.
     */
    public void clearProductSearchTextBox(final View view)
    {
        // The view argument is never read, so internal callers pass null; the null check covers
        // calls made before initializeEditText has run.
        if (mProductsSearchTextBox != null)
        {
            mProductsSearchTextBox.setText("");
            // Kept in step with the cleared box, which applyTextFilter re-reads.
            mTextFilter = "";
            mProductsSearchTextBox.clearFocus();
        }

        // The keyboard is hidden even when the box does not exist yet.
        OnSceneActivityHelper.hideSoftKeyboard(getActivity());
    }

    /**
     * Enables or disables all active download and delete buttons within the
     * ProductsListRow instances of ProductsListRowAdapter.
     *
     * @param shouldEnableRowInputControls
     *            Decides if download and delete buttons should be enabled or
     *            disabled.
     */
    public void enableRowInputControls(final boolean shouldEnableRowInputControls)
    {
        // Acts on the rows of the static adapter, so it affects whichever view onCreateView built
        // most recently.
        mProductsListRowAdapter.enableRowInputControls(shouldEnableRowInputControls);
    }

    /**
     * Enables or disables the sliding panel height updater.
     *
     * @param shouldEnableUpdater
     *            Decides if the updater should be enabled or disabled.
     */
    public void enableSlidingPanelHeightUpdater(final boolean shouldEnableUpdater)
    {
        // Disabled when a download starts and enabled again when it completes, so the panel cannot
        // be pulled open to refresh while a download runs.
        mSlidingPanelHeightUpdater.setEnabled(shouldEnableUpdater);

        /* Collapse the panel when the updater is disabled. */
        if (!shouldEnableUpdater)
        {
            // Height 0 hides the panel, so a panel left partly open does not stay visible while it
            // is disabled.
            mSlidingPanelHeightUpdater.setPanelHeight(0);
        }
    }

    /**
     * @param savedInstanceState
     *            Any saved state of activity.
     * @return The previously saved ProductInfo instance for map, if it exists
     *         and was previously saved. Otherwise null is returned.
     */
    private static ProductInfo extractSerializedProduct(final Bundle savedInstanceState)
    {
        // Returns null in three cases: no saved state, no value under the key, or a value of
        // another type. A missing selection therefore needs no special handling by callers.
        if (savedInstanceState != null)
        {
            final Serializable serializable = savedInstanceState.getSerializable(KEY_PRODUCT_SELECTED_FOR_MAP);
            if (serializable instanceof ProductInfo)
            {
                return (ProductInfo) serializable;
            }
        }

        return null;
    }

    /**
     * @return The one and only instance of ProductsFragment, or null.
     */
    public static ProductsFragment getInstance()
    {
        // Null until some ProductsFragment has reached onResume, and null again after that
        // fragment's onDestroy unless a newer one has resumed.
        return mInstance;
    }

    /**
     * Initializes the EditText view to enable search-as-you-type within the
     * ListView.
     *
     * @param rootView
     *            The root of the Products List page.
     */
    private void initializeEditText(final View rootView)
    {
        // A new watcher is created on every call and bound to the current adapter, so the adapter
        // must exist before this method runs.
        mProductsSearchTextWatcher = new ProductsSearchTextWatcher();
        mProductsSearchTextWatcher.setArrayAdapter(mProductsListRowAdapter);
        // The box is looked up in the mRootView field, not in the rootView parameter, so mRootView
        // has to be assigned first.
        mProductsSearchTextBox = (EditText) mRootView.findViewById(R.id.searchProductsTextBox);
        mProductsSearchTextBox.addTextChangedListener(mProductsSearchTextWatcher);

        /* Consume the ENTER key press. */
        mProductsSearchTextBox.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent keyEvent)
            {
                // Returns true only for ENTER key-down, which consumes that event; ENTER key-up
                // and every other key return false and go on to normal handling.
                return keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER;
            }
        });

        /* Toggle the cancel button and the search hint on focus changes. */
        mProductsSearchTextBox.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(final View view, final boolean hasFocus)
            {
                // Looked up on each focus change instead of being cached.
                final TextView cancelSearchButton = (TextView) mRootView.findViewById(R.id.cancelSearchButton);

                // Focus shows the cancel button and clears the hint so typing starts on an empty
                // box; losing focus hides the button and restores the hint from resources.
                if (hasFocus)
                {
                    cancelSearchButton.setVisibility(View.VISIBLE);
                    mProductsSearchTextBox.setHint("");
                }
                else
                {
                    cancelSearchButton.setVisibility(View.GONE);

                    final String searchBoxHintString = getResources().getString(R.string.products_search_box_hint);
                    mProductsSearchTextBox.setHint(searchBoxHintString);
                }
            }
        });

        // The watcher gets both the box and the adapter.
        mProductsSearchTextWatcher.setEditText(mProductsSearchTextBox);
    }

    /**
     * Initializes the ListView with the products list adapter.
     *
     * @param rootView
     *            The root of the Products List page.
     */
    private ListView initializeListView(final View rootView)
    {
        // Setting the adapter again on the same view is how the refresh-panel path rebinds it
        // after clearing the row list.
        final ListView productsListView = (ListView) rootView.findViewById(R.id.productsList);
        // The ListView is returned so the caller can attach the sliding panel's touch handling to
        // it.
        productsListView.setAdapter(mProductsListRowAdapter);
        return productsListView;
    }

    /**
     * Initializes sliding panel by associating the ListView with the sliding
     * panel ({@link android.widget.LinearLayout LinearLayout}) that houses the
     * product refresh progress bar and other related text views.
     *
     * @param rootView
     *            The root of the Products List page.
     * @param productsListView
     *            The ListView
     */
    private void initializeSlidingPanel(final View rootView, final ListView productsListView)
    {
        /* Reference the sliding panel container. */
        final LinearLayout slidingPanel = (LinearLayout) rootView.findViewById(R.id.slidingRefreshStatusPanel);
        // Both the maximum height and the notification threshold come from integer resources, not
        // from measured view sizes.
        final Resources resources = rootView.getResources();
        final int refreshRatePanelMaxHeight = resources.getInteger(R.integer.products_list_refresh_panel_max_height);

        final LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The width passed on is LayoutParams.MATCH_PARENT itself, not a measured pixel width.
        final int width = linearLayoutParams.width;

        /* Observe translations of ListView productsListView. */
        if (mSlidingPanelHeightUpdater == null)
        {
            // Built only on the first call for this fragment; later calls from
            // onProductsListRefreshPanelShown keep the first list view and panel and only
            // re-attach the touch listener.
            mSlidingPanelHeightUpdater = new ProductsSlidingPanelHeightUpdater(getActivity(), productsListView,
                    slidingPanel, width, refreshRatePanelMaxHeight);

            final int refreshPanelUpdateRate = resources
                    .getInteger(R.integer.products_list_refresh_panel_notification_threshold);
            mSlidingPanelHeightUpdater.setPanelHeightNotificationThreshold(refreshPanelUpdateRate);
        }

        // The updater works from touch events on the list, so pulling the list moves the refresh
        // panel.
        productsListView.setOnTouchListener(mSlidingPanelHeightUpdater);
    }

    /**
     * @return True, if connection is established to any data source. Else,
     *         false.
     */
    private boolean isConnectedToAnyDataSource()
    {
        // Despite the method name, only the GXP_XPLORER data source is checked.
        return OnSceneConnectionHelper.isConnected(getActivity().getApplicationContext(), DataSource.GXP_XPLORER);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // The field must be set before initializeEditText runs, since that method and its focus
        // listener read mRootView directly.
        mRootView = inflater.inflate(R.layout.fragment_products, container, false);

        /* List of all download/downloaded products. */
        mListOfProductRows = new ArrayList<>();

        // Each new view replaces the static list and adapter, so any earlier instance's rows are
        // dropped.
        mProductsListRowAdapter = new ProductsListRowAdapter(getActivity(), mListOfProductRows);
        // The adapter subscribes on its own and is unsubscribed separately in onDestroy.
        OnSceneSubscriptionHelper.subscribe(mProductsListRowAdapter);

        if (mProductsSearchTextWatcher != null)
        {
            mProductsSearchTextWatcher.setArrayAdapter(mProductsListRowAdapter);
        }

        // Order matters: the adapter must exist before the list view is bound to it, and before
        // the search box and watcher are bound in initializeEditText.
        final ListView productsListView = initializeListView(mRootView);
        initializeSlidingPanel(mRootView, productsListView);
        initializeEditText(mRootView);

        // Lets the adapter clear focus from the search box.
        mProductsListRowAdapter.setEditTextToClearFocus(mProductsSearchTextBox);

        // Read before any product arrives, so addProductsListRow can mark the restored selection.
        mProductSelectedForMap = extractSerializedProduct(savedInstanceState);

        // This subscription is released in onDestroy.
        OnSceneSubscriptionHelper.subscribe(this);

        // Must stay under the same condition as unregisterReceiver in onDestroy, because
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            final IntentFilter internetIntentFilter = new IntentFilter();
            internetIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(broadcast, internetIntentFilter);
        }

        final ProductInfoManager productInfoManager = ProductInfoManager
                .getInstance(getActivity().getApplicationContext());
        // Lets ProductInfoManager push product changes to this fragment through the receiveNew,
        // receiveModified and receiveDeletedProducts callbacks.
        productInfoManager.subscribe(this);

        return mRootView;
    }

    /**
     * Applies the current textFilter to the search box.
     */
    private void applyTextFilter()
    {
        if (mProductsSearchTextBox != null)
        {
            // Reads the current text and writes it back. setText fires the box's text-changed
            // listeners, including the ProductsSearchTextWatcher, so the search runs again against
            // rows that have just changed.
            mTextFilter = mProductsSearchTextBox.getText().toString();
            mProductsSearchTextBox.setText(mTextFilter);
            // Moves the cursor to the end, because setText otherwise leaves it at the start of the
            // box.
            mProductsSearchTextBox.setSelection(mProductsSearchTextBox.getText().length());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy()
    {
        // The steps below undo the subscriptions and receiver registration made in onCreateView.
        super.onDestroy();

        OnSceneSubscriptionHelper.unsubscribe(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // Relies on getActivity() still returning the activity at this point in onDestroy.
            getActivity().unregisterReceiver(broadcast);
        }

        OnSceneSubscriptionHelper.unsubscribe(mProductsListRowAdapter);

        final ProductInfoManager productInfoManager = ProductInfoManager
                .getInstance(getActivity().getApplicationContext());
        productInfoManager.unsubscribe(this);
        // Cleared only when this object is the stored instance, so a newer fragment that has
        // already resumed keeps its reference.
        if (mInstance == this) {
            mInstance = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onInternetConnectivityChanged(final boolean hasInternet)
    {
        // The search is cleared first, so rows added or removed below are shown unfiltered.
        clearProductSearchTextBox(null);

        if (hasInternet)
        {
            // With internet available, the helper's banner is still shown if the activity is not
            // yet ready to connect; otherwise the banner is hidden.
            if (!CoreUiActivityHelper.readyToConnect(getActivity()))
            {
                CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
            }
            else
            {
                mConnectionBanner.setVisibility(View.GONE);
            }

            final Context context = getActivity().getApplicationContext();
            OnSceneUserPreferences.getInstance(context);
            final ProductInfoManager productInfoManager = ProductInfoManager.getInstance(context);

            final DataSource dataSource = DataSource.GXP_XPLORER;
            final RemoteFileDAO remoteDAO = RemoteFileDAOFactory.accessRemoteService(context, dataSource);

            // Metadata is requested only when the remote DAO reports it is connected; otherwise
            // the existing rows stay as they are.
            if (remoteDAO.isConnected(dataSource))
            {
                final ProductLocation productLocation = ProductLocation.GXP_XPLORER;
                productInfoManager.requestProductMetadata(productLocation, this);
            }
        }
        else
        {
            // Going offline shows the offline banner and removes the DROPBOX and GXP_XPLORER rows.
            // Rows in local storage stay in the list.
            mConnectionBanner.setVisibility(View.VISIBLE);
            mConnectionBanner.setText(getString(R.string.banner_offline));

            mProductsListRowAdapter.removeRows(ProductLocation.DROPBOX);
            mProductsListRowAdapter.removeRows(ProductLocation.GXP_XPLORER);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProductDeletionComplete(final ProductInfo productInfo, final boolean allFilesDeleted)
    {
        // The adapter updates the deleted row first.
        mProductsListRowAdapter.onProductDeletionComplete(productInfo, allFilesDeleted);

        // Looks up the product by unique id. A record still in the database means the product
        // still exists remotely, so a row built from that record is put back.
        final ProductInfo productInfoFromDatabase = ProductMetadataAccessor
                .getProductInfo(getActivity().getApplication().getContentResolver(), productInfo.getUniqueId());

        if (productInfoFromDatabase != null)
        {
            productInfo.setProductIsDownloaded(false);
            productInfo.setProductLocation(ProductLocation.GXP_XPLORER);
            final ProductsListRow newRow = new ProductsListRow(productInfoFromDatabase);
            ProductsListRowModifier.insertRow(mProductsListRowAdapter, newRow);
        }

        // Passing null is allowed, because receive skips null; a remote record already in the list
        // is not added twice, because receive checks contains first.
        receive(productInfoFromDatabase);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProductDownloadComplete(final ProductInfo productInfo, final ProductInfo updatedProductInfo, final Exception exception, final boolean shouldDisplypopup)
    {
        // Re-enables panel pulling that onProductDownloadStarted disabled, whether or not the
        // download failed.
        enableSlidingPanelHeightUpdater(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProductDownloadStarted()
    {
        // Disables the updater, which also collapses the panel.
        enableSlidingPanelHeightUpdater(false);
    }

    @Override
    public void onProductDownloadStatusUpdate(final ProductDownloadStatus productDownloadStatus)
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProductsListRefreshPanelHidden()
    {
        // INTERNAL_STORAGE_FROM_GXP_XPLORER matches no case in
        // updateProductsList(ProductLocation), so only the first two calls do any work. The
        // INTERNAL_STORAGE case already clears that location's rows and reloads the local
        // products.
        updateProductsList(ProductLocation.GXP_XPLORER);
        updateProductsList(ProductLocation.INTERNAL_STORAGE);
        updateProductsList(ProductLocation.INTERNAL_STORAGE_FROM_GXP_XPLORER);
        // Passes the GXP_XPLORER connection state, so the refresh date appears only when a fresh
        // time is available.
        updateSlidingPanelDateValue(isConnectedToAnyDataSource());
    }

    @Override
    public void onProductsListDownloadCancelled()
    {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProductsListRefreshPanelShown()
    {
        // Clears the search and empties the shared row list while the panel is open; the
        // refresh-panel-hidden callback then reloads the rows.
        clearProductSearchTextBox(null);
        if (mListOfProductRows != null)
        {
            mListOfProductRows.clear();
        }

        // Rebinds the list to the adapter and re-attaches the panel's touch listener.
        final ListView productsListView = initializeListView(mRootView);

        initializeSlidingPanel(mRootView, productsListView);

        // Connected: show the spinner. Not connected: show the not-connected message instead.
        // Exactly one of the two is visible.
        if (isConnectedToAnyDataSource())
        {
            final ProgressBar progressBarRefresh = (ProgressBar) mRootView.findViewById(R.id.refreshListProgressBar);
            progressBarRefresh.setVisibility(View.VISIBLE);

            final TextView textViewNoConnection = (TextView) mRootView
                    .findViewById(R.id.refreshListNotificationNotConnected);
            textViewNoConnection.setVisibility(View.GONE);
        }
        else
        {
            final ProgressBar progressBarRefresh = (ProgressBar) mRootView.findViewById(R.id.refreshListProgressBar);
            progressBarRefresh.setVisibility(View.GONE);

            final TextView textViewNoConnection = (TextView) mRootView
                    .findViewById(R.id.refreshListNotificationNotConnected);
            textViewNoConnection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Set before the early return below, so getInstance returns this fragment even when the
        // activity check fails.
        mInstance = this;
        /* Display the connection banner. */
        mConnectionBanner = (TextView) mRootView.findViewById(R.id.id_products_connection_banner);
        final ConnectionBannerOnClickListener listener = new ConnectionBannerOnClickListener(getActivity());
        mConnectionBanner.setOnClickListener(listener);
        // The banner is refreshed on every resume, because connection state can change while the
        // fragment is paused.
        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());

        if (mProductsSearchTextBox != null)
        {
            mProductsSearchTextBox.clearFocus();
        }

        // Stops before any list loading when OnSceneActivityHelper reports the activity cannot be
        // used.
        if (!OnSceneActivityHelper.isActivityAccessible(this))
        {
            return;
        }

        // Requests remote metadata, or removes remote rows if not connected.
        updateProductsList();

        final Context context = getActivity().getApplicationContext();

        try
        {
            // Throws SocketException when there is no internet; the GXP_XPLORER rows are then
            // removed and the resume logic is skipped.
            HTTPSHelper.validateInternetConnectivity(context);
            resumeProductsList(DataSource.GXP_XPLORER);
        }
        catch (final SocketException exception)
        {
            mProductsListRowAdapter.removeRows(ProductLocation.GXP_XPLORER);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // Nothing is saved when there is no adapter or no selection, and extractSerializedProduct
        // then restores null.
        if (mProductsListRowAdapter != null)
        {
            final ProductInfo productSelectedForMap = mProductsListRowAdapter.getProductSelectedForMap();

            if (productSelectedForMap != null)
            {
                outState.putSerializable(KEY_PRODUCT_SELECTED_FOR_MAP, productSelectedForMap);
            }

        }

        // The product is stored before super, and it is read back in onCreateView.
        super.onSaveInstanceState(outState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart()
    {
        // Adds nothing beyond the base implementation.
        super.onStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onXplorerConnected()
    {
        // A new connection updates the banner and then requests the GXP_XPLORER product metadata.
        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());

        updateProductsList(ProductLocation.GXP_XPLORER);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onXplorerDisconnected()
    {
        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());

        final ProductLocation gxpXplorerProductLocation = ProductLocation.GXP_XPLORER;
        // Only remote rows go away on disconnect; local rows remain.
        mProductsListRowAdapter.removeRows(gxpXplorerProductLocation);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onXplorerConnectionException(final Exception exception)
    {
        // Only the banner changes; the rows stay until a disconnect or a connectivity change
        // removes them.
        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onXplorerConnectionInfoChanged(final ConnectionInfo connectionInfo)
    {

        // Changed connection details make the current remote rows stale, so they are removed; they
        // come back on the next metadata request.
        mProductsListRowAdapter.removeRows(ProductLocation.GXP_XPLORER);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onXplorerProductMetadataReceived(final int productCount)
    {
        final ProductLocation gxpXplorerProductLocation = ProductLocation.GXP_XPLORER;
        // Goes through the same connectivity checks as the other update paths.
        updateProductsList(gxpXplorerProductLocation);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void receive(final ProductInfo productInfo)
    {
        // No rows are added while the refresh panel is open; products arriving then are dropped,
        // not queued.
        if (!mSlidingPanelHeightUpdater.isPanelVisible())
        {
            if (productInfo != null)
            {
                if (productInfo.inLocalStorage())
                {
                    // A local product replaces its old row: the existing row is removed and a new
                    // row is added, so repeated delivery leaves one row with the newest info.
                    mProductsListRowAdapter.removeRow(mListOfProductRows, productInfo);
                    addProductsListRow(productInfo);
                }
                else
                {
                    final Context context = getActivity().getApplicationContext();
                    final DataSource dataSource = productInfo.getDataSource();

                    // Remote products are added only while their own data source is connected.
                    if (OnSceneConnectionHelper.isConnected(context, dataSource))
                    {

                        // Products that need a unique id but lack one are logged and left out of
                        // the list.
                        if (productInfo.isUniqueIdRequiredAndMissing())
                        {
                            final String dataSourceName = productInfo.getProductLocation().name();

                            final String fileName = productInfo.getFileName();
                            final String warningMessage = "Product in " + dataSourceName + " has no dataset id: "
                                    + fileName;
                            Log.w(LOG_TAG, warningMessage);
                        }
                        else
                        {
                            // Remote products are added only once. If the same product arrives
                            // twice, the contains check stops the second add.
                            final boolean contained = mProductsListRowAdapter.contains(mListOfProductRows, productInfo);
                            if (!contained)
                            {
                                addProductsListRow(productInfo);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void receive(final Set<ProductInfo> productInfos)
    {

        // beginSection and endSection must run on the same thread and in pairs; no return sits
        // between them.
        Trace.beginSection("receive products");
        /* Add products only while the refresh panel is not displayed. */

        if (!mSlidingPanelHeightUpdater.isPanelVisible())
        {
            if (productInfos != null)
            {
                boolean shouldProceed = !productInfos.isEmpty();

                if (shouldProceed)
                {
                    final Context context = getActivity().getApplicationContext();

                    // The whole set is accepted or skipped based on the first element from the
                    // iterator. Each element is still checked individually by
                    // receive(ProductInfo).
                    final ProductInfo productInfoFromIterator = productInfos.iterator().next();
                    final DataSource dataSource = productInfoFromIterator.getDataSource();

                    shouldProceed = productInfoFromIterator.inLocalStorage()
                            || OnSceneConnectionHelper.isConnected(context, dataSource);

                    if (shouldProceed)
                    {
                        for (final ProductInfo productInfo : productInfos)
                        {
                            receive(productInfo);
                        }

                        // Records and shows the refresh time, because new data was accepted.
                        updateSlidingPanelDateValue(true);
                    }
                }
            }
        }

        // Sorting and re-filtering also run when the panel is visible or the set was empty or
        // null, so the displayed order and filter are applied again on every call.
        if (mProductsListRowAdapter != null)
        {
            mProductsListRowAdapter.sortProducts(SortButton.DEFAULT_SORT_TYPE);
        }
        // Re-applies the search text after sorting, so filtering works on the new row order.
        applyTextFilter();
        Trace.endSection();
    }

    public void selectProductOnMap(final ProductInfo productInfo)
    {
        // Passes the selection to the adapter, which onSaveInstanceState later reads back with
        // getProductSelectedForMap.
        mProductsListRowAdapter.selectProductForMap(productInfo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void receiveNew(final List<ProductInfo> products)
    {
        // A null or empty list changes nothing. Rows are added without a duplicate check, then the
        // adapter is notified and sorted once for the whole batch.
        if (products != null && !products.isEmpty())
        {
            for (final ProductInfo productInfo : products)
            {
                addProductsListRow(productInfo);
            }

            mProductsListRowAdapter.notifyDataSetChanged();
            mProductsListRowAdapter.sortProducts(SortButton.DEFAULT_SORT_TYPE);
        }
    }

    @Override
    public void receiveDeleted(final List<String> products)
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void receiveModified(final List<ProductInfo> products)
    {
        // Builds a replacement row for each modified product; products must not be null here.
        final List<ProductsListRow> productRowsToDelete = new ArrayList<>();

        for (final ProductInfo productInfo : products)
        {
            productRowsToDelete.add(new ProductsListRow(productInfo));
        }

        if (mListOfProductRows != null)
        {
            // Relies on ProductsListRow equality to find and drop the old rows for these products
            // before the new rows are appended.
            mListOfProductRows.removeAll(productRowsToDelete);
        }

        mListOfProductRows.addAll(productRowsToDelete);
        mProductsListRowAdapter.notifyDataSetChanged();
        // Sorting after the append moves the replaced rows back into their sort position.
        mProductsListRowAdapter.sortProducts(SortButton.DEFAULT_SORT_TYPE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void receiveDeletedProducts(final List<ProductInfo> products)
    {
        final List<ProductsListRow> productRowsToDelete = new ArrayList<>();

        // Null or empty input leaves the list untouched. Otherwise rows built from the products
        // are handed to the adapter, which matches and removes them.
        if (products != null && !products.isEmpty())
        {
            for (final ProductInfo productInfo : products)
            {
                productRowsToDelete.add(new ProductsListRow(productInfo));
            }

            mProductsListRowAdapter.removeRows(productRowsToDelete);
            mProductsListRowAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Calls updateProductsList() for the local product location and attempts to
     * connect to the remote data source.
     *
     * @param dataSource
     *            The remote data source.
     */
    private void resumeProductsList(final DataSource dataSource)
    {
        // Maps the remote data source to the local location its cached products use; that location
        // is checked for existing rows below.
        final ProductLocation productLocation = ProductLocation.getLocalProductLocation(dataSource);
        final Context context = getActivity().getApplicationContext();
        final RemoteFileDAO remoteDAO = RemoteFileDAOFactory.accessRemoteService(context, dataSource);
        // Later branches append to this prefix, for example "On Fragment resume, RemoteFileDAO
        // needs to connect to GXP_XPLORER".
        String resumeMessage = "On Fragment resume, ";

        // With no DAO for the source, a warning is logged and nothing is loaded.
        if (remoteDAO == null)
        {
            resumeMessage = "On Fragment resume, cannot connect to " + dataSource.name();
            Log.w(LOG_TAG, resumeMessage);
            return;
        }

        switch (remoteDAO.getConnectionStatus(dataSource))
        {
        // When connected, cached local rows are loaded only if the list has none for that
        // location. Fresh metadata is then requested in every case.
        case CONNECTED:

            /* Load cached products for UI. */
            if (mProductsListRowAdapter.getCount(productLocation) == 0)
            {
                resumeMessage += RemoteFileDAO.class.getSimpleName();
                resumeMessage += " is connected to " + dataSource.name();
                resumeMessage += " but needs to request products";
                Log.i(LOG_TAG, resumeMessage);

                updateProductsList(productLocation);
            }

            /* Re-associate remote DAO with persister. */
            final ProductMetadataPersister persister = new ProductMetadataPersister(context);
            // The persister also forwards results to ProductInfoManager, so its subscribers,
            // including this fragment, receive them.
            persister.setSecondaryReceiver(ProductInfoManager.getInstance(context));

            remoteDAO.requestProductMetadata(persister);

            break;
        // When not connected, a connection attempt starts. Products then arrive through
        // onXplorerConnected and the metadata callbacks, not through this method.
        case NOT_CONNECTED:

            resumeMessage += RemoteFileDAO.class.getSimpleName();
            resumeMessage += " needs to connect to " + dataSource.name();
            Log.i(LOG_TAG, resumeMessage);

            remoteDAO.connect(dataSource);

            break;
        // Other connection states are left to the connection event callbacks.
        default:

            break;
        }
    }

    /**
     * Requests product metadata if connected to GxP Xplorer; otherwise removes
     * the remote rows.
     */
    private void updateProductsList()
    {
        // Same guard as the per-location overload: no requests while the refresh panel is open.
        if (mSlidingPanelHeightUpdater.isPanelVisible())
        {
            return;
        }

        final Context context = getActivity().getApplicationContext();
        final ProductInfoManager productInfoManager = ProductInfoManager.getInstance(context);

        try
        {
            // Throws SocketException without internet; the catch then removes rows from both
            // remote locations.
            HTTPSHelper.validateInternetConnectivity(context);

            final DataSource dataSource = DataSource.GXP_XPLORER;
            final RemoteFileDAO remoteDAO = RemoteFileDAOFactory.accessRemoteService(context, dataSource);

            if (remoteDAO.isConnected(dataSource))
            {
                // Requests metadata with no location argument, unlike the per-location overload,
                // and names this fragment as the receiver.
                productInfoManager.requestProductMetadata(this);
            }
            else
            {
                // Connected to the internet but not to the remote service: only the GXP_XPLORER
                // rows are removed.
                mProductsListRowAdapter.removeRows(ProductLocation.GXP_XPLORER);
            }
        }
        catch (final SocketException exception)
        {
            mProductsListRowAdapter.removeRows(ProductLocation.DROPBOX);
            mProductsListRowAdapter.removeRows(ProductLocation.GXP_XPLORER);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateProductsList(final ProductLocation productLocation)
    {
        // Every refresh path passes through this guard, so nothing loads until the panel is
        // hidden; onProductsListRefreshPanelHidden then calls this method again.
        if (mSlidingPanelHeightUpdater.isPanelVisible())
        {
            return;
        }

        final Context context = getActivity().getApplicationContext();
        final ProductInfoManager productInfoManager = ProductInfoManager.getInstance(context);

        switch (productLocation)
        {
        case GXP_XPLORER:

            try
            {
                HTTPSHelper.validateInternetConnectivity(context);

                // Here the check goes through OnSceneConnectionHelper for the data source mapped
                // from the location, not through the DAO directly.
                final DataSource dataSource = DataSource.getDataSource(productLocation);

                if (OnSceneConnectionHelper.isConnected(context, dataSource))
                {
                    productInfoManager.requestProductMetadata(productLocation, this);
                }
                else
                {
                    // Internet is up but the source is not connected, so only this location's rows
                    // are removed.
                    mProductsListRowAdapter.removeRows(productLocation);
                }
            }
            catch (final SocketException exception)
            {
                mProductsListRowAdapter.removeRows(ProductLocation.DROPBOX);
                mProductsListRowAdapter.removeRows(ProductLocation.GXP_XPLORER);
            }

            break;
        case INTERNAL_STORAGE:
        case INTERNAL_STORAGE_FROM_DROPBOX:

            // Either local location clears the rows of all three local locations before reloading,
            // so stale local rows cannot remain next to the reloaded ones.
            mProductsListRowAdapter.removeRows(ProductLocation.INTERNAL_STORAGE);
            mProductsListRowAdapter.removeRows(ProductLocation.INTERNAL_STORAGE_FROM_DROPBOX);
            mProductsListRowAdapter.removeRows(ProductLocation.INTERNAL_STORAGE_FROM_GXP_XPLORER);
            // The local products are then loaded again, with this fragment as the receiver.
            productInfoManager.getLocalProducts(this);

            break;
        // Remote locations other than GXP_XPLORER, and INTERNAL_STORAGE_FROM_GXP_XPLORER, fall
        // through here and do nothing.
        default:

            break;
        }
    }

    /**
     * Updates the sliding panel date value and correlating internal date
     * representation, according to the state of the page and whether or not it
     * has established connection to a data source.
     * 
     * @param hasConnection
     *            True, if connection to a data source is established. Else,
     *            false.
     */
    private void updateSlidingPanelDateValue(final boolean hasConnection)
    {
        final TextView dateValue = (TextView) mRootView.findViewById(R.id.refreshListProgressTextDate);
        // Zero means there is no time to show; the date text is then left as it is.
        long lastUpdateTime = 0;

        AssetsPropertiesAccessor accessor;
        // When the activity implements AssetsPropertiesAccessor, the previously stored timestamp
        // is shown and the current time is stored for next time. The date shown is therefore the
        // previous refresh, and a first refresh shows nothing if the stored value is 0 or less.
        if (getActivity() instanceof AssetsPropertiesAccessor)
        {
            accessor = (AssetsPropertiesAccessor) getActivity();
            lastUpdateTime = accessor.getProductsListLastRefreshTimestamp();
            accessor.storeProductsListLastRefreshTimestamp(System.currentTimeMillis());
        }
        else
        {
            /*
             * Assign current time if it has just connected to a data source.
             */
            if (hasConnection)
            {
                // Without an accessor, the current time is shown, but only when a connection
                // exists.
                lastUpdateTime = System.currentTimeMillis();
            }
        }

        if (lastUpdateTime > 0)
        {
            final Date newValue = new Date(lastUpdateTime);

            // The pattern comes from a string resource, and SimpleDateFormat uses the default
            // locale.
            if (mDateFormatter == null)
            {
                final String dateFormatString = getResources().getString(R.string.products_refresh_date_format);
                mDateFormatter = new SimpleDateFormat(dateFormatString);
            }

            // Formats the timestamp with the resource pattern; the view must exist in mRootView.
            dateValue.setText(mDateFormatter.format(newValue));
        }
    }
}
