// Stand-in for the GeoPackage Google-map module (mil.nga.geopackage.map), which no registry
// serves: written for this project from its callers, with only the members they use.
package mil.nga.geopackage.map.tiles.overlay;

import mil.nga.geopackage.extension.nga.scale.TileScaling;
import mil.nga.geopackage.tiles.retriever.GeoPackageTileRetriever;
import mil.nga.geopackage.tiles.user.TileDao;

/**
 * Makes tile overlays for Google maps from GeoPackage tile tables.
 */
public class GeoPackageOverlayFactory {

    /**
     * Width and height of a map tile in density-independent pixels.
     */
    private static final int TILE_SIZE_DP = 256;

    /**
     * Makes the overlay of a tile table. Its tiles are read through the TileDao, reprojected to
     * web mercator when needed, and sized for the screen density.
     *
     * @param tileDao the tile table
     * @param density the display density
     * @param scaling the table's scaling, letting zoom levels without tiles be drawn from nearby
     *                levels; null for none
     * @return the overlay
     */
    public static BoundedOverlay getBoundedOverlay(TileDao tileDao, float density, TileScaling scaling) {
        int tileSize = Math.round(TILE_SIZE_DP * density);
        GeoPackageTileRetriever retriever = new GeoPackageTileRetriever(tileDao, tileSize, tileSize);
        if (scaling != null) {
            retriever.setScaling(scaling);
        }
        return new BoundedOverlay(retriever);
    }
}
