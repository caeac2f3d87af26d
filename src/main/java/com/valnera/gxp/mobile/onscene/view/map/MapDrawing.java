/*
 * Holds the state common to a measurement drawn on the map: the options of its distance marker,
 * whose title serves as the distance text, and a selected flag. Subclasses own the actual map
 * shape and remove it in removeDrawing.
 */
package com.valnera.gxp.mobile.onscene.view.map;

import com.google.android.gms.maps.model.MarkerOptions;

public abstract class MapDrawing {
    private MarkerOptions mDistanceMarkerOptions = null;
    // is this drawing selected when user taps on it?
    private boolean mDrawingSelected = false;

    public void setMarkerDistanceOptions(MarkerOptions options) {
        mDistanceMarkerOptions = options;
    }

    /**
     * Returns an empty string until options are set.
     */
    public String getDistance() {
        return mDistanceMarkerOptions != null ? mDistanceMarkerOptions.getTitle(): "";
    }

    public MarkerOptions getDistanceMarkerOptions() {
        return mDistanceMarkerOptions;
    }

    public abstract void removeDrawing();

    public void setSelected(boolean selected) {
        mDrawingSelected = selected;
    }

    public boolean getSelected() {
        return mDrawingSelected;
    }
}
