/*
 * Deletes, in the background, every stored product row for the given data sources. For each source
 * the ids are collected first and then removed with a single IN-clause delete, and the summed
 * count goes to the handler on the main thread.
 */
package com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.snapshot;

import android.content.ContentResolver;
import android.os.AsyncTask;

import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.onscene.controller.remotefiles.SnapshotDAOResponseHandler;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.OnSceneContentProvider;

import java.util.List;

/**
 * DeleteProductRecordsTask deletes all product records for a given data source field.
 */
public class DeleteProductRecordsTask extends AsyncTask<DataSource, Void, Integer> {

    private static final String LOG_TAG = DeleteProductRecordsTask.class.getSimpleName();
    private ContentResolver mResolver;
    private SnapshotDAOResponseHandler mHandler;

    /**
     * Constructor.
     *
     * @param resolver - ContentResolver
     * @param handler  - SnapshotDAOResponseHandler
     */
    public DeleteProductRecordsTask(ContentResolver resolver, SnapshotDAOResponseHandler handler) {
        mResolver = resolver;
        mHandler = handler;
    }

    @Override
    protected Integer doInBackground(DataSource... dataSources) {
        int numberRecordsDeleted = 0;

        for (DataSource source : dataSources) {
            // Each source must be non-null since the helper binds its name(); ids are read by a
            // separate query before the delete, so rows added between the two are not removed.
            List<String> productIds = AbstractSnapshot.getAllProductInfoIds(mResolver, source);

            // An empty id list skips the delete entirely.
            if (productIds.size() > 0) {
                // E.g. two ids give "_productInfoId IN (?,?)", with the uniqueId values bound in
                // the same order below.
                String where = AbstractSnapshot.buildWhereProductInfoIdInClause(productIds.size());
                String[] whereArguments = new String[productIds.size()];

                for (int n = 0; n < productIds.size(); n++) {
                    whereArguments[n] = productIds.get(n);
                }

                numberRecordsDeleted += mResolver.delete(
                        OnSceneContentProvider.PRODUCT_INFO_URI,
                        where,
                        whereArguments);
            }
        }
        return numberRecordsDeleted;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (mHandler != null) {
            // A null handler means the result is discarded.
            mHandler.onProductRecordsDeleted(result);
        }
    }
}
