package com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.snapshot;

import android.content.ContentResolver;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.controller.files.ProductMetadataReceiver;
import com.valnera.gxp.mobile.coreui.model.files.RequestProductMetadataTask;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.dao.SnapshotDAO;
import com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.dao.SnapshotDAOFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * RequestProductMetadataFromSQLite class is a worker class to get list of productInfo set from SQLite Snapshot.
 */
public class RequestProductMetadataFromSQLite extends RequestProductMetadataTask {

    private static final String LOG_TAG = RequestProductMetadataFromSQLite.class.getSimpleName();
    private final DataSource mDataSource;
    private final ContentResolver mResolver;

    /**
     * Constructor.
     * @param resolver - ContentResolver
     * @param dataSource - DataSource
     * @param metadataReceiver - ProductMetadataReceiver
     */
    public RequestProductMetadataFromSQLite(ContentResolver resolver, DataSource dataSource,
                                     ProductMetadataReceiver metadataReceiver) {
        super(metadataReceiver);
        mDataSource = dataSource;
        mResolver = resolver;
    }

    @Override
    protected Set<ProductInfo> doInBackground(Void... params) {

        Set<ProductInfo> productInfoSet;

        // A missing resolver or data source gives an empty set, not null.
        if (mResolver == null) {
            productInfoSet = new HashSet<>();
            Log.e(LOG_TAG, "ContentResolver not initialized");
        } else if (mDataSource == null) {
            productInfoSet = new HashSet<>();
            Log.e(LOG_TAG, "DataSource not initialized");
        } else {
            // This stays null when the factory has no DAO for the source, which is every source
            // except GXP_XPLORER. Unlike the branches above, the result is then null rather than
            // empty.
            productInfoSet = null;

            // A fresh snapshot is built per run, and the query uses mDataSource rather than the
            // snapshot's own source.
            SnapshotDAO dao = SnapshotDAOFactory.accessLocalSnapshot(mDataSource, mResolver);

            if (dao != null) {
                productInfoSet = extractProducts(dao.getProductInfo(mResolver, mDataSource));
            }
        }

        return productInfoSet;

    }

    /**
     * extractProducts() is a helper method to convert the map returned through
     * getProductInfo() into a set of its values.
     *
     * @param productInfoMap - a file metadata container of product info details
     * @return a Set of values from a HashMap instance
     */
    private Set<ProductInfo> extractProducts(Map<String, ProductInfo> productInfoMap) {
        // Only values are kept. Duplicates collapse according to ProductInfo's equals and
        // hashCode.
        Set<ProductInfo> productInfoSet = new HashSet<>();

        // A null map yields an empty set.
        if (productInfoMap != null) {
            for (String productId : productInfoMap.keySet()) {
                productInfoSet.add(productInfoMap.get(productId));
            }
        }

        return productInfoSet;
    }

}
