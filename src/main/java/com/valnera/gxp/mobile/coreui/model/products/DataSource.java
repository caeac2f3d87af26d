/*
 * Names the remote source a product comes from and derives it from a ProductLocation, mapping both
 * a remote location and its internal-storage copy to the same source.
 */
package com.valnera.gxp.mobile.coreui.model.products;

public enum DataSource {
    DROPBOX, GXP_XPLORER;

    /**
     * Returns null for plain INTERNAL_STORAGE, which records no source. A null productLocation
     * throws NullPointerException at the switch.
     */
    public static DataSource getDataSource(ProductLocation productLocation) {
        DataSource dataSource = null;

        switch (productLocation) {
            case GXP_XPLORER: {
                dataSource = DataSource.GXP_XPLORER;
                break;
            }
            case INTERNAL_STORAGE_FROM_GXP_XPLORER: {
                dataSource = DataSource.GXP_XPLORER;
                break;
            }
            case DROPBOX: {
                dataSource = DataSource.DROPBOX;
                break;
            }
            case INTERNAL_STORAGE_FROM_DROPBOX: {
                dataSource = DataSource.DROPBOX;
                break;
            }
            default:
                break;
        }
        return dataSource;

    }
}
