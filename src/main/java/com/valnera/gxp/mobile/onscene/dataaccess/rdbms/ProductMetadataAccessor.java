/*
 * Reads and writes product metadata records through a ContentResolver against the product-info URI
 * of OnSceneContentProvider, converting between ProductInfo objects and ContentValues or Cursor
 * rows. Rows can be written one at a time with insertProductInfo or in batches. For a batch,
 * addProductToContentValues queues rows in a shared static list and addAllProducts bulk-inserts
 * them and empties the list, so queuing must come before the flush. deleteProductInfo also empties
 * that list, dropping any rows queued before it runs. Lookups go by uniqueId or by data source,
 * file name and path, and the private getProductInfo(Cursor) rebuilds ProductInfo objects from
 * query rows.
 */
package com.valnera.gxp.mobile.onscene.dataaccess.rdbms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.coreui.model.products.ProductLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * All members are static, so every caller shares the one pending batch held in cvList.
 */
public class ProductMetadataAccessor {

    private static final String LOG_TAG = "ProductMetadataAccessor";

    /**
     * Rows queued by addProductToContentValues that wait for addAllProducts; emptied by
     * addAllProducts and by deleteProductInfo when both its arguments are non-null.
     */
    private static List<ContentValues> cvList = new ArrayList<>();

    /**
     * Deletes all product records with the given dataSource.
     *
     * @param contentResolver ContentResolver
     * @param filterBySource  DataSource
     * @return int
     */
    public static int deleteProductInfo(final ContentResolver contentResolver, final DataSource filterBySource) {

        // A null argument returns 0, the same result as a delete that matched no rows.
        int numDeleted = 0;
        if (contentResolver == null) {
            Log.e(LOG_TAG, "ContentResolver is null");
        } else if (filterBySource == null) {
            Log.e(LOG_TAG, "DataSource is null");
        } else {
            // The enum's name() is the stored value, matching what the insert methods write into
            // the dataSource column.
            String[] selection = {filterBySource.name()};
            numDeleted = contentResolver.delete(OnSceneContentProvider.PRODUCT_INFO_URI, "dataSource = ? ",
                    selection);
            // Clearing here discards every queued batch row, including rows for other data
            // sources; ProductMetadataPersister performs its delete before it queues its rows.
            cvList.clear();
        }

        return numDeleted;
    }

    /**
     * Find the record for the given product and return its record id (>0) or 0 (e.g. if product
     * not recorded in DB)
     *
     * @param contentResolver ContentResolver
     * @param paramProductInfo     ProductDetail
     * @return int
     */
    public static int getProductInfoId(final ContentResolver contentResolver, final ProductInfo paramProductInfo) {

        // A row is identified by data source, file name and path together; any missing
        // prerequisite yields 0, which callers also get when nothing matches.
        if (contentResolver == null) {
            Log.e(LOG_TAG, "ContentResolver is null");
            return 0;
        }

        if (paramProductInfo == null) {
            Log.e(LOG_TAG, "ProductDetail is null");
            return 0;
        }

        if (paramProductInfo.getDataSource() == null) {
            Log.e(LOG_TAG, "ProductDetail has no DataSource");
            return 0;
        }

        final String where = "dataSource = ? " +
                "AND filename = ? " +
                "AND path = ? ";

        final String[] args = {paramProductInfo.getDataSource().name(), paramProductInfo.getFileName(),
                paramProductInfo.getPath(),};
        final Cursor c = contentResolver.query(OnSceneContentProvider.PRODUCT_INFO_URI,
                new String[]{}, where, args, null);

        int matchedProductId = 0;

        if (c != null) {

            if (c.moveToFirst()) {
                // When several rows match, each one overwrites the result, so the id from the last
                // row the cursor returns is the one reported.
                do {
                    matchedProductId = c.getInt(0);
                } while (c.moveToNext());
            }

            c.close();
        }

        return matchedProductId;
    }

