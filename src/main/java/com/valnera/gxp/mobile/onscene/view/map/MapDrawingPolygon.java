/*
 * A polygon measurement on the map. It keeps the placed Polygon and its options, and shows
 * selection by switching the stroke between the normal and highlight colours given at
 * construction.
 */
package com.valnera.gxp.mobile.onscene.view.map;

import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

public class MapDrawingPolygon extends MapDrawing {
    private Polygon mPolygon = null;
    private PolygonOptions mPolygonOptions = null;
    private int mStrokeColor;
    private int mStrokeHighlightColor;

    public MapDrawingPolygon(int strokeColor, int strokeHighlightColor) {
        mStrokeColor = strokeColor;
        mStrokeHighlightColor = strokeHighlightColor;
    }

    /**
     * Until a polygon is set, highlight and removeHighlight do nothing.
     */
    public void setPolygon(Polygon polygon) {
        mPolygon = polygon;
    }

    public Polygon getPolygon() {
        return mPolygon;
    }

    public void setPolygonOptions(PolygonOptions options) {
        mPolygonOptions = options;
    }

    public PolygonOptions getPolygonOptions() {
        return mPolygonOptions;
    }

    /**
     * Removes the shape from the map and drops the reference, so a repeated removal or a later
     * highlight does nothing.
     */
    @Override
    public void removeDrawing() {
        if (mPolygon != null) {
            mPolygon.remove();
            mPolygon = null;
        }
    }

    public void highlight() {
        if (mPolygon != null) {
            mPolygon.setStrokeColor(mStrokeHighlightColor);
        }
    }

    public void removeHighlight() {
        if (mPolygon != null) {
            mPolygon.setStrokeColor(mStrokeColor);
        }
    }

    /**
     * The flag is stored first, then the stroke is recoloured to match.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        if (selected) {
            highlight();
        } else {
            removeHighlight();
        }
    }
}
