/*
 * Draws incident items on a Google Map through the maps-utils cluster renderer. Each single
 * incident gets a red-tinted warning icon and each cluster gets a red circle showing its item
 * count. When an incident marker is first rendered, its footprint polygon, if it has one, is added
 * to the map and tracked by item UUID. A later polygon for the same UUID replaces the earlier one.
 * When similar-item clustering is enabled and several items form a cluster, their footprints are
 * taken off the map on the UI thread. Callers can recolor, remove some or remove all tracked
 * footprints, and cluster icons are cached per size bucket.
 */
package com.valnera.gxp.mobile.onscene.view.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.view.fragment.VisualizationFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to display incidents in a cluster on on scene map.
 */
public class OnSceneClusterRendererIncident extends OnSceneClusterRenderer<OnSceneClusterItemIncident> {
    private static final String LOG_TAG = "OnSceneClusterRendererIncident";

    /**
     * Pixels per dp, used to turn the 12dp text padding and the 3dp ring into pixel sizes.
     */
    private final float mDensity;
    private final IconGenerator mIconGenerator;
    /**
     * Inner circle of the cluster background, shared with mIconGenerator, so setting its paint
     * color before makeIcon changes the color of the next generated icon.
     */
    private ShapeDrawable mColoredCircleBackground;
    /**
     * Cache of cluster icons keyed by bucket; since the bucket is the cluster size, one icon is
     * kept per distinct size.
     */
    private SparseArray<BitmapDescriptor> mIcons = new SparseArray<BitmapDescriptor>();
    /**
     * Footprint polygons currently on the map, keyed by item UUID, holding at most one polygon per
     * UUID.
     */
    private HashMap<String, Polygon> mIncidentFootPrintPolygons;

    Context mApplicationContext = null;
    /**
     * Single lazily built icon shared by every incident marker.
     */
    BitmapDescriptor mBitmapDescriptor = null;
    private GoogleMap mMap;

    public OnSceneClusterRendererIncident(final Context context, final GoogleMap map,
                                          final ClusterManager<OnSceneClusterItemIncident> clusterManager,
                                          final boolean isAnimation) {
        super(context, map, clusterManager, isAnimation);
        mApplicationContext = context;
        this.mMap = map;

        // Must be set before makeSquareTextView and makeClusterBackground run below, because both
        // read mDensity and would otherwise compute zero padding and a zero-width ring.
        mDensity = context.getResources().getDisplayMetrics().density;
        mIconGenerator = new IconGenerator(context);
        mIconGenerator.setContentView(makeSquareTextView(context));
        mIconGenerator.setTextAppearance(R.style.cluster_text);
        // makeClusterBackground also assigns mColoredCircleBackground, which
        // getDescriptorForCluster recolors later.
        mIconGenerator.setBackground(makeClusterBackground());
        mIncidentFootPrintPolygons = new HashMap<String, Polygon>();
    }

    /**
     * Override this method for colour bucketing of clusters.
     */
    @Override
    protected int getBucket(final Cluster<OnSceneClusterItemIncident> cluster) {
        // Each exact size is its own bucket, so a cluster of 7 items gets bucket 7 and the label
        // "7".
        return cluster.getSize();
    }

    /**
     * Override this method for the text to appear on a cluster.
     */
    @Override
    protected String getClusterText(final int bucket) {
        return String.valueOf(bucket);
    }

    @Override
    protected void onClusterItemRendered(
            final OnSceneClusterItemIncident clusterItem,
            final Marker marker) {
        if (clusterItem != null) {
            Log.d(LOG_TAG, "OnClusterItemRendered clusterItem.position : " + clusterItem.getPosition());
            Log.d(LOG_TAG, "OnClusterItemRendered clusterItem.uuid : " + clusterItem.getUUID());

            // Opens the info window only for the selected item, once its marker exists on the map.
            if (clusterItem.getSelected()) {
                if (marker != null) {
                    marker.showInfoWindow();
                }
            }
        }
    }



    @Override
    protected void onBeforeClusterItemRendered(final OnSceneClusterItemIncident item,
                                               final MarkerOptions markerOptions) {
        // The 0.5/0.5 anchor centers the icon on the incident position; z-index 0.4 is below the
        // 0.6 used for plain markers, so incidents draw beneath them where they overlap.
        markerOptions.icon(getItemIcon(item))
                .title(item.getTitle())
                .snippet(item.getSnippet())
                .anchor(0.5f, 0.5f)
                .zIndex(0.4f);

        // getIncidentInfo must be non-null here, since getName is called on it without a check.
        IncidentInfo incident = item.getIncidentInfo();
        Log.d(LOG_TAG,"Name of rendered incident: "+ incident.getName());
        if(item.getPolygonOptions()==null) {
            Log.d(LOG_TAG, "Polygon is NULL for incident " + incident.getName()+" unique ID "+ incident.getUniqueId());
        }
        if (item.getPolygonOptions() != null) {
            // The polygon is added straight to the map rather than through the cluster manager, so
            // it stays until removed through mIncidentFootPrintPolygons.
            Polygon polygon = mMap.addPolygon(item.getPolygonOptions());
            Log.d(LOG_TAG, "Adding polygon for incident " + incident.getName()+" unique ID "+ incident.getUniqueId());
            // put returns any polygon already tracked for this UUID; removing that one from the
            // map keeps a re-rendered item from leaving a duplicate outline behind.
            Polygon previous = mIncidentFootPrintPolygons.put(item.getUUID(), polygon);
            if (previous != null) {
                previous.remove();
            }
        }
    }

