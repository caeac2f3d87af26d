// Stand-in for the GeoPackage Google-map module (mil.nga.geopackage.map), which no registry
// serves: written for this project from its callers, with only the members they use.
package mil.nga.geopackage.map.geom;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The points of a multi-point, drawn as markers made from one MarkerOptions template.
 */
public class MultiLatLng {

    private final List<LatLng> mLatLngs = new ArrayList<>();

    private MarkerOptions mMarkerOptions;

    public void add(LatLng latLng) {
        mLatLngs.add(latLng);
    }

    public List<LatLng> getLatLngs() {
        return mLatLngs;
    }

    public MarkerOptions getMarkerOptions() {
        return mMarkerOptions;
    }

    /**
     * Sets the template of every marker; the position is set per point.
     */
    public void setMarkerOptions(MarkerOptions markerOptions) {
        mMarkerOptions = markerOptions;
    }
}
