/*
 * Lists where a product can be: at one of two remote sources, or in internal storage, where the
 * copy may also record which source it came from.
 */
package com.valnera.gxp.mobile.coreui.model.products;

public enum ProductLocation {
    DROPBOX,
    GXP_XPLORER,
    INTERNAL_STORAGE,
    INTERNAL_STORAGE_FROM_DROPBOX,
    INTERNAL_STORAGE_FROM_GXP_XPLORER;

    /**
     * Maps a source to its internal-storage location, so GXP_XPLORER gives
     * INTERNAL_STORAGE_FROM_GXP_XPLORER. A null dataSource throws NullPointerException at the
     * switch.
     */
    public static ProductLocation getLocalProductLocation(DataSource dataSource) {
        ProductLocation location = null;
        switch (dataSource) {
            case GXP_XPLORER: {
                location = ProductLocation.INTERNAL_STORAGE_FROM_GXP_XPLORER;
                break;
            }
            case DROPBOX: {
                location = ProductLocation.INTERNAL_STORAGE_FROM_DROPBOX;
                break;
            }
            default:
                break;
        }
        return location;
    }
}
