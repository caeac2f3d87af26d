/*
 * Shows the GeoPackage layers held by the tile overlay manager as a list with a vector section and
 * an image section. Each section is headed by a row whose check state says whether every layer in
 * it is active. On each resume, initializeListView rebuilds the rows through initializeAdapter and
 * binds a new adapter to the recycler view from the base class layout. The row list is static and
 * so shared across instances, and getSelectedLayers reads its selection flags to report which
 * layers of one type are checked.
 */
package com.valnera.gxp.mobile.onscene.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnera.gxp.mobile.imagetiles.controller.GeoPackageLayer;
import com.valnera.gxp.mobile.imagetiles.controller.TileOverlayManager;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.view.listview.GeoPackageLayersListRow;
import com.valnera.gxp.mobile.onscene.view.listview.GeoPackageLayersListRow.GeopackageRowType;
import com.valnera.gxp.mobile.onscene.view.listview.GeoPackageLayersListRowAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to manage the geopackage layer manager fragment.
 */
public class GeoPackageLayerManagerFragment extends ListViewFragment {

    /**
     * Represents the object for GeoPackageLayersListRowAdapter class.
     */
    private GeoPackageLayersListRowAdapter mGeoPackageLayersListRowAdapter;

    /**
     * Represents the object for GeoPackageLayersListRow list object.
     */
    private static List<GeoPackageLayersListRow> mListofGeoPackageLayerRows;

    /**
     * Represents the object for geopackage recycler view.
     */
    private RecyclerView geoPackageRecycler;

    /**
     * Represents the object for view class.
     */
    View mRootView;

    /**
     * Represents the Index for feature header.
     */
    private int idxFeatureHeaderIndex = -1;

