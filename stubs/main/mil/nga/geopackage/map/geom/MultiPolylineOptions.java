// Stand-in for the GeoPackage Google-map module (mil.nga.geopackage.map), which no registry
// serves: written for this project from its callers, with only the members they use.
package mil.nga.geopackage.map.geom;

import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines of a multi-line, styled by one PolylineOptions template when added to a map.
 */
public class MultiPolylineOptions {

    private final List<PolylineOptions> mPolylineOptions = new ArrayList<>();

    private PolylineOptions mOptions;

    public void add(PolylineOptions polylineOptions) {
        mPolylineOptions.add(polylineOptions);
    }

    public List<PolylineOptions> getPolylineOptions() {
        return mPolylineOptions;
    }

    public PolylineOptions getOptions() {
        return mOptions;
    }

    /**
     * Sets the style template; its points are not used.
     */
    public void setOptions(PolylineOptions options) {
        mOptions = options;
    }
}
