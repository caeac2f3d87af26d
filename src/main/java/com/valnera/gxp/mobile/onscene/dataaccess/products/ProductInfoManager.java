/*
 * Keeps one in-memory set of product metadata records, merged from internal storage, a SQLite
 * snapshot and the remote GXP_XPLORER source, and passes changes on to subscribed receivers.
 * getInstance creates the single instance and registers it with OnSceneSubscriptionHelper.
 * readLocalMetadataSources starts loaders whose results come back through receive(Set), which
 * replaces every product at that result's location and then forwards the set. Download, deletion
 * and connection callbacks edit the same mProducts set, while mLocalProducts records
 * internal-storage entries that receiveDeletedProducts must keep. Static fuzzy-match helpers find
 * the same product under its different id forms by file name, file size and transformed ids.
 */
package com.valnera.gxp.mobile.onscene.dataaccess.products;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadStatus;
import com.valnera.gxp.mobile.coreui.controller.files.ProductMetadataReceiver;
import com.valnera.gxp.mobile.coreui.controller.files.ProductMetadataRetriever;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiDownloadEventListener;
import com.valnera.gxp.mobile.coreui.model.files.LocalFileDirectoryFactory;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.coreui.model.products.ProductLocation;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.imagetiles.controller.TileOverlayManager;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneProductEventListener;
import com.valnera.gxp.mobile.onscene.dataaccess.localfiles.RequestProductMetadataFromInternalStorage;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.ProductMetadataAccessor;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.ProductMetadataPersister;
import com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.dao.RemoteFileDAOFactory;
import com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.snapshot.RequestProductMetadataFromSQLite;
import com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.webserviceclient.ProductMetadataFactory;
import com.valnera.gxp.mobile.onscene.view.fragment.VisualizationFragment;
import com.valnera.gxp.mobile.onscene.view.listview.ProductsListRow;
import com.valnera.gxp.mobile.onscene.view.listview.ProductsListRowAdapter;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Product Info Manager
 */
