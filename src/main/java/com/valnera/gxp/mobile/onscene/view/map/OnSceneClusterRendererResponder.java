/*
 * Renders responders on a Google Map through the maps-utils clustering library, drawing cluster
 * bubbles, single-responder icons and separate text-label markers. Cluster bubbles come from an
 * IconGenerator whose circle background is recoloured before each render and are cached per
 * cluster size, while item icons are decoded from drawables, optionally tinted by responder type,
 * and kept in a small LRU cache. Labels live in their own MarkerManager collection and are tracked
 * in mLabelsMap by user UUID. The render callbacks create or update a label for each item. They
 * drop labels whose responder joins a cluster or no longer has a marker in the cluster manager,
 * and drop all labels once the marker count reaches NUM_USER_THRESHHOLD.
 */
package com.valnera.gxp.mobile.onscene.view.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.collection.LruCache;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.view.fragment.VisualizationFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.collections.MarkerManager;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Item icons, label bitmaps and cluster bubbles built for responders, with label markers kept in
 * step with the clustered item markers.
 */
@SuppressWarnings("MagicNumber")
public class OnSceneClusterRendererResponder extends OnSceneClusterRenderer<OnSceneClusterItemResponder> {
    private static final String LOG_TAG = "OnSceneClusterRendererResponder";

    /**
     * Labels are drawn only while the cluster manager holds fewer markers than this, as checked in
     * shouldRenderLabel; 299 markers still get labels, 300 do not.
     */
    public static final int NUM_USER_THRESHHOLD = 300;

    /**
     * Shared by item markers and label markers, so both sit at the same drawing depth.
     */
    public static final float ZINDEX = 0.7f;

    /**
     * Used for both anchor axes, which centres each item icon on its position.
     */
    public static final float ANCHOR = 0.5f;

    Context mApplicationContext;

    private final IconGenerator mIconGenerator;

    /**
     * Read for its marker collection: shouldRenderLabel counts it and cleanupLabelsNotInView reads
     * marker tags from it.
     */
    private ClusterManager mClusterManager;

    private final float mDensity;

    /**
     * Inner circle of the cluster background; getDescriptorForCluster sets its colour just before
     * each bubble is generated.
     */
    private ShapeDrawable mColoredCircleBackground;

    /**
     * Cluster bubble descriptors keyed by bucket, which is the exact cluster size, so each
     * distinct size is drawn once.
     */
    private SparseArray<BitmapDescriptor> mIcons = new SparseArray<>();

    private final GoogleMap mMap;

    /**
     * User UUID to label marker in mLabelCollection; every add, update and removal of a label goes
     * through this map.
     */
    private HashMap<String, Marker> mLabelsMap;

    /**
     * Item icon descriptors keyed by the strings built in getItemIcon; LruCache counts each entry
     * as one by default, so at most 14 are kept.
     */
    private LruCache<String, BitmapDescriptor> memoryCache;

    /**
     * Labels go into their own collection, so they are absent from the cluster manager's marker
     * collection that shouldRenderLabel counts and cleanup scans.
     */
    private MarkerManager.Collection mLabelCollection;

    /**
     * Visibility given to newly built labels by createLabelMarkerOptions; setLabelMarkerVisibility
     * changes it.
     */
    private boolean mResponderLabelVisibilityOption;

