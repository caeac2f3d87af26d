package com.valnera.gxp.mobile.coreui.controller.files;

import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductLocation;

/**
 * Retrieves product metadata and hands it to a {@link ProductMetadataReceiver}.
 */
public interface ProductMetadataRetriever {

    /**
     * Request the product metadata.
     *
     * @param productMetadataReceiver receiver of the metadata
     */
    void requestProductMetadata(ProductMetadataReceiver productMetadataReceiver);

    /**
     * Request the product metadata of one product location.
     *
     * @param productLocation where the products are
     * @param productMetadataReceiver receiver of the metadata
     */
    void requestProductMetadata(ProductLocation productLocation, ProductMetadataReceiver productMetadataReceiver);

    /**
     * Request the stored snapshot of the product metadata of a data source.
     *
     * @param dataSource the data source
     * @param productMetadataReceiver receiver of the metadata
     */
    void requestProductSnapshot(DataSource dataSource, ProductMetadataReceiver productMetadataReceiver);
}
