// Stand-in for the GeoPackage Google-map module (mil.nga.geopackage.map), which no registry
// serves: written for this project from its callers, with only the members they use.
package mil.nga.geopackage.map.features;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import mil.nga.geopackage.GeoPackage;
import mil.nga.geopackage.extension.nga.style.FeatureStyle;
import mil.nga.geopackage.extension.nga.style.IconCache;
import mil.nga.geopackage.extension.nga.style.StyleRow;

/**
 * Applies the feature styles of a GeoPackage (the NGA style extension) to Google map options,
 * caching the icon bitmaps.
 */
public class StyleCache {

    private final IconCache mIconCache = new IconCache();

    private final float mDensity;

    /**
     * @param geoPackage the GeoPackage the styles come from
     * @param density    the display density icons and widths are scaled by
     */
    public StyleCache(GeoPackage geoPackage, float density) {
        mDensity = density;
    }

    /**
     * Sets the icon of the feature style, or else a default marker in the style's colour.
     *
     * @return true when a style was applied; false without a style or icon
     */
    public boolean setFeatureStyle(MarkerOptions markerOptions, FeatureStyle featureStyle) {
        boolean styled = false;
        if (featureStyle != null) {
            if (featureStyle.useIcon()) {
                Bitmap icon = mIconCache.createIcon(featureStyle.getIcon(), mDensity);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
                styled = true;
            } else if (featureStyle.hasStyle()) {
                int color = featureStyle.getStyle().getColorOrDefault().getColorWithAlpha();
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(hsv[0]));
                markerOptions.alpha(Color.alpha(color) / 255f);
                styled = true;
            }
        }
        return styled;
    }

    /**
     * Sets the colour and width of the feature style.
     *
     * @return true when a style was applied; false without a style
     */
    public boolean setFeatureStyle(PolylineOptions polylineOptions, FeatureStyle featureStyle) {
        boolean styled = false;
        if (featureStyle != null && featureStyle.hasStyle()) {
            StyleRow style = featureStyle.getStyle();
            polylineOptions.color(style.getColorOrDefault().getColorWithAlpha());
            polylineOptions.width((float) style.getWidthOrDefault() * mDensity);
            styled = true;
        }
        return styled;
    }

    /**
     * Sets the stroke colour, stroke width and, when the style has one, fill colour.
     *
     * @return true when a style was applied; false without a style
     */
    public boolean setFeatureStyle(PolygonOptions polygonOptions, FeatureStyle featureStyle) {
        boolean styled = false;
        if (featureStyle != null && featureStyle.hasStyle()) {
            StyleRow style = featureStyle.getStyle();
            polygonOptions.strokeColor(style.getColorOrDefault().getColorWithAlpha());
            polygonOptions.strokeWidth((float) style.getWidthOrDefault() * mDensity);
            if (style.hasFillColor()) {
                polygonOptions.fillColor(style.getFillColor().getColorWithAlpha());
            }
            styled = true;
        }
        return styled;
    }
}
