package com.valnera.gxp.mobile.imagetiles.model;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileProvider;

/**
 * A TileProvider that also exposes its geographic bounds and zoom range.
 */
public interface GeoTileProvider extends TileProvider {
    void close();

    /**
     * MBTilesReader returns null here when the metadata had no readable bounds, so check before
     * use.
     */
    LatLngBounds getBounds();

    /**
     * Both zooms are inclusive limits, and MBTilesReader leaves them 0 when unknown.
     */
    int getMaximumZoom();

    int getMinimumZoom();
}