public class ProductInfoManager implements CoreUiDownloadEventListener, GXPXplorerConnectionEventListener, OnSceneProductEventListener,
        ProductMetadataReceiver, ProductMetadataRetriever
{
    private static final String LOG_TAG = ProductInfoManager.class.getSimpleName();

    /**
     * The single instance, created lazily and assigned only inside the synchronized getInstance.
     */
    private static ProductInfoManager mInstance;

    /**
     * Holds whichever Context the first getInstance call passed; contexts given to later calls are
     * ignored. It is used for the files directory, the content resolver and starting the metadata
     * loaders.
     */
    private Context mApplicationContext;

    /**
     * Every managed product, whatever its source or location; being a HashSet, ProductInfo
     * equality decides duplicates and which element remove() drops.
     */
    private Set<ProductInfo> mProducts;
    /**
     * Receivers told about product changes; subscribe keeps at most one receiver per concrete
     * class.
     */
    private Set<ProductMetadataReceiver> mReceivers;

    // products held in internal storage, kept when remote products are deleted
    private Set<ProductInfo> mLocalProducts;

    private ProductInfoManager(Context context)
    {
        mApplicationContext = context;
        mProducts = new HashSet<>();
        mReceivers = new HashSet<>();
        mLocalProducts = new HashSet<>();
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances; the context
     * argument matters only on the call that creates the instance.
     */
    public static synchronized ProductInfoManager getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new ProductInfoManager(context);
            // Registration with the subscription helper happens once, when the instance is
            // created.
            OnSceneSubscriptionHelper.subscribe(mInstance);
        }

        return mInstance;
    }

    /**
     * A null set is ignored. addAll keeps an existing element when an equal one is added, so this
     * never replaces a stored record, and mLocalProducts is not touched; callers such as receive
     * update that set themselves.
     */
    public void addProducts(Set<ProductInfo> productInfo)
    {
        if (productInfo != null)
        {
            mProducts.addAll(productInfo);
        }
    }

    /**
     * A 'fuzzy matching' method which considers several different id presentations.
     *
     * @param other ProductInfo which has filename and file size flagged (so only search against these)
     * @param ignoreLocalFiles indicates whether local files should be ignored in the search
     * @return the first ProductInfo in the managed products which matches the id and file size
     */
    public ProductInfo findByUniqueIdFuzzyMatch(final ProductInfo other, final boolean ignoreLocalFiles)
    {
        // Searches the whole managed set with the rules of the overload below.
        return findByUniqueIdFuzzyMatch(mProducts, other, ignoreLocalFiles);
    }

    /**
     * A 'fuzzy matching' method which considers several different id presentations.
     *
     * @param products Set of ProductInfo to search
     * @param other ProductInfo which has filename and file size flagged (so only search against these)
     * @param ignoreLocalFiles indicates whether local files should be ignored in the search
     * @return the first ProductInfo in the Set which matches the id and file size
     */
    public ProductInfo findByUniqueIdFuzzyMatch(final Set<ProductInfo> products, final ProductInfo other, final boolean ignoreLocalFiles)
    {
        // A null or empty set returns null without reading other; otherwise other and its file
        // name must not be null, since getFileName().equals is called on it.
        if (products != null && products.size() != 0)
        {
            // Both alternate id forms of the searched product are computed once, before the loop,
            // and compared against each candidate.
            final String otherInternalStorageId = LocalFileDirectoryFactory.transformIdToDirectoryName(other);
            final String otherGxpxPlorerdId = ProductMetadataFactory.generateUniqueId(other);

            for (final ProductInfo productInfo : products)
            {
                // Candidates with no resource are skipped, because the separator comparison below
                // transforms the resource.
                final boolean metaInfoPresent = productInfo.getResource() != null;

                if (metaInfoPresent)
                {
                    // File name and file size must both match before any id form is compared.
                    final boolean nameMatch = other.getFileName().equals(productInfo.getFileName());
                    final boolean sizeMatch = other.getFileSize() == productInfo.getFileSize();

                    if (nameMatch && sizeMatch)
                    {
                        // Compares the candidate's resource and the searched product, both turned
                        // into directory-name form, so the same product stored under different
                        // separators still matches.
                        final boolean separatorMatch = LocalFileDirectoryFactory.transformIdToDirectoryName(productInfo.getResource())
                                .equals(otherInternalStorageId);

                        // the downloaded local product vs GXP Xplorer data source of the same product must be considered same
                        if ((separatorMatch || productInfo.getUniqueId().equals(other.getUniqueId())
                                || productInfo.getUniqueId().equals(otherInternalStorageId)
                                || productInfo.getUniqueId().equals(otherGxpxPlorerdId))
                                && (!(ignoreLocalFiles && productInfo.inLocalStorage())))
                        {
                            // Returns the first hit in the set's iteration order; HashSet order is
                            // unspecified, so when several entries match, which one comes back is
                            // not fixed. When ignoreLocalFiles is true, entries in local storage
                            // are passed over even if every id test matches.
                            return productInfo;
                        }
                    }
                }
            }
        }
        // Reached on a null or empty set or when no candidate passes all tests.
        return null;
    }

    /**
     * get the duplicates with same uniquid
     */
    public static Set<ProductsListRow> findByUniqueIdFuzzyMatch(final List<ProductsListRow> rows, final ProductInfo productInfo)
    {
        // Unlike the ProductInfo search this collects every matching row rather than the first,
        // and has no local-storage filter; the result is empty, never null.
        final Set<ProductsListRow> filteredRows = new HashSet<>();

        if (rows != null && rows.size() != 0)
        {
            final String separatorSafeUniqueID = LocalFileDirectoryFactory.transformIdToDirectoryName(productInfo);
            final String gxpXplorerUniqueID = ProductMetadataFactory.generateUniqueId(productInfo);
            for (final ProductsListRow row : rows)
            {
                // Rows without a resource are skipped, because the separator test transforms
                // row.resource.
                final boolean metaInfoPresent = row.resource != null;

                if (metaInfoPresent)
                {
                    final boolean nameMatch = productInfo.getFileName().equals(row.filename);
                    final boolean sizeMatch = productInfo.getFileSize() == row.fileSize;

                    if (nameMatch && sizeMatch)
                    {
                        // Directory-name form of the row's resource against that of the searched
                        // product, so a local copy and its remote record compare equal.
                        final boolean separatorMatch = LocalFileDirectoryFactory.transformIdToDirectoryName(row.resource)
                                .equals(separatorSafeUniqueID);
                        // if the localfile's uniqueid matches with directory, GXP explorer uniqueid or GXP Xplorer filepath, the downloaded local
                        // product vs GXP xPlorer data source of the same product must be considered same
                        if (separatorMatch || row.uniqueId.equals(productInfo.getUniqueId()) || row.uniqueId.equals(separatorSafeUniqueID)
                                || row.uniqueId.equals(gxpXplorerUniqueID))
                        {
                            filteredRows.add(row);
                        }
                    }
                }
            }
        }
        // An empty set means no row matched or the list was null or empty.
        return filteredRows;
    }

    /**
     * get the duplicates with same uniquid
     */
    public static Set<ProductsListRow> findByUniqueIdFuzzyMatch(final ProductsListRowAdapter productsListRowAdapter,
                                                                final ProductInfo productInfo)
    {
        // Same test as the list version, except that a row qualifies when its uniqueId is set, and
        // the separator test transforms row.uniqueId rather than the resource.
        final Set<ProductsListRow> filteredRows = new HashSet<>();

        if (productsListRowAdapter != null && productsListRowAdapter.getCount() != 0)
        {
            final String separatorSafeUniqueID = LocalFileDirectoryFactory.transformIdToDirectoryName(productInfo);
            final String gxpXplorerUniqueID = ProductMetadataFactory.generateUniqueId(productInfo);
            // getCount() is read on every pass, so the adapter must not change size during the
            // loop.
            for (int i = 0; i < productsListRowAdapter.getCount(); i++)
            {
                final ProductsListRow row = productsListRowAdapter.getItem(i);

                final boolean metaInfoPresent = row.uniqueId != null;

                if (metaInfoPresent)
                {
                    final boolean nameMatch = productInfo.getFileName().equals(row.filename);
                    final boolean sizeMatch = productInfo.getFileSize() == row.fileSize;
                    // Computed before the name and size check; the outcome is the same as checking
                    // those first, since all parts are combined below.
                    final boolean separatorMatch = LocalFileDirectoryFactory.transformIdToDirectoryName(row.uniqueId)
                            .equals(separatorSafeUniqueID);
                    // if the localfile's uniqueid matches with directory, GXP explorer uniqueid or GXP Xplorer filepath, the downloaded local
                    // product vs GXP xPlorer data source of the same product must be considered same
                    final boolean idMatch =
                            row.uniqueId.equals(productInfo.getUniqueId()) || row.uniqueId.equals(separatorSafeUniqueID) || row.uniqueId.equals(
                                    gxpXplorerUniqueID);

                    // A row is kept only when name and size match and at least one of the id forms
                    // matches.
                    if (nameMatch && sizeMatch && (separatorMatch || idMatch))
                    {
                        filteredRows.add(row);
                    }
                }
            }
        }
        return filteredRows;
    }

    /**
     * get the duplicates with same uniquid
     */
    public static Set<ProductsListRow> findByUniqueIdFuzzyMatch(final Set<ProductsListRow> rows, final ProductInfo productInfo)
    {
        // Same rules as the adapter version: rows need a uniqueId, and the separator test
        // transforms row.uniqueId.
        final Set<ProductsListRow> filteredRows = new HashSet<>();

        if (rows != null && rows.size() != 0)
        {

            final String separatorSafeUniqueID = LocalFileDirectoryFactory.transformIdToDirectoryName(productInfo);
            final String gxpXplorerUniqueID = ProductMetadataFactory.generateUniqueId(productInfo);
            for (final ProductsListRow row : rows)
            {
                final boolean metaInfoPresent = row.uniqueId != null;

                if (metaInfoPresent)
                {
                    final boolean nameMatch = productInfo.getFileName().equals(row.filename);
                    final boolean sizeMatch = productInfo.getFileSize() == row.fileSize;
                    final boolean separatorMatch = LocalFileDirectoryFactory.transformIdToDirectoryName(row.uniqueId)
                            .equals(separatorSafeUniqueID);
                    // if the localfile's uniqueid matches with directory, GXP explorer uniqueid or GXP Xplorer filepath, the downloaded local
                    // product vs GXP xPlorer data source of the same product must be considered same
                    final boolean idMatch =
                            row.uniqueId.equals(productInfo.getUniqueId()) || row.uniqueId.equals(separatorSafeUniqueID) || row.uniqueId.equals(
                                    gxpXplorerUniqueID);

                    if (nameMatch && sizeMatch && (separatorMatch || idMatch))
                    {
                        filteredRows.add(row);
                    }
                }
            }
        }
        return filteredRows;
    }

    /**
     * Every receiver is handed the same set instance, so a receiver that changes it affects the
     * ones called after it.
     */
    private void forwardProductsToSubscribers(Set<ProductInfo> productInfos)
    {
        for (final ProductMetadataReceiver reciever : mReceivers)
        {
            reciever.receive(productInfos);
        }
    }

    /**
     * Filters mProducts by inLocalStorage rather than reading mLocalProducts, and delivers a fresh
     * set immediately; the set is empty when nothing is local, and a null receiver gets nothing.
     */
    public void getLocalProducts(ProductMetadataReceiver productMetadataReceiver)
    {
        if (productMetadataReceiver != null)
        {
            Set<ProductInfo> localProductInfos = new HashSet<ProductInfo>();

            for (final ProductInfo productInfo : mProducts)
            {
                if (productInfo.inLocalStorage())
                {
                    localProductInfos.add(productInfo);
                }
            }
            productMetadataReceiver.receive(localProductInfos);
        }
    }

    /**
     * @return the products
     */
    public Set<ProductInfo> getProducts()
    {

        // Returns the live internal set, not a copy, so changes made by the caller change the
        // manager's state.
        return mProducts;
    }

    /**
     * Selections are cleared first, so they are gone even when the tile manager is missing or
     * loading fails.
     */
    public void loadTilesForMap(ProductInfo productInfo)
    {
        try
        {
            // clear the selections of existing overlays
            OnSceneActivityHelper.clearMapSelections(mApplicationContext);

            // No separator is inserted: a product path "/tiles/a.gpkg" becomes the canonical files
            // directory followed by "/tiles/a.gpkg", so product paths need a leading separator.
            final String path = mApplicationContext.getFilesDir().getCanonicalPath() + productInfo.getPath();
            File localFileToLoad = new File(path);
            final TileOverlayManager tileOverlayManager = TileOverlayManager.getInstance();
            if (tileOverlayManager != null)
            {
                // GeoPackages are imported under the product's unique id; every other format is
                // passed as one image file.
                if (productInfo.isGeoPackageFileFormat())
                {
                    // GeoPackage
                    tileOverlayManager.importGeoPackageFile(productInfo.getUniqueId(), localFileToLoad);
                }
                else
                {
                    // single image tile file
                    tileOverlayManager.setImageFile(localFileToLoad);
                }

                tileOverlayManager.setCameraPosition(null);
            }
        }
        catch (Exception e)
        {
            // Any failure, including an IOException from getCanonicalPath, is only logged; the
            // caller gets no signal.
            Log.e(LOG_TAG, e.toString());
        }
    }

    /**
     * Callback which triggers when we have a deleted product.
     *
     * @param productInfo {@link ProductInfo} that has been deleted
     * @param success Indicating deletion success or failure
     */
    @Override
    public void onProductDeletionComplete(ProductInfo productInfo, boolean success)
    {
        // A failed deletion leaves both sets and the map overlay unchanged.
        if (success)
        {
            if (mProducts != null)
            {
                // Removed from both sets so that a later receiveDeletedProducts no longer treats
                // it as a kept local product.
                mProducts.remove(productInfo);
                mLocalProducts.remove(productInfo);

                // Looks in SQLite for a record with the same unique id still held for the remote
                // source.
                ProductInfo matchedXplorerProductInfo =
                        ProductMetadataAccessor.getProductInfo(mApplicationContext.getContentResolver(), productInfo.getUniqueId());

                if (matchedXplorerProductInfo != null)
                {
                    // If after deleting a locally held product, we still have the metadata record for that product held against a GXP Xplorer
                    // source, we swap that into our product list
                    matchedXplorerProductInfo.setProductLocation(ProductLocation.GXP_XPLORER);
                    // The stored record is given location GXP_XPLORER before it is added, so
                    // location filters see it as remote; receivers are not notified in this
                    // branch.
                    mProducts.add(matchedXplorerProductInfo);
                }
                else
                {
                    // With no remote record left, receivers get a one-element deletion list
                    // directly, bypassing receiveDeletedProducts and its local-product filter.
                    List<ProductInfo> deletedProducts = new ArrayList<ProductInfo>();
                    deletedProducts.add(productInfo);

                    // notify the receivers
                    for (final ProductMetadataReceiver reciever : mReceivers)
                    {
                        reciever.receiveDeletedProducts(deletedProducts);
                    }
                }
            }

            // remove the tile overlays on the map
            final TileOverlayManager tileOverlayManager = TileOverlayManager.getInstance();
            // Whenever deletion succeeded, null is passed to setImageFile, whether or not the
            // deleted product was the one shown; GeoPackage imports are not touched here.
            if (tileOverlayManager != null)
            {
                tileOverlayManager.setImageFile(null);
            }
        }
    }

    /**
     * On Product Download Complete
     *
     * @param originalProduct the original product
     * @param product the downloaded product
     * @param error the error (if any)
     * @param suspendHighlightSelection indicates whether to show the downloaded product on the map
     */
    @Override
    public void onProductDownloadComplete(final ProductInfo originalProduct, final ProductInfo product, final Exception error,
                                          final boolean suspendHighlightSelection)
    {
        // Only a null downloaded product is ignored; the error argument is never read.
        if (product != null)
        {
            // don't handle images/documents
            if (OnSceneActivityHelper.isFileProduct(product))
            {
                // Image and document products leave both sets unchanged.
                return;
            }

            // remove original product and the downloaded product becomes the new product
            mProducts.remove(originalProduct);
            // Removing the original first matters: HashSet.add keeps an existing equal element, so
            // without the removal an original equal to the download would stay stored in its
            // place.
            product.setProductIsDownloaded(true);

            mProducts.add(product);
            // Recorded as local so that a later receiveDeletedProducts for the remote source keeps
            // it.
            mLocalProducts.add(product);

            // Tiles are loaded and the map refreshed only when this flag is true.
            if (suspendHighlightSelection)
            {
                // load tiles on the map
                loadTilesForMap(product);

                // show the downloaded product on the map
                showTilesOnMap();
            }
        }
    }

    /**
     * Download start needs no state change here.
     */
    @Override
    public void onProductDownloadStarted()
    {
    }

    /**
     * Progress updates are not tracked.
     */
    @Override
    public void onProductDownloadStatusUpdate(final ProductDownloadStatus downloadStatus)
    {
    }

    /**
     * The persister writes fresh remote metadata to SQLite and, as this manager is its secondary
     * receiver, passes the changes back through the receive methods here.
     */
    @Override
    public void onXplorerConnected()
    {
        // Let the persister handle updating SQLite and the list
        ProductMetadataPersister productMetadataPersister = new ProductMetadataPersister(mApplicationContext);
        productMetadataPersister.setSecondaryReceiver(this);

        // Now perform the remote service access so that we retrieve new products (updated)
        RemoteFileDAOFactory.accessRemoteService(mApplicationContext, DataSource.GXP_XPLORER).requestProductMetadata(productMetadataPersister);
    }

    /**
     * Connection errors leave the product sets unchanged.
     */
    @Override
    public void onXplorerConnectionException(final Exception exception)
    {
    }

    @Override
    public void onXplorerDisconnected()
    {
        // clear all GXP Xplorer data from SQLite and the local list
        final DataSource deleteTarget = DataSource.GXP_XPLORER;
        // Rows are deleted by data source, but memory is cleared below by location, so products
        // whose location is INTERNAL_STORAGE_FROM_GXP_XPLORER stay in mProducts. Receivers are not
        // notified.
        final int deleted = ProductMetadataAccessor.deleteProductInfo(mApplicationContext.getContentResolver(), deleteTarget);

        Log.d(LOG_TAG, "deleted products count: " + deleted);

        removeProducts(ProductLocation.GXP_XPLORER);
    }

    @Override
    public void onXplorerConnectionInfoChanged(final ConnectionInfo connectionInfo)
    {
        // Clears only the in-memory remote entries; SQLite rows for that source stay until
        // disconnection.
        removeProducts(ProductLocation.GXP_XPLORER);
    }

    /**
     * Starts two loads that each report back through receive(Set); which finishes first is not set
     * here, but each replaces only its own location.
     */
    public void readLocalMetadataSources()
    {
        new RequestProductMetadataFromInternalStorage(mApplicationContext, this).execute();

        readLocalMetadataSources(mApplicationContext.getContentResolver(), DataSource.GXP_XPLORER);
    }

    private void readLocalMetadataSources(ContentResolver contentResolver, DataSource dataSource)
    {
        // The SQLite snapshot is read for the one data source given.
        new RequestProductMetadataFromSQLite(contentResolver, dataSource, this).execute();
    }

    @Override
    public void receive(ProductInfo s)
    {
        // The single-product callback only logs an error; the product is discarded.
        Log.e(LOG_TAG, "receive(ProductInfo) not implemented");
    }

    @Override
    public void receive(Set<ProductInfo> productInfos)
    {
        // A null or empty result is ignored, so an empty load can never clear a location.
        if (productInfos != null && productInfos.size() > 0)
        {
            // The location of the first element in iteration order is taken for the whole set; in
            // a mixed set only that one location is cleared before adding. A result from internal
            // storage, for example, replaces every INTERNAL_STORAGE entry.
            ProductLocation productLocation = productInfos.iterator().next().getProductLocation();
            // Removing first drops stale entries of that location and lets refreshed records
            // replace equal older ones, which addAll alone would keep; mLocalProducts is not
            // pruned here.
            removeProducts(productLocation);

            addProducts(productInfos);

            if (productLocation == ProductLocation.INTERNAL_STORAGE
                    || productLocation == ProductLocation.INTERNAL_STORAGE_FROM_GXP_XPLORER)
            {
                // Only sets whose first element is at one of the two internal-storage locations
                // are recorded as local.
                mLocalProducts.addAll(productInfos);
            }

            // Forward the products onto all subscribed receivers
            forwardProductsToSubscribers(productInfos);
        }
    }

    @Override
    public void receiveNew(List<ProductInfo> s)
    {
        // The list must not be null, as both addAll and the receivers get it unchecked.
        if (mProducts != null)
        {
            mProducts.addAll(s);
        }

        for (final ProductMetadataReceiver reciever : mReceivers)
        {
            reciever.receiveNew(s);
        }
    }

    @Override
    public void receiveModified(List<ProductInfo> s)
    {
        if (mProducts != null)
        {
            // removeAll before addAll so modified records replace the equal older objects the set
            // would otherwise keep.
            mProducts.removeAll(s);
            mProducts.addAll(s);
        }

        for (final ProductMetadataReceiver reciever : mReceivers)
        {
            reciever.receiveModified(s);
        }
    }

    @Override
    public void receiveDeletedProducts(List<ProductInfo> s)
    {
        // Only products actually removed are reported, so receivers never hear of local products
        // being deleted.
        List<ProductInfo> deletedProducts = new ArrayList<ProductInfo>();

        if (mProducts != null && s != null)
        {
            for (final ProductInfo productInfo : s)
            {
                // Locally held products survive a remote deletion and stay in mProducts.
                if (mLocalProducts.contains(productInfo))
                {
                    continue;
                }
                else
                {
                    mProducts.remove(productInfo);
                    deletedProducts.add(productInfo);
                }
            }
        }

        // Receivers are called even when nothing was removed or the input was null, with an empty
        // list.
        for (final ProductMetadataReceiver reciever : mReceivers)
        {
            reciever.receiveDeletedProducts(deletedProducts);
        }
    }

    private void removeLocalProduct(ProductInfo productInfo)
    {
        ProductInfo localProductInfotoRemove = null;
        for (final ProductInfo product : mProducts)
        {
            if (product.inLocalStorage() && product.getPath().equals(productInfo.getPath()))
            {
                localProductInfotoRemove = product;
                break;
            }
        }

        if (localProductInfotoRemove != null)
        {
            mProducts.remove(localProductInfotoRemove);
        }
    }

    /**
     * Filters on data source; mLocalProducts is left as it is.
     */
    public void removeProducts(DataSource dataSource)
    {
        List<ProductInfo> productsToRemove = new ArrayList<ProductInfo>();

        for (final ProductInfo productInfo : mProducts)
        {
            if (productInfo.getDataSource() == dataSource)
            {
                productsToRemove.add(productInfo);
            }
        }

        mProducts.removeAll(productsToRemove);
    }

    /**
     * Filters on location, which differs from data source for downloaded copies; mLocalProducts is
     * left as it is.
     */
    public void removeProducts(ProductLocation productLocation)
    {
        List<ProductInfo> productsToRemove = new ArrayList<ProductInfo>();

        for (final ProductInfo productInfo : mProducts)
        {
            if (productInfo.getProductLocation() == productLocation)
            {
                productsToRemove.add(productInfo);
            }
        }

        mProducts.removeAll(productsToRemove);
    }

    /**
     * Removes only from mProducts; the logged flag is false when no equal product was present.
     */
    public void removeProduct(ProductInfo productInfo)
    {
        if (productInfo != null)
        {
            if (mProducts != null)
            {
                boolean tempRemoved = mProducts.remove(productInfo);
                Log.d(LOG_TAG, "Removed product from product info manager " + tempRemoved);
            }
        }
    }

    /**
     * Unlike addProducts, this also records internal-storage products in mLocalProducts.
     */
    public void addProduct(ProductInfo productInfo)
    {
        if (productInfo != null)
        {
            // file products (images/documents) are not added
            if (OnSceneActivityHelper.isFileProduct(productInfo))
            {
                return;
            }

            if (mProducts != null)
            {
                // add returns false and keeps the stored element when an equal product is already
                // present, yet the local-set update below still runs.
                boolean tempAdded = mProducts.add(productInfo);
                Log.d(LOG_TAG, "Added product to product info manager " + tempAdded);
                if (productInfo.getProductLocation() == ProductLocation.INTERNAL_STORAGE
                        || productInfo.getProductLocation() == ProductLocation.INTERNAL_STORAGE_FROM_GXP_XPLORER)
                {
                    mLocalProducts.add(productInfo);
                }
            }
        }
    }

    @Override
    public void requestProductMetadata(ProductMetadataReceiver productMetadataReceiver)
    {
        if (productMetadataReceiver != null)
        {
            // Hands over the live set itself rather than a copy.
            productMetadataReceiver.receive(mProducts);
        }
    }

    /**
     * Deletions reported only by id are not acted on.
     */
    @Override
    public void receiveDeleted(List<String> s)
    {
    }

    @Override
    public void requestProductSnapshot(DataSource dataSource, ProductMetadataReceiver productMetadataReceiver)
    {
        if (dataSource != null && productMetadataReceiver != null)
        {
            // A fresh set holding only products of the requested data source; empty when none
            // match.
            Set<ProductInfo> productInfoFilteredByDataSource = new HashSet<ProductInfo>();
            for (final ProductInfo productInfo : mProducts)
            {
                if (dataSource == productInfo.getDataSource())
                {
                    productInfoFilteredByDataSource.add(productInfo);
                }
            }

            productMetadataReceiver.receive(productInfoFilteredByDataSource);
        }
    }

    @Override
    public void requestProductMetadata(ProductLocation productLocation, ProductMetadataReceiver productMetadataReceiver)
    {
        if (productLocation != null && productMetadataReceiver != null)
        {
            // A fresh set holding only products at the requested location; empty when none match.
            Set<ProductInfo> productsInTargetProductLocation = new HashSet<ProductInfo>();
            for (final ProductInfo productInfo : mProducts)
            {
                if (productLocation == productInfo.getProductLocation())
                {
                    productsInTargetProductLocation.add(productInfo);
                }
            }

            productMetadataReceiver.receive(productsInTargetProductLocation);
        }
    }

    /**
     * Does nothing unless the visualization fragment, its map fragment and the tile manager all
     * exist; the tile manager is then passed to getMapAsync as the callback for when the map is
     * ready.
     */
    public static void showTilesOnMap()
    {
        final VisualizationFragment visualizationFragment = VisualizationFragment.getInstance();
        if (visualizationFragment != null)
        {
            final SupportMapFragment supportMapFragment = visualizationFragment.getSupportMapFragment();
            if (supportMapFragment != null)
            {
                final TileOverlayManager tileOverlayManager = TileOverlayManager.getInstance();

                if (tileOverlayManager != null)
                {
                    supportMapFragment.getMapAsync(tileOverlayManager);
                }
            }
        }
    }

    /**
     * This method will subscribe a {@link ProductMetadataReceiver} for updates from the {@link ProductInfoManager}.
     *
     * @param productMetadataReceiver the receiver to subscribe
     */
    public void subscribe(ProductMetadataReceiver productMetadataReceiver)
    {
        if (productMetadataReceiver != null)
        {
            // Any receiver of the same concrete class is dropped first, so a second instance of
            // one class takes the place of the first.
            unsubscribe(productMetadataReceiver.getClass());

            mReceivers.add(productMetadataReceiver);
        }
    }

    /**
     * This method will unsubscribe any {@link ProductMetadataReceiver} instances which match the given type.
     *
     * @param clazz the receiver type to unsubscribe
     */
    private void unsubscribe(Class clazz)
    {
        // Matches exact classes only: subclasses of clazz and other instances' equality are not
        // considered.
        if (clazz != null)
        {
            List<ProductMetadataReceiver> listenersToRemove = new ArrayList<ProductMetadataReceiver>();

            for (final ProductMetadataReceiver productMetadataReceiver : mReceivers)
            {
                if (clazz.equals(productMetadataReceiver.getClass()))
                {
                    listenersToRemove.add(productMetadataReceiver);
                }
            }

            mReceivers.removeAll(listenersToRemove);
        }
    }

    /**
     * This method will unsubscribe the given {@link ProductMetadataReceiver} instance.
     *
     * @param productMetadataReceiver the receiver to unsubscribe
     */
    public void unsubscribe(ProductMetadataReceiver productMetadataReceiver)
    {
        if (productMetadataReceiver != null)
        {
            // Removes only this instance, whatever other receivers of its class are subscribed.
            mReceivers.remove(productMetadataReceiver);
        }
    }
}
