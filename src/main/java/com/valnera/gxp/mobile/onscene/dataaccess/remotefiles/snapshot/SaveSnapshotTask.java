/*
 * Inserts each given product into the OnScene product info table in the background and reports how
 * many inserts returned a row URI to the handler's onSnapshotSaved on the main thread.
 */
package com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.snapshot;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.onscene.controller.remotefiles.SnapshotDAOResponseHandler;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.ContentValuesFactory;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.OnSceneContentProvider;

/**
 * Take a given set of products and persists them as a snapshot.
 */
public class SaveSnapshotTask extends AsyncTask<ProductInfo, Void, Integer> {

    private static final String LOG_TAG = SaveSnapshotTask.class.getSimpleName();
    private ContentResolver mResolver;
    private SnapshotDAOResponseHandler mHandler;

    /**
     * Constructor.
     *
     * @param resolver - ContentResolver
     * @param handler - SnapshotDAOResponseHandler
     */
    public SaveSnapshotTask(ContentResolver resolver, SnapshotDAOResponseHandler handler) {
        mResolver = resolver;
        mHandler = handler;
    }

    @Override
    protected Integer doInBackground(ProductInfo... productInfo) {
        int numberRecordsNewlyInserted = 0;

        // Products are inserted one at a time, not as a batch; an empty argument list inserts
        // nothing and reports 0.
        for (ProductInfo info : productInfo) {
            Uri uri = OnSceneContentProvider.PRODUCT_INFO_URI;
            // ContentValuesFactory maps the product's fields to the table's columns.
            ContentValues values = ContentValuesFactory.collectProductInfo(info);
            Uri result = mResolver.insert(uri, values);

            // A null URI is not counted, e.g. 3 products with one null result report 2.
            if (result != null) {
                numberRecordsNewlyInserted++;
            }
        }

        return numberRecordsNewlyInserted;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // A missing handler is logged and the count dropped.
        if (mHandler == null) {
            Log.e(LOG_TAG, "SnapshotDAOResponseHandler not initialized");
        } else {
            mHandler.onSnapshotSaved(result);
        }
    }

}
