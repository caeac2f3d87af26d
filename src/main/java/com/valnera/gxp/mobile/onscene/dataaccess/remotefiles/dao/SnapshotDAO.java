package com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.dao;

import android.content.ContentResolver;

import com.valnera.gxp.mobile.coreui.controller.files.ProductMetadataRetriever;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.onscene.controller.remotefiles.SnapshotDAOResponseHandler;

import java.util.Map;

/**
 * Defines the nature of access to retrieve the persisted dataset for a given instance.
 */
public interface SnapshotDAO extends ProductMetadataRetriever {

    /**
     * Deletes all product records from the local device snapshot.
     *
     * @param handler - SnapshotDAOResponseHandler
     */
    void deleteProductRecords(SnapshotDAOResponseHandler handler);

    /**
     * Deletes the product record for the given path.
     *
     * @param source  - DataSource
     * @param path    - Path
     * @param handler - SnapshotDAOResponseHandler
     */
    void deleteProductRecord(DataSource source, String path, SnapshotDAOResponseHandler handler);

    /**
     * Retrieve the data source of the particular snapshot implementation.
     *
     * @return a DataSource enum that is the data source of the snapshot.
     */
    DataSource getDataSource();

    /**
     * Retrieves all product information from the SQLite Snapshot given a specific data source.
     *
     * @param dataSource - DataSource
     * @param resolver   - ContentResolver
     * @return map of product info keyed by unique id
     */
    Map<String, ProductInfo> getProductInfo(ContentResolver resolver, DataSource dataSource);
}
