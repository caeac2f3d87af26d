/*
 * Decides whether a cluster is drawn as one cluster icon or as separate markers, and tracks the
 * one cluster the user has selected. The selected cluster is set from outside and cleared when an
 * item outside it is picked. At the map's maximum zoom it is kept split into separate markers, and
 * when similar-item clustering is off nothing is clustered.
 */
package com.valnera.gxp.mobile.onscene.view.map;

import android.content.Context;
import android.util.Log;

import com.valnera.gxp.mobile.onscene.view.fragment.VisualizationFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class OnSceneClusterRenderer<T extends OnSceneClusterItem> extends DefaultClusterRenderer<T> {

    private static final String LOG_TAG = OnSceneClusterRenderer.class.getSimpleName();

    private final GoogleMap mMap;
    private float mMaxZoomLevel;
    private boolean mClusterSimilarItems;

    /**
     * Null means no cluster is selected. It is read when deciding whether to render a cluster and
     * when looking up its marker.
     */
    Cluster<OnSceneClusterItem> mSelectedCluster;

    public OnSceneClusterRenderer(Context context, GoogleMap map,
            ClusterManager clusterManager, boolean clusterSimilarItems) {
        super(context, map, clusterManager);
        mMap = map;
        mSelectedCluster = null;
        // Read once here, so shouldRenderAsCluster compares the current zoom against the map's
        // maximum zoom as it was at construction.
        mMaxZoomLevel = mMap.getMaxZoomLevel();
        mClusterSimilarItems = clusterSimilarItems;
    }

    /**
     * Returns true only when a cluster was selected and does not hold the item, which it checks by
     * UUID through equals; in that case the selection is cleared first. With no selection it
     * returns false.
     */
    public boolean unselectSelectedClusterGivenNewlySelectedItem(OnSceneClusterItem clusterItem) {
        boolean newClusterSelected = false;
        if (mSelectedCluster != null) {
            if (!mSelectedCluster.getItems().contains(clusterItem)) {
                mSelectedCluster = null;
                newClusterSelected = true;
            }
        }
        return newClusterSelected;
    }

    public void setSelectedCluster(Cluster<OnSceneClusterItem> cluster) {
        mSelectedCluster = cluster;
    }

    /**
     * Scans every item and keeps the last one whose position equals the cluster position. It
     * returns null when there is no selection or no item matches.
     */
    public Marker getMarkerWithSamePositionAsSelectedCluster(){
        Marker selectedClusterMarker = null;
        if(mSelectedCluster!=null){
            for(OnSceneClusterItem item: mSelectedCluster.getItems()){
                if(item.getPosition().equals(mSelectedCluster.getPosition())){
                    selectedClusterMarker = getMarker((T) item);
                }
            }
        }
        return selectedClusterMarker;
    }

    public Cluster<OnSceneClusterItem> getSelectedCluster() {
        return mSelectedCluster;
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {

        Log.d(LOG_TAG,"Cluster size is " + cluster.getSize());
        VisualizationFragment visualizationFragment = VisualizationFragment.getInstance();

        // Clustering on: the selected cluster is split only at maximum zoom. Otherwise the
        // library's minimum size decides.
        if (mClusterSimilarItems) {
            if (visualizationFragment != null
                    && visualizationFragment.getCurrentZoom() == mMaxZoomLevel) {
                if (mSelectedCluster != null) {
                    if(cluster.getPosition() == mSelectedCluster.getPosition()){ //don't re-render selected item
                        Log.d(LOG_TAG,"decluster: returning should cluster false for selected "
                                + "cluster position "+mSelectedCluster.getPosition());
                        return false;
                    }
                    else if (mSelectedCluster.getItems().containsAll(cluster.getItems())) {
                        return false;
                    }
                }
            }
            return cluster.getSize() >= getMinClusterSize();
        }
      else{
            // Clustering off: each item is always drawn as its own marker.
            return false;
      }
    }

    public void setClusterVisibilityOption(boolean enableClusterSimilarItems) {
        mClusterSimilarItems = enableClusterSimilarItems;
    }

    public boolean isClusterSimilarItemsOptionEnabled() {
        return mClusterSimilarItems;
    }

}
