/*
 * Small settings dialog placed near the bottom-right corner that shows map display options as
 * checkboxes plus a map type choice. onCreate reads the saved user preferences and ticks the
 * matching checkboxes. Each change is then sent to a helper method on OnSceneFragmentHelper, which
 * takes only the context, not the new checked state. Because ticking a box in code also fires the
 * change listener, a per-checkbox ignore flag is set just before each such call, so the loading
 * step does not toggle a setting the user never touched. Map type clicks use codes 0, 1 and 2 for
 * street, satellite and terrain.
 */
package com.valnera.gxp.mobile.onscene.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneFragmentHelper;
import com.valnera.gxp.mobile.onscene.controller.preferences.OnSceneUserPreferences;
import com.valnera.gxp.mobile.onscene.view.listview.CheckableLinearLayout;

public class VisualizationSettingsDialog extends Dialog implements CompoundButton.OnCheckedChangeListener {

    /**
     * One flag per checkbox. Each is set true just before that box is checked in code and cleared
     * by onCheckedChanged the first time that box reports a change. Each one swallows exactly one
     * event.
     */
    boolean mIgnoreCheckEventForMapSubtitle = false;
    boolean mIgnoreCheckEventForMarkerLabels = false;
    boolean mIgnoreCheckEventForProductFootprints = false;
    boolean mIgnoreCheckEventForIncidentFootprints = false;
    boolean mIgnoreCheckEventForProductLayer = false;
    boolean mIgnoreCheckEventForMarkers = false;
    boolean mIgnoreCheckEventForClusters = false;
    boolean mIgnoreCheckEventForMapZoomLevel = false;

    /**
     * When true, the responder label checkbox is greyed out and unticked instead of reflecting the
     * saved preference.
     */
    boolean mDisableShowResonderLabel = false;
    private RadioGroup mMapTypeButtons;

    /**
     * x and y become window offsets from the bottom-right corner. The window is set up here,
     * before onCreate calls setContentView, because the no-title feature has to be requested
     * before content is added.
     */
    public VisualizationSettingsDialog(Context context, int x, int y, boolean disableShowResonderLabel) {
        super(context);
        mDisableShowResonderLabel = disableShowResonderLabel;
        configureWindow(x, y);
    }

    /**
     * The listener is attached before setChecked, so the call below reaches onCheckedChanged; that
     * is why the ignore flag is needed.
     */
    private void configureMarkerLabelsCheckbox(OnSceneUserPreferences preferences) {
        CheckBox showMarkerLabels = (CheckBox) findViewById(R.id.checkbox_show_responder_marker_labels);

        showMarkerLabels.setOnCheckedChangeListener(this);

        // Show marker labels checkbox. Set to unchecked, when
        // preference is set to off.
        if (mDisableShowResonderLabel) {
            // No ignore flag is set on this path, unlike the preference path below.
            showMarkerLabels.setEnabled(false);
            showMarkerLabels.setChecked(false);
        } else if (preferences.getMapMarkerLabelsVisible()) {
            // The flag is set first so that the change event from the next line is skipped instead
            // of toggling the labels preference back off.
            mIgnoreCheckEventForMarkerLabels = true;
            showMarkerLabels.setChecked(true);
        }
    }

    /**
     * The configure methods below follow the same steps as the label checkbox: attach the
     * listener, then tick the box under an ignore flag when the preference is on. When the
     * preference is off the box is left as the layout defines it.
     */
    private void configureProductFootprintsCheckbox(OnSceneUserPreferences preferences) {
        CheckBox showProductFootprints = (CheckBox) findViewById(R.id.checkbox_show_product_footprints);

        showProductFootprints.setOnCheckedChangeListener(this);

        // Show product footprints checkbox. Set to unchecked, when
        // preference is set to off.
        if (preferences.getProductFootprintsVisible()) {
            mIgnoreCheckEventForProductFootprints = true;
            showProductFootprints.setChecked(true);
        }
    }

    private void configureIncidentsFootprintsCheckbox(OnSceneUserPreferences preferences) {
        CheckBox showIncidentsFootprints = (CheckBox) findViewById(R.id.checkbox_show_incidents_footprints);

        showIncidentsFootprints.setOnCheckedChangeListener(this);

        // Show incidents footprints checkbox. Set to unchecked, when
        // preference is set to off.
        if (preferences.getIncidentsFootprintsVisible()) {
            mIgnoreCheckEventForIncidentFootprints = true;
            showIncidentsFootprints.setChecked(true);
        }
    }

