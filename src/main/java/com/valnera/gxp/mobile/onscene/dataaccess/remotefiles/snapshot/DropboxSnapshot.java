package com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.snapshot;

import android.content.ContentResolver;

import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductLocation;

/**
 * DropboxSnapshot class handles implementation for dropbox snapshot.
 */
public class DropboxSnapshot extends AbstractSnapshot {

    /**
     * Constructor.
     *
     * @param resolver - contentResolver
     */
    public DropboxSnapshot(ContentResolver resolver) {
        // SnapshotDAOFactory never builds this class, so it has to be constructed directly.
        super(resolver);
    }

    /**
     * Gets data source.
     *
     * @return data source
     */
    public DataSource getDataSource() {
        // Restricts the inherited queries and deletes to DROPBOX rows.
        return DataSource.DROPBOX;
    }

    /**
     * Gets product location.
     *
     * @return product location
     */
    public ProductLocation getProductLocation() {
        return ProductLocation.DROPBOX;
    }

}