    public OnSceneClusterRendererResponder(final Context incontext, final GoogleMap map,
                                           final ClusterManager<OnSceneClusterItemResponder> clusterManager, final boolean mergeClusters
            , final boolean responderLabelVisibility) {
        super(incontext, map, clusterManager, mergeClusters);

        mApplicationContext = incontext;
        mMap = map;
        mLabelsMap = new HashMap<>();
        // Density must be read before makeSquareTextView and makeClusterBackground run, because
        // both scale their sizes by it.
        mDensity = incontext.getResources().getDisplayMetrics().density;
        mIconGenerator = new IconGenerator(incontext);
        mIconGenerator.setContentView(makeSquareTextView(incontext));
        mIconGenerator.setTextAppearance(R.style.cluster_text);
        // makeClusterBackground also stores the inner circle in mColoredCircleBackground, which
        // getDescriptorForCluster needs later.
        mIconGenerator.setBackground(makeClusterBackground());

        mClusterManager = clusterManager;
        mResponderLabelVisibilityOption = responderLabelVisibility;
        // New collection on the same MarkerManager, so label markers share the map and its marker
        // handling without being cluster items.
        mLabelCollection = clusterManager.getMarkerManager().newCollection();
        memoryCache = new LruCache<>(14);

        initResponderBitmapDescriptor(mApplicationContext);
    }

    @Override
    protected int getBucket(final Cluster<OnSceneClusterItemResponder> cluster) {
        // Each exact size is its own bucket: clusters of 5 and 12 get separate cached bubbles with
        // the text "5" and "12".
        return cluster.getSize();
    }

    @Override
    protected String getClusterText(final int bucket) {
        return String.valueOf(bucket);
    }

    @Override
    protected void onClusterItemRendered(final OnSceneClusterItemResponder clusterItem, final Marker marker) {

        // Applies the same icon, text, anchor and z-index as onBeforeClusterItemRendered to the
        // live marker. The tag is set to the GeolocatedPerson because cleanupLabelsNotInView reads
        // UUIDs from marker tags.
        if (clusterItem != null) {
            marker.setIcon(getItemIcon(clusterItem));
            marker.setTitle(clusterItem.getTitle());
            marker.setSnippet(clusterItem.getSnippet());
            marker.setTag(clusterItem.getGeolocatedPerson());
            marker.setPosition(clusterItem.getPosition());
            marker.setAnchor(ANCHOR, ANCHOR);
            marker.setZIndex(ZINDEX);
            Log.d(LOG_TAG, "on cluster item rendered " + marker.getTitle() + " marker position " + marker.getPosition());

            // Debugging additions to show info window list
            if (marker != null) {
                // Opens the info window only for the selected responder and closes it for the
                // others, so an updated marker's window follows the current selection.
                if (clusterItem.getSelected()) {
                    Log.d(LOG_TAG, "debug window: showing responder info window for selected responder");
                    marker.showInfoWindow();
                } else {
                    Log.d(LOG_TAG, "debug window: hiding responder info window for selected responder");
                    marker.hideInfoWindow();
                }
            }

            // Creates a label the first time a UUID is seen; afterwards the existing label marker
            // is moved and restyled in place, which keeps one label per responder.
            if (shouldRenderLabel()) {
                final MarkerOptions labelMarkerOptions = createLabelMarkerOptions(clusterItem.getPosition(),
                        clusterItem.getTitle());
                Marker newMarker;
                if (!mLabelsMap.containsKey(clusterItem.getUUID())) {
                    Log.d(LOG_TAG, "debug label: add new label " + clusterItem.getTitle());
                    newMarker = mLabelCollection.addMarker(labelMarkerOptions);
                    newMarker.setTag(clusterItem);
                } else {
                    Log.d(LOG_TAG, "debug label : updating label " + clusterItem.getTitle());
                    newMarker = mLabelsMap.get(clusterItem.getUUID());
                    if (newMarker != null) {
                        newMarker.setPosition(labelMarkerOptions.getPosition());
                        newMarker.setTitle(labelMarkerOptions.getTitle());
                        newMarker.setSnippet(labelMarkerOptions.getSnippet());
                        newMarker.setVisible(labelMarkerOptions.isVisible());
                        newMarker.setZIndex(labelMarkerOptions.getZIndex());
                        newMarker.setAnchor(labelMarkerOptions.getAnchorU(), labelMarkerOptions.getAnchorV());
                        newMarker.setIcon(labelMarkerOptions.getIcon());
                    }
                }
                mLabelsMap.put(clusterItem.getUUID(), newMarker);
            }
        }

        Log.d(LOG_TAG, "labels DEBUG onClusterItemRendered: START calling cleanupLabelsNotInView");
        // Runs after each item render, so labels for responders that no longer have an item marker
        // are removed straight away.
        cleanupLabelsNotInView();
        Log.d(LOG_TAG, "labels DEBUG onClusterItemRendered: END calling cleanupLabelsNotInView");
    }