    /**
     * Applies the same checks as insertProductInfo and builds the same columns, but queues the row
     * for a later addAllProducts instead of writing it; a rejected product is only logged and
     * nothing is queued.
     */
    public static void addProductToContentValues(final ProductInfo paramProductInfo) {
        if (paramProductInfo == null) {
            Log.e(LOG_TAG, "Cannot insert GXPProductInfo record for null product");
            return;
        }

        if (paramProductInfo.getDataSource() == null) {
            Log.e(LOG_TAG, "Cannot insert GXPProductInfo record for product with no data source");
            return;
        }

        if ((paramProductInfo.getFileName() == null) || paramProductInfo.getFileName().isEmpty()) {
            Log.e(LOG_TAG, "Cannot insert GXPProductInfo record for product with no file name");
            return;
        }

        if ((paramProductInfo.getPath() == null) || paramProductInfo.getPath().isEmpty()) {
            Log.e(LOG_TAG, "Cannot insert GXPProductInfo record for product with no path");
            return;
        }

        final ContentValues values = new ContentValues();
        values.put("dataSource", paramProductInfo.getDataSource().name());
        values.put("resource", paramProductInfo.getResource());
        values.put("uniqueId", paramProductInfo.getUniqueId());
        values.put("filename", paramProductInfo.getFileName());
        values.put("fileSize", paramProductInfo.getFileSize());
        values.put("modifiedDate", paramProductInfo.getLastModified());
        values.put("path", paramProductInfo.getPath());
        values.put("productIsDownloaded", paramProductInfo.getProductIsDownloaded());
        values.put("productIsSelected", paramProductInfo.getProductIsSelected());
        values.put("productWasDeleted", paramProductInfo.getProductWasDeleted());

        // spatialCoverage is left out of the row when null rather than stored as an explicit null
        // value.
        final String spatialCoverageStr = paramProductInfo.getSpatialCoverage();
        if (spatialCoverageStr != null) {
            values.put("spatialCoverage", spatialCoverageStr);
        }

        // The row is not written until addAllProducts runs, and a deleteProductInfo call before
        // then drops it.
        cvList.add(values);
    }

    /**
     * Bulk-inserts every queued row in one call and then empties the list whatever count the
     * provider reports; with nothing queued it passes an empty array.
     */
    public static void addAllProducts(final ContentResolver contentResolver) {
        Uri uri = OnSceneContentProvider.PRODUCT_INFO_URI;
        ContentValues[] cvs = new ContentValues[cvList.size()];
        cvList.toArray(cvs);
        // bulkInsert reports how many rows the provider inserted; the count is only logged, not
        // returned.
        int size = contentResolver.bulkInsert(uri, cvs);
        Log.d(LOG_TAG, "debug product : inserted " + size);
        cvList.clear();
    }

    /**
     * Writes one row immediately and, on success, stores the new row id back into the product;
     * returns false when validation fails or the provider returns no URI.
     */
    public static boolean insertProductInfo(final ContentResolver contentResolver,
                                            final ProductInfo paramProductInfo) {

        if (paramProductInfo == null) {
            Log.e(LOG_TAG, "Cannot insert GXPProductInfo record for null product");
            return false;
        }

        if (paramProductInfo.getDataSource() == null) {
            Log.e(LOG_TAG, "Cannot insert GXPProductInfo record for product with no data source");
            return false;
        }

        if ((paramProductInfo.getFileName() == null) || paramProductInfo.getFileName().isEmpty()) {
            Log.e(LOG_TAG, "Cannot insert GXPProductInfo record for product with no file name");
            return false;
        }

        if ((paramProductInfo.getPath() == null) || paramProductInfo.getPath().isEmpty()) {
            Log.e(LOG_TAG, "Cannot insert GXPProductInfo record for product with no path");
            return false;
        }

        final ContentValues values = new ContentValues();
        values.put("dataSource", paramProductInfo.getDataSource().name());
        values.put("resource", paramProductInfo.getResource());
        values.put("uniqueId", paramProductInfo.getUniqueId());
        values.put("filename", paramProductInfo.getFileName());
        values.put("fileSize", paramProductInfo.getFileSize());
        values.put("modifiedDate", paramProductInfo.getLastModified());
        values.put("path", paramProductInfo.getPath());
        values.put("productIsDownloaded", paramProductInfo.getProductIsDownloaded());
        values.put("productIsSelected", paramProductInfo.getProductIsSelected());
        values.put("productWasDeleted", paramProductInfo.getProductWasDeleted());

        final String spatialCoverageStr = paramProductInfo.getSpatialCoverage();
        if (spatialCoverageStr != null) {
            values.put("spatialCoverage", spatialCoverageStr);
        }

        final Uri uri = contentResolver.insert(OnSceneContentProvider.PRODUCT_INFO_URI, values);

        boolean insertOK = true;
        if (uri != null) {
            final String uriStr = uri.toString();
            // The id is taken from the last path segment of the returned URI: a URI ending in /42
            // yields 42 through the substring after the final slash and parseInt.
            final int insertId = Integer.parseInt(uriStr.substring(uriStr.lastIndexOf("/") + 1));
            paramProductInfo.setProductInfoId(insertId);

        } else {
            Log.e(LOG_TAG, "Failed to insert GXPProductInfo record for " + paramProductInfo.getPath());
            insertOK = false;
        }

        return insertOK;
    }
    
