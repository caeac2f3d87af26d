package com.valnera.gxp.mobile.onscene.controller.properties;

/**
 * Stores and reads back the time of the last asset products list refresh, held as a long.
 */
public interface AssetsPropertiesAccessor {

    /**
     * Store timestamp for last refresh of asset products list.
     *
     * @param timestamp Timestamp for last refresh of asset products list
     */
    void storeProductsListLastRefreshTimestamp(long timestamp);

    /**
     * Get timestamp for last refresh of asset products list.
     *
     * @return Timestamp for last refresh of asset products list
     */
    long getProductsListLastRefreshTimestamp();
}
