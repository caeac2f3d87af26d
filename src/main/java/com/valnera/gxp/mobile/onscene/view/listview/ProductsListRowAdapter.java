package com.valnera.gxp.mobile.onscene.view.listview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadRequester;
import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadStatus;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiDownloadEventListener;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.coreui.model.products.ProductLocation;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.localfiles.ProductDeletionRequester;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneEventType;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneProductEventListener;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneProductsListEventListener;
import com.valnera.gxp.mobile.onscene.controller.remotefiles.OnSceneDownloadManager;
import com.valnera.gxp.mobile.onscene.dataaccess.products.ProductInfoManager;
import com.valnera.gxp.mobile.onscene.view.enumeration.SortType;
import com.valnera.gxp.mobile.onscene.view.fragment.ProductsFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.ViewHelper;
import com.valnera.gxp.mobile.onscene.view.listener.ProductTextOnClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adapter for products ListView.
 *
 */
public class ProductsListRowAdapter extends ArrayAdapter<ProductsListRow>
        implements CoreUiDownloadEventListener, OnSceneProductEventListener, OnSceneProductsListEventListener {

    /**
     * Class name for logging.
     */
    private static final String LOG_TAG = ProductsListRowAdapter.class.getSimpleName();

    /**
     * Activity for this ListView.
     */
    private Activity mActivity;

    /**
     * EditText this ListView may need to clear focus on.
     */
    private EditText mEditTextToClearFocus;

    /**
     * Current sort type for this ListView.
     */
    private SortType mSortType;

    /**
     * Check mark bitmap tinted for downloaded products.
     */
    public Bitmap downloadedImageIcon;

    /**
     * Rows hidden for filtering the ListView.
     */
    private List<ProductsListRow> mHiddenRows;

    /**
     * ViewGroups added to the ListView.
     */
    private Map<ProductsListRow, ViewGroup> mProductViewGroups;

    /**
     * The product selected for dropping a pin on the map.
     */
    private ProductInfo mProductSelectedForMap;

    /**
     * Constructor.
     *
     * @param activity    Activity for the ListView
     * @param productList list containing ProductListRow objects matching ListView rows
     */
    public ProductsListRowAdapter(final Activity activity, final List<ProductsListRow> productList) {
        // The adapter works on the given list itself, so rows added or removed through the adapter
        // also change the caller's list.
        super(activity, R.layout.list_row_products, productList);

        this.mActivity = activity;
        // Rows hidden by a search are kept here, outside the adapter, so getCount() and getItem()
        // only ever see the visible rows.
        mHiddenRows = new ArrayList<>();
        // Filled in getView(), so only rows currently bound to a row view have an entry
        // here.
        mProductViewGroups = new HashMap<>();

        Bitmap mutableBitmap;
        Paint paint = new Paint();
        Bitmap originalImage = BitmapFactory
                .decodeResource(mActivity.getResources(), R.drawable.ic_check_black_36dp);

        // this creates a mutable bitmap which may be overlaid with colour filters
        mutableBitmap = originalImage.copy(originalImage.getConfig(), true);
        mutableBitmap.isMutable();

        // A Canvas can only draw into a mutable bitmap, which is why the decoded resource is
        // copied first.
        Canvas canvas = new Canvas(mutableBitmap);
        canvas.drawBitmap(mutableBitmap, 0, 0, paint);
        // SRC_ATOP keeps the icon's own alpha, so only the opaque check mark takes the colour and
        // the transparent background stays transparent.
        canvas.drawColor(mActivity.getResources().getColor(R.color.christi), PorterDuff.Mode.SRC_ATOP);

        // One shared bitmap is used for every downloaded row in initializeImageViews().
        downloadedImageIcon = mutableBitmap;
    }

    /**
     * Notification handler for cancelling product download.
     */
    public void cancelDownloadProduct() {
        // Only sends the cancel broadcast; no adapter state is changed here.
        notifyCancelDownloadProduct();
    }

    /**
     * Test equality of a list of ProductListRow elements with a ProductInfo element.
     *
     * @param productsListRows list of ProductsListRow objects to be tested
     * @param productInfo      ProductInfo object to be compared with objects in the productsListRows list
     * @return true if any objects in the supplied objects list match the supplied object
     */
    public boolean contains(final List<ProductsListRow> productsListRows, final ProductInfo productInfo) {
        Set<ProductsListRow> rows = ProductInfoManager.findByUniqueIdFuzzyMatch(productsListRows, productInfo);

        // The match may return null as well as an empty set; both count as not found.
        return rows != null && rows.size() > 0;
    }

    /**
     * Enable or disable row input controls.
     *
     * @param showInput if true, enable row input controls, otherwise disable row input controls.
     */
    public void enableRowInputControls(final boolean showInput) {
        // Only rows whose view was recorded by getView() are reached; rows never displayed are not
        // touched.
        for (ProductsListRow productsListRow : mProductViewGroups.keySet()) {
            ViewGroup viewGroup = mProductViewGroups.get(productsListRow);

            ViewHelper.enableOrDisableView(mActivity, viewGroup, !showInput, showInput);
        }
    }

    /**
     * Find number of items of the specified ProductLocation type in this ProductsListRowAdapter.
     *
     * @param productLocation ProductLocation for which to count items
     * @return the number of items of the specified ProductLocation type are present in the list
     */
    public int getCount(final ProductLocation productLocation) {
        int count = 0;

        // Counts visible rows only; rows hidden by the current search are not included.
        for (int i = 0; i < getCount(); i++) {
            ProductsListRow item = getItem(i);

            if (item.productLocation == productLocation) {
                count++;
            }
        }

        return count;
    }

    /**
     * Find rows containing the specified text we need to hide.
     *
     * @param searchText String containing the search text to extract from the rows
     * @param rows       ListView containing the rows to search in
     * @return a list of rows containing the specified text in the file name
     */
    private static List<ProductsListRow> findRowsToHide(final String searchText, final ArrayAdapter<ProductsListRow>
            rows) {
        List<ProductsListRow> hiddenRows = new ArrayList<>();

        for (int i = 0; i < rows.getCount(); i++) {
            ProductsListRow row = rows.getItem(i);

            // The search text must already be lower case, as only the file name is lowered here. A
            // row with no product or file name is never hidden, so it stays visible for every
            // search.
            if (row != null && row.product != null && row.product.getFileName() != null
                    && !row.product.getFileName().toLowerCase().contains(searchText)) {
                hiddenRows.add(row);
            }
        }

        return hiddenRows;
    }

    /**
     * Find rows containing the specified text we need to unhide.
     *
     * @param searchText String containing the search text to extract from the rows
     * @param rows       previously hidden rows
     * @return a list of rows containing the specified text in the file name
     */
    private static List<ProductsListRow> findRowsToUnHide(final String searchText, final List<ProductsListRow> rows) {
        List<ProductsListRow> unHiddenRows = new ArrayList<>();

        for (ProductsListRow row : rows) {
            // Same match as findRowsToHide() but inverted, so a row hidden in one pass is unhidden
            // only once its lower-cased file name contains the text again.
            if (row != null && row.product != null && row.product.getFileName() != null
                    && row.product.getFileName().toLowerCase().contains(searchText)) {
                unHiddenRows.add(row);
            }
        }

        return unHiddenRows;
    }

    /**
     * Get list of rows currently hidden by filtering.
     *
     * @return List containing the currently hidden rows.
     */
    protected List<ProductsListRow> getHiddenRows() {
        // Returns the live list, so changes made by a caller alter what the adapter will later
        // restore.
        return mHiddenRows;
    }

    /**
     * Get product selected for creating a map.
     *
     * @return selected product
     */
    public ProductInfo getProductSelectedForMap() {
        return mProductSelectedForMap;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View rowView = convertView;

        /*
         * Reuse an existing view if possible.
         */
        if (rowView == null) {
            // Call findViewById() only once when you construct the view and only the first time ListView generates
            // the view. Then store the sub-views as labels and cache it in the layout's tag attribute. Each time
            // ListView uses the layout, you just pick out its tagged information instead of hitting the CPU
            // constantly to set the image and text for every view.

            // inflate the layout list_row_products.xml
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.list_row_products, null);

            // rather than call findViewById for every view every time we want a row just once
            // cache the labels for every row view and store them in the layout tag attribute
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.fileNameView = (TextView) rowView.findViewById(R.id.productFileName);
            viewHolder.buttonFileAction = (ImageButton) rowView.findViewById(R.id.buttonFileAction);
            viewHolder.fileDocumentImage = (ImageView) rowView.findViewById(R.id.fileDocumentImage);
            viewHolder.productFileName = (TextView) rowView.findViewById(R.id.productFileName);
            viewHolder.productFileMetadata = (TextView) rowView.findViewById(R.id.productFileMetadata);

            if (rowView != null) {
                rowView.setTag(viewHolder);
            }
        }

        // final sanity check
        if (rowView == null) {
            Log.e(LOG_TAG, "Failed to inflate view with id R.layout." + "list_row_products");
        } else {
            OnSceneDownloadManager downloadManager =
                    OnSceneDownloadManager.getInstance(mActivity.getApplicationContext());

            // Read once per row so that the buttons, images and text of a row all agree on the
            // same state.
            boolean isDownloadRequestOutstanding = downloadManager.isProductDownloadRequestOutstanding();

            // get the required labels
            ViewHolder viewHolder = (ViewHolder) rowView.getTag();

            initializeImageButtons(position, viewHolder, isDownloadRequestOutstanding);

            initializeImageViews(position, viewHolder, isDownloadRequestOutstanding);

            initializeTextViews(position, viewHolder, isDownloadRequestOutstanding);

            if (rowView instanceof ViewGroup) {
                ProductsListRow rowViewGroup = getItem(position);

                // Records the view now showing this row so that enableRowInputControls() and the
                // colour filter methods can reach it later. A recycled view drops its earlier row.
                mProductViewGroups.values().remove(rowView);
                mProductViewGroups.put(rowViewGroup, (ViewGroup) rowView);
            } else {
                Log.e(LOG_TAG, "Expected ViewGroup not " + rowView.getClass().getSimpleName());
            }
        }

        return rowView;
    }

    /**
     * Initialize the action buttons for the specified row.
     *
     * @param position                        position index of the row to be initialized
     * @param viewHolder                      holds the image button view to be initialized
     * @param isDownloadRequestOutstanding    true if download request is outstanding
     */
    private void initializeImageButtons(final int position,
                                        final ViewHolder viewHolder,
                                        final boolean isDownloadRequestOutstanding) {

        final ProductsListRow row = getItem(position);

        if (row == null) {
            String logMessage = "Failed to find " + ProductsListRow.class.getSimpleName()
                    + " for position " + position;

            Log.e(LOG_TAG, logMessage);
        } else {
            // While any download is outstanding, every row's button is disabled, not just the row
            // being downloaded.
            if (isDownloadRequestOutstanding) {
                viewHolder.buttonFileAction.setEnabled(false);
                viewHolder.buttonFileAction.setColorFilter(
                        mActivity.getResources().getColor(R.color.icon_filter_for_inactive_capability),
                        PorterDuff.Mode.MULTIPLY);
            } else {
                viewHolder.buttonFileAction.setEnabled(true);
                viewHolder.buttonFileAction.setColorFilter(null);
            }

            // Rows already in internal storage get a delete action; rows at a remote location get
            // a download action.
            switch (row.productLocation) {
                case INTERNAL_STORAGE:
                case INTERNAL_STORAGE_FROM_DROPBOX:
                case INTERNAL_STORAGE_FROM_GXP_XPLORER:
                    viewHolder.buttonFileAction.setImageResource(R.drawable.ic_delete_black_36dp);

                    // The listener is set again on every bind because recycled views would
                    // otherwise keep the listener of an earlier row.
                    viewHolder.buttonFileAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            OnSceneActivityHelper.hideSoftKeyboard(mActivity);

                            if (mActivity instanceof ProductDeletionRequester) {
                                ProductDeletionRequester deletionRequester = (ProductDeletionRequester) mActivity;

                                // This only asks for confirmation; the row is removed later in
                                // onProductDeletionComplete() if the deletion succeeds.
                                deletionRequester.confirmProductDeletionRequest(row.buildProductInfo());
                            } else {
                                String warnMessage = mActivity.getClass().getSimpleName() + " is not a "
                                        + ProductDeletionRequester.class.getSimpleName();

                                Log.e(LOG_TAG, warnMessage);
                            }

                            /*
                             * If the EditText box has focus when the onClick executes it may need clearing.
                             */
                            if (mEditTextToClearFocus != null) {
                                mEditTextToClearFocus.clearFocus();
                            }
                        }
                    });
                    break;
                case DROPBOX:
                case GXP_XPLORER:
                    viewHolder.buttonFileAction.setImageResource(R.drawable.ic_file_download_black_36dp);

                    viewHolder.buttonFileAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            OnSceneActivityHelper.hideSoftKeyboard(mActivity);

                            if (mActivity instanceof ProductDownloadRequester) {
                                ProductInfo productInfo = row.buildProductInfo();

                                // Any failure while starting the download is logged and swallowed,
                                // so the click never throws and the focus is still cleared below.
                                try {
                                    ProductDownloadRequester downloadRequester = (ProductDownloadRequester) mActivity;

                                    ProductsFragment productsFragment = ProductsFragment.getInstance();

                                    // Turned off before the download request is made.
                                    productsFragment.enableSlidingPanelHeightUpdater(false);

                                    downloadRequester
                                            .downloadProduct(productsFragment, productInfo, false);
                                } catch (Exception exception) {
                                    Log.e(LOG_TAG, "Error downloading product: " + exception.toString());
                                }

                            } else {
                                String warnMessage = mActivity.getClass().getSimpleName() + " is not a "
                                        + ProductDownloadRequester.class.getSimpleName();

                                Log.e(LOG_TAG, warnMessage);
                            }

                            /*
                             * If the EditText box has focus when the onClick executes it may need clearing.
                             */
                            if (mEditTextToClearFocus != null) {
                                mEditTextToClearFocus.clearFocus();
                            }
                        }
                    });
                    break;
                default:
                    // Rows with any other location only log an error; no icon or listener is set
                    // for them.
                    String errorMessage = "ImageButtons not initialized for row with "
                            + ProductLocation.class.getSimpleName()
                            + "."
                            +
                            row.productLocation;
                    Log.e(LOG_TAG, errorMessage);
                    break;
            }
        }

    }

    /**
     * Initialize the document image view for the specified row.
     *
     * @param position                        position index of the row to be initialized
     * @param viewHolder                      holds the image view to be initialized
     * @param isDownloadRequestOutstanding    true if download request is outstanding
     */
    private void initializeImageViews(final int position,
                                      final ViewHolder viewHolder,
                                      final boolean isDownloadRequestOutstanding) {

        // Only INTERNAL_STORAGE and INTERNAL_STORAGE_FROM_GXP_XPLORER rows show the tinted check
        // mark; every other location, including INTERNAL_STORAGE_FROM_DROPBOX, shows the document
        // icon.
        if (!(getItem(position).productLocation == ProductLocation.INTERNAL_STORAGE)
                && !(getItem(position).productLocation == ProductLocation.INTERNAL_STORAGE_FROM_GXP_XPLORER)) {
            viewHolder.fileDocumentImage.setImageResource(R.drawable.ic_description_black_36dp);
        } else {
            viewHolder.fileDocumentImage.setImageBitmap(downloadedImageIcon);
        }

        if (isDownloadRequestOutstanding) {
            viewHolder.fileDocumentImage.setEnabled(false);
            viewHolder.fileDocumentImage.setColorFilter(
                    mActivity.getResources().getColor(R.color.icon_filter_for_inactive_capability),
                    PorterDuff.Mode.MULTIPLY);
        } else {
            viewHolder.fileDocumentImage.setEnabled(true);
            viewHolder.fileDocumentImage.setColorFilter(null);
        }
    }


    /**
     * Initialize the text views for the specified row.
     *
     * @param position                        position index of the row to be initialized
     * @param viewHolder                      holds the text views to be initialized
     * @param isDownloadRequestOutstanding    true if download request is outstanding
     */
    private void initializeTextViews(final int position,
                                     final ViewHolder viewHolder,
                                     final boolean isDownloadRequestOutstanding) {
        ProductsListRow row = getItem(position);
        // The product info is stored as the tag of both text views so the shared click listener
        // can tell which product was tapped. The row view's own tag holds the ViewHolder.
        ProductInfo productInfo = row.buildProductInfo();

        viewHolder.fileNameView.setText(row.filename);
        viewHolder.productFileMetadata.setText(row.fileMetadata);

        // A new listener per bind picks up whichever EditText is current at that time.
        ProductTextOnClickListener productTextOnClickListener = new ProductTextOnClickListener(mActivity);
        productTextOnClickListener.setEditTextToClearFocus(mEditTextToClearFocus);

        viewHolder.fileNameView.setOnClickListener(productTextOnClickListener);
        viewHolder.productFileMetadata.setOnClickListener(productTextOnClickListener);
        viewHolder.fileNameView.setTag(productInfo);
        viewHolder.productFileMetadata.setTag(productInfo);

        int textColorIndex;

        if (isDownloadRequestOutstanding) {
            textColorIndex = R.color.icon_filter_for_inactive_capability;
        } else {
            textColorIndex = R.color.text_default_color;
        }

        // Resolved from the resource id each time, so the text matches the state read in
        // getView().
        int textColor = mActivity.getResources().getColor(textColorIndex);

        viewHolder.fileNameView.setTextColor(textColor);
        viewHolder.productFileMetadata.setTextColor(textColor);

        viewHolder.fileNameView.setEnabled(!isDownloadRequestOutstanding);
        viewHolder.productFileMetadata.setEnabled(!isDownloadRequestOutstanding);
    }

    /**
     * Notification handler for cancelling product download.
     */
    public void notifyCancelDownloadProduct() {
        Intent downloadIntent = new Intent();
        // Receivers must register for this same enum name as the action string.
        downloadIntent.setAction(OnSceneEventType.PRODUCTS_LIST_CANCEL_DOWNLOAD.name());

        // A local broadcast is delivered only within this app's process.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mActivity);

        localBroadcastManager.sendBroadcast(downloadIntent);
    }

    @Override
    public void onProductDeletionComplete(final ProductInfo productInfo, final boolean deleted) {
        if (deleted) {
            // Removes only the first visible row that matches; hidden rows are not searched here.
            ProductsListRowModifier.removeRow(this, productInfo);

            // Also drops the row's recorded view, so the row is not reached again until it is
            // redrawn.
            removeColorFilter(productInfo);
        }
    }

    @Override
    public void onProductDownloadComplete(final ProductInfo productIdentifier,
                                          final ProductInfo productInfo,
                                          final Exception exception,
                                          final boolean clearFocus) {
        // With no product info, the list is left unchanged and only the input controls are
        // re-enabled.
        if (productInfo != null) {
            if (OnSceneActivityHelper.isFileProduct(productInfo)) {
                enableRowInputControls(true);
                return;
            }

            // The old row is found by the identifier, hidden rows included, before the row for the
            // downloaded product is inserted.
            removeRow(productIdentifier);

            // this method does not prevent adding a duplicate
            ProductsListRowModifier.insertRowForDownloadedProduct(this, mActivity, productInfo);

            if (mActivity != null) {
                productInfo.setProductIsDownloaded(true);

                ProductInfoManager productInfoManager =
                        ProductInfoManager.getInstance(mActivity.getApplicationContext());

                // The old identifier is removed before the updated info is added.
                productInfoManager.removeProduct(productIdentifier);

                productInfoManager.addProduct(productInfo);
            }
        }

        // Runs whether or not the download succeeded; the exception is not inspected.
        enableRowInputControls(true);
    }

    @Override
    public void onProductDownloadStarted() {
        // Input is disabled on every recorded row for the length of the download.
        enableRowInputControls(false);
    }

    @Override
    public void onProductDownloadStatusUpdate(final ProductDownloadStatus status) {
        // implement for interface
    }

    @Override
    public void onProductsListDownloadCancelled() {
        enableRowInputControls(true);
    }

    @Override
    public void onProductsListRefreshPanelHidden() {
        // implement for interface
    }

    @Override
    public void onProductsListRefreshPanelShown() {
        // implement for interface
    }

    /**
     * Process selection of a product for creating a map with the selected product.
     *
     * @param selectedProduct product which the user has selected for inclusion in the map
     */
    public void selectProductForMap(final ProductInfo selectedProduct) {
        ProductTextOnClickListener productTextOnClickListener = new ProductTextOnClickListener(mActivity);
        productTextOnClickListener.setEditTextToClearFocus(mEditTextToClearFocus);

        // A fresh listener is used, so it takes the current EditText to clear.
        productTextOnClickListener.onProductSelectedForMap(selectedProduct);
    }

    /**
     * Remove color filter from a row if product with the specified unique ID has been deleted.
     *
     * @param productInfoWithoutColorFilter ProductInfo for the product which has been deleted
     */
    private void removeColorFilter(final ProductInfo productInfoWithoutColorFilter) {
        List<ProductsListRow> rowsWithMatchingProductInfo = new ArrayList<>();
        // Only visible rows are matched, because the adapter itself is passed in.
        rowsWithMatchingProductInfo.addAll(ProductInfoManager.findByUniqueIdFuzzyMatch(this,
                productInfoWithoutColorFilter));

        for (ProductsListRow productsListRow : rowsWithMatchingProductInfo) {
            ViewGroup viewGroup = mProductViewGroups.get(productsListRow);

            if (viewGroup != null) {
                ImageButton buttonFileAction = (ImageButton) viewGroup.findViewById(R.id.buttonFileAction);

                if (buttonFileAction != null) {
                    buttonFileAction.setColorFilter(null);
                }

                // Once removed from the map, the row is skipped by enableRowInputControls() and
                // addColorFilter() until getView() records it again.
                mProductViewGroups.remove(productsListRow);
            }
        }
    }

    /**
     * Add colour filter to the rows matching the product with the specified unique ID.
     *
     * @param productInfoWithColorFilter ProductInfo for the product whose rows get the filter
     */
    public void addColorFilter(final ProductInfo productInfoWithColorFilter) {
        List<ProductsListRow> rowsWithMatchingProductInfo = new ArrayList<>();
        rowsWithMatchingProductInfo.addAll(ProductInfoManager.findByUniqueIdFuzzyMatch(this,
                productInfoWithColorFilter));

        int colorFilter = mActivity.getResources().getColor(R.color.icon_filter_for_inactive_capability);

        // Only visible rows are matched; hidden rows get no filter.
        for (ProductsListRow productsListRow : rowsWithMatchingProductInfo) {
            ViewGroup viewGroup = mProductViewGroups.get(productsListRow);

            // rows that have not been displayed yet have no view
            if (viewGroup == null) {
                continue;
            }

            ImageButton buttonFileAction = (ImageButton) viewGroup.findViewById(R.id.buttonFileAction);

            if (buttonFileAction != null) {
                buttonFileAction.setColorFilter(colorFilter);
            }
        }
    }

    /**
     * Removes row with a product matching the specified productInfo details from the specified rows.
     *
     * @param rows        list of ProductsListRow objects from which to remove the product
     * @param productInfo ProductInfo for the product to be removed from the ListView
     */
    public void removeRow(final List<ProductsListRow> rows, final ProductInfo productInfo) {
        List<ProductsListRow> combinedProductsListRows = new ArrayList<>();
        combinedProductsListRows.addAll(rows);
        // Hidden rows are included so a product filtered out by the search is removed too and does
        // not come back when the search is cleared.
        combinedProductsListRows.addAll(mHiddenRows);

        Set<ProductsListRow> rowsWithMatchingProductInfo =
                ProductInfoManager.findByUniqueIdFuzzyMatch(combinedProductsListRows, productInfo);

        // Removing a hidden row that is not in the adapter leaves the adapter unchanged; the line
        // below drops it from the hidden list.
        removeRows(rowsWithMatchingProductInfo);

        if (rowsWithMatchingProductInfo != null) {
            mHiddenRows.removeAll(rowsWithMatchingProductInfo);
        }
    }

    /**
     * Removes row with a product matching the specified productInfo details.
     *
     * @param productInfo ProductInfo for the product to be removed from the ListView
     */
    public void removeRow(final ProductInfo productInfo) {
        // A set is used so a row held both in the adapter and in the hidden list is matched only
        // once.
        Set<ProductsListRow> combinedProductsListRows = new HashSet<>();

        for (int i = 0; i < getCount(); i++) {
            combinedProductsListRows.add(getItem(i));
        }

        combinedProductsListRows.addAll(mHiddenRows);

        Set<ProductsListRow> rowsWithMatchingProductInfo =
                ProductInfoManager.findByUniqueIdFuzzyMatch(combinedProductsListRows, productInfo);

        removeRows(rowsWithMatchingProductInfo);

        if (rowsWithMatchingProductInfo != null) {
            mHiddenRows.removeAll(rowsWithMatchingProductInfo);
        }
    }

    /**
     * Remove rows from the list.
     *
     * @param productLocation ProductLocation type of rows to be removed
     */
    public void removeRows(final ProductLocation productLocation) {
        ProductsListRowModifier.removeRows(this, productLocation);
    }

    /**
     * Remove the specified rows from the list.
     *
     * @param rowsToRemove ProductsListRow objects to remove
     */
    public void removeRows(final List<ProductsListRow> rowsToRemove) {
        if (rowsToRemove != null) {
            for (ProductsListRow row : rowsToRemove) {
                // Each removal notifies the ListView unless notify-on-change has been turned off.
                remove(row);
            }
        }
    }

    /**
     * Remove the specified rows from the list.
     *
     * @param rowsToRemove ProductsListRow objects to remove
     */
    private void removeRows(final Set<ProductsListRow> rowsToRemove) {
        if (rowsToRemove != null) {
            for (ProductsListRow row : rowsToRemove) {
                remove(row);
            }
        }
    }

    /**
     * Add previously hidden rows back to the ListView and clear the list of hidden.
     */
    private void showAllHiddenRows() {
        // Re-added rows go to the end; the caller sorts afterwards. They must be added before the
        // list is cleared.
        addAll(mHiddenRows);

        mHiddenRows.clear();
    }

    /**
     * Sort this ProductListRowAdapter using the current sort settings.
     */
    public void sortProducts() {
        sortProducts(mSortType);
    }

    /**
     * Set sort type and sort products.
     *
     * @param newSortType new sort type for the products
     */
    public void sortProducts(final SortType newSortType) {
        // A null type keeps the current type without re-sorting; on the first call it falls back
        // to NONE.
        if (newSortType == null) {
            if (mSortType == null) {
                mSortType = SortType.NONE;
            }
        } else {
            mSortType = newSortType;
            // With NONE every pair compares equal, and the sort is stable, so the order stays as
            // it is.
            sort(new ProductsListRowComparator(newSortType));
            notifyDataSetChanged();
        }
    }

    /**
     * Update ListView rows by hiding rows that do not match the search criteria and adding back previously hidden row
     * if it now matches and removing previously hidden rows if they no longer match.
     *
     * @param searchText String to search for in structure data
     */
    public void updateRowsForSearch(final String searchText) {
        boolean bHaveListChanged = false;

        // A null or empty search restores every hidden row.
        if (searchText == null || searchText.isEmpty()) {
            if (!mHiddenRows.isEmpty()) {
                bHaveListChanged = true;

                showAllHiddenRows();
            }
        } else {
            // Lowered once here; file names are lowered in the find methods, so "Map" matches
            // "site_MAP.tif".
            String lowerText = searchText.toLowerCase();
            List<ProductsListRow> rowsToBeHidden = findRowsToHide(lowerText, this);
            // Rows are hidden first, then unhidden from the updated hidden list; a row hidden in
            // this pass never contains the text, so it cannot be unhidden in the same pass.
            if (!rowsToBeHidden.isEmpty()) {
                removeRows(rowsToBeHidden);
                // Hiding alone does not mark the list as changed, because removal keeps the order
                // of the remaining rows.
                mHiddenRows.addAll(rowsToBeHidden);
            }

            // only re-added rows need sorting
            List<ProductsListRow> rowsToBeUnHidden = findRowsToUnHide(lowerText, mHiddenRows);
            if (!rowsToBeUnHidden.isEmpty()) {
                bHaveListChanged = true;

                // Unhidden rows are appended at the end and rely on the sort below for their
                // place.
                addAll(rowsToBeUnHidden);
                mHiddenRows.removeAll(rowsToBeUnHidden);
            }
        }

        if (bHaveListChanged) {
            // Uses the stored sort type; if none has been set yet, no sort takes place and
            // re-added rows stay at the end.
            sortProducts();
        }
    }

    /**
     * Set EditText this ListView may need to clear focus on.
     *
     * @param editText EditText this ListView may need to clear focus on
     */
    public void setEditTextToClearFocus(final EditText editText) {
        this.mEditTextToClearFocus = editText;
    }

    /**
     * Helper for caching views in View layout tag attribute for better performance.
     */
    private static class ViewHolder {
        /**
         * Filled once when the view is inflated and reused for every later bind.
         */
        ImageButton buttonFileAction;
        TextView fileNameView;
        ImageView fileDocumentImage;
        TextView productFileName;
        TextView productFileMetadata;
    }
}