    /**
     * Rewrites every column of the row whose uniqueId matches the product's; success means exactly
     * one row was updated, so zero matches or several rows sharing the uniqueId both give false.
     */
    public static boolean updateProductInfo(final ContentResolver contentResolver,
    		final ProductInfo paramProductInfo) {

    	if (paramProductInfo == null) {
    		Log.e(LOG_TAG, "Cannot insert GXPProductInfo record for null product");
    		return false;
    	}

    	boolean success = false;

    	final Uri uri = OnSceneContentProvider.PRODUCT_INFO_URI;
    	
        final ContentValues values = new ContentValues();
        values.put("dataSource", paramProductInfo.getDataSource().name());
        values.put("resource", paramProductInfo.getResource());
        values.put("uniqueId", paramProductInfo.getUniqueId());
        values.put("filename", paramProductInfo.getFileName());
        values.put("fileSize", paramProductInfo.getFileSize());
        values.put("modifiedDate", paramProductInfo.getLastModified());
        values.put("path", paramProductInfo.getPath());
        values.put("productIsDownloaded", paramProductInfo.getProductIsDownloaded());
        values.put("productIsSelected", paramProductInfo.getProductIsSelected());
        values.put("productWasDeleted", paramProductInfo.getProductWasDeleted());

        // A null spatialCoverage is simply absent from the update values rather than set to null.
        final String spatialCoverageStr = paramProductInfo.getSpatialCoverage();
        if (spatialCoverageStr != null) {
            values.put("spatialCoverage", spatialCoverageStr);
        }
        
        final String where = "uniqueId = ?";
        String[] args = {paramProductInfo.getUniqueId()};
        int updateCount = contentResolver.update(uri, values, where, args);
    	if (updateCount != 1) {
    		Log.e(LOG_TAG, "Updated " + updateCount + " GXPProductInfo records for uniqueId");
    		
    	} else {
    		success = true;
    	}

        return success;
    }

    /**
     * Returns full records for the given ids; ids with no row contribute nothing, and the result
     * follows the cursor's order, not the order of uniqueIds.
     */
    public static List<ProductInfo> queryProducts(final ContentResolver contentResolver, final List<String> uniqueIds) {

        final List<ProductInfo> foundProducts = new Vector<>();

        // Build the query
        String selection = "uniqueId IN (" + TextUtils.join(",", Collections.nCopies(uniqueIds.size(), "?"));
        // One placeholder per id is joined with commas, e.g. three ids give uniqueId IN (?,?,?),
        // and the loop below binds the ids to those placeholders in list order.
        selection += ")";

        final String[] selectionArgs = new String[uniqueIds.size()];
        for (int count = 0; count < uniqueIds.size(); count++) {
            selectionArgs[count] = uniqueIds.get(count);
        }

        final String[] projection = getProjectionForAllColumns();
        final Cursor queryCursor = contentResolver.query(OnSceneContentProvider.PRODUCT_INFO_URI,
                projection, selection, selectionArgs, null);

        if (queryCursor != null) {

            final int numFound = queryCursor.getCount();
            Log.d(LOG_TAG, "debug product delete: queryProducts extracted " + numFound + " rows from products table");

            if (queryCursor.moveToFirst()) {
                Log.d(LOG_TAG, "debug product delete: Extracted " + queryCursor.getCount() + " rows from files table");
                do {
                    // Each row is converted at the cursor's current position; the converter
                    // returns null only for a null cursor.
                    final ProductInfo foundProduct = getProductInfo(queryCursor);
                    if (foundProduct != null) {
                        foundProducts.add(foundProduct);
                    }
                } while (queryCursor.moveToNext());
            }
            queryCursor.close();
        }

        return foundProducts;
    }

    /**
     * Issues one delete per id and sums the reported counts; duplicate ids each trigger their own
     * delete, and an empty list returns 0 without calling the provider.
     */
    public static int deleteProducts(final ContentResolver contentResolver, final List<String> uniqueIds) {

        int numDeleted = 0;
        final Uri uri = OnSceneContentProvider.PRODUCT_INFO_URI;

        for (String entry : uniqueIds) {
            String[] selectionArgs = {entry};
            Log.d(LOG_TAG, "debug product delete: delete product with uuid : " + entry);
            numDeleted += contentResolver.delete(uri, "uniqueId = ? ", selectionArgs);
        }
        Log.d(LOG_TAG, "debug product delete: deleteProducts: number of rows deleted " + numDeleted);

        return numDeleted;
    }