    @Override
    protected void onBeforeClusterItemRendered(final OnSceneClusterItemResponder item, final MarkerOptions markerOptions) {
        Log.d(LOG_TAG, "debug select responder onBeforeClusterItemRendered " + item.getTitle());
        markerOptions.position(item.getPosition()).icon(getItemIcon(item)).title(item.getTitle()).snippet(item.getSnippet())
                .anchor(ANCHOR, ANCHOR).zIndex(ZINDEX);

        // Label markers are prepared before the item marker exists. Once the threshold is reached
        // every existing label is removed instead.
        if (shouldRenderLabel()) {
            final MarkerOptions labelMarkerOptions = createLabelMarkerOptions(item.getPosition(), item.getTitle());
            Marker newMarker;
            if (!mLabelsMap.containsKey(item.getUUID())) {
                Log.d(LOG_TAG, "debug label: add new label " + item.getTitle());
                newMarker = mLabelCollection.addMarker(labelMarkerOptions);
                newMarker.setTag(item);
            } else {
                Log.d(LOG_TAG, "debug label : updating label");
                newMarker = mLabelsMap.get(item.getUUID());
                if (newMarker != null) {
                    newMarker.setPosition(labelMarkerOptions.getPosition());
                    newMarker.setTitle(labelMarkerOptions.getTitle());
                    newMarker.setSnippet(labelMarkerOptions.getSnippet());
                    newMarker.setVisible(labelMarkerOptions.isVisible());
                    newMarker.setZIndex(labelMarkerOptions.getZIndex());
                    newMarker.setAnchor(labelMarkerOptions.getAnchorU(), labelMarkerOptions.getAnchorV());
                }
            }
            mLabelsMap.put(item.getUUID(), newMarker);
        } else {
            removeLabelMarkers();
        }

    }

    @Override
    protected void onClusterRendered(final Cluster<OnSceneClusterItemResponder> clusterItem, final Marker marker) {
        Log.d(LOG_TAG, "debug select responder: labels DEBUG onClusterRendered: START calling cleanupLabelsNotInView "
                + marker.getTitle());
        cleanupLabelsNotInView();
        Log.d(LOG_TAG, "debug select responder: labels DEBUG onClusterRendered: END calling cleanupLabelsNotInView");
    }

    /**
     * Collects the GeolocatedPerson UUIDs from the tags of the cluster manager's markers. It then
     * removes, from the map and from mLabelsMap, each label whose key is not among them. Removal
     * goes through the key-set iterator, so mLabelsMap is not changed behind the loop. With an
     * empty map nothing is scanned.
     */
    private void cleanupLabelsNotInView() {

            if (!mLabelsMap.isEmpty()) {
            Collection<Marker> existingMarkers = mClusterManager.getMarkerCollection().getMarkers();

            //Clean up label markers that are not in view
            int numExistingMarkers = existingMarkers.size();

            Log.d(LOG_TAG, "labels DEBUG cleanupLabelsNotInView: Number of markers on the map clusterManager "
                    + numExistingMarkers);
            Log.d(LOG_TAG, "labels DEBUG cleanupLabelsNotInView: Number of labels on the map " + mLabelsMap.size());

            Iterator<Marker> iter = existingMarkers.iterator();
            final List<String> activeUserUUIDListInCurrentView = new ArrayList<>();

            while (iter.hasNext()) {
                Marker marker = iter.next();

                if (marker != null) {
                    GeolocatedPerson userInfo =
                            (GeolocatedPerson) marker.getTag();

                    if (userInfo != null) {
                        activeUserUUIDListInCurrentView.add(userInfo.getUserUUID());
                    }
                }
            }


            Iterator<String> iterLabelUserUUIDSet = mLabelsMap.keySet().iterator();

            while (iterLabelUserUUIDSet.hasNext()) {
                String activeUserUUID = iterLabelUserUUIDSet.next();

                // Label keys come from the item's getUUID, and they are matched against the tag's
                // getUserUUID. A label survives only where the two are equal.
                if (!activeUserUUIDListInCurrentView.contains(activeUserUUID)) {
                    Marker marker = mLabelsMap.get(activeUserUUID);
                    if (marker != null) {
                        marker.remove();
                    }

                    Log.d(LOG_TAG, "labels DEBUG cleanupLabelsNotInView: Removing label for user "
                            + (marker != null ? marker.getTitle() : activeUserUUID));
                    iterLabelUserUUIDSet.remove();
                }
            }
        }
    }

