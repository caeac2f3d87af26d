/*
 * Drives the measuring panel on the map. Taps on its buttons and on the centred pin go through
 * onClick to MeasureToolManager, which holds the points and the drawing mode. Showing the panel
 * resets the controls to their starting look, with undo and done disabled, and selects polyline
 * mode. Adding a point turns undo on, and finishing or closing hands control back to the manager
 * and hides the sheet. The sheet, its behavior and the parent activity come from
 * BottomSheetOnScene through the super constructor, so every view looked up here must live under
 * the same root view.
 */
package com.valnera.gxp.mobile.onscene.view.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valnera.gxp.mobile.onscene.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class BottomSheetMeasure extends BottomSheetOnScene implements View.OnClickListener {
    /**
     * Kept so that showBottomSheet, addPoint and close can look up buttons, the map view and the
     * hint text after construction.
     */
    private View mMapRootView = null;
    /**
     * Tapping the pin adds a point, just as the add button does, and addPoint uses its height to
     * offset the point it computes.
     */
    private ImageView mMeasurePin = null;
    /**
     * The two mode toggles. Whichever one carries the bordered background marks the active mode,
     * so every switch sets one background and clears the other.
     */
    private ImageButton mDrawPolyline = null;
    private ImageButton mDrawPolygon = null;

    public BottomSheetMeasure(View rootView, Activity parentActivity) {
        super(rootView, parentActivity, R.id.id_bottom_sheet_measure);

        mMapRootView = rootView;

        ImageButton close =  rootView.findViewById(R.id.id_measure_close_btn);
        close.setOnClickListener(this);

        Button done =  rootView.findViewById(R.id.id_measure_done_btn);
        done.setOnClickListener(this);

        ImageButton addPoint = rootView.findViewById(R.id.id_measure_add_point_btn);
        addPoint.setOnClickListener(this);

        ImageButton undoPoint = rootView.findViewById(R.id.id_measure_undo_btn);
        undoPoint.setOnClickListener(this);

        mMeasurePin = rootView.findViewById(R.id.id_measure_pin);
        mMeasurePin.setOnClickListener(this);

        mDrawPolyline = rootView.findViewById(R.id.id_polyline_button);
        // Polyline starts out marked, which matches showBottomSheet selecting polyline mode.
        mDrawPolyline.setBackground(parentActivity.getResources().getDrawable(R.drawable.view_with_border));
        mDrawPolyline.setOnClickListener(this);

        mDrawPolygon = rootView.findViewById(R.id.id_polygon_button);
        mDrawPolygon.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // A null view or an id not matched below is ignored.
        if (view != null) {
            if (view.getId() == R.id.id_measure_close_btn) {
                close();
            } else if (view.getId() == R.id.id_measure_done_btn) {
                doneDrawing();
            } else if (view.getId() == R.id.id_measure_add_point_btn) {
                addPoint();
            } else if (view.getId() == R.id.id_measure_undo_btn) {
                undoPoint();
            } else if (view.getId() == R.id.id_measure_pin) {
                addPoint();
            } else if (view.getId() == R.id.id_polyline_button) {
                // The border moves before the manager switches mode, so the toggles reflect the
                // new mode.
                mDrawPolyline.setBackground(getParentActivity().getResources().getDrawable(R.drawable.view_with_border));
                mDrawPolygon.setBackground(null);
                drawPolyline();
            } else if (view.getId() == R.id.id_polygon_button) {
                mDrawPolygon.setBackground(getParentActivity().getResources().getDrawable(R.drawable.view_with_border));
                mDrawPolyline.setBackground(null);
                drawPolygon();
            }
        }
    }

    @Override
    public void onStateChanged(View bottomSheet, int newState) {
        // when user is dragging the bottom sheet we always set it back to expanded state
        if (newState == BottomSheetBehavior.STATE_DRAGGING) {
            BottomSheetBehavior behavior = getBottomSheetBehavior();
            if (behavior != null) {
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    /**
     * The super call expands the sheet and anchors the floating buttons. Then every control is
     * reset, because the panel can be reopened after points were added in an earlier session.
     */
    @Override
    public void showBottomSheet() {
        super.showBottomSheet();

        ImageButton addPointButton = (ImageButton) mMapRootView.findViewById(R.id.id_measure_add_point_btn);
        addPointButton.setAlpha(1.0f);
        addPointButton.setEnabled(true);

        Button doneButton = (Button) mMapRootView.findViewById(R.id.id_measure_done_btn);
        // Done looks greyed out through the disabled drawable and semi-transparent white text, and
        // it is also disabled so taps do nothing.
        doneButton.setBackground(ContextCompat.getDrawable(getParentActivity(), R.drawable.button_with_soft_corners_disabled));
        doneButton.setTextColor(mMapRootView.getResources().getColor(R.color.white_60_percent_transparency));
        doneButton.setEnabled(false);

        ImageButton undoPointButton = (ImageButton) mMapRootView.findViewById(R.id.id_measure_undo_btn);
        undoPointButton.setImageResource(R.drawable.ic_undo_gray);
        undoPointButton.setEnabled(false);

        // Each opening forces polyline mode. It calls the manager directly rather than through
        // drawPolyline.
        if (mDrawPolyline != null) {
            mDrawPolyline.setBackground(getParentActivity().getResources().getDrawable(R.drawable.view_with_border));
            mDrawPolygon.setBackground(null);
            MeasureToolManager.getInstance(getAplicationContext()).drawPolyline();
        }
    }

    @Override
    public void close() {
        super.close();

        // Hides the sheet again after the super call.
        getBottomSheetBehavior().setState(BottomSheetBehavior.STATE_HIDDEN);

        Context context = getAplicationContext();
        // Leaving measure mode and hiding the pin depend on an application context. The hint text
        // is hidden in every case.
        if (context != null) {
            MeasureToolManager.getInstance(context).exitMeasureMode();
            mMeasurePin.setVisibility(View.GONE);
        }
        TextView hintTextView = (TextView) mMapRootView.findViewById(R.id.id_measure_hint_textview);
        hintTextView.setVisibility(View.GONE);
    }

    /**
     * Adds the map point shown under the pin. x is the map's horizontal centre. y is the middle of
     * the map area above the sheet plus half the pin height. For example, a 1080 by 1920 map with
     * a 600 px sheet and a 100 px pin gives x = 540 and y = (1920 - 600) / 2 + 50 = 710, using
     * integer division. After the point is passed on, undo gets its active icon and is enabled.
     */
    public void addPoint() {
        Context context = getAplicationContext();
        if (context != null) {
            MeasureToolManager measureToolManager = MeasureToolManager.getInstance(context);
            if (measureToolManager != null) {
                FrameLayout mapView = (FrameLayout) mMapRootView.findViewById(R.id.mapView);
                int screenX = mapView.getWidth() / 2;
                int screenY =  (mapView.getHeight() - getBottomSheetHeight()) / 2 + mMeasurePin.getHeight() / 2;
                measureToolManager.addPoint(new Point(screenX, screenY));

                ImageButton undoPointButton = (ImageButton) mMapRootView.findViewById(R.id.id_measure_undo_btn);
                undoPointButton.setImageResource(R.drawable.ic_undo);
                undoPointButton.setEnabled(true);
            }
        }
    }

    /**
     * A thin wrapper that does nothing when the context or the manager is missing. drawPolygon and
     * undoPoint follow the same pattern.
     */
    private void drawPolyline() {
        Context context = getAplicationContext();
        if (context != null) {
            MeasureToolManager measureToolManager = MeasureToolManager.getInstance(context);
            if (measureToolManager != null) {
                measureToolManager.drawPolyline();
            }
        }
    }

    private void drawPolygon() {
        Context context = getAplicationContext();
        if (context != null) {
            MeasureToolManager measureToolManager = MeasureToolManager.getInstance(context);
            if (measureToolManager != null) {
                measureToolManager.drawPolygon();
            }
        }
    }

    private void undoPoint() {
        Context context = getAplicationContext();
        if (context != null) {
            MeasureToolManager measureToolManager = MeasureToolManager.getInstance(context);
            if (measureToolManager != null) {
                measureToolManager.undoPoint();
            }
        }
    }

    /**
     * Polyline mode is checked first. A finished polyline also closes the panel. A finished
     * polygon leaves the panel open. With neither mode on, nothing happens.
     */
    private void doneDrawing() {
        Context context = getAplicationContext();
        if (context != null) {
            MeasureToolManager measureToolManager = MeasureToolManager.getInstance(context);
            if (measureToolManager != null) {
                if (measureToolManager.isDrawPolylineEnabled()) {
                    measureToolManager.doneDrawing();
                    close();
                } else if (measureToolManager.isDrawPolygonEnabled()) {
                    measureToolManager.doneDrawing();
                }
            }
        }
    }
}