    private void configureMarkersCheckbox(OnSceneUserPreferences preferences) {
        CheckBox showMarkers = (CheckBox) findViewById(R.id.checkbox_show_markers);

        showMarkers.setOnCheckedChangeListener(this);

        // Show markers checkbox. Set to unchecked, when
        // preference is set to off.
        if (preferences.getMarkersVisible()) {
            mIgnoreCheckEventForMarkers = true;
            showMarkers.setChecked(true);
        }
    }

    private void configureClusterCheckbox(OnSceneUserPreferences preferences) {
        CheckBox combineItemsIntoClusters = (CheckBox) findViewById(R.id.checkbox_combine_similar_items_into_clusters);

        combineItemsIntoClusters.setOnCheckedChangeListener(this);

        // Show cluster screen checkbox. Set to unchecked, when
        // preference is set to off.
        if (preferences.getClusterVisibility()) {
            mIgnoreCheckEventForClusters = true;
            combineItemsIntoClusters.setChecked(true);
        }
    }

    private void configureMapZoomCheckbox(OnSceneUserPreferences preferences) {
        CheckBox showMapZoom = (CheckBox) findViewById(R.id.checkbox_show_map_zoom);

        showMapZoom.setOnCheckedChangeListener(this);

        // Show map zoom controls. Set to unchecked, when
        // preference is set to off.
        if (preferences.getMapZoomVisibility()) {
            mIgnoreCheckEventForMapZoomLevel = true;
            showMapZoom.setChecked(true);
        }
    }

    private void configureMapSubtitleCheckbox(OnSceneUserPreferences preferences) {
        CheckBox showMapSubtitle = (CheckBox) findViewById(R.id.checkbox_show_map_subtitle);

        showMapSubtitle.setOnCheckedChangeListener(this);

        // Show map subtitle screen checkbox. Set to unchecked, when
        // preference is set to off.
        if (preferences.getShowMapSubtitle()) {
            mIgnoreCheckEventForMapSubtitle = true;
            showMapSubtitle.setChecked(true);
        }
    }

    private void configureProductLayerCheckbox(OnSceneUserPreferences preferences) {
        CheckBox showProductLayer = (CheckBox) findViewById(R.id.checkbox_show_product_layer);

        showProductLayer.setOnCheckedChangeListener(this);

        // Show map product. Set to unchecked, when
        // preference is set to off.
        if (preferences.getShowProductLayer()) {
            mIgnoreCheckEventForProductLayer = true;
            showProductLayer.setChecked(true);
        }
    }

