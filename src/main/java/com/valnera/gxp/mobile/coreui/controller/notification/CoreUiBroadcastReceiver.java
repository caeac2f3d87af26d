package com.valnera.gxp.mobile.coreui.controller.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadStatus;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.HTTPSHelper;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class receives CoreUI specific notifications (the system's connectivity change and the
 * local product download events), dispatches them to the registered listeners, and provides
 * methods to register/unregister to receive notifications. The intent action is the name of the
 * event; extras are keyed by {@link CoreUiEventExtraKey} names or by the simple class name of
 * the object they carry.
 */
public class CoreUiBroadcastReceiver extends BroadcastReceiver implements CoreUiConnectionEventListener,
        CoreUiDownloadEventListener, CoreUiProductEventListener, CoreUiMenuEventListener {

    /** The system action sent when the device's network connectivity changes. */
    private static final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    /** The list of connection event listeners. */
    private static CopyOnWriteArrayList<CoreUiConnectionEventListener> mConnectionEventListeners = new CopyOnWriteArrayList<>();
    /** The list of download event listeners. */
    private static CopyOnWriteArrayList<CoreUiDownloadEventListener> mDownloadEventListeners = new CopyOnWriteArrayList<>();
    /** The list of product event listeners. */
    private static CopyOnWriteArrayList<CoreUiProductEventListener> mProductEventListeners = new CopyOnWriteArrayList<>();
    /** The list of menu event listeners. */
    private static CopyOnWriteArrayList<CoreUiMenuEventListener> mMenuEventListeners = new CopyOnWriteArrayList<>();

    @Override
    public void onReceive(final Context pContext, final Intent pIntent) {
        // Null context, intent or action is ignored, as are unknown actions.
        if ((pContext == null) || (pIntent == null) || (pIntent.getAction() == null)) {
            return;
        }

        switch (pIntent.getAction()) {
            case CONNECTIVITY_CHANGE:
                boolean isConnected = true;
                try {
                    HTTPSHelper.validateInternetConnectivity(pContext);
                } catch (SocketException socketException) {
                    isConnected = false;
                }
                onInternetConnectivityChanged(isConnected);
                break;
            case "PRODUCT_DOWNLOAD_STARTED":
                onProductDownloadStarted();
                break;
            case "PRODUCT_DOWNLOAD_STATUS_UPDATE":
                // Keyed by the simple class name, as RequestProductDownloadTask writes it.
                onProductDownloadStatusUpdate((ProductDownloadStatus) pIntent.getSerializableExtra(
                        ProductDownloadStatus.class.getSimpleName()));
                break;
            case "PRODUCT_DOWNLOAD_COMPLETE":
                // The local product is attached only on success and the exception only on failure;
                // the one missing reads as null. A missing AUTODISPLAY reads as false.
                onProductDownloadComplete(
                        (ProductInfo) pIntent.getSerializableExtra(CoreUiEventExtraKey.REMOTE_PRODUCT.name()),
                        (ProductInfo) pIntent.getSerializableExtra(CoreUiEventExtraKey.LOCAL_PRODUCT.name()),
                        (Exception) pIntent.getSerializableExtra(Exception.class.getSimpleName()),
                        pIntent.getBooleanExtra(CoreUiEventExtraKey.AUTODISPLAY.name(), false));
                break;
            default:
                break;
        }
    }

    @Override
    public void onInternetConnectivityChanged(final boolean pIsConnected) {
        // Each loop walks a snapshot of the static list, so listeners may (un)register from their
        // callback.
        for (final CoreUiConnectionEventListener listener : mConnectionEventListeners) {
            listener.onInternetConnectivityChanged(pIsConnected);
        }
    }

    @Override
    public void onProductDownloadStarted() {
        for (final CoreUiDownloadEventListener listener : mDownloadEventListeners) {
            listener.onProductDownloadStarted();
        }
    }

    @Override
    public void onProductDownloadStatusUpdate(final ProductDownloadStatus pDownloadStatus) {
        for (final CoreUiDownloadEventListener listener : mDownloadEventListeners) {
            listener.onProductDownloadStatusUpdate(pDownloadStatus);
        }
    }

    @Override
    public void onProductDownloadComplete(final ProductInfo pRequestedProduct, final ProductInfo pDownloadedProduct,
            final Exception pException, final boolean pAutoDisplay) {
        for (final CoreUiDownloadEventListener listener : mDownloadEventListeners) {
            listener.onProductDownloadComplete(pRequestedProduct, pDownloadedProduct, pException, pAutoDisplay);
        }
    }

    @Override
    public void onXplorerProductMetadataReceived(final int pProductCount) {
        for (final CoreUiProductEventListener listener : mProductEventListeners) {
            listener.onXplorerProductMetadataReceived(pProductCount);
        }
    }

    @Override
    public void onClickMenuItemEula() {
        for (final CoreUiMenuEventListener listener : mMenuEventListeners) {
            listener.onClickMenuItemEula();
        }
    }

    /**
     * Register a connection event listener. Null and already registered listeners are ignored.
     * @param pListener The CoreUiConnectionEventListener to be registered.
     */
    public static void register(final CoreUiConnectionEventListener pListener) {
        if ((pListener != null) && (!mConnectionEventListeners.contains(pListener))) {
            mConnectionEventListeners.add(pListener);
        }
    }

    /**
     * Register a download event listener. Null and already registered listeners are ignored.
     * @param pListener The CoreUiDownloadEventListener to be registered.
     */
    public static void register(final CoreUiDownloadEventListener pListener) {
        if ((pListener != null) && (!mDownloadEventListeners.contains(pListener))) {
            mDownloadEventListeners.add(pListener);
        }
    }

    /**
     * Register a product event listener. Null and already registered listeners are ignored.
     * @param pListener The CoreUiProductEventListener to be registered.
     */
    public static void register(final CoreUiProductEventListener pListener) {
        if ((pListener != null) && (!mProductEventListeners.contains(pListener))) {
            mProductEventListeners.add(pListener);
        }
    }

    /**
     * Register a menu event listener. Null and already registered listeners are ignored.
     * @param pListener The CoreUiMenuEventListener to be registered.
     */
    public static void register(final CoreUiMenuEventListener pListener) {
        if ((pListener != null) && (!mMenuEventListeners.contains(pListener))) {
            mMenuEventListeners.add(pListener);
        }
    }

    /**
     * Unregister a connection event listener.
     * @param pListener The CoreUiConnectionEventListener to be unregistered.
     */
    public static void unregister(final CoreUiConnectionEventListener pListener) {
        if (pListener != null) {
            mConnectionEventListeners.remove(pListener);
        }
    }

    /**
     * Unregister a download event listener.
     * @param pListener The CoreUiDownloadEventListener to be unregistered.
     */
    public static void unregister(final CoreUiDownloadEventListener pListener) {
        if (pListener != null) {
            mDownloadEventListeners.remove(pListener);
        }
    }

    /**
     * Unregister a product event listener.
     * @param pListener The CoreUiProductEventListener to be unregistered.
     */
    public static void unregister(final CoreUiProductEventListener pListener) {
        if (pListener != null) {
            mProductEventListeners.remove(pListener);
        }
    }

    /**
     * Unregister a menu event listener.
     * @param pListener The CoreUiMenuEventListener to be unregistered.
     */
    public static void unregister(final CoreUiMenuEventListener pListener) {
        if (pListener != null) {
            mMenuEventListeners.remove(pListener);
        }
    }

    /**
     * Unregister all connection event listeners with the same class as the passed-in pListener.
     * @param pListener CoreUiConnectionEventListener whose type to unregister.
     */
    public static void unregisterByType(final CoreUiConnectionEventListener pListener) {
        if (pListener != null) {
            // Exact runtime class match only; matches are removed in one removeAll.
            final Class<? extends CoreUiConnectionEventListener> cls = pListener.getClass();
            final List<CoreUiConnectionEventListener> list = new ArrayList<>();
            for (final CoreUiConnectionEventListener listener : mConnectionEventListeners) {
                if (cls.equals(listener.getClass())) {
                    list.add(listener);
                }
            }
            mConnectionEventListeners.removeAll(list);
        }
    }
}
