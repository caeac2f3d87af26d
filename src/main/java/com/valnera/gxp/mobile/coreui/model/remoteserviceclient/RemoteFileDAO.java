package com.valnera.gxp.mobile.coreui.model.remoteserviceclient;

import com.valnera.gxp.mobile.coreui.controller.files.DataSourceAccessor;
import com.valnera.gxp.mobile.coreui.controller.files.IncidentMetadataRetriever;
import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadRequester;
import com.valnera.gxp.mobile.coreui.controller.files.ProductMetadataReceiver;
import com.valnera.gxp.mobile.coreui.controller.files.ProductMetadataRetriever;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.coreui.model.products.ProductLocation;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ApiInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;

/**
 * Base class for retrieving products and their metadata from a remote data source.
 * Requests for product metadata are only served when they concern this object's data source.
 */
public abstract class RemoteFileDAO implements DataSourceAccessor, ProductDownloadRequester, ProductMetadataRetriever,
        IncidentMetadataRetriever {

    /**
     * Only changed through setCountOfProductsReceived; nothing in this class updates it.
     */
    private int mCountOfProductsReceived;

    @Override
    public void confirmProductDownloadRequest(Object onUpdateProductDownloadStatus, ProductInfo product) {
        // No-op by default; subclasses may override
    }

    public abstract void checkConnectionStatus();

    public abstract DataSource getDataSource();

    public abstract void onConnect(SystemInfo systemInfo);

    public abstract void onException(Exception exception);

    @Override
    public void requestProductMetadata(ProductLocation productLocation, ProductMetadataReceiver caller) {

        // Served only when the requested location matches this object's data source (DROPBOX with
        // DROPBOX, GXP_XPLORER with GXP_XPLORER); any other pairing is ignored and the caller
        // receives nothing.
        if (productLocation == ProductLocation.DROPBOX && getDataSource() == DataSource.DROPBOX) {
            requestProductMetadata(caller);
        }
        else if (productLocation == ProductLocation.GXP_XPLORER && getDataSource() == DataSource.GXP_XPLORER) {
            requestProductMetadata(caller);
        }
    }

    @Override
    public void requestProductSnapshot(DataSource currentDataSource, ProductMetadataReceiver productMetadataReceiver) {

        // Answered only when the current data source is this object's own; otherwise the receiver
        // gets no callback.
        if (currentDataSource == getDataSource()) {
            requestProductMetadata(productMetadataReceiver);
        }
    }

    public int getCountOfProductsReceived() {
        return mCountOfProductsReceived;
    }

    public void setCountOfProductsReceived(int countOfProductsReceived) {
        mCountOfProductsReceived = countOfProductsReceived;
    }

    public abstract void setConnectionStatus(ConnectionStatus connectionStatus);

    /**
     * Check that the GXP Mobile app and the GXPXplorer Android SDK have compatible Application Programming Interfaces.
     *
     * @param apiInfo                    Object returned by GXPXplorer Android SDK which describes the API of the GXPXplorer SDK.
     * @param urlOfConnectedGxpxplorer   URL of the connected GXP Xplorer
     */
    public abstract void verifyApiInfo(ApiInfo apiInfo, String urlOfConnectedGxpxplorer) throws Exception;
}