    /**
     * Removes the title bar and the dimming of whatever is behind, so the map stays fully visible
     * around the dialog.
     */
    private void configureWindow(int x, int y) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        final WindowManager.LayoutParams params = window.getAttributes();
        // With BOTTOM and RIGHT gravity, x and y are measured inward from the right and bottom
        // edges, not from the top-left corner.
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.x = x;
        params.y = y;
    }

    /**
     * Only the container layouts get click listeners; the radio group itself is set here only to
     * show the saved type.
     */
    private void configureMapType(OnSceneUserPreferences preferences) {
        final CheckableLinearLayout streetMapTypeContainer = (CheckableLinearLayout) findViewById(R.id.mapTypeStreetView);
        streetMapTypeContainer.setOnClickListener(typeListener);

        final CheckableLinearLayout satelliteMapTypeContainer = (CheckableLinearLayout) findViewById(R.id.mapTypeSatelliteView);
        satelliteMapTypeContainer.setOnClickListener(typeListener);

        final CheckableLinearLayout terrainMapTypeContainer = (CheckableLinearLayout) findViewById(R.id.mapTypeTerrainView);
        terrainMapTypeContainer.setOnClickListener(typeListener);

        RadioGroup mapTypeButtons = (RadioGroup) findViewById(R.id.mapTypeRadioGroup);
        int mapType = preferences.getMapType();
        // Saved value 0 selects street, 1 satellite, and anything else, including values outside 0
        // to 2, falls back to terrain. This matches the codes typeClicked sends.
        if (mapType == 0) {
            mapTypeButtons.check(R.id.mapTypeStreet);
        } else if (mapType == 1) {
            mapTypeButtons.check(R.id.mapTypeSatellite);
        } else {
            mapTypeButtons.check(R.id.mapTypeTerrain);
        }
    }

    /**
     * Sends clicks on any of the three map type containers to typeClicked, which tells them apart
     * by view id.
     */
    private View.OnClickListener typeListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            typeClicked(view);
        }
    };

    /**
     * The radio group is updated first, then the map type is changed. For example, a tap on the
     * satellite container checks the satellite button and sends 1 to changeMapType. A view with
     * any other id does nothing.
     */
    private void typeClicked(View view) {
        RadioGroup group = (RadioGroup) findViewById(R.id.mapTypeRadioGroup);

        if (view.getId() == R.id.mapTypeStreetView) {
            group.check(R.id.mapTypeStreet);
            // Set the map type to street.
            OnSceneFragmentHelper.changeMapType(getContext(), 0);
        } else if (view.getId() == R.id.mapTypeSatelliteView) {
            group.check(R.id.mapTypeSatellite);
            // Set the map type to satellite.
            OnSceneFragmentHelper.changeMapType(getContext(), 1);
        } else if (view.getId() == R.id.mapTypeTerrainView) {
            group.check(R.id.mapTypeTerrain);
            // Set the map type to terrain.
            OnSceneFragmentHelper.changeMapType(getContext(), 2);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be in place before the configure methods call findViewById, or those
        // lookups find nothing.
        setContentView(R.layout.visualization_settings_menu);

        // Preferences are read once here; later changes are made only through the helper calls in
        // the listeners and are not read back.
        OnSceneUserPreferences preferences = OnSceneUserPreferences.getInstance(getContext());
        configureMapSubtitleCheckbox(preferences);

        configureClusterCheckbox(preferences);

        configureMarkerLabelsCheckbox(preferences);

        configureProductFootprintsCheckbox(preferences);

        configureProductLayerCheckbox(preferences);

        configureIncidentsFootprintsCheckbox(preferences);

        configureMarkersCheckbox(preferences);

        configureMapZoomCheckbox(preferences);

        configureMapType(preferences);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // isChecked is not used: each branch either clears its ignore flag, for the single event
        // caused by code, or calls a helper that acts on the setting from the context alone. An id
        // without a case is ignored.
        switch (compoundButton.getId()) {
            case R.id.checkbox_show_map_subtitle: {
                if (mIgnoreCheckEventForMapSubtitle) {
                    mIgnoreCheckEventForMapSubtitle = false;
                } else {
                    // Unlike the other branches, this one calls a show method rather than a
                    // toggle, and does so for both ticking and unticking.
                    OnSceneFragmentHelper.showMapSubtitle(this.getContext());
                }
                break;
            }
            case R.id.checkbox_combine_similar_items_into_clusters: {
                if (mIgnoreCheckEventForClusters) {
                    mIgnoreCheckEventForClusters = false;
                } else {
                    OnSceneFragmentHelper.toggleClusters(this.getContext());
                }
                break;
            }
            case R.id.checkbox_show_responder_marker_labels: {
                if (mIgnoreCheckEventForMarkerLabels) {
                    mIgnoreCheckEventForMarkerLabels = false;
                } else {
                    OnSceneFragmentHelper.toggleResponderMarkerLabels(this.getContext());
                }
                break;
            }
            case R.id.checkbox_show_product_footprints: {
                if (mIgnoreCheckEventForProductFootprints) {
                    mIgnoreCheckEventForProductFootprints = false;
                } else {
                    OnSceneFragmentHelper.toggleProductFootprints(this.getContext());
                }
                break;
            }
            case R.id.checkbox_show_product_layer: {
                if (mIgnoreCheckEventForProductLayer) {
                    mIgnoreCheckEventForProductLayer = false;
                } else {
                    OnSceneFragmentHelper.toggleProductLayer(this.getContext());
                }
                break;
            }
            case R.id.checkbox_show_incidents_footprints: {
                if (mIgnoreCheckEventForIncidentFootprints) {
                    mIgnoreCheckEventForIncidentFootprints = false;
                } else {
                    OnSceneFragmentHelper.toggleIncidentFootprints(this.getContext());
                }
                break;
            }
            case R.id.checkbox_show_markers: {
                if (mIgnoreCheckEventForMarkers) {
                    mIgnoreCheckEventForMarkers = false;
                } else {
                    OnSceneFragmentHelper.toggleMarkers(this.getContext());
                }
                break;
            }
            case R.id.checkbox_show_map_zoom: {
                if (mIgnoreCheckEventForMapZoomLevel) {
                    mIgnoreCheckEventForMapZoomLevel = false;
                } else {
                    OnSceneFragmentHelper.toggleMapZoom(this.getContext());
                }
                break;
            }

        }
    }
}
