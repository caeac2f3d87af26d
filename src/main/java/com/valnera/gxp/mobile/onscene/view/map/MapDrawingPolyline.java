/*
 * A polyline measurement that holds the placed Polyline and its options. Selection only sets the
 * base flag and does not change the line's look.
 */
package com.valnera.gxp.mobile.onscene.view.map;

import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public class MapDrawingPolyline extends MapDrawing {
    private Polyline mPolyline = null;
    private PolylineOptions mPolylineOptions = null;

    public void setPolyline(Polyline polyline) {
        mPolyline = polyline;
    }

    public Polyline getPolyline() {
        return mPolyline;
    }

    public void setPolylineOptions(PolylineOptions options) {
        mPolylineOptions = options;
    }

    public PolylineOptions getPolylineOptions() {
        return mPolylineOptions;
    }

    /**
     * Nulling after removal makes a repeated call do nothing.
     */
    @Override
    public void removeDrawing() {
        if (mPolyline != null) {
            mPolyline.remove();
            mPolyline = null;
        }
    }
}