    /**
     * Answers true only when exactly one row has this uniqueId; no row, several rows or a null
     * cursor all give false.
     */
    public static boolean productExists(final ContentResolver contentResolver, final String uniqueId) {

        final String[] selectionArgs = {uniqueId};
        final String[] projection = {"uniqueId"};
        final Cursor queryCursor = contentResolver.query(OnSceneContentProvider.PRODUCT_INFO_URI,
                projection, "uniqueId IN (?)", selectionArgs, null);

        final boolean productExists = queryCursor != null && queryCursor.getCount() == 1;
        if (queryCursor != null) {
            queryCursor.close();
        }

        return productExists;
    }


    /**
     * Converts only the first matching row; returns null when the cursor is null or empty, and
     * further matches are ignored.
     */
    public static ProductInfo getProductInfo(final ContentResolver contentResolver, final String uniqueId) {

        ProductInfo foundProduct = null;

        // Build the query
        final String selection = "uniqueId IN (?)";

        final String[] selectionArgs = {uniqueId};

        final String[] projection = getProjectionForAllColumns();
        final Cursor queryCursor = contentResolver.query(OnSceneContentProvider.PRODUCT_INFO_URI, projection,
                selection, selectionArgs, null);

        if (queryCursor != null) {

            final int numFound = queryCursor.getCount();
            Log.d(LOG_TAG, "queryProducts extracted " + numFound + " rows from products table");

            if (queryCursor.moveToFirst()) {
                Log.d(LOG_TAG, "debug product delete: Extracted " + queryCursor.getCount() + " rows from files table");
                foundProduct = getProductInfo(queryCursor);
            }
            queryCursor.close();
        }

        return foundProduct;
    }

    /**
     * Reads the row at the cursor's current position, so the caller must have positioned it, e.g.
     * with moveToFirst; columns are found by name, so the projection must include each one read
     * here.
     */
    private static ProductInfo getProductInfo(final Cursor queryCursor) {
        ProductInfo hashRecord = null;

        if (queryCursor != null) {
            final int resourceIdx = queryCursor.getColumnIndex("resource");
            final int fileSizeIdx = queryCursor.getColumnIndex("fileSize");
            final int dataSourceIdx = queryCursor.getColumnIndex("dataSource");
            final int uniqueIdIdx = queryCursor.getColumnIndex("uniqueId");
            final int filenameIdx = queryCursor.getColumnIndex("filename");
            final int pathIdx = queryCursor.getColumnIndex("path");
            final int spatialCoverageIdx = queryCursor.getColumnIndex("spatialCoverage");
            final int modifiedDateIdx = queryCursor.getColumnIndex("modifiedDate");
            final int productIsDownloadedIdx = queryCursor.getColumnIndex("productIsDownloaded");
            // The downloaded flag is stored as an integer, and any non-zero value reads as true.
            final boolean productIsDownloaded = queryCursor.getInt(productIsDownloadedIdx) != 0;

            hashRecord = new ProductInfo();

            hashRecord.setFileSize(queryCursor.getInt(fileSizeIdx));
            hashRecord.setProductIsDownloaded(productIsDownloaded);
            // selection and deletion flags are not restored from the stored record
            hashRecord.setProductIsSelected(false);
            hashRecord.setProductWasDeleted(false);
            // valueOf reverses the name() written on insert; a stored string that is not a
            // DataSource constant makes valueOf throw IllegalArgumentException.
            hashRecord.setDataSource(DataSource.valueOf(queryCursor.getString(dataSourceIdx)));
            hashRecord.setResource(queryCursor.getString(resourceIdx));
            hashRecord.setUniqueId(queryCursor.getString(uniqueIdIdx));
            hashRecord.setFileName(queryCursor.getString(filenameIdx));
            hashRecord.setPath(queryCursor.getString(pathIdx));
            hashRecord.setSpatialCoverage(queryCursor.getString(spatialCoverageIdx));
            hashRecord.setLastModified(queryCursor.getLong(modifiedDateIdx));
            // The location is not a column in the table; every record read here is given
            // GXP_XPLORER.
            hashRecord.setProductLocation(ProductLocation.GXP_XPLORER);
        }

        return hashRecord;
    }

    /**
     * Lists every column the converter reads plus the two flag columns it does not read; both
     * query methods use it.
     */
    private static String[] getProjectionForAllColumns() {

        return new String[]{
                "uniqueId",
                "resource",
                "fileSize",
                "dataSource",
                "filename",
                "path",
                "spatialCoverage",
                "modifiedDate",
                "productIsDownloaded",
                "productIsSelected",
                "productWasDeleted"
        };
    }
}
