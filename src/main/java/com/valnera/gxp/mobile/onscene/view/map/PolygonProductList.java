package com.valnera.gxp.mobile.onscene.view.map;

import android.content.Context;
import android.graphics.Color;

import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiConnectionEventListener;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.coreui.model.products.ProductLocation;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.RemoteFileDAO;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.dao.RemoteFileDAOFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class to control the list of footprints (geographical bounding polygons) that are currently displayed
 * on the Maps view.
 * This class extends ArrayList to contain each PolygonProductInfo representing every footprint that has been
 * added to the Maps view, along with the ProductInfo entity that the footprint represents if applicable.
 *
 * It provides methods for accessing members on this list either by ProductInfo (via wrapper), by index
 * or performing operations on the group (e.g. clearFootprints).
 */
public class PolygonProductList extends ArrayList<PolygonProductInfo>
    implements CoreUiConnectionEventListener, GXPXplorerConnectionEventListener {

    /**
     * The Application Context object.
     */
    private Context mApplicationContext;

    /**
     * Constructor accepting the application context.
     * @param applicationContext is the Application Context object from the Maps view
     */
    public PolygonProductList(Context applicationContext) {

        // The context is kept so that each connectivity change can look up the remote file DAO.
        mApplicationContext = applicationContext;
    }

    /**
     * Clears footprints for all product types.
     * All of the polygons are removed from the Maps view, and the backing ArrayList is also cleared.
     */
    public void clearFootprints() {

        // Each polygon is taken off the map before the list is cleared, because after clear() this
        // list no longer holds a reference to it.
        for (PolygonProductInfo polygonProductInfo : this) {
            polygonProductInfo.getPolygon().remove();
        }
        clear();
    }

    /**
     * Clears footprints which match identified ProductLocation
     * Used when the connection to Dropbox or GXP Xplorer is lost or fails.
     */
    private void clearFootprints(ProductLocation productLocation) {

        // Matches are collected into a separate list and removed afterwards, because removing from
        // this list inside the for-each loop would throw ConcurrentModificationException.
        List<PolygonProductInfo> polygonProductInfoList = new ArrayList<>();
        for (PolygonProductInfo polygonProductInfo : this) {

            // Add to removal list if location matches
            if (productLocation == polygonProductInfo.getProductLocation()) {
                polygonProductInfoList.add(polygonProductInfo);
                polygonProductInfo.getPolygon().remove();
            }
        }
        // Every element equal to a collected entry is dropped, so the map and the list end up in
        // step for this location.
        removeAll(polygonProductInfoList);
    }

    /**
     * Helper method for other components, to access all of the ProductInfo entities currently in the backing list.
     * @return a new Set of all the ProductInfo objects being represented by the PolygonProductInfo in the backing list
     */
    public Set<ProductInfo> extractProducts() {

        // PolygonProductInfo entries are ProductInfo values, so the set holds the wrappers
        // themselves. Entries that are equal collapse into one, and an empty list gives an empty
        // set.
        Set<ProductInfo> productInfoSet = new HashSet<>();
        productInfoSet.addAll(this);
        return productInfoSet;
    }

    /**
     * Helper method for other components wanting to query the footprint within this list which represents the given
     * ProductInfo entity.
     * @param productInfo the given entity to acquire the associated footprint for
     * @return the first footprint with matching unique ID, or null if not found
     */
    public PolygonProductInfo findByUniqueId(ProductInfo productInfo) {

        // The scan is linear and returns the first match only. An empty list or no match returns
        // null, so callers must check for null.
        for (PolygonProductInfo polygonProductInfo : this) {
            if (polygonProductInfo.matchUniqueId(productInfo)) {

                return polygonProductInfo;
            }
        }
        return null;
    }

    /**
     * When the internet is lost, or when it is up but GXP Xplorer is not connected, both Dropbox
     * and GXP Xplorer footprints are cleared.
     */
    @Override
    public void onInternetConnectivityChanged(boolean isInternetConnected) {

        // The DAO is looked up on every call. isConnected is only asked when isInternetConnected
        // is true, because the || short-circuits.
        RemoteFileDAO remoteFileDAO = RemoteFileDAOFactory.accessRemoteService(
                mApplicationContext, DataSource.GXP_XPLORER);
        // If losing internet connection or not connected to GXP Xplorer
        if (!isInternetConnected || !remoteFileDAO.isConnected(DataSource.GXP_XPLORER)) {
            clearFootprints(ProductLocation.DROPBOX);
            clearFootprints(ProductLocation.GXP_XPLORER);
        }
    }

    /**
     * Callback method to listener - not implemented
     */
    @Override
    public void onXplorerConnected() {
        // Not implemented
    }

    /**
     * Callback method to listener - not implemented
     */
    @Override
    public void onXplorerDisconnected() {
        // Not implemented
    }

    /**
     * Only GXP Xplorer footprints are cleared here. Dropbox footprints stay on the map.
     */
    @Override
    public void onXplorerConnectionException(Exception exception) {
        // If connection problem with GXP Xplorer
        clearFootprints(ProductLocation.GXP_XPLORER);
    }

    /**
     * A change of connection info clears GXP Xplorer footprints in the same way as a connection
     * failure.
     */
    @Override
    public void onXplorerConnectionInfoChanged(ConnectionInfo connectionInfo) {
        // If GXP Xplorer connection info has changed
        clearFootprints(ProductLocation.GXP_XPLORER);
    }

    /**
     * Remove all footprints matching the given ProductInfo unique ID.
     * @param productInfo the given ProductInfo entity to match with footprints to be deleted
     */
    public void removeByUniqueId(ProductInfo productInfo) {

        // Every footprint with a matching unique ID is removed, not just the first one. Matches
        // are collected first to avoid modifying the list during iteration.
        List<PolygonProductInfo> deleteList = new ArrayList<>();

        for (PolygonProductInfo polygonProductInfo : this) {
            if (polygonProductInfo.matchUniqueId(productInfo)) {
                deleteList.add(polygonProductInfo);
            }
        }
        removeProducts(deleteList);
    }

    /**
     * Remove the given product and it's associated footprint from the collection of current polygons
     * @param product Generic/parent ProductInfo entity to extract product UniqueId where bespoke details have
     *                not be provided
     */
    public void removeProduct (ProductInfo product) {

        // Only the first entry whose unique ID equals the product's is removed. product and its
        // unique ID must be non-null, because equals is called on product.getUniqueId().
        PolygonProductInfo removeProductInfo = null;
        for (PolygonProductInfo item : this) {
            if (product.getUniqueId().equals(item.getUniqueId())) {
                removeProductInfo = item;
                break;
            }
        }
        if (removeProductInfo != null) {
            // A polygon may be absent, so the map removal is skipped in that case, while the entry
            // is still dropped from the list.
            if (removeProductInfo.getPolygon() != null) {
                removeProductInfo.getPolygon().remove();
            }
            remove(removeProductInfo);
        }
    }

    /**
     * Removes the given list of PolygonProductInfo objects.
     * This operation removes the footprint polygon from the map and then the object from the backing list.
     * @param deleteList the list of PolygonProductInfo objects to remove
     */
    private void removeProducts(List<PolygonProductInfo> deleteList) {

        // Polygons come off the map first, then the entries come out of the backing list.
        for (PolygonProductInfo polygonProductInfo : deleteList) {
            polygonProductInfo.getPolygon().remove();
        }
        removeAll(deleteList);
    }

    /**
     * Remove all products at the given location and their associated footprints from the collection of current
     * polygons
     * @param productLocation to match the POI's location
     */
    public void removeProducts(ProductLocation productLocation) {

        // The location is compared with == in the same way as clearFootprints(ProductLocation),
        // and matches are collected before removal.
        List<PolygonProductInfo> polygonProductInfoList = new ArrayList<>();
        for (PolygonProductInfo polygonProductInfo : this) {
            if (polygonProductInfo.getProductLocation() == productLocation) {
                polygonProductInfoList.add(polygonProductInfo);
            }
        }
        removeProducts(polygonProductInfoList);
    }

    /**
     * Helper method to reset the color values of all current polygon stroke colors.
     */
    public void resetPolygonColors() {
        // Stroke colours are rebuilt only from storage state: green when the product is in local
        // storage, blue otherwise. Any other stroke colour set earlier is overwritten.
        for (PolygonProductInfo polygonProductInfo : this) {
            // Check necessary as in some scenarios the polygon may not be available to alter the color value of.
            if (polygonProductInfo.getPolygon() != null) {
                int colour;
                if (polygonProductInfo.inLocalStorage()) {
                    colour = Color.GREEN;
                } else {
                    colour = Color.BLUE;
                }
                polygonProductInfo.getPolygon().setStrokeColor(colour);
            }
        }
    }

}
