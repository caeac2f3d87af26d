/*
 * Deletes, in the background, the stored product rows that belong to one data source and match the
 * given paths, then reports the total deleted count to a handler on the main thread.
 */
package com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.snapshot;

import android.content.ContentResolver;
import android.os.AsyncTask;

import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.onscene.controller.remotefiles.SnapshotDAOResponseHandler;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.OnSceneContentProvider;

/**
 * DeleteProductRecordTask is a worker class that removes the product records matching the given paths
 * from the local database.
 */
public class DeleteProductRecordTask extends AsyncTask<String, Void, Integer> {

    private static final String LOG_TAG = DeleteProductRecordTask.class.getSimpleName();
    private ContentResolver mResolver;
    /**
     * Bound as the first where argument for every path, so it must not be null.
     */
    private DataSource mDataSource;
    private SnapshotDAOResponseHandler mHandler;

    /**
     * Constructor.
     *
     * @param resolver   - ContentResolver
     * @param dataSource - DataSource
     * @param handler    - SnapshotDAOResponseHandler
     */
    public DeleteProductRecordTask(ContentResolver resolver, DataSource dataSource,
                                   SnapshotDAOResponseHandler handler) {
        mResolver = resolver;
        mDataSource = dataSource;
        mHandler = handler;
    }

    @Override
    protected Integer doInBackground(String... productIds) {
        int numberRecordsDeleted = 0;

        // Each string argument is matched against the path column; with no arguments nothing is
        // deleted and 0 is returned.
        for (String productId : productIds) {
            // lower() on both sides makes the path match case-insensitive, e.g. "/Data/A.tif" also
            // deletes a row stored as "/data/a.TIF".
            String whereClause =
                    " dataSource = ? "
                            + " AND lower(path) = lower(?) "
                            ;

            String[] whereArguments = {
                    mDataSource.name(),
                    productId
            };

            // The counts from each delete are summed, so a path matching two rows adds 2.
            numberRecordsDeleted += mResolver.delete(
                    OnSceneContentProvider.PRODUCT_INFO_URI,
                    whereClause,
                    whereArguments
            );
        }

        return numberRecordsDeleted;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Without a handler the count is dropped.
        if (mHandler != null) {
            mHandler.onProductRecordsDeleted(result);
        }
    }
}
