package com.valnera.gxp.mobile.onscene.view.listener;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadRequester;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.coreui.model.products.ProductLocation;
import com.valnera.gxp.mobile.imagetiles.controller.TileOverlayManager;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.localfiles.ProductSelectionListener;
import com.valnera.gxp.mobile.onscene.controller.preferences.OnSceneUserPreferences;
import com.valnera.gxp.mobile.onscene.dataaccess.products.ProductInfoManager;
import com.valnera.gxp.mobile.onscene.view.fragment.ProductsFragment;

/**
 * Event handles for the products list slide up panel.
 *
 */
public class ProductTextOnClickListener implements View.OnClickListener {
    /**
     * The Activity that created this OnClickListener.
     */
    private Activity mActivity;
    /**
     * Name to use with referencing this class when logging.
     */
    private static final String LOG_TAG = ProductTextOnClickListener.class
            .getSimpleName();
    /**
     * EditText view to clear focus from when a product is selected for download
     * or display.
     */
    private EditText mEditTextToClearFocus;

    /**
     * Initialises member variables.
     *
     * @param activity
     *            The Activity that handles clicks to a product.
     */
    public ProductTextOnClickListener(final Activity activity) {
        mActivity = activity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(final View v) {
        // The row's tag carries the ProductInfo; a row tagged with any other type is only logged
        // and no product action runs.
        Object objectFromView = v.getTag();
        if (objectFromView instanceof ProductInfo) {
            // The keyboard is hidden only when the tag is a ProductInfo, before the download or
            // map handling starts.
            OnSceneActivityHelper.hideSoftKeyboard(mActivity);
            onProductSelected((ProductInfo) objectFromView);
        } else {
            String errorMessage = objectFromView.getClass().getSimpleName()
                    + " is not an " + ProductInfo.class.getSimpleName();
            Log.e(LOG_TAG, errorMessage);
        }
        // Focus is cleared after every click, whether or not the tag was a ProductInfo. This does
        // nothing until setEditTextToClearFocus has been called.
        if (mEditTextToClearFocus != null) {
            mEditTextToClearFocus.clearFocus();
        }
    }

    /**
     * Action a selection for a selected product in the Products list.
     *
     * @param productInfo
     *            ProductInfo object for the product that was selected
     */
    private void onProductSelected(final ProductInfo productInfo) {
        ProductLocation productLocation = productInfo.getProductLocation();
        // Remote locations (DROPBOX, GXP_XPLORER) go to a download request. The three
        // INTERNAL_STORAGE variants are already local and go straight to the map. Any other
        // ProductLocation value is only logged.
        switch (productLocation) {
        case DROPBOX:
        case GXP_XPLORER:
            onProductSelectedForDownload(productInfo);
            break;
        case INTERNAL_STORAGE:
        case INTERNAL_STORAGE_FROM_DROPBOX:
        case INTERNAL_STORAGE_FROM_GXP_XPLORER:
            onProductSelectedForMap(productInfo);
            break;
        default:
            String errorMessage = "No onClick handler for product with "
                    + ProductLocation.class.getSimpleName();
            errorMessage += "." + productInfo.getProductLocation();
            Log.e(LOG_TAG, errorMessage);
        }
    }

    /**
     * Take action for a download request for a product.
     *
     * @param productInfo
     *            ProductInfo object of the product for which a download was
     *            requested.
     */
    public void onProductSelectedForDownload(
            final ProductInfo productInfo) {
        // The download confirmation needs the Activity to implement ProductDownloadRequester;
        // otherwise the request is dropped after logging.
        if (mActivity instanceof ProductDownloadRequester) {
            ProductDownloadRequester productDownloadRequester = (ProductDownloadRequester) mActivity;
            // Any exception from the confirmation request is caught and logged, so it never leaves
            // the click handler.
            try {
                productDownloadRequester.confirmProductDownloadRequest(
                        ProductsFragment.getInstance(), productInfo);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error downloading product: " + e.toString());
            }
        } else {
            String errorMessage = mActivity.getClass().getSimpleName()
                    + " is not a "
                    + ProductDownloadRequester.class.getSimpleName();
            Log.e(LOG_TAG, errorMessage);
        }
    }

    /**
     * Take action for chart selection for a product.
     *
     * @param productInfo
     *            ProductInfo object of the product that was selected for
     *            display.
     */
    public void onProductSelectedForMap(final ProductInfo productInfo) {
        final Context context = mActivity.getApplicationContext();

        final OnSceneUserPreferences userPreferences = OnSceneUserPreferences
                .getInstance(context);

        final TileOverlayManager tileOverlayManager = TileOverlayManager
                .getInstance(mActivity);
        // The zoom preference is copied into the manager before tiles load. When whole-product
        // zoom is on, the stored camera position is cleared by passing null.
        tileOverlayManager.setMapZoomDisplayWholeProduct(userPreferences
                .getMapZoomDisplayWholeProduct());
        if (userPreferences.getMapZoomDisplayWholeProduct()) {
            tileOverlayManager.setCameraPosition(null);
        }

        final ProductInfoManager productInfoManager = ProductInfoManager
                .getInstance(context);
        // Tiles are loaded and shown before the Activity is told of the selection, so the map
        // already holds the product when the Activity navigates.
        productInfoManager.loadTilesForMap(productInfo);
        ProductInfoManager.showTilesOnMap();

        // Let the activity perform any require navigation
        if (mActivity == null) {
            Log.e(LOG_TAG, "Activity is null");
        } else if (mActivity.isFinishing()) {
            String message = mActivity.getClass().getSimpleName()
                    + " is finishing";
            Log.e(LOG_TAG, message);
        } else if (mActivity instanceof ProductSelectionListener) {
            ((ProductSelectionListener) mActivity)
                    .onProductSelectedForMap(productInfo);
        } else {
            // An Activity that is not a ProductSelectionListener gets no navigation call, but the
            // tiles loaded above still stay on the map.
            String errorMessage = "Unexpected Activity type: "
                    + mActivity.getClass().getSimpleName();
            Log.e(LOG_TAG, errorMessage);
        }
    }

    /**
     * Set the EditText view to clear focus from when producta are selected.
     *
     * @param editText
     *            The EditText view to clear from when a product is selected for
     *            download or display.
     */
    public void setEditTextToClearFocus(final EditText editText) {
        mEditTextToClearFocus = editText;
    }
}
