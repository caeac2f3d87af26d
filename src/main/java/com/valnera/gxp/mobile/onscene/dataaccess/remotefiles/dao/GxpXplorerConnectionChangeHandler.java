/*
 * Refreshes the locally stored GXP Xplorer product list whenever the Xplorer connection info
 * changes. A change first deletes every stored GXP_XPLORER product record through a
 * GxpXplorerSnapshot, passing this object as the response handler. The delete task then calls back
 * onProductRecordsDeleted, which asks the remote Xplorer service for fresh metadata and routes it
 * into a ProductMetadataPersister that has the ProductInfoManager as its secondary receiver. The
 * other listener and handler callbacks do nothing.
 */
package com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.dao;

import android.content.ContentResolver;
import android.content.Context;

import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.RemoteFileDAO;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.onscene.controller.remotefiles.SnapshotDAOResponseHandler;
import com.valnera.gxp.mobile.onscene.dataaccess.products.ProductInfoManager;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.ProductMetadataPersister;
import com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.snapshot.GxpXplorerSnapshot;

import java.util.Map;

/**
 * Connection listener handles product file event.
 */
public class GxpXplorerConnectionChangeHandler implements GXPXplorerConnectionEventListener,
        SnapshotDAOResponseHandler {

    /**
     * Application context kept for the life of the listener; it supplies the content resolver and
     * is handed to the persister, the manager and the remote DAO factory.
     */
    private Context mApplicationContext;

    /**
     * Constructor.
     *
     * @param applicationContext - Context
     */
    public GxpXplorerConnectionChangeHandler(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    @Override
    public void onXplorerConnected() {

    }

    @Override
    public void onXplorerDisconnected() {

    }

    @Override
    public void onProductRecordsDeleted(int resultCode) {
        // Called from the delete task's onPostExecute, so on the main thread, after the old rows
        // are gone; resultCode is the deleted row count and the refetch below runs whatever its
        // value, zero included.
        ProductMetadataPersister repository = new ProductMetadataPersister(mApplicationContext);
        ProductInfoManager productInfoManager = ProductInfoManager.getInstance(mApplicationContext);
        // Registered before the request is issued, so the secondary receiver is already in place
        // when the persister is handed results.
        repository.setSecondaryReceiver(productInfoManager);
        RemoteFileDAO remoteFiles = RemoteFileDAOFactory.accessRemoteService(mApplicationContext,
                DataSource.GXP_XPLORER);
        remoteFiles.requestProductMetadata(repository);
    }

    @Override
    public void onXplorerConnectionInfoChanged(ConnectionInfo connectionInfo) {
        ContentResolver resolver = mApplicationContext.getContentResolver();
        // Deletion runs asynchronously on the shared pool and this method returns at once; the
        // refetch starts only from the deletion callback, so it follows the clear instead of
        // racing it.
        new GxpXplorerSnapshot(resolver).deleteProductRecords(this);
    }

    @Override
    public void onSnapshotSaved(int resultCode) {
        // Not implemented
    }

    @Override
    public void onXplorerConnectionException(Exception exception) {
        // Not implemented
    }

    @Override
    public void receiveAllProducts(Map<String, ProductInfo> products) {
        // Not implemented
    }
}
