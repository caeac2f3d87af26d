// Stand-in for the GeoPackage Google-map module (mil.nga.geopackage.map), which no registry
// serves: written for this project from its callers, with only the members they use.
package mil.nga.geopackage.map.tiles.overlay;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import mil.nga.geopackage.tiles.retriever.GeoPackageTile;
import mil.nga.geopackage.tiles.retriever.TileRetriever;

/**
 * Tile provider for a Google map serving the tiles of a GeoPackage tile table, and no tile outside
 * the table's bounds and zoom levels.
 */
public class BoundedOverlay implements TileProvider {

    private final TileRetriever mRetriever;

    /**
     * @param retriever gives the XYZ (web mercator) tiles of the table
     */
    public BoundedOverlay(TileRetriever retriever) {
        mRetriever = retriever;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        Tile tile = NO_TILE;
        if (mRetriever.hasTile(x, y, zoom)) {
            GeoPackageTile geoPackageTile = mRetriever.getTile(x, y, zoom);
            if (geoPackageTile != null && geoPackageTile.getData() != null) {
                tile = new Tile(geoPackageTile.getWidth(), geoPackageTile.getHeight(),
                        geoPackageTile.getData());
            }
        }
        return tile;
    }
}
