/*
 * Shared base for per-source product snapshots kept in the OnScene content provider's product info
 * table. Subclasses supply only the data source and the product location. Reads run on the
 * caller's thread through getProductInfo, while deletes and metadata requests are handed to
 * AsyncTask workers on CoreUiThreadPoolExecutor, which report to a handler or receiver when done.
 * The static helpers for collecting uniqueIds and building IN clauses are also used by
 * DeleteProductRecordsTask.
 */
package com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.snapshot;

import android.content.ContentResolver;
import android.database.Cursor;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.controller.files.ProductMetadataReceiver;
import com.valnera.gxp.mobile.coreui.controller.task.CoreUiThreadPoolExecutor;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.coreui.model.products.ProductLocation;
import com.valnera.gxp.mobile.onscene.controller.remotefiles.SnapshotDAOResponseHandler;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.OnSceneContentProvider;
import com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.dao.SnapshotDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AbstractSnapshot class implements common behaviour of snapshots.
 */
public abstract class AbstractSnapshot implements SnapshotDAO {

    private static final String LOG_TAG = AbstractSnapshot.class.getSimpleName();
    /**
     * Resolver used by the asynchronous delete and metadata tasks; getProductInfo instead queries
     * through the resolver it is given.
     */
    private final ContentResolver mContentResolver;

    /**
     * Constructor.
     *
     * @param resolver - ContentResolver
     */
    public AbstractSnapshot(ContentResolver resolver) {
        mContentResolver = resolver;
    }

    /**
     * Builds a where clause for that particular set of productIds.
     *
     * @param numberProducts number of products
     * @return returns the where clause that is dynamically built
     */
    protected static String buildWhereProductInfoIdInClause(int numberProducts) {

        // Produces one placeholder per product, e.g. 3 gives "_productInfoId IN (?,?,?)"; 0 gives
        // "_productInfoId IN ()" with no placeholders, which DeleteProductRecordsTask avoids by
        // skipping empty id lists.
        StringBuilder whereClause = new StringBuilder("_productInfoId IN (");

        for (int n = 0; n < numberProducts; n++) {
            // Commas go only between placeholders, never before the first one.
            if (n > 0) {
                whereClause.append(",");
            }

            whereClause.append("?");
        }

        whereClause.append(")");

        return whereClause.toString();
    }

    @Override
    public void deleteProductRecord(DataSource source, String path, SnapshotDAOResponseHandler handler) {

        // The given source, not this snapshot's own data source, goes into the where clause, and
        // the path is the task's single argument; the handler later gets the deleted count on the
        // main thread.
        DeleteProductRecordTask deleteTask = new DeleteProductRecordTask(mContentResolver, source, handler);
        deleteTask.executeOnExecutor(CoreUiThreadPoolExecutor.getInstance(), path);
    }

    @Override
    public void deleteProductRecords(SnapshotDAOResponseHandler handler) {
        DeleteProductRecordsTask deleteTask = new DeleteProductRecordsTask(mContentResolver, handler);
        // Deletes every row of this subclass's data source, e.g. GXP_XPLORER for
        // GxpXplorerSnapshot.
        deleteTask.executeOnExecutor(CoreUiThreadPoolExecutor.getInstance(), getDataSource());
    }

