/*
 * Draws plain marker items on a Google Map through the maps-utils cluster renderer. Each single
 * marker uses an icon decoded from its own drawable resource, and each cluster is a circle showing
 * its item count. The cluster color is resolved from a resource id at construction and can be
 * replaced through setColor. A new cluster icon is generated on every request, so a color change
 * appears on the next cluster drawn.
 */
package com.valnera.gxp.mobile.onscene.view.map;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.valnera.gxp.mobile.onscene.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;

/**
 * This class is used to display markers in a cluster on on scene map.
 */
public class OnSceneClusterRendererMarker extends OnSceneClusterRenderer<OnSceneClusterItemMarker> {

  private final float mDensity;
  private final IconGenerator mIconGenerator;
  private ShapeDrawable mColoredCircleBackground;
  private SparseArray<BitmapDescriptor> mIcons = new SparseArray<BitmapDescriptor>();
  private Context mApplicationContext = null;
  /**
   * A resolved color value, not a resource id; setColor stores its argument here as-is.
   */
  private int mClusterColor;

  public OnSceneClusterRendererMarker(final Context context, final GoogleMap map,
      final ClusterManager<OnSceneClusterItemMarker> clusterManager,
      final boolean isAnimation, final int clusterColorId) {

    super(context, map, clusterManager, isAnimation);
    mApplicationContext = context;

    // Turns the supplied resource id into the color value used for every cluster circle.
    mClusterColor = mApplicationContext.getResources().getColor(clusterColorId);

    // Must precede the two helper calls below, which read mDensity for padding and ring width.
    mDensity = context.getResources().getDisplayMetrics().density;
    mIconGenerator = new IconGenerator(context);
    mIconGenerator.setContentView(makeSquareTextView(context));
    mIconGenerator.setTextAppearance(R.style.cluster_text);
    mIconGenerator.setBackground(makeClusterBackground());
  }

  /**
   * Override this method for colour bucketing of clusters.
   */
  @Override
  protected int getBucket(final Cluster<OnSceneClusterItemMarker> cluster) {
    // Each exact size is its own bucket, so a cluster of 3 items gets bucket 3 and the label "3".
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
  protected void onBeforeClusterItemRendered(final OnSceneClusterItemMarker item,
      final MarkerOptions markerOptions) {
    // Z-index 0.6 places these markers above incident markers, which use 0.4.
    markerOptions.icon(getItemIcon(item)).title(item.getTitle()).snippet(item.getSnippet())
        .anchor(0.5f, 0.5f).zIndex(0.6f);
  }

  /**
   * If you are updating multiple things try to prevent {@link #onBeforeClusterItemRendered(OnSceneClusterItemMarker,
   * com.google.android.gms.maps.model.MarkerOptions)} from performing heavy work. Add what work you can in this method.
   *
   * @param item The item we need to update
   * @param marker The marker associated with the item
   */
  @Override
  protected void onClusterItemUpdated(final OnSceneClusterItemMarker item,
      final Marker marker) {

    Log.d("OnSceneMarkerRenderer", "on cluster item updated");
    marker.setIcon(getItemIcon(item));
    marker.setTitle(item.getTitle());
    marker.setSnippet(item.getSnippet());
    // The tag carries the item's MarkerInfo, and the update keeps the same icon, text and z-index
    // used at first render.
    marker.setTag(item.getMarkerInfo());
    marker.setZIndex(0.6f);
  }


  /**
   * manages whether to display cluster or individual marker.
   */
  @Override
  protected boolean shouldRenderAsCluster(final Cluster<OnSceneClusterItemMarker> cluster) {
    // Leaves the parent's clustering decision unchanged.
    return super.shouldRenderAsCluster(cluster);
  }

  /**
   * Only icons generated after this call use the new color; cluster markers already drawn keep
   * their icon until they are redrawn.
   */
  public void setColor(final int color) {
    this.mClusterColor = color;
  }

  /**
   * Method that creates square text view.
   */
  private SquareTextView makeSquareTextView(final Context context) {
    final SquareTextView squareTextView = new SquareTextView(context);
    squareTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    squareTextView.setId(R.id.amu_text);
    // For example, at density 3.0 this is 36 pixels of padding on each side.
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
    // Semi-transparent white outer circle that forms the ring.
    outline.getPaint().setColor(0x80FFFFFF);
    final LayerDrawable background = new LayerDrawable(new Drawable[] {outline, mColoredCircleBackground});

    final int strokeWidth = (int) (3.0f * mDensity);
    // Insets the colored circle by the stroke width so the outer ring stays visible.
    background.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth);

    return background;
  }

  /**
   * This method is used to generate Cluster icon.
   */
  @Override
  protected BitmapDescriptor getDescriptorForCluster(
      final Cluster<OnSceneClusterItemMarker> cluster) {
    final int bucket = getBucket(cluster);
    BitmapDescriptor descriptor = mIcons.get(bucket);
    // A new icon is generated on every call in the current color, and the entry for this bucket in
    // mIcons is replaced each time.
    mColoredCircleBackground.getPaint().setColor(getColor(bucket));
    descriptor = BitmapDescriptorFactory.fromBitmap(mIconGenerator.makeIcon(getClusterText(bucket)));
    mIcons.put(bucket, descriptor);

    return descriptor;
  }

  @Override
  protected int getColor(final int clusterSize) {

    // The same color for every cluster size.
    return mClusterColor;
  }

  private BitmapDescriptor getItemIcon(final OnSceneClusterItemMarker item) {

    // Decodes the item's own drawable resource on each call, so markers can have different icons.
    return BitmapDescriptorFactory
        .fromBitmap(BitmapFactory.decodeResource(mApplicationContext.getResources(), item.getIconResource()));
  }
}
