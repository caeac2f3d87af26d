/*
 * Implements ProductMetadataReceiver by persisting product metadata through
 * ProductMetadataAccessor and then forwarding the same notifications to an optional secondary
 * receiver. A full product set replaces the stored rows for its first product's data source on a
 * background thread, and a Handler relays completion back to the thread that called receive. New,
 * modified and deleted lists are written on the caller's thread. Both batch paths go through the
 * accessor's single static pending list.
 */
package com.valnera.gxp.mobile.onscene.dataaccess.rdbms;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.controller.files.ProductMetadataReceiver;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;

import java.util.List;
import java.util.Set;

public class ProductMetadataPersister implements ProductMetadataReceiver {

    private Context mApplicationContext;
    /**
     * Null means notifications are only persisted; receive(Set) captures it when called, so a
     * later setSecondaryReceiver does not affect a load already running.
     */
    private ProductMetadataReceiver mSecondaryReceiver;
    private ContentResolver mContentResolver;

    private static final String LOG_TAG = "ProductMetadataPersister";

    private static final int INSERTION_COMPLETED = 1;

    public ProductMetadataPersister(final Context context) {
        mApplicationContext = context;

        mContentResolver = mApplicationContext.getContentResolver();
    }

    @Override
    public void receive(final ProductInfo prodHashEntry) {
        // The single product is written at once; the result is ignored and nothing is forwarded.
        ProductMetadataAccessor.insertProductInfo(mContentResolver, prodHashEntry);
    }

    @Override
    public void receive(final Set<ProductInfo> products) {
        // Created on the calling thread so handleMessage runs on that thread's Looper; the caller
        // therefore needs a Looper.
        final PersisterHandler handler = new PersisterHandler(mSecondaryReceiver, products);
        final Runnable insertPersistedProducts = new Runnable() {
            @Override
            public void run() {
                // A null or empty set does nothing, so no completion message is sent and the
                // secondary receiver hears nothing.
                if (products != null && products.size() > 0) {
                    boolean deletedRecords = false;
                    for (ProductInfo product : products) {
                        if (!deletedRecords) {
                            // note that this deletes any existing records matching the dataSource for the first record being inserted
                            // (any records for other dataSources are unaffected)
                            final DataSource dataSource = product.getDataSource();
                            int numDeleted;
                            // Deletion repeats until a pass removes nothing, and it runs before
                            // any row is queued because deleteProductInfo empties the pending
                            // list.
                            do {
                                numDeleted = ProductMetadataAccessor.deleteProductInfo(mContentResolver, dataSource);
                            } while (numDeleted > 0);
                            deletedRecords = true;
                        }
                        ProductMetadataAccessor.addProductToContentValues(product);
                    }
                    ProductMetadataAccessor.addAllProducts(mContentResolver);
                    handler.sendEmptyMessage(INSERTION_COMPLETED);
                }
            }
        };
        new Thread(insertPersistedProducts).start();
    }

    @Override
    public void receiveNew(final List<ProductInfo> products) {
        // Unlike receive(Set), nothing is deleted first and the insert runs on the caller's
        // thread.
        if (products != null && !products.isEmpty()) {
            Log.d(LOG_TAG, "debug product : inserting new products count: " + products.size());
            insert(products);
            if (mSecondaryReceiver != null) {
                mSecondaryReceiver.receiveNew(products);
            }
        }
    }

    @Override
    public void receiveModified(final List<ProductInfo> products) {
        // Each product is updated by uniqueId; the results are ignored and the whole list is still
        // forwarded.
        for (ProductInfo product : products) {
            ProductMetadataAccessor.updateProductInfo(mContentResolver, product);
        }
        if (mSecondaryReceiver != null) {
            mSecondaryReceiver.receiveModified(products);
        }
    }

    @Override
    public void receiveDeleted(final List<String> products) {
        if (!products.isEmpty()) {
            // Full records are read before deleting, while they can still be found, and the
            // secondary receiver gets these records instead of the ids.
            final List<ProductInfo> deletedProducts = ProductMetadataAccessor.queryProducts(mContentResolver, products);
            ProductMetadataAccessor.deleteProducts(mContentResolver, products);
            if (mSecondaryReceiver != null) {
                mSecondaryReceiver.receiveDeletedProducts(deletedProducts);
            }
        }
    }

    private void insert(final List<ProductInfo> products) {
        for (ProductInfo product : products) {
            ProductMetadataAccessor.addProductToContentValues(product);
        }
        ProductMetadataAccessor.addAllProducts(mContentResolver);
    }

    public void setSecondaryReceiver(final ProductMetadataReceiver secondaryReceiver) {
        mSecondaryReceiver = secondaryReceiver;
    }

    @Override
    public void receiveDeletedProducts(List<ProductInfo> deletedProducts) {

    }

    /**
     * Static, so it holds no reference to the persister, only the receiver and set given at
     * construction.
     */
    private static class PersisterHandler extends Handler {
        ProductMetadataReceiver mSecondaryReceiver;
        Set<ProductInfo> mAllProducts;

        public PersisterHandler(final ProductMetadataReceiver secondaryReceiver, final Set<ProductInfo> allProducts) {
            mSecondaryReceiver = secondaryReceiver;
            mAllProducts = allProducts;
        }

        public void handleMessage(Message message) {
            switch (message.what) {
                case INSERTION_COMPLETED:
                    if (mSecondaryReceiver != null) {
                        mSecondaryReceiver.receive(mAllProducts);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
