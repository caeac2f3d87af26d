package com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.snapshot;

import android.content.ContentResolver;

import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductLocation;

/**
 * GxpXplorerSnapshot class handles implementation for gxpXplorer snapshot.
 */
public class GxpXplorerSnapshot extends AbstractSnapshot {

    /**
     * Constructor for GxpXplorerSnapshot.
     *
     * @param resolver - ContentResolver
     */
    public GxpXplorerSnapshot(ContentResolver resolver) {
        super(resolver);
    }

    /**
     * Gets data source.
     *
     * @return the data source
     */
    public DataSource getDataSource() {
        // Restricts the inherited queries and deletes to GXP_XPLORER rows. This is the only source
        // the factory builds a snapshot for.
        return DataSource.GXP_XPLORER;
    }

    /**
     * Gets product location.
     *
     * @return product location
     */
    public ProductLocation getProductLocation() {
        // Set on every ProductInfo read by getProductInfo.
        return ProductLocation.GXP_XPLORER;
    }

}
