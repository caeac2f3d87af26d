// Stand-in for the GeoPackage Google-map module (mil.nga.geopackage.map), which no registry
// serves: written for this project from its callers, with only the members they use.
package mil.nga.geopackage.map.geom;

import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The polygons of a multi-polygon, styled by one PolygonOptions template when added to a map.
 */
public class MultiPolygonOptions {

    private final List<PolygonOptions> mPolygonOptions = new ArrayList<>();

    private PolygonOptions mOptions;

    public void add(PolygonOptions polygonOptions) {
        mPolygonOptions.add(polygonOptions);
    }

    public List<PolygonOptions> getPolygonOptions() {
        return mPolygonOptions;
    }

    public PolygonOptions getOptions() {
        return mOptions;
    }

    /**
     * Sets the style template; its points and holes are not used.
     */
    public void setOptions(PolygonOptions options) {
        mOptions = options;
    }
}