    /**
     * Represents the Index for image header.
     */
    private int idxImageHeaderIndex = -1;

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The base class's connection banner is turned off before the base view is built, and
        // onResume turns it off again after the base onResume runs.
        setShowConnectionBanner(false);
        mRootView = super.onCreateView(inflater, container, savedInstanceState);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so layer changes made through TileOverlayManager
        // show up when the user returns; the null check skips the rebuild when the base class
        // returned no view.
        if (mRootView != null) {
            initializeListView(mRootView);
        }
        setShowConnectionBanner(false);
    }

    /**
     * Stores nothing, since the rows are rebuilt from TileOverlayManager on every resume.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Method which initializes the list view.
     *
     * @param view Represents the view object for initializeListView method.
     */
    private void initializeListView(final View view) {
        initializeAdapter();
        // Compares the cached recycler with the one in the current view; the divider is added only
        // when they differ, so repeated resumes on the same RecyclerView do not stack dividers,
        // while a recreated view gets one.
        boolean isNewRecycler = geoPackageRecycler != view.findViewById(R.id.id_list_view);
        geoPackageRecycler = (RecyclerView) view.findViewById(R.id.id_list_view);
        // The default vertical orientation of this new LinearLayoutManager also sets the divider
        // direction.
        RecyclerView.LayoutManager listLayoutManager = new LinearLayoutManager(view.getContext());
        if (isNewRecycler) {
            geoPackageRecycler.addItemDecoration(new DividerItemDecoration(view.getContext(), (
                    (LinearLayoutManager) listLayoutManager).getOrientation()));
        }
        geoPackageRecycler.setLayoutManager(listLayoutManager);
        // A fresh adapter is bound each time, holding the newly built row list and header indices.
        geoPackageRecycler.setAdapter(mGeoPackageLayersListRowAdapter);
    }

    /**
     * Method which initializes the adapter for list view.
     */
    private void initializeAdapter() {
        // The static list and the adapter are replaced on each call. getSelectedLayers reads
        // whichever list was built last.
        mListofGeoPackageLayerRows = new ArrayList<GeoPackageLayersListRow>();
        // Header indices reset to -1, so a section that is absent in this build is passed to the
        // adapter as having no header.
        idxFeatureHeaderIndex = -1;
        idxImageHeaderIndex = -1;
        // With no manager or no GeoPackage layer, the list stays empty and the adapter gets two -1
        // indices.
        TileOverlayManager tileOverlayManager = TileOverlayManager.getInstance(getActivity().getApplicationContext());
        if (tileOverlayManager != null) {
            GeoPackageLayer geoPackageLayer = tileOverlayManager.getGeoPackageLayer();
            if (geoPackageLayer != null) {
                List<String> geoPackageAllFeatureLayers = geoPackageLayer.getAllFeatureLayers();
                List<String> geoPackageActiveFeatureLayers = geoPackageLayer.getActiveFeatureLayers();
                // The header is checked only when the active count equals the total count; for
                // example, 3 layers with 2 active gives an unchecked header.
                boolean areAllLayersSelected = geoPackageAllFeatureLayers.size() == geoPackageActiveFeatureLayers.size();

                if (!geoPackageAllFeatureLayers.isEmpty()) {
                    GeoPackageLayersListRow featureLayerListRowHeading = createVectorHeader(areAllLayersSelected);
                    mListofGeoPackageLayerRows.add(featureLayerListRowHeading);
                    // The vector header, when present, is always the first row.
                    idxFeatureHeaderIndex = 0;

                    for (String geoPackageFeatureLayer : geoPackageAllFeatureLayers) {
                        // Each layer row starts checked if its name is in the active list and
                        // unchecked otherwise, following the order of the full list.
                        if (geoPackageActiveFeatureLayers.contains(geoPackageFeatureLayer)) {
                            mListofGeoPackageLayerRows.add(new GeoPackageLayersListRow(true, GeopackageRowType.FEATURE,
                                    R.drawable.vector,
                                    geoPackageFeatureLayer));
                        } else {
                            mListofGeoPackageLayerRows.add(new GeoPackageLayersListRow(false, GeopackageRowType.FEATURE,
                                    R.drawable.vector,
                                    geoPackageFeatureLayer));
                        }
                    }
                }

                List<String> geoPackageAllRasterLayers = geoPackageLayer.getAllRasterLayers();
                List<String> geoPackageActiveRasterLayers = geoPackageLayer.getActiveRasterLayers();
                areAllLayersSelected = geoPackageAllRasterLayers.size() == geoPackageActiveRasterLayers.size();

                if (!geoPackageAllRasterLayers.isEmpty()) {
                    GeoPackageLayersListRow rasterLayerListRowHeading = createImageHeader(areAllLayersSelected);
                    mListofGeoPackageLayerRows.add(rasterLayerListRowHeading);
                    // The image header follows the vector header and its rows: with 3 feature
                    // layers the rows are header 0 and layers 1 to 3, so the image header lands at
                    // 3 + 1 = 4; with no feature layers it is row 0.
                    if (geoPackageAllFeatureLayers.size() == 0) {
                        idxImageHeaderIndex = 0;
                    } else {
                        idxImageHeaderIndex = geoPackageAllFeatureLayers.size() + 1;
                    }
                    for (String geoPackageImageLayer : geoPackageAllRasterLayers) {
                        if (geoPackageActiveRasterLayers.contains(geoPackageImageLayer)) {
                            mListofGeoPackageLayerRows.add(new GeoPackageLayersListRow(true, GeopackageRowType.IMAGE,
                                    R.drawable.raster,
                                    geoPackageImageLayer));
                        } else {
                            mListofGeoPackageLayerRows.add(new GeoPackageLayersListRow(false, GeopackageRowType.IMAGE,
                                    R.drawable.raster,
                                    geoPackageImageLayer));
                        }
                    }
                }
            }
        }
        mGeoPackageLayersListRowAdapter = new GeoPackageLayersListRowAdapter(getActivity(),
                mListofGeoPackageLayerRows, idxFeatureHeaderIndex, idxImageHeaderIndex);
    }

    /**
     * Method to load header for image list view.
     *
     * @param areAllLayersSelected Represents the boolean value
     * @return geopackage layers list row object.
     */
    private GeoPackageLayersListRow createImageHeader(final boolean areAllLayersSelected) {
        String imageHeaderText = "Image Layers";
        // Header rows use the section's icon and a fixed label, and their check flag mirrors
        // whether every layer in the section is active.
        return new GeoPackageLayersListRow(areAllLayersSelected, GeopackageRowType.IMAGE_HEADER,
                R.drawable.raster,
                imageHeaderText);
    }

    /**
     * Method to load header for vector list view.
     *
     * @param areAllLayersSelected Represents the boolean value.
     * @return geopackage layers list row object.
     */
    private GeoPackageLayersListRow createVectorHeader(final boolean areAllLayersSelected) {
        String vectorHeaderText = "Vector Layers";
        return new GeoPackageLayersListRow(areAllLayersSelected, GeopackageRowType.FEATURE_HEADER,
                R.drawable.vector,
                vectorHeaderText);
    }

    /**
     * Method to get all the selected geopackage layers list items.
     *
     * @param geopackageRowType Represents the GeopackageRowType object.
     * @return list of selected layers.
     */
    public ArrayList<String> getSelectedLayers(final GeopackageRowType geopackageRowType) {
        ArrayList<String> selectedLayerList = new ArrayList<String>();
        // Collects, in list order, the names of rows of the given type whose selected flag is set,
        // from the list built by the latest initializeAdapter call; headers have their own types,
        // so asking for FEATURE or IMAGE never includes a header row.
        for (GeoPackageLayersListRow geoPackageLayersListRow : mListofGeoPackageLayerRows) {
            if (geoPackageLayersListRow.getType() == geopackageRowType
                    && geoPackageLayersListRow.isSelected()) {
                selectedLayerList.add(geoPackageLayersListRow.getLayerName());
            }
        }
        return selectedLayerList;
    }
}