    @Override
    protected void onClusterItemUpdated(final OnSceneClusterItemResponder clusterItem, final Marker marker) {
        super.onClusterItemUpdated(clusterItem, marker);

        Log.d(LOG_TAG, "debug window: hiding responder info window for selected responder " + marker.getTitle());

        Log.d(LOG_TAG, "debug select responder: on cluster item updated " + marker.getTitle() + " marker position " + marker.getPosition());
        marker.setIcon(getItemIcon(clusterItem));
        marker.setTitle(clusterItem.getTitle());
        marker.setSnippet(clusterItem.getSnippet());
        marker.setTag(clusterItem.getGeolocatedPerson());
        marker.setPosition(clusterItem.getPosition());
        marker.setAnchor(ANCHOR, ANCHOR);
        marker.setZIndex(ZINDEX);
        // This only opens the info window; onClusterItemRendered, which the library calls right
        // after this, hides it for an unselected item.
        if (clusterItem.getSelected()) {
            marker.showInfoWindow();
        }
    }

    @Override
    protected int getColor(final int clusterSize) {
        // The colour does not depend on the size, so every cluster bubble gets the same fill.
        return mApplicationContext.getResources().getColor(R.color.turquoise);
    }

    @Override
    protected boolean shouldRenderAsCluster(final Cluster<OnSceneClusterItemResponder> cluster) {
        Log.d(LOG_TAG, "Cluster size is " + cluster.getSize());
        // Uses the base rule for clustering and adds only the side effect of dropping labels for
        // the clustered items.
        boolean shouldRenderAsCluster = super.shouldRenderAsCluster(cluster);

        // If there is a cluster then remove the label markers
        if (shouldRenderAsCluster) {
            VisualizationFragment mapFragment = VisualizationFragment.getInstance();
            final Collection<OnSceneClusterItemResponder> items = cluster.getItems();

            if (mapFragment != null) {
                // The label markers are removed in a task posted to the fragment's activity UI
                // thread. When no fragment instance exists this step is skipped, and the labels
                // are left for cleanupLabelsNotInView.
                mapFragment.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        for (OnSceneClusterItemResponder item : items) {
                            if (mLabelsMap.containsKey(item.getUUID())) {
                                Marker marker = mLabelsMap.get(item.getUUID());
                                if (marker != null) {
                                    marker.remove();
                                    Log.d(LOG_TAG, "Add/Remove REMOVING label for user: " + item.getTitle());
                                    mLabelsMap.remove(item.getUUID());
                                }
                            }
                        }
                    }
                });
            }
        }
        return shouldRenderAsCluster;
    }

    public int getResponderLabelCount() {
        // Reports zero when the map is null.
        return mLabelsMap != null ? mLabelsMap.size() : 0;
    }

    /**
     * Stores the option so labels built later by createLabelMarkerOptions use it, then applies it
     * to every existing label.
     */
    public void setLabelMarkerVisibility(final boolean visible) {
        mResponderLabelVisibilityOption = visible;
        Iterator iter = mLabelsMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            Marker marker = (Marker) entry.getValue();
            if (marker != null) {
                marker.setVisible(visible);
            }
        }
    }

    /**
     * Removes each label from the map before clearing mLabelsMap, so no label marker is left on
     * screen without an entry.
     */
    public void removeLabelMarkers() {
        Iterator iter = mLabelsMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();

            Marker marker = (Marker) entry.getValue();
            if (marker != null) {
                marker.remove();
            }
        }
        mLabelsMap.clear();
    }

    /**
     * A null UUID or an unknown UUID changes nothing; otherwise the marker is removed and the
     * entry dropped.
     */
    public void removeLabelMarker(final String userUUID) {
        if (userUUID != null && mLabelsMap.containsKey(userUUID)) {
            Marker marker = mLabelsMap.get(userUUID);
            if (marker != null) {
                Log.d(LOG_TAG, "Removing label " + marker.getTitle());
                marker.remove();
            }
            mLabelsMap.remove(userUUID);
        }
    }

    /**
     * Changes only position and title and leaves the label bitmap as it is; returns false when no
     * label marker exists for the UUID.
     */
    public boolean updateLabel(final String userUUID, final LatLng location, final String title) {
        boolean updated = false;
        if (mLabelsMap.containsKey(userUUID)) {
            Marker updateMarker = mLabelsMap.get(userUUID);
            if (updateMarker != null) {
                updateMarker.setPosition(location);
                updateMarker.setTitle(title);
                updated = true;
            }
        }
        return updated;
    }

    /**
     * Counts the item markers managed by the cluster manager, not the label markers, and compares
     * the count against NUM_USER_THRESHHOLD.
     */
    public boolean shouldRenderLabel() {
        Collection<Marker> existingMarkers = mClusterManager.getMarkerCollection().getMarkers();
        return (existingMarkers.size() < NUM_USER_THRESHHOLD);
    }

    /**
     * Returns the live map itself, so changes a caller makes to it change this renderer's label
     * state.
     */
    public HashMap<String, Marker> getLabelsMarkerMap() {
        return mLabelsMap;
    }

    /**
     * Chooses a drawable and tint colour for the responder and returns a cached descriptor when
     * one exists for that combination. On a cache miss it builds the bitmap and caches it. Without
     * ops-view support only the selection chooses the plain drawable.
     */
    public BitmapDescriptor getItemIcon(final OnSceneClusterItemResponder item) {

        BitmapDescriptor markerDescriptor = null;

        BitmapFactory.Options options;
        GeolocatedPerson geolocatedPerson = item.getGeolocatedPerson();
        boolean isSelected = item.getSelected();
        String responderType = geolocatedPerson.getResponderType();

        // Default icon is with turquoise background
        int icon = isSelected ? R.drawable.icon_responder_selected : R.drawable.icon_responder_not_selected;
        int colorIcon = Color.parseColor("#31FEFE");

        // In this branch the responder type chooses the drawable and colour; the match is
        // case-insensitive, so "Fire" and "FIRE" both pick the fire icon.
        if (SystemInfo.isOpsviewSupported()) {

            switch (responderType.toLowerCase()) {
                case "fire":
                    icon = R.drawable.icon_fire_24x24;
                    colorIcon = Color.RED;
                    break;
                case "police":
                    icon = R.drawable.icon_police_24x24;
                    colorIcon = Color.BLUE;
                    break;
                case "medical":
                    icon = R.drawable.icon_medical_24x24;
                    colorIcon = Color.WHITE;
                    break;
                case "volunteer":
                    icon = R.drawable.icon_volunteer_24x24;
                    colorIcon = Color.YELLOW;
                    break;
                case "hazmat_disaster_recovery":
                    icon = R.drawable.icon_hazmat_24x24;
                    colorIcon = mApplicationContext.getResources().getColor(R.color.orange);
                    break;
                case "tactical_swat":
                    icon = R.drawable.icon_tactical_24x24;
                    colorIcon = mApplicationContext.getResources().getColor(R.color.purple);
                    ;
                    break;
                // "other" keeps the default tint; unknown types keep both the default drawable and
                // the default tint.
                case "other":
                    icon = R.drawable.icon_other_24x24;
                    break;
                default:
                    icon = isSelected ? R.drawable.icon_responder_selected : R.drawable.icon_responder_not_selected;
            }

            //Override responder type colour if it is selected
            if (isSelected) {
                colorIcon = Color.RED;
            }

            // The key is the sum of the resource id and the colour int written as a decimal
            // string. For example, a resource id of 1000 with Color.RED (-65536) gives the key
            // "-64536".
            String iconHash = String.valueOf(icon + colorIcon);
            markerDescriptor = getBitmapDescriptorFromMemCache(iconHash);
            if (markerDescriptor != null) {
                return markerDescriptor;
            } else {
                options = new BitmapFactory.Options();
                // The bitmap must be mutable because the Canvas below draws into it.
                options.inMutable = true;
                Bitmap bitmapTest = BitmapFactory.decodeResource(mApplicationContext.getResources(),
                        icon, options);

                bitmapTest.getByteCount();

                Canvas canvas = new Canvas(bitmapTest); //apply the canvas to the bitmap
                Paint paint = new Paint();

                //tint the bitmap with the icon colour
                paint.setColorFilter(new PorterDuffColorFilter(colorIcon, PorterDuff.Mode.SRC_ATOP));

                // Draws the bitmap onto itself through the filter, replacing its visible pixels
                // with the tinted version.
                canvas.drawBitmap(bitmapTest, 0, 0, paint);

                markerDescriptor = BitmapDescriptorFactory
                        .fromBitmap(bitmapTest);

                addBitmapDescriptorToMemoryCache(iconHash, markerDescriptor);

            }


        } else {
            // Untinted icons are keyed by the resource id alone, so at most the selected and
            // unselected drawables are stored here.
            markerDescriptor = getBitmapDescriptorFromMemCache(String.valueOf(icon));
            if (markerDescriptor != null) {
                return markerDescriptor;
            } else {
                markerDescriptor = BitmapDescriptorFactory
                        .fromBitmap(BitmapFactory.decodeResource(mApplicationContext.getResources(),
                                icon));

                addBitmapDescriptorToMemoryCache(String.valueOf(icon), markerDescriptor);
            }
        }

        return markerDescriptor;
    }

    private void addBitmapDescriptorToMemoryCache(String key, BitmapDescriptor bitmapDescriptor) {
        // An existing entry for the key is kept rather than replaced; the lookup also counts as a
        // use in the LRU order.
        if (getBitmapDescriptorFromMemCache(key) == null) {
            memoryCache.put(key, bitmapDescriptor);
        }
    }

    private BitmapDescriptor getBitmapDescriptorFromMemCache(String key) {
        return memoryCache.get(key);
    }

    /**
     * Draws the fixed word "responder" in the label style into mbitmap and wraps it in
     * mResponderBitmapDescriptor. The layout is the same as createLabelMarkerOptions, but the
     * bitmap has a fixed width instead of one fitted to the text.
     */
    private void initResponderBitmapDescriptor(Context context) {

        Rect rect;
        String myText = "responder";
        Paint myPaint;
        int backgroundColor;
        int textColor;

        int width = (int) context.getResources().getDimension(R.dimen.map_bitmap_label_width);
        int height = (int) context.getResources().getDimension(R.dimen.map_bitmap_label_height);
        int labelTextSize = (int) context.getResources().getDimension(R.dimen.map_marker_label_text_size);

        int labelTextDistanceFromMarker = (int) context.getResources().getDimension(R.dimen.map_marker_label_text_distance_from_marker);
        int labelTextOffset = (int) context.getResources().getDimension(R.dimen.map_marker_label_text_offset);
        int labelTextHeight = (int) context.getResources().getDimension(R.dimen.map_marker_label_text_height);
        int labelTextBackgroundHeight = (int) context.getResources().getDimension(R.dimen.map_marker_label_text_background_height);

        int labelTextStrokeWidth = (int) context.getResources().getDimension(R.dimen.map_marker_label_text_stroke_width);

        myPaint = new Paint();
        rect = new Rect();

        backgroundColor = context.getResources().getColor(R.color.map_marker_label_background_color);
        textColor = context.getResources().getColor(R.color.map_marker_label_text_color);

        myPaint.setTextSize(labelTextSize);
        myPaint.setFakeBoldText(true);
        myPaint.setStrokeWidth(labelTextStrokeWidth);
        // The text bounds give the width and height of the background rectangle drawn below.
        myPaint.getTextBounds(myText, 0, myText.length(), rect);

        myPaint.setColor(backgroundColor);


        // Fixed size from dimension resources, so the word is cropped if it is wider than
        // map_bitmap_label_width.
        mbitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(mbitmap);

        // drawRect(float left, float top, float right, float bottom, @NonNull Paint paint)
        canvas.drawRect(labelTextDistanceFromMarker,
                labelTextBackgroundHeight,
                labelTextDistanceFromMarker + rect.width() + labelTextOffset * 2,
                rect.height(), myPaint);

        myPaint.setColor(textColor);
        myPaint.setStrokeWidth(labelTextStrokeWidth);

        canvas.drawText(myText, labelTextDistanceFromMarker + labelTextOffset, labelTextHeight, myPaint);

        mResponderBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(mbitmap);

    }

    /**
     * The null initializer runs right after super returns and before the constructor body, so it
     * does not erase the bitmap made in initResponderBitmapDescriptor.
     */
    private Bitmap mbitmap = null;

    private BitmapDescriptor mResponderBitmapDescriptor;

    /**
     * IconGenerator puts the cluster text into the view with id amu_text, which is why this id is
     * set. Padding is 12dp in pixels; at density 2.0 that is 24px on each side.
     */
    private SquareTextView makeSquareTextView(final Context context) {
        SquareTextView squareTextView = new SquareTextView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        squareTextView.setLayoutParams(layoutParams);
        squareTextView.setId(R.id.amu_text);
        int twelveDpi = (int) (12 * mDensity);
        squareTextView.setPadding(twelveDpi, twelveDpi, twelveDpi, twelveDpi);
        return squareTextView;
    }

    /**
     * The translucent outer oval shows as a ring around the inner circle, because the inner layer
     * is inset by 3dp on each side, which is 6px at density 2.0.
     */
    private LayerDrawable makeClusterBackground() {
        mColoredCircleBackground = new ShapeDrawable(new OvalShape());
        ShapeDrawable outline = new ShapeDrawable(new OvalShape());
        outline.getPaint().setColor(0x80ffffff); // Transparent white.
        LayerDrawable background = new LayerDrawable(new Drawable[]{outline, mColoredCircleBackground});
        int strokeWidth = (int) (mDensity * 3);
        background.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth);
        return background;
    }

    @Override
    protected BitmapDescriptor getDescriptorForCluster(final Cluster<OnSceneClusterItemResponder> cluster) {
        int bucket = getBucket(cluster);
        BitmapDescriptor descriptor = mIcons.get(bucket);
        if (descriptor == null) {
            mColoredCircleBackground.getPaint().setColor(getColor(bucket));
            descriptor = BitmapDescriptorFactory.fromBitmap(mIconGenerator.makeIcon(getClusterText(bucket)));
            mIcons.put(bucket, descriptor);
        }

        return descriptor;
    }

    /**
     * Builds the same item marker properties as onBeforeClusterItemRendered, but without a tag.
     */
    public MarkerOptions createResponderMarkerOptions(final OnSceneClusterItemResponder clusterItem) {
        return (new MarkerOptions().position(clusterItem.getPosition()).icon(getItemIcon(clusterItem))
                .title(clusterItem.getTitle()).snippet(clusterItem.getSnippet()).anchor(ANCHOR, ANCHOR).zIndex(ZINDEX));
    }

    /**
     * Builds a label bitmap sized to the title: a background box offset from the anchor by
     * labelTextDistanceFromMarker, with the text drawn inside it. The result is wrapped in
     * MarkerOptions. Returns null when building the bitmap throws a RuntimeException.
     */
    public MarkerOptions createLabelMarkerOptions(final LatLng labelPosition, final String title) {
        MarkerOptions markerOptions = null;
        Rect rect;
        Paint myPaint;
        int backgroundColor;
        int textColor;
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        int width = (int) mApplicationContext.getResources().getDimension(R.dimen.map_bitmap_label_width);
        int height = (int) mApplicationContext.getResources().getDimension(R.dimen.map_bitmap_label_height);
        int labelTextSize = (int) mApplicationContext.getResources().getDimension(R.dimen.map_marker_label_text_size);
        int labelTextDistanceFromMarker = (int) mApplicationContext.getResources().getDimension(R.dimen.map_marker_label_text_distance_from_marker);
        int labelTextOffset = (int) mApplicationContext.getResources().getDimension(R.dimen.map_marker_label_text_offset);
        int labelTextHeight = (int) mApplicationContext.getResources().getDimension(R.dimen.map_marker_label_text_height);
        int labelTextBackgroundHeight = (int) mApplicationContext.getResources().getDimension(R.dimen.map_marker_label_text_background_height);
        int labelTextStrokeWidth = (int) mApplicationContext.getResources().getDimension(R.dimen.map_marker_label_text_stroke_width);
        myPaint = new Paint();
        rect = new Rect();

        backgroundColor = mApplicationContext.getResources().getColor(R.color.map_marker_label_background_color);
        textColor = mApplicationContext.getResources().getColor(R.color.map_marker_label_text_color);


        myPaint.setTextSize(labelTextSize);
        myPaint.setFakeBoldText(true);
        myPaint.setStrokeWidth(labelTextStrokeWidth);
        myPaint.getTextBounds(title, 0, title.length(), rect);
        myPaint.setColor(backgroundColor);

        int textWidth = (int) myPaint.measureText(title);
        // Width fits the measured text plus padding on both sides plus the gap from the marker;
        // for example, text 80px wide with offset 4 and distance 10 gives 98px.
        int bitmapWidth = textWidth + labelTextOffset * 2 + labelTextDistanceFromMarker;
        Bitmap mbitmap = null;

        try {
            // createBitmap throws IllegalArgumentException for a width or height of zero or less.
            // That is caught below, and null is returned.
            mbitmap = Bitmap.createBitmap(bitmapWidth, height, conf);
            if (mbitmap == null) {
                Log.e("MarkerManager.java", "bmp is null");
            }

            Canvas canvas = new Canvas(mbitmap);

            // drawRect(float left, float top, float right, float bottom, @NonNull Paint paint)
            canvas.drawRect(labelTextDistanceFromMarker,
                    labelTextBackgroundHeight,
                    labelTextDistanceFromMarker + rect.width() + labelTextOffset * 2,
                    rect.height(), myPaint);

            myPaint.setColor(textColor);
            myPaint.setStrokeWidth(labelTextStrokeWidth);

            canvas.drawText(title, labelTextDistanceFromMarker + labelTextOffset, labelTextHeight, myPaint);

            String snippet = mApplicationContext.getString(R.string.label_marker_snippert);
            markerOptions = new MarkerOptions()
                    .title(title)
                    .snippet(snippet)
                    .position(labelPosition)
                    .icon(BitmapDescriptorFactory.fromBitmap(mbitmap))
                    .anchor(0, 0.7f)
                    .zIndex(ZINDEX)
                    .visible(mResponderLabelVisibilityOption);
        } catch (RuntimeException ruEx) {
            Log.e("MarkerManager.java", "Caught runtime exception " + ruEx.getMessage());
        }

        return markerOptions;
    }

}
