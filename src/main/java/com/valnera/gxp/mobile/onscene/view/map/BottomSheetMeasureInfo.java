/*
 * Shows the details panel for one saved measurement. A caller passes the drawing id and the
 * temporary map overlays it drew for it: a distance marker and, in one overload, a highlight
 * polyline. The distance text is read from the drawing through MeasureToolManager, and then the
 * sheet is expanded. From then on this object owns those overlays, and each new show, close or
 * delete removes them from the map. Deleting first goes through a confirmation dialog from
 * OnSceneDialogManager, which receives this object as its DrawingDeletionRequester, and
 * deleteDrawing then carries out the removal.
 */
package com.valnera.gxp.mobile.onscene.view.map;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.activity.OnSceneDialogManager;
import com.valnera.gxp.mobile.onscene.controller.localfiles.DrawingDeletionRequester;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class BottomSheetMeasureInfo extends BottomSheetOnScene
                                    implements  View.OnClickListener, DrawingDeletionRequester {
    private static final String LOG_TAG = "BottomSheetMeasureInfo";
    // the drawing
    private Integer mDrawingId = null;
    // the tempoary marker drawing that shows the distance, it could be null for drawings of measure list item
    private Marker mDistanceMarker = null;
    // the temporary highlight polyline marker. the same reason to the above
    private Polyline mPolylineHighlight = null;
    /**
     * Created on the first delete request and reused for later ones.
     */
    private OnSceneDialogManager mDialogManager = null;
    private TextView mDistanceTextView;

    public BottomSheetMeasureInfo(View rootView, Activity parentActivity) {
        super(rootView, parentActivity, R.id.id_bottom_sheet_measure_info);
        mDistanceTextView = rootView.findViewById(R.id.id_polyline_distance_textview) ;

        ImageButton deletePolyline = rootView.findViewById(R.id.id_delete_drawing_btn);
        // The delete button is explicitly enabled and clickable, so it responds as soon as the
        // panel opens.
        deletePolyline.setEnabled(true);
        deletePolyline.setClickable(true);
        deletePolyline.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the delete button is handled. Any other view is ignored.
        if (view != null && view.getId() == R.id.id_delete_drawing_btn) {
            confirmDrawingDeletionRequest();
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

    @Override
    public void showBottomSheet() {
        super.showBottomSheet();
    }

    /**
     * The super call hides the sheet. Then the drawing is deselected, which for a polygon restores
     * its normal stroke colour, and the overlays are removed.
     */
    @Override
    public void close() {
        super.close();

        // unselect the drawing
        MeasureToolManager measureToolManager = MeasureToolManager.getInstance(getAplicationContext());
        if (measureToolManager != null) {
            MapDrawing polyline = measureToolManager.getDrawing(mDrawingId);
            if (polyline != null) {
                polyline.setSelected(false);
            }
        }

        // remove the drawings it created, if any
        removeTempDrawings();
    }

    /**
     * The new marker is stored only after removeTempDrawings has run; storing it earlier would
     * remove it at once. This overload leaves no highlight polyline, because the old one was
     * cleared by the removal.
     */
    public void showBottomSheet(Integer drawingId, Marker distanceMarker) {
        MeasureToolManager measureToolManager = MeasureToolManager.getInstance(getAplicationContext());
        mDrawingId = drawingId;
        // remove the previous drawn marker and marker since there could be more than one action to make this visible
        removeTempDrawings();
        mDistanceMarker = distanceMarker;

        if (measureToolManager != null) {
            MapDrawing polyline = measureToolManager.getDrawing(drawingId);
            // If the drawing is not found, the text keeps whatever the previous drawing showed. If
            // the drawing has no distance marker options, the text becomes empty.
            if (polyline != null && mDistanceTextView != null) {
                mDistanceTextView.setText(polyline.getDistance()) ;
            }
        }

        Log.d(LOG_TAG, "bottom sheet state is " + getBottomSheetBehavior().getState());
        showBottomSheet();
    }

    /**
     * Same as the two-argument overload, but it also takes ownership of a highlight polyline,
     * which is removed with the marker later.
     */
    public void showBottomSheet(Integer drawingId, Marker distanceMarker, Polyline highlightMarker) {
        MeasureToolManager measureToolManager = MeasureToolManager.getInstance(getAplicationContext());
        mDrawingId = drawingId;
        // remove the previous drawn marker and marker since there could be more than one action to make this visible
        removeTempDrawings();
        mDistanceMarker = distanceMarker;
        mPolylineHighlight = highlightMarker;

        if (measureToolManager != null) {
            MapDrawing polyline = measureToolManager.getDrawing(drawingId);
            if (polyline != null && mDistanceTextView != null) {
                mDistanceTextView.setText(polyline.getDistance()) ;
            }
        }

        Log.d(LOG_TAG, "bottom sheet state is " + getBottomSheetBehavior().getState());
        showBottomSheet();
    }

    @Override
    public void confirmDrawingDeletionRequest() {
        // The dialog manager is built lazily from the parent activity.
        if (mDialogManager == null) {
            mDialogManager = new OnSceneDialogManager(getParentActivity());
        }

        mDialogManager.showDialogToConfirmDeleteDrawing(this);
    }

    /**
     * Removes the drawing from the manager only when an id has been set, then clears the overlays.
     * The sheet is collapsed here, whereas close hides it.
     */
    @Override
    public void deleteDrawing() {
        Context context = getAplicationContext();
        if (context != null) {
            MeasureToolManager measureToolManager = MeasureToolManager.getInstance(context);
            if (measureToolManager != null) {
                if (mDrawingId != null) {
                    measureToolManager.removeDrawingWithId(mDrawingId);
                }

                removeTempDrawings();

                getBottomSheetBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }
    }

    /**
     * Removes each overlay from the map and nulls the field, so a repeated call does nothing.
     */
    private void removeTempDrawings() {
        if (mDistanceMarker != null) {
            mDistanceMarker.remove();
            mDistanceMarker = null;
        }

        if (mPolylineHighlight != null) {
            mPolylineHighlight.remove();
            mPolylineHighlight = null;
        }
    }
}
