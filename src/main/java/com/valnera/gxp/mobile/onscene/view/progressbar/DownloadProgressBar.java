package com.valnera.gxp.mobile.onscene.view.progressbar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadStatus;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiBroadcastReceiver;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiConnectionEventListener;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiDownloadEventListener;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;

/**
 * View class for download progress bar.
 */
public class DownloadProgressBar extends ProgressBar implements CoreUiConnectionEventListener,
    CoreUiDownloadEventListener {

    /**
     * Class identifier.
     */
    private static final String LOG_TAG = DownloadProgressBar.class.getSimpleName();

    /**
     * Receiver used to determine if a change in connectivity state has occurred.
     */
    private static final BroadcastReceiver broadcast =
            new CoreUiBroadcastReceiver();

    /**
     * Constructor accepting just the context.
     * @param context the view's context
     */
    public DownloadProgressBar(final Context context) {
        // Every constructor calls hide(), so the bar starts invisible at progress 0 until a
        // download starts or a sync is reported.
        super(context);
        hide();
    }

    /**
     * Constructor accepting the context and attribute set.
     * @param context the view's context
     * @param attrs the view's attribute set
     */
    public DownloadProgressBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        hide();
    }

    /**
     * Constructor accepting the context, attribute set and style.
     * @param context the view's context
     * @param attrs the view's attribute set
     * @param defStyleAttr the view's style
     */
    public DownloadProgressBar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        hide();
    }

    /**
     * Constructor accepting the context, attribute set and both types of style.
     * @param context the view's context
     * @param attrs the view's attribute set
     * @param defStyleAttr the view's style (attribute)
     * @param defStyleRes the view's style (resource)
     */
    public DownloadProgressBar(final Context context, final AttributeSet attrs, final int defStyleAttr,
                               final int defStyleRes) {
        super(context, attrs, defStyleAttr);
        hide();
    }

    /**
     * Progress is reset before hiding, so the next show() starts from empty. INVISIBLE keeps the
     * view's layout space, unlike GONE.
     */
    public void hide() {
        setProgress(0);
        setVisibility(View.INVISIBLE);
    }

    /**
     * Method to initialize the instance.
     *
     * @param activity The activity to associate the instance with.
     * @param viewId The view ID of the instance.
     * @param isSyncInProgress The flag indicating if sync is in progress.
     */
    public static void initialize(
            final Activity activity,
            final int viewId,
            final boolean isSyncInProgress) {

        // The result is null when no view has this ID. In that case the error is logged and
        // nothing is subscribed or registered.
        DownloadProgressBar downloadProgressBar = activity.findViewById(viewId);
        if (downloadProgressBar == null) {
            String message = "Failed to find DownloadProgressBar in " + activity.getClass().getSimpleName();
            Log.e(LOG_TAG, message);
        }
        else {
            // Subscribe the progress bar to product download events
            OnSceneSubscriptionHelper.subscribe(downloadProgressBar);

            // The receiver is registered only on API 24 (N) and above. uninitialize() applies the
            // same check, because unregisterReceiver throws IllegalArgumentException for a
            // receiver that was never registered.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Register a receiver to listen for connectivity changes
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                // broadcast is static, so one receiver instance is shared by every bar. It is
                // registered on this activity and must be unregistered through the same activity.
                activity.registerReceiver(broadcast, filter);
            }

            // Show the progress bar only if a sync is in progress
            if (isSyncInProgress) {
                downloadProgressBar.show();
            } else {
                downloadProgressBar.hide();
            }
        }
    }

    /**
     * Hides the progress bar when internet is disconnected.
     *
     * @param isInternetConnected The flag indicating if the internet is connected.
     */
    @Override
    public void onInternetConnectivityChanged(final boolean isInternetConnected) {
        // Hide the progress bar if not connected
        if (!isInternetConnected) {
            hide();
        }
    }

    @Override
    public void onProductDownloadComplete(final ProductInfo productInfo, final ProductInfo productDownloaded,
                                          final Exception exception, final boolean success) {
        // Hide the progress bar once the download is complete
        hide();
    }

    @Override
    public void onProductDownloadStarted() {
        // Display the download progress bar
        show();
    }

    @Override
    public void onProductDownloadStatusUpdate(final ProductDownloadStatus productDownloadStatus) {
        // Updates are ignored while the bar is not shown, including when it or an ancestor is
        // hidden or it is detached. A null status is also ignored.
        if (isShown() && null != productDownloadStatus) {
            int progress = productDownloadStatus.calculatePercentComplete();
            // Reaching 100 hides the bar and resets it to 0, so a full bar is never displayed.
            if (progress == 100) {
                // When download is complete, hide the progress bar
                hide();
            }
            else if (progress > getProgress()) {
                setProgress(progress);
            }
        }
    }

    public void show() {
        // Percent values are applied directly, so the maximum must stay 100. Each download
        // restarts from 0.
        setMax(100);
        setProgress(0);
        setVisibility(View.VISIBLE);
    }

    /**
     * This is the counterpart of initialize() and should be called with the same activity and view
     * ID.
     */
    public static void uninitialize(
            final Activity activity,
            final int viewId) {

        DownloadProgressBar downloadProgressBar = activity.findViewById(viewId);
        if (downloadProgressBar == null) {
            String message = "Failed to find DownloadProgressBar in " + activity.getClass().getSimpleName();
            Log.e(LOG_TAG, message);
        }
        else {
            // Unsubscribe the progress bar from product download events
            OnSceneSubscriptionHelper.unsubscribe(downloadProgressBar);

            // Unregister the connectivity receiver
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                activity.unregisterReceiver(broadcast);
            }
        }
    }
}
