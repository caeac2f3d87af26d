/*
 * Loads stored product metadata for one or more data sources in the background and merges it into
 * one map keyed by uniqueId, handed to the handler's receiveAllProducts on the main thread.
 */
package com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.snapshot;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.onscene.controller.remotefiles.SnapshotDAOResponseHandler;
import com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.dao.SnapshotDAO;
import com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.dao.SnapshotDAOFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * GetAllProductsTask loads file metadata from persistence and passes it on to the response handler.
 */
public class GetAllProductsTask extends AsyncTask<DataSource, Void, Map<String, ProductInfo>> {

    private static final String LOG_TAG = GetAllProductsTask.class.getSimpleName();

    private ContentResolver mResolver;
    private SnapshotDAOResponseHandler mHandler;

    /**
     * Constructor.
     *
     * @param resolver - ContentResolver
     * @param handler  - SnapshotDAOResponseHandler
     */
    public GetAllProductsTask(ContentResolver resolver, SnapshotDAOResponseHandler handler) {
        mResolver = resolver;
        mHandler = handler;
    }

    @Override
    protected Map<String, ProductInfo> doInBackground(DataSource... dataSources) {
        // Starts empty, so no sources, or only unusable ones, give an empty map rather than null.
        Map<String, ProductInfo> map = new HashMap<>();

        for (DataSource dataSource : dataSources) {
            // Null entries are logged and skipped rather than stopping the load.
            if (dataSource == null) {
                Log.e(LOG_TAG, "DataSource is null");
            } else {
                // Sources the factory has no snapshot for come back null and add nothing.
                SnapshotDAO dao = SnapshotDAOFactory.accessLocalSnapshot(dataSource, mResolver);

                if (dao != null) {
                    // putAll lets a later source overwrite an earlier source's entry when both
                    // share a uniqueId.
                    map.putAll(dao.getProductInfo(mResolver, dataSource));
                }
            }
        }

        return map;
    }

    @Override
    protected void onPostExecute(Map<String, ProductInfo> map) {
        // Without a handler the loaded map is dropped after logging.
        if (mHandler == null) {
            Log.e(LOG_TAG, "SnapshotDAOResponseHandler not initialized");
        } else {
            mHandler.receiveAllProducts(map);
        }
    }

}
