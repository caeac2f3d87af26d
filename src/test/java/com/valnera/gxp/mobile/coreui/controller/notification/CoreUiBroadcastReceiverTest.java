/*
 * Registers a CoreUiBroadcastReceiver with LocalBroadcastManager for the three download actions
 * and adds a listener to the receiver's static registry. It then sends intents whose extras are
 * laid out as the download task lays them out, and checks what reached the listener. Starts and
 * progress land in mPercents in arrival order, and each completion's arguments land in mCompleted.
 * The connectivity test calls onReceive directly with its own listener. setUp and tearDown
 * register and unregister the receiver and the listener as a pair, so the static registry carries
 * no listener from one test into the next.
 */
package com.valnera.gxp.mobile.coreui.controller.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadStatus;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The product download broadcasts reach the registered download listeners with the extras the
 * download task puts.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreUiBroadcastReceiverTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private final CoreUiBroadcastReceiver mReceiver = new CoreUiBroadcastReceiver();

    /**
     * Each entry holds one completion's four arguments in call order: requested product,
     * downloaded product, exception, autoDisplay.
     */
    private final List<Object[]> mCompleted = new ArrayList<>();

    private final List<Integer> mPercents = new ArrayList<>();

    private final CoreUiDownloadEventListener mListener = new CoreUiDownloadEventListener() {
        @Override
        public void onProductDownloadStarted() {
            // -1 cannot be a percentage, so a start and the progress updates share one list and
            // their order is checked by a single assertion.
            mPercents.add(-1);
        }

        @Override
        public void onProductDownloadStatusUpdate(ProductDownloadStatus downloadStatus) {
            mPercents.add(downloadStatus.calculatePercentComplete());
        }

        @Override
        public void onProductDownloadComplete(ProductInfo requestedProduct, ProductInfo downloadedProduct,
                Exception exception, boolean autoDisplay) {
            mCompleted.add(new Object[] {requestedProduct, downloadedProduct, exception, autoDisplay});
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Actions are the enum constant names, and only actions added to this filter reach
        // mReceiver through LocalBroadcastManager.
        filter.addAction(CoreUiEventType.PRODUCT_DOWNLOAD_COMPLETE.name());
        filter.addAction(CoreUiEventType.PRODUCT_DOWNLOAD_STARTED.name());
        filter.addAction(CoreUiEventType.PRODUCT_DOWNLOAD_STATUS_UPDATE.name());
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, filter);
        CoreUiBroadcastReceiver.register(mListener);
    }

    @After
    public void tearDown() {
        CoreUiBroadcastReceiver.unregister(mListener);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
    }

    private static ProductInfo product(String uniqueId, long size) {
        ProductInfo product = new ProductInfo();
        product.setUniqueId(uniqueId);
        product.setFileSize(size);
        return product;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        // LocalBroadcastManager delivers sendBroadcast through a main-looper handler, so the
        // looper is idled here. That way the listener has seen each intent before the next one is
        // sent and before the assertions run.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void downloadEventsReachListeners() {
        send(new Intent(CoreUiEventType.PRODUCT_DOWNLOAD_STARTED.name()));

        ProductDownloadStatus status = new ProductDownloadStatus(product("p1", 200));
        // 50 of 200 bytes is the 25 the assertion below expects from calculatePercentComplete.
        status.setBytesDownloaded(50);
        Intent update = new Intent(CoreUiEventType.PRODUCT_DOWNLOAD_STATUS_UPDATE.name());
        // The status travels under its class's simple name, the same key style the failed
        // completion uses for its exception.
        update.putExtra(ProductDownloadStatus.class.getSimpleName(), status);
        send(update);

        Intent complete = new Intent(CoreUiEventType.PRODUCT_DOWNLOAD_COMPLETE.name());
        complete.putExtra(CoreUiEventExtraKey.REMOTE_PRODUCT.name(), product("p1", 200));
        complete.putExtra(CoreUiEventExtraKey.AUTODISPLAY.name(), true);
        complete.putExtra(CoreUiEventExtraKey.LOCAL_PRODUCT.name(), product("p1", 200));
        send(complete);

        Intent failed = new Intent(CoreUiEventType.PRODUCT_DOWNLOAD_COMPLETE.name());
        failed.putExtra(CoreUiEventExtraKey.REMOTE_PRODUCT.name(), product("p2", 10));
        failed.putExtra(CoreUiEventExtraKey.AUTODISPLAY.name(), false);
        // This intent carries no LOCAL_PRODUCT, so the listener's downloaded product is expected
        // to be null.
        failed.putExtra(Exception.class.getSimpleName(), new Exception("broken"));
        send(failed);

        // The -1 comes from the start broadcast and the 25 from the single status update.
        assertEquals(List.of(-1, 25), mPercents);
        assertEquals(2, mCompleted.size());
        assertEquals("p1", ((ProductInfo) mCompleted.get(0)[0]).getUniqueId());
        assertEquals("p1", ((ProductInfo) mCompleted.get(0)[1]).getUniqueId());
        assertNull(mCompleted.get(0)[2]);
        assertEquals(true, mCompleted.get(0)[3]);
        assertNull(mCompleted.get(1)[1]);
        assertEquals("broken", ((Exception) mCompleted.get(1)[2]).getMessage());
        assertEquals(false, mCompleted.get(1)[3]);
    }

    @Test
    public void connectivityChangeReportsConnection() {
        List<Boolean> changes = new ArrayList<>();
        CoreUiConnectionEventListener listener = changes::add;
        CoreUiBroadcastReceiver.register(listener);
        try {
            // This is called directly because the filter in setUp does not include the
            // connectivity action.
            mReceiver.onReceive(mContext, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        } finally {
            // The finally block removes the listener even if onReceive throws, so it cannot stay
            // in the static registry.
            CoreUiBroadcastReceiver.unregister(listener);
        }
        // Robolectric's default network is connected.
        assertEquals(1, changes.size());
        assertTrue(changes.get(0));
    }
}