    @Override
    public Map<String, ProductInfo> getProductInfo(ContentResolver resolver,
                                                   DataSource source) {
        // A null source or a null cursor yields an empty map rather than null.
        HashMap<String, ProductInfo> productInfoArray = new HashMap<>();

        if (source == null) {
            Log.e(LOG_TAG, "DataSource not initialized");
        } else {
            // Selects all columns of the rows whose dataSource column equals the enum's name, e.g.
            // "GXP_XPLORER".
            Cursor query = resolver.query(
                    OnSceneContentProvider.PRODUCT_INFO_URI, null,
                    "dataSource = ?",
                    new String[]{source.name()},
                    null
            );

            if (query != null) {
                // Column indexes are looked up once before the loop instead of once per row.
                int colIndexUniqueId =
                        query.getColumnIndex("uniqueId");
                int colIndexResource =
                        query.getColumnIndex("resource");
                int colIndexFilename =
                        query.getColumnIndex("filename");
                int colIndexFileSize =
                        query.getColumnIndex("fileSize");
                int colIndexLastModified =
                        query.getColumnIndex("modifiedDate");
                int colIndexPath =
                        query.getColumnIndex("path");
                int colIndexSpatialCoverage =
                        query.getColumnIndex("spatialCoverage");
                int colIndexProductIsDownloaded =
                        query.getColumnIndex("productIsDownloaded");
                // moveToFirst returns false on an empty result, so with no rows the loop is
                // skipped and the map stays empty.
                if (query.moveToFirst()) {
                    do {
                        // Basic information
                        String uniqueId = query.getString(colIndexUniqueId);
                        String resource = query.getString(colIndexResource);
                        String filename = query.getString(colIndexFilename);
                        long fileSize = query.getLong(colIndexFileSize);
                        long lastModified = query.getLong(colIndexLastModified);
                        String path = query.getString(colIndexPath);
                        String spatialCoverage = query.getString(colIndexSpatialCoverage);
                        // Stored as an integer flag; any nonzero value maps to true.
                        boolean productIsDownloaded =
                                query.getInt(colIndexProductIsDownloaded) != 0;

                        ProductInfo productInfo = new ProductInfo();
                        // The data source comes from the argument and the location from the
                        // subclass, not from the row.
                        productInfo.setDataSource(source);
                        productInfo.setFileName(filename);
                        productInfo.setFileSize(fileSize);
                        productInfo.setLastModified(lastModified);
                        productInfo.setPath(path);
                        productInfo.setSpatialCoverage(spatialCoverage);
                        productInfo.setResource(resource);
                        productInfo.setProductLocation(this.getProductLocation());
                        productInfo.setUniqueId(uniqueId);
                        productInfo.setProductIsDownloaded(productIsDownloaded);

                        // Keyed by uniqueId; if two rows share a uniqueId, the later row replaces
                        // the earlier one.
                        productInfoArray.put(uniqueId, productInfo);
                    } while (query.moveToNext());
                }
                // Closed only after every row has been read.
                query.close();
            }
        }

        return productInfoArray;
    }

    /**
     * Retrieves all uniqueIds from the SQLite database for product info given the basic information.
     *
     * @param resolver   ContentResolver
     * @param dataSource DataSource
     * @return a list of product Ids
     */
    protected static List<String> getAllProductInfoIds(ContentResolver resolver, DataSource dataSource) {

        // Projects only uniqueId, so column 0 below is that column; dataSource must be non-null
        // because its name() is bound as the argument.
        final Cursor cursor = resolver.query(OnSceneContentProvider.PRODUCT_INFO_URI,
                new String[]{"uniqueId"},
                "dataSource = ?",
                new String[]{dataSource.name()},
                null
        );

        // Returns an empty list, not null, when there are no rows or the cursor is null.
        final List<String> productIds = new ArrayList<>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    productIds.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return productIds;
    }

    /**
     * Retrieves all of the file metadata from the respective instance.
     *
     * @param productMetadataReceiver - ProductMetadataReceiver
     */
    @Override
    public void requestProductMetadata(ProductMetadataReceiver productMetadataReceiver) {
        // With a null receiver nothing is scheduled and no callback follows.
        if (productMetadataReceiver != null) {
            // The task resolves a snapshot DAO again through SnapshotDAOFactory from this data
            // source and builds a set of the stored products in the background.
            RequestProductMetadataFromSQLite task = new RequestProductMetadataFromSQLite(mContentResolver,
                    this.getDataSource(), productMetadataReceiver);
            task.executeOnExecutor(CoreUiThreadPoolExecutor.getInstance());
        }
    }

    /**
     * Retrieves all of the file metadata from the respective instance; the location is ignored.
     *
     * @param productLocation         - ProductLocation
     * @param productMetadataReceiver - ProductMetadataReceiver
     */
    @Override
    public void requestProductMetadata(ProductLocation productLocation,
                                       ProductMetadataReceiver productMetadataReceiver) {
        // The location is ignored; each overload delegates to the receiver-only version.
        requestProductMetadata(productMetadataReceiver);
    }

    @Override
    public void requestProductSnapshot(DataSource dataSource,
                                       ProductMetadataReceiver productMetadataReceiver) {
        // The dataSource argument is ignored in favour of this snapshot's getDataSource().
        requestProductMetadata(productMetadataReceiver);
    }

    /**
     * Gets product location.
     *
     * @return the product location
     */
    public abstract ProductLocation getProductLocation();

    /**
     * Gets data source.
     *
     * @return data data source
     */
    @Override
    public abstract DataSource getDataSource();

}
