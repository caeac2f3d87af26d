/*
 * Shows a sliding menu of five visualization tools and passes the chosen tool to the target
 * fragment. onCreateView inflates the layout, sends clicks from each button and from its text
 * label to onClick, and hides the marker option when the client says the marker service is
 * unsupported. onResume then sizes the window to the screen height minus the action bar and pins
 * it to the bottom end corner. onClick calls the matching VisualizationToolsDialogListener method
 * on the target fragment and then dismisses the dialog.
 */
package com.valnera.gxp.mobile.onscene.view.dialog;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.CoreUiGxpXplorerClient;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;

/**
 * Display a dialog for Visualization tools map.
 */
public class VisualizationToolsDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Log tag.
     */
    private static final String LOG_TAG = VisualizationToolsDialogFragment.class.getSimpleName();

    /**
     * Reference of Root View.
     */
    private View mRootView;

    /**
     * Interface to callback on visualization tool clicks.
     */
    public interface VisualizationToolsDialogListener {
        /**
         * Callback on item clicked visibility.
         */
        void onClickVisibility();
        /**
         * Callback on item clicked create markers.
         */
        void onClickCreateNewMarker();
        /**
         * Callback on item clicked resources.
         */
        void onClickResources();
        /**
         * Callback on item clicked reports.
         */
        void onClickReports();
        /**
         * Callback on item clicked measure.
         */
        void onClickMeasure();
    }

    /**
     * Needs the fragment to be shown as a dialog and attached to an activity, because getDialog()
     * and getActivity() are dereferenced without checks.
     */
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.visualization_tools_menu, container, false);

        // The animation style goes on the window attributes here, before the window is shown, so
        // the dialog slides in and out.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.SlidingDialogAnimation;
        mRootView = view;
        if (mRootView != null) {
            ImageButton visibilityBtn = (ImageButton) mRootView.findViewById(R.id.id_visibility_btn);
            ImageButton createMarkersBtn = (ImageButton) mRootView.findViewById(R.id.id_create_markers_btn);
            ImageButton resourcesBtn = (ImageButton) mRootView.findViewById(R.id.id_resources_btn);
            ImageButton reportsBtn = (ImageButton) mRootView.findViewById(R.id.id_reports_btn);
            ImageButton measureBtn = (ImageButton) mRootView.findViewById(R.id.id_measure_btn);
            TextView visibilityLabel = (TextView) mRootView.findViewById(R.id.id_textViewVisibility);
            TextView createMarkersLabel = (TextView) mRootView.findViewById(R.id.id_textViewMarkers);
            TextView resourcesLabel = (TextView) mRootView.findViewById(R.id.id_textViewResources);
            TextView reportsLabel = (TextView) mRootView.findViewById(R.id.id_textViewReports);
            TextView measureLabel = (TextView) mRootView.findViewById(R.id.id_textViewMeasure);

            // Sets on click on children.
            visibilityBtn.setOnClickListener(this);
            createMarkersBtn.setOnClickListener(this);
            resourcesBtn.setOnClickListener(this);
            reportsBtn.setOnClickListener(this);
            measureBtn.setOnClickListener(this);

            // Each label gets the same listener as its button, so tapping either the icon or the
            // text runs the same tool; onClick pairs the ids for this reason.
            visibilityLabel.setOnClickListener(this);
            createMarkersLabel.setOnClickListener(this);
            resourcesLabel.setOnClickListener(this);
            reportsLabel.setOnClickListener(this);
            measureLabel.setOnClickListener(this);

            //disable "Create Markers" optionally : service not supported
            CoreUiGxpXplorerClient mService = (CoreUiGxpXplorerClient) CoreUiGxpXplorerClient
                    .getInstance(getActivity().getApplicationContext());
            // If no client instance is returned, the marker option stays visible. Otherwise it is
            // hidden only when the client reports no marker support.
            if (mService != null && !mService.isMarkerServiceSupported()) {
                // The button is removed with GONE, but the group is only made INVISIBLE, so the
                // group keeps its layout space.
                createMarkersBtn.setVisibility(View.GONE);
                Group createMarkersGroup = (Group) mRootView.findViewById(R.id.groupCreateMarkers);
                createMarkersGroup.setVisibility(View.INVISIBLE);
            }
        }
        // Sets on click event on parent
        if (mRootView != null) {
            // The root view also uses this listener, and onClick acts only on the ten ids it
            // tests.
            mRootView.setOnClickListener(this);
        }

        return mRootView;
    }

    /**
     * The size is applied on every resume rather than once, so it is set again from the current
     * display metrics each time the dialog comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        int height = metrics.heightPixels;

        int actionBarHeight = OnSceneActivityHelper.getActionBarHeight(getActivity());

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Starting from a copy of the current attributes keeps fields set earlier, such as the
        // animation style, when setAttributes replaces them.
        params.copyFrom(getDialog().getWindow().getAttributes());
        // For example, a 1920-pixel-high screen with a 168-pixel action bar gives a 1752-pixel
        // dialog that leaves the action bar uncovered.
        params.height = height - actionBarHeight; //Set height of View/Dialog
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Combined with WRAP_CONTENT width, the menu becomes a panel as wide as its content along
        // the bottom end edge.
        params.gravity = Gravity.END | Gravity.BOTTOM;//Position View/Dialog

        getDialog().getWindow().setAttributes(params);
    }
    @Override
    public void onClick(final View view) {

        if (view == null) {
            return;
        }

        // Results are sent only to the target fragment. If it is missing or does not implement the
        // listener, the click does nothing and the dialog stays open.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof VisualizationToolsDialogListener) {
            VisualizationToolsDialogListener callback = (VisualizationToolsDialogListener) targetFragment;
            if (view.getId() == R.id.id_visibility_btn || view.getId() == R.id.id_textViewVisibility) {
                callback.onClickVisibility();
                // The callback runs before dismiss(), so the listener handles the choice while
                // this dialog is still attached.
                dismiss();
            } else if (view.getId() == R.id.id_create_markers_btn || view.getId() == R.id.id_textViewMarkers) {
                callback.onClickCreateNewMarker();
                dismiss();
            } else if (view.getId() == R.id.id_resources_btn || view.getId() == R.id.id_textViewResources) {
                callback.onClickResources();
                dismiss();
            } else if (view.getId() == R.id.id_reports_btn || view.getId() == R.id.id_textViewReports) {
                callback.onClickReports();
                dismiss();
            } else if (view.getId() == R.id.id_measure_btn || view.getId() == R.id.id_textViewMeasure) {
                callback.onClickMeasure();
                dismiss();
            }
        }

    }

}