    /**
     * If you are updating multiple things try to prevent {@link #onBeforeClusterItemRendered(OnSceneClusterItemIncident, com.google.android.gms.maps.model.MarkerOptions)}
     * from performing heavy work.
     * Add what work you can in this method.
     *
     * @param item   The item we need to update
     * @param marker The marker associated with the item
     */
    @Override
    protected void onClusterItemUpdated(final OnSceneClusterItemIncident item,
                                        final Marker marker) {
        Log.d(LOG_TAG, "on cluster item updated");
        // Updates the existing marker in place and tags it with the item's IncidentInfo.
        marker.setIcon(getItemIcon(item));
        marker.setTitle(item.getTitle());
        marker.setSnippet(item.getSnippet());
        marker.setTag(item.getIncidentInfo());
        marker.setZIndex(0.4f);

        if (item.getSelected()) {
            marker.showInfoWindow();
        }
    }
    @Override
    public  void onClustersChanged(final Set<? extends Cluster<OnSceneClusterItemIncident>> clusters) {
        super.onClustersChanged(clusters);
        Log.d(LOG_TAG, "onClustersChanged cluster size " + clusters.size());
    }


    @Override
    protected boolean shouldRenderAsCluster(final Cluster<OnSceneClusterItemIncident> cluster) {
        Log.d(LOG_TAG, "shouldRenderAsCluster size of cluster " + cluster.getSize());
        // Footprint removal only applies to clusters of two or more items when the similar-items
        // option is on; the clustering decision itself still comes from the parent.
        if (isClusterSimilarItemsOptionEnabled() && cluster.getSize() > 1) {
            final Collection<OnSceneClusterItemIncident> items =  cluster.getItems();
            final VisualizationFragment visualizationFragment = VisualizationFragment.getInstance();
            Log.d(LOG_TAG, "shouldRenderAsCluster size of items " + items.size());

            // Without a fragment instance no removal is posted, and the footprints stay on the
            // map.
            if (visualizationFragment != null) {
                // Footprints of clustered incidents are removed on the UI thread
                visualizationFragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each clustered item's polygon leaves both the map and the tracking map,
                        // so rendering the item on its own again adds a fresh polygon in
                        // onBeforeClusterItemRendered.
                        for (OnSceneClusterItemIncident item : items) {
                            if (mIncidentFootPrintPolygons.containsKey(item.getUUID())) {
                                Polygon polygon = mIncidentFootPrintPolygons.get(item.getUUID());
                                if (polygon != null) {
                                    mIncidentFootPrintPolygons.remove(item.getUUID());
                                    Log.d(LOG_TAG, "Removing polygon for incident unique ID " + item.getUUID());
                                    polygon.remove();
                                }
                            }
                        }
                    }
                });
            }
        }

        // Returned whether or not footprints were queued for removal.
        return super.shouldRenderAsCluster(cluster);
    }

    /**
     * Sets the outline of every tracked footprint to red; the fill is left unchanged.
     */
    public void resetPolygonColors() {
        for (Map.Entry<String, Polygon> entry : mIncidentFootPrintPolygons.entrySet()) {
            Polygon p = entry.getValue();
            if (p != null) {
                p.setStrokeColor(Color.RED);
            }
        }
    }
    /**
     * UUIDs with no tracked polygon are skipped; a null list throws a NullPointerException in the
     * for-each.
     */
    public void removePolygons(final ArrayList<String> incidentUUIDs){
        for (String incidentUUID : incidentUUIDs) {
            Polygon p = mIncidentFootPrintPolygons.get(incidentUUID);
            if (p != null) {
                mIncidentFootPrintPolygons.remove(incidentUUID);
                Log.d(LOG_TAG, "Removing polygon for incident unique ID " + incidentUUID);
                p.remove();
            }
        }
    }

    /**
     * Removes each polygon from the map while iterating, then clears the tracking map in one step
     * after the loop instead of deleting entries during iteration.
     */
    public void removeAllPolygons() {
        for (Map.Entry entry : mIncidentFootPrintPolygons.entrySet()) {
            Polygon p = (Polygon) entry.getValue();
            if (p != null) {
                Log.d(LOG_TAG, "Removing polygon for incident unique ID " + entry.getKey());
                p.remove();
            }
        }
        mIncidentFootPrintPolygons.clear();
    }

    /**
     * Returns the live tracking map rather than a copy, so changes made by callers affect what
     * this renderer later removes.
     */
    public  HashMap<String, Polygon> getPolygons() {
        return  mIncidentFootPrintPolygons;
    }
    /**
     * The item argument is not used; every incident gets the same cached icon.
     */
    private BitmapDescriptor getItemIcon(final OnSceneClusterItemIncident item) {
        if (mBitmapDescriptor == null) {
            Bitmap markerBitmap = BitmapFactory.decodeResource(mApplicationContext.getResources(), R.drawable.ic_warning_black_24dp);
            // Drawing needs a mutable bitmap, and a Canvas cannot be built on an immutable decoded
            // resource bitmap.
            Bitmap tempBitMap = markerBitmap.copy(markerBitmap.getConfig(), true);
            Canvas canvas = new Canvas(tempBitMap);

            canvas.drawBitmap(tempBitMap, 0, 0, new Paint());
            // SRC_ATOP paints red only over non-transparent pixels, so the warning shape keeps its
            // outline and transparent surroundings.
            canvas.drawColor(mApplicationContext.getResources().getColor(R.color.red), android.graphics.PorterDuff.Mode.SRC_ATOP);
            mBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(tempBitMap);
        }

        return mBitmapDescriptor;
    }



    /**
     * Only logs the rendered cluster marker's properties; it changes nothing.
     */
    @Override
    protected void onClusterRendered(final Cluster<OnSceneClusterItemIncident> cluster,
                                     final Marker marker) {
        Log.d(LOG_TAG, "onClusterRendered : onClusterRendered cluster.size() " + cluster.getSize());
        Log.d(LOG_TAG, "onClusterRendered : onClusterRendered marker.getPosition() " + marker.getPosition());
        Log.d(LOG_TAG, "onClusterRendered : onClusterRendered marker.getSnippet() " + marker.getSnippet());
        Log.d(LOG_TAG, "onClusterRendered : onClusterRendered marker.getTitle() " + marker.getTitle());
        Log.d(LOG_TAG, "onClusterRendered : onClusterRendered marker.getId() " + marker.getId());
        Log.d(LOG_TAG, "onClusterRendered : onClusterRendered marker.getTag() " + marker.getTag());
    }


    /**
     * This method is called to get Color of Cluster.
     */
    @Override
    protected int getColor(final int clusterSize) {

        // The same color for every size, so cached icons differ only in their count label.
        return mApplicationContext.getResources().getColor(R.color.red);
    }

    /**
     * This method is used to generate Cluster icon.
     */
    @Override
    protected BitmapDescriptor getDescriptorForCluster(
            final Cluster<OnSceneClusterItemIncident> cluster) {
        // For example, the first cluster of 5 builds an icon and stores it under bucket 5, and
        // later clusters of 5 reuse it.
        final int bucket = getBucket(cluster);
        BitmapDescriptor descriptor = mIcons.get(bucket);
        if (descriptor == null) {
            // The circle must be recolored before makeIcon, because the icon is drawn from this
            // shared drawable.
            mColoredCircleBackground.getPaint().setColor(getColor(bucket));
            descriptor = BitmapDescriptorFactory
                    .fromBitmap(mIconGenerator.makeIcon(getClusterText(bucket)));
            mIcons.put(bucket, descriptor);
        }

        return descriptor;
    }


    /**
     * Method that creates square text view.
     */
    private SquareTextView makeSquareTextView(final Context context) {
        final SquareTextView squareTextView = new SquareTextView(context);
        squareTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // IconGenerator looks up its text view by the amu_text id to set the label text.
        squareTextView.setId(R.id.amu_text);
        // For example, at density 2.0 this is 24 pixels of padding on each side.
        final int twelveDpi = (int) (12.0f * mDensity);
        squareTextView.setPadding(twelveDpi, twelveDpi, twelveDpi, twelveDpi);

        return squareTextView;
    }

    /**
     * Draw ring on cluster.
     */
    private LayerDrawable makeClusterBackground() {

        mColoredCircleBackground = new ShapeDrawable(new OvalShape());

        final ShapeDrawable outline = new ShapeDrawable(new OvalShape());
        // Semi-transparent white (alpha 0x80) outer circle that shows as a ring around the colored
        // circle.
        outline.getPaint().setColor(0x80FFFFFF);
        final LayerDrawable background = new LayerDrawable(
                new Drawable[]{outline, mColoredCircleBackground});

        final int strokeWidth = (int) (3.0f
                * mDensity);
        // Insets layer 1, the colored circle, by the stroke width so the outline shows around it;
        // at density 3.0 the ring is 9 pixels wide.
        background.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth);

        return background;
    }


}
