/*
 * Shows the GeoPackage layer manager fragment and returns the user's layer choices to the caller.
 * On close, the selected feature layers and image layers are read from the fragment. They go into
 * the result intent under two extra keys, and the result is RESULT_OK. The action bar title is the
 * file name of the GeoPackage held by the TileOverlayManager singleton, when one is loaded.
 */
package com.valnera.gxp.mobile.onscene.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.valnera.gxp.mobile.imagetiles.controller.GeoPackageLayer;
import com.valnera.gxp.mobile.imagetiles.controller.TileOverlayManager;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.view.fragment.GeoPackageLayerManagerFragment;
import com.valnera.gxp.mobile.onscene.view.listview.GeoPackageLayersListRow;

import java.io.File;

/**
 * Activity hosting the GeoPackage Layer Manager functionality.
 */
public class GeoPackageLayerManagerActivity extends FragmentActivity {

    /**
     * Either freshly added or, after recreation, found again by container id, so
     * onClickCloseActivity reads selections from the fragment currently shown.
     */
    GeoPackageLayerManagerFragment mFragment;
    /**
     * Keys under which onClickCloseActivity puts the feature and image layer selections into the
     * result intent.
     */
    public static final String GEOPACKAGE_SELECTED_FEATURES = "SELECTED_FEATURES";
    public static final String GEOPACKAGE_SELECTED_RASTERS = "SELECTED_RASTERS";
    /**
     * Request code for starting this activity for a result; nothing inside this class reads it.
     */
    public static final int GEOPACKAGE_LAYER_MANAGER_CODE = 1008;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set content view
        setContentView(R.layout.activity_geopackage_overlay);

        // add fragment to container
        if (savedInstanceState == null) {
            // During initial setup, plug in the layer manager fragment.
            mFragment = new GeoPackageLayerManagerFragment();
            getFragmentManager().beginTransaction().add(R.id.gxp_xplorer_geopackage_layer_manager_activity, mFragment).commit();
        } else {
            mFragment = (GeoPackageLayerManagerFragment) getFragmentManager().findFragmentById(R.id.gxp_xplorer_geopackage_layer_manager_activity);
        }

        // Each level may be missing, so the custom action bar is added only when a manager, a
        // layer and its file all exist; otherwise the screen keeps no custom title.
        TileOverlayManager manager = TileOverlayManager.getInstance();
        if (manager != null) {
            GeoPackageLayer layer = manager.getGeoPackageLayer();
            if (layer != null) {
                File geopackageFile = layer.getGeoPackageFile();
                if (geopackageFile != null) {
                    OnSceneActivityHelper.addCutomActionBar(geopackageFile.getName(),
                            this,
                            R.layout.action_bar_fragment);
                }
            }
        }
        setFinishOnTouchOutside(false);
    }

    /**
     * Click listener for closing the activity.
     *
     * @param view clicked view
     */
    public void onClickCloseActivity(final View view) {
        Intent intent = new Intent();
        intent.putExtra(GEOPACKAGE_SELECTED_FEATURES, mFragment.getSelectedLayers(GeoPackageLayersListRow.GeopackageRowType.FEATURE));
        intent.putExtra(GEOPACKAGE_SELECTED_RASTERS, mFragment.getSelectedLayers(GeoPackageLayersListRow.GeopackageRowType.IMAGE));
        // Closing is the only path in this class that sets a result, and it always reports
        // RESULT_OK.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
