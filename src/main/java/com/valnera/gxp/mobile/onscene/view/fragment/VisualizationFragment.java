/*
 * Hosts a Google map and drives everything drawn on it. That covers product and geopackage tile
 * overlays, incident, marker and responder clusters, follow mode for the user's own or a
 * responder's location, and a measure tool for distances and areas. Lifecycle callbacks start
 * services and subscriptions and request the map, and onMapReady builds the map handler and routes
 * the map's camera, click and shape events back into this class. Measurement state is held in the
 * pin list, the working polyline or preview polygon, a two-point rubber-band line and one label
 * marker. View-model observers registered in onViewCreated add, undo, convert and save these,
 * while onCameraMove keeps the moving end point under the measure pin image above the bottom
 * sheet. The root view and the current instance are static, so one inflated layout slot is shared
 * and other classes reach the resumed fragment through getInstance.
 */
package com.valnera.gxp.mobile.onscene.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiConnectionEventListener;
import com.valnera.gxp.mobile.coreui.model.files.FilesInfo;
import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;
import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.coreui.model.products.ProductLocation;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.RemoteFileDAO;
import com.valnera.gxp.mobile.coreui.view.toast.MultiMessageToast;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.GetMarkersService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.SetLocationService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.HTTPSHelper;
import com.valnera.gxp.mobile.imagetiles.controller.TileOverlayManager;
import com.valnera.gxp.mobile.imagetiles.controller.notification.GeoPackageEventListener;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.activity.FilesActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.GeoPackageLayerManagerActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.MainMenuActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.OnSceneDialogManager;
import com.valnera.gxp.mobile.onscene.controller.activity.VisualizationActivity;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneServiceHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;
import com.valnera.gxp.mobile.onscene.controller.localfiles.IncidentSelectionListener;
import com.valnera.gxp.mobile.onscene.controller.localfiles.ProductSelectionListener;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneMapEventListener;
import com.valnera.gxp.mobile.onscene.controller.notification.OnUserIncidentChangedEventListener;
import com.valnera.gxp.mobile.onscene.controller.preferences.OnSceneUserPreferences;
import com.valnera.gxp.mobile.onscene.dataaccess.incidents.IncidentsInfoManager;
import com.valnera.gxp.mobile.onscene.dataaccess.markers.MarkersInfoManager;
import com.valnera.gxp.mobile.onscene.dataaccess.products.ProductInfoManager;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.ProductMetadataPersister;
import com.valnera.gxp.mobile.onscene.dataaccess.remotefiles.dao.RemoteFileDAOFactory;
import com.valnera.gxp.mobile.onscene.view.dialog.VisualizationToolsDialogFragment;
import com.valnera.gxp.mobile.onscene.view.listener.ConnectionBannerOnClickListener;
import com.valnera.gxp.mobile.onscene.view.map.BottomSheetMarkerCreate;
import com.valnera.gxp.mobile.onscene.view.map.BottomSheetMarkerInfo;
import com.valnera.gxp.mobile.onscene.view.map.BottomSheetMeasure;
import com.valnera.gxp.mobile.onscene.view.map.BottomSheetMeasureInfo;
import com.valnera.gxp.mobile.onscene.view.map.FootprintManager;
import com.valnera.gxp.mobile.onscene.view.map.GoogleMapMarkerManager;
import com.valnera.gxp.mobile.onscene.view.map.MapDrawing;
import com.valnera.gxp.mobile.onscene.view.map.MapDrawingPolygon;
import com.valnera.gxp.mobile.onscene.view.map.MapDrawingPolyline;
import com.valnera.gxp.mobile.onscene.view.map.MapInitializer;
import com.valnera.gxp.mobile.onscene.view.map.MeasureToolManager;
import com.valnera.gxp.mobile.onscene.view.map.OnSceneClusterItem;
import com.valnera.gxp.mobile.onscene.view.map.OnSceneClusterItemIncident;
import com.valnera.gxp.mobile.onscene.view.map.OnSceneClusterItemMarker;
import com.valnera.gxp.mobile.onscene.view.map.OnSceneClusterItemResponder;
import com.valnera.gxp.mobile.onscene.view.map.OnSceneClusterRenderer;
import com.valnera.gxp.mobile.onscene.view.map.OnSceneMapHandler;
import com.valnera.gxp.mobile.onscene.view.map.ResponderMarkerManager;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.ui.IconGenerator;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Fragment for the single map view.
 *
 */
public class VisualizationFragment extends Fragment
  implements ProductSelectionListener,
  IncidentSelectionListener,
  OnMapReadyCallback,
  GoogleMap.OnMapLoadedCallback,
  OnUserIncidentChangedEventListener,
  CoreUiConnectionEventListener,
  GXPXplorerConnectionEventListener,
  GoogleMap.OnCameraIdleListener,
  GoogleMap.OnCameraMoveStartedListener,
  GoogleMap.OnCameraMoveListener,
  GoogleMap.OnMapClickListener,
  GoogleMap.OnMarkerClickListener,
  GoogleMap.OnPolylineClickListener,
  GoogleMap.OnPolygonClickListener,
  GeoPackageEventListener,
  OnSceneMapEventListener,
  ResponderMarkerManager.FollowedMarkerIsInactiveReceiver,
  VisualizationToolsDialogFragment.VisualizationToolsDialogListener
{
  private static final String LOG_TAG = VisualizationFragment.class.getSimpleName();
  /**
   * Shared by every instance. onCreateView detaches the old one from its parent and assigns the
   * newly inflated layout, and nearly every method finds its child views through it, so it must be
   * inflated before those methods run.
   */
  private static View rootView;
  /**
   * Assigned in onResume and cleared in onDestroy, so getInstance returns null before the first
   * resume and after destruction. Click handlers built in this class fetch it at click time rather
   * than capturing it.
   */
  private static VisualizationFragment mInstance = null;
  /**
   * Static, so it outlives single instances. On narrow screens a false value makes onResume and
   * onMapReady stop before adding the file marker and moving the camera to the selected incident.
   * Tapping the map subtitle sets it back to true.
   */
  private static boolean mRedisplayProduct = true;
  /**
   * Pins the user has placed in measure mode, in tap order. Their positions are the vertices for
   * the distance sum, the working polyline and the preview polygon, and undo always removes from
   * the end of this list.
   */
  private ArrayList<Marker> measurePinMarkers = new ArrayList<>();
  /**
   * Options of the live measurement label. While this is non-null, setDistanceMarker and
   * setAreaAndPerim move and retitle mDistanceMarker instead of adding a new marker, which is why
   * every clean-up path clears the marker and these options together.
   */
  private MarkerOptions mDistanceMarkerOptions = null;
  private Marker mDistanceMarker = null;
  /**
   * Built once by an IconGenerator with no background and reused as the icon of every label
   * marker, so only the info window text is visible on the map.
   */
  private Bitmap mTransparentBitmap = null;
  /**
   * Preview polygon in polygon mode. onCameraMove rebuilds its vertices as the pins, then the
   * moving point, then the first pin again to close the ring.
   */
  private Polygon mMeasurePolygon;
  /**
   * Line through the placed pins in polyline mode; it never contains the moving end point, which
   * lives in the rubber-band line instead.
   */
  private Polyline mMeasurePolyline;
  /**
   * Two-point rubber-band line from the last placed pin to the map point under the measure pin
   * image. onCameraMove replaces its second point as the camera moves, and calculateDistance adds
   * the length of its last segment to the pin total.
   */
  private Polyline mMeasureUnsetPolyline;
  /**
   * Observers are kept as fields and each is bound to getViewLifecycleOwner in onViewCreated, so
   * they stop receiving values when the view is destroyed and are recreated with the next view.
   */
  private Observer<Boolean> mShouldEnableMeasureModeObserver;
  private Observer<Point> mAddNewMeasurePointObserver;
  private Observer<Boolean> mSaveMeasuredDrawingObserver;
  private Observer<Boolean> mUndoMeasurePointObserver;
  private Observer<Boolean> mDrawPolylineObserver;
  private Observer<Boolean> mDrawPolygonObserver;
  /**
   * Shared measure-tool state obtained through a view-model factory that returns
   * MeasureToolManager.getInstance. Its LiveData values (measure on or off, new point, done, undo,
   * polyline or polygon mode) drive the observers below.
   */
  private MeasureToolManager mMeasureToolManagerModelView;
  private TextView mConnectionBanner;
  private GoogleMap mMap;
  private OnSceneMapHandler mMapHandler;
  /**
   * Tools dialog kept across taps so the tools button can show the same instance again instead of
   * building a new one each time.
   */
  private VisualizationToolsDialogFragment mToolsDialogFragment;
  /**
   * Set by handleFileMarker when the page was opened with a file; together with follow mode it
   * makes onMapReady build the map handler with follow turned off.
   */
  private FilesInfo mSelectedFilesInfo;
  private boolean mMapZoomLevelDisplay = true; // default if user preferences not found
  /**
   * True while the camera follows a location. It is changed only by setFollowMode after the
   * permission check passes, and it is restored from the arguments or the saved state in
   * onCreateView.
   */
  private boolean mFollowEnabled = false;
  /**
   * Argument flag; together with mFollowEnabled it makes onMapReady start the map handler without
   * follow mode.
   */
  private boolean mProductSelectedForMap = false;
  private String mCurrentlyFollowedUserFromSavedState = null;
  /**
   * UUID of the responder passed in the arguments. When it is non-null, onMapReady starts the map
   * handler without follow mode but with that responder selected.
   */
  private String mNewlySelectedUser = null;
  /**
   * Responder passed in the arguments; it is handed to MapInitializer.init as the initial
   * responder.
   */
  private GeolocatedPerson mSelectedResponder = null;
  /**
   * Zoom level text view, looked up in onViewCreated and shown or hidden by onToggleMapZoom.
   */
  private TextView mMapZoomLevelTextView;
  /**
   * The four bottom sheets are built on rootView in onCreateView, so each new view gets its own
   * set of sheets.
   */
  private BottomSheetMarkerInfo mBottomSheetMarkerInfo;
  private BottomSheetMarkerCreate mBottomSheetMarkerCreate;
  private BottomSheetMeasure mBottomSheetMeasure;
  private BottomSheetMeasureInfo mBottomSheetMeasureInfo;
  /**
   * Last event passed to handleTouchDownEvent or handleDoubleTap.
   */
  MotionEvent mLastMotionEvent;
  /**
   * Current global-layout listener for the drop pin. onClickMeasure and onClickCreateNewMarker
   * remove the previous one before adding a new one, so at most one is registered.
   */
  private MapMarkerViewTreeObserver mMapMarkerViewTreeObserver;
  /**
   * Global-layout listener for the drop-pin image. On its first layout pass it sets the pin's top
   * margin to the middle of the area above the marker-create bottom sheet and pads the bottom of
   * the map by the sheet height minus the pin height. Later passes only clear that padding once
   * the pin is GONE. A new instance resets the one-shot flag, which is why callers replace the
   * listener rather than reuse it.
   */
  class MapMarkerViewTreeObserver implements ViewTreeObserver.OnGlobalLayoutListener{
    /**
     * One-shot flag so the margin and padding are applied once per instance and not on every later
     * layout pass.
     */
    private boolean mNewDropMarkerRequest = true;
    public MapMarkerViewTreeObserver() {
    }
    @Override
    public void onGlobalLayout() {
      FrameLayout frameLayout = rootView.findViewById(R.id.mapView);
      ImageView imageView = rootView.findViewById(R.id.id_markerDroppedOnMap);
      int newHeight = frameLayout.getHeight();
      int imageViewHeight = imageView.getHeight();
      Log.d("VisualizationFragment ", "map view new height " + newHeight);
      int bottomSheetHeight = mBottomSheetMarkerCreate.getBottomSheetHeight();
      // Example: a 1600 px map frame and a 400 px bottom sheet give a top margin of 600 px, the
      // middle of the 1200 px left visible above the sheet.
      int newMiddleMargin = (newHeight - bottomSheetHeight)/2;
      ViewGroup.MarginLayoutParams lparams = (ViewGroup.MarginLayoutParams)
        imageView.getLayoutParams();
      if (mNewDropMarkerRequest) {
        mNewDropMarkerRequest = false;
        lparams.setMargins(lparams.leftMargin, newMiddleMargin, lparams.rightMargin, 0);
        imageView.setLayoutParams(lparams);
        // Bottom padding shifts the map's centre and controls upward. The amount is the sheet
        // height minus the pin image height, for example 400 - 80 = 320 px.
        mMap.setPadding(0, 0, 0, bottomSheetHeight - imageViewHeight);
      }
      // the drop pin has been hidden again
      if (imageView.getVisibility() == View.GONE) {
        mMap.setPadding(0, 0, 0, 0);
      }
    }
  }
  // guards mCurrentZoom
  private final ReadWriteLock readWriteLockForZoom = new ReentrantReadWriteLock();
  /**
   * Read lock for getCurrentZoom; writeZoomLock is taken only by onCameraIdle when it stores the
   * new zoom.
   */
  private final Lock readZoomLock = readWriteLockForZoom.readLock();
  private final Lock writeZoomLock = readWriteLockForZoom.writeLock();
  // current zoom will be retrieved from multiple threads
  private float mCurrentZoom;
  /**
   * Returns the instance that was last resumed, or null before the first onResume and after
   * onDestroy.
   */
  public static VisualizationFragment getInstance()
  {
    return mInstance;
  }
  /**
   * Only resets the footprint polygon colours; it does nothing before onMapReady has created the
   * map handler.
   */
  public void cancelDownloadProduct()
  {
    if (mMapHandler != null)
    {
      FootprintManager mFootprintManager = mMapHandler.getFootprintManager();
      if (mFootprintManager != null)
      {
        mFootprintManager.resetPolygonColors();
      }
    }
  }
  public OnSceneMapHandler getOnSceneMapHandler()
  {
    return mMapHandler;
  }
  public boolean isFollowEnabled()
  {
    return mFollowEnabled;
  }
  /**
   * The value returned is the marker manager's selected user UUID; it is null when the handler or
   * the marker manager is missing or nothing is selected.
   */
  public String getCurrentlyFollowedUser()
  {
    String userScreenName = null;
    if (mMapHandler != null && mMapHandler.getMarkerManager() != null) {
      userScreenName = mMapHandler.getMarkerManager().getCurrentSelectedUserUUID();
    }
    return userScreenName;
  }
  /**
   * Looks up the map fragment hosted in R.id.map and, when absent, creates one and commits a
   * replace. The commit runs asynchronously, so a lookup right after may still miss it, but the
   * instance returned is the one being added.
   */
  public SupportMapFragment getSupportMapFragment()
  {
    FragmentManager fm = getChildFragmentManager();
    SupportMapFragment fragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
    if (fragment == null) {
      fragment = SupportMapFragment.newInstance();
      fm.beginTransaction().replace(R.id.map, fragment).commit();
    }
    return fragment;
  }
  /**
   * Delegates to the map handler and does nothing before onMapReady has created it.
   */
  public void onClickCenterMapToMe()
  {
    if (mMapHandler != null) {
      mMapHandler.onClickCenterMapToMe(getActivity());
    }
  }
  /**
   * Runs after onCreateView, so rootView is set. It applies the saved zoom-text preference and
   * registers the measure-tool observers against the view lifecycle, so they are removed with this
   * view and added again for the next one.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    if (rootView != null) {
      mMapZoomLevelTextView = rootView.findViewById(R.id.id_map_zoom_level);
      mMapZoomLevelDisplay = OnSceneUserPreferences.getInstance(getActivity()).
        getMapZoomVisibility();
      // mMap is usually still null at this point, so onToggleMapZoom only records the choice and
      // hides the text when it is off; onMapReady applies the choice again once the map exists.
      onToggleMapZoom(mMapZoomLevelDisplay);
    }
    // The factory returns the process-wide MeasureToolManager instead of constructing a model, so
    // these observers share state with every other MeasureToolManager.getInstance caller in this
    // class.
    mMeasureToolManagerModelView =
        ViewModelProviders.of(this, new ViewModelProvider.Factory()
        {
          @Override
          public <T extends ViewModel> T create(Class<T> modelClass)
          {
            return (T)MeasureToolManager.getInstance(getActivity().getApplicationContext());
          }
        }).get(MeasureToolManager.class);
    // Turning measure mode on dims the action bar and may show the first-point hint; turning it
    // off restores the action bar and removes every pin, line, polygon and label and hides the
    // hint views.
    mShouldEnableMeasureModeObserver = new Observer<Boolean>()
    {
      @Override
      public void onChanged(Boolean shouldEnableMeasureEnabled)
      {
        if (shouldEnableMeasureEnabled)
        {
          enableDisableActionBar(false);
          MeasureToolManager mtm= MeasureToolManager
                    .getInstance(getActivity().getApplicationContext());

          // The hint popup offers two choices: close for this session or never show again. Both
          // hide the three hint views, and the manager records which choice was made so the hint
          // check above respects it next time.
          if (mtm.getShouldShowHint()) {
            View hintView = rootView.findViewById(R.id.id_hint_view);
            TextView measureHintTV = rootView.findViewById(R.id.id_measure_hint_textview);
            ImageButton hintButton = rootView.findViewById(R.id.id_close_measure_hint);
            // show hint view
            hintView.setVisibility(View.VISIBLE);
            measureHintTV.setVisibility(View.VISIBLE);
            measureHintTV.setText(getResources().getString(R.string.measure_hint_1));
            hintButton.setVisibility(View.VISIBLE);
            hintButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                PopupMenu popup = new PopupMenu(getActivity(), view);
                popup.getMenuInflater().inflate(R.menu.hint_close_menu, popup.getMenu());
                popup.show();
                popup.setOnMenuItemClickListener(
                    new PopupMenu.OnMenuItemClickListener() {
                      @Override
                      public boolean onMenuItemClick(MenuItem item) {
                        if (item != null) {
                          if (item.getItemId() == R.id.id_menu_item_close) {
                            measureHintTV.setVisibility(View.GONE);
                            hintButton.setVisibility(View.GONE);
                            hintView.setVisibility(View.GONE);
                            mtm.setShowHintThisSession(false);
                          } else if (item.getItemId() == R.id.id_menu_item_never_show_again) {
                            measureHintTV.setVisibility(View.GONE);
                            hintButton.setVisibility(View.GONE);
                            hintView.setVisibility(View.GONE);
                            mtm.setNeverShowHint(true);
                          }
                        }
                        return true;
                      }
                    });
              }
            });

          }
        }
        else
        {
          enableDisableActionBar(true);
          // remove all the markers, pins and measurement text views
          for (Marker pin : measurePinMarkers){
            if (pin!= null) {
              pin.remove();
            }
          }
          measurePinMarkers.clear();
          if (mMeasureUnsetPolyline != null)
          {
            mMeasureUnsetPolyline.remove();
            mMeasureUnsetPolyline = null;
          }
          if (mMeasurePolyline != null) {
            mMeasurePolyline.remove();
            mMeasurePolyline = null;
          }
          if (mMeasurePolygon != null) {
            mMeasurePolygon.remove();
            mMeasurePolygon = null;
          }

          if (rootView != null) {
            View hintView = rootView.findViewById(R.id.id_hint_view);
            // hide hint view
            hintView.setVisibility(View.GONE);
            TextView measureHintTV = rootView.findViewById(R.id.id_measure_hint_textview);
            measureHintTV.setVisibility(View.GONE);
            ImageButton button = rootView.findViewById(R.id.id_close_measure_hint);
            button.setVisibility(View.GONE);
          }

          // Marker and options are cleared together so the next measurement creates a new label
          // marker instead of moving a removed one.
          if (mDistanceMarker != null)
          {
            mDistanceMarker.remove();
            mDistanceMarker = null;
            mDistanceMarkerOptions = null;
          }
        }
      }
    };
    mMeasureToolManagerModelView.getIsMeasureEnabled()
      .observe(getViewLifecycleOwner(), mShouldEnableMeasureModeObserver);
    // Turns the emitted screen point into a map position and adds it as a pin, then updates the
    // rubber-band line, the working polyline or the first polygon vertex, the hint text and the
    // Done button. Nothing happens before the map exists.
    mAddNewMeasurePointObserver = new Observer<Point>()
    {
      @Override
      public void onChanged(Point screenPoint)
      {
        if (mMap != null)
        {
          LatLng pointLatLng = mMap.getProjection().fromScreenLocation(screenPoint);
          MarkerOptions markerOptions = null;
          // A tap on exactly the last pin's position is ignored, so two consecutive pins never
          // share a position.
          if (!measurePinMarkers.isEmpty())
          {
            Marker lastMarker = measurePinMarkers.get(measurePinMarkers.size() - 1);
            // if user taps in the exact same location of last marker, ignore.
            if (lastMarker != null)
            {
              LatLng lastLatLng = lastMarker.getPosition();
              if (lastLatLng.equals(pointLatLng)) { return; }
            }
          }
          // Pins sit at z-index 0.8, above saved measurement lines which are added at 0.7.
          markerOptions = new MarkerOptions()
            .position(pointLatLng)
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin))
            .snippet("MEASURE_POINT")
            // zindex lower value, lower z-order
            .zIndex(0.8f);
          Marker marker = mMap.addMarker(markerOptions);
          measurePinMarkers.add(marker);
          // The list always holds the new pin here, and the first branch starts both rubber-band
          // points at that pin; onCameraMove then moves the second point to the position under the
          // measure pin image.
          if (!measurePinMarkers.isEmpty()) {
            if (mMeasureUnsetPolyline == null)
            {
              PolylineOptions polylineOptions = new PolylineOptions()
                .add(measurePinMarkers.get(measurePinMarkers.size()-1).getPosition(),
                  marker.getPosition())
                .color(getResources().getColor(R.color.orange));
              mMeasureUnsetPolyline = mMap.addPolyline(polylineOptions);
            }
            else
            {
              List<LatLng> unsetPoints = mMeasureUnsetPolyline.getPoints();
              unsetPoints.clear();
              unsetPoints.add(marker.getPosition());
              unsetPoints.add(marker.getPosition());
              mMeasureUnsetPolyline.setPoints(unsetPoints);
            }


            MeasureToolManager mtm = MeasureToolManager
              .getInstance(getActivity().getApplicationContext());
            // Polyline mode appends every pin to the working line. Polygon mode only creates the
            // polygon on the first pin, because onCameraMove rebuilds its vertices from
            // measurePinMarkers on every camera move.
            if (mtm.isDrawPolylineEnabled())
            {
              if (mMeasurePolyline == null)
              {
                PolylineOptions polylineOptions = new PolylineOptions()
                  .add(marker.getPosition())
                  .color(getResources().getColor(R.color.orange));
                mMeasurePolyline = mMap.addPolyline(polylineOptions);
              }
              else
              {
                List<LatLng> points = mMeasurePolyline.getPoints();
                points.add(pointLatLng);
                mMeasurePolyline.setPoints(points);
              }
            }
            else if (mtm.isDrawPolygonEnabled())
            {
              if (mMeasurePolygon == null)
              {
                PolygonOptions polygonOptions = new PolygonOptions().add(marker.getPosition());
                polygonOptions.strokeColor(getResources().getColor(R.color.orange));
                polygonOptions.fillColor(getResources()
                  .getColor(R.color.orange_60_percent_transparency));
                mMeasurePolygon = mMap.addPolygon(polygonOptions);
                // must be clickable for the top view to detect an on click listener
                mMeasurePolygon.setClickable(true);
              }
            }
          }
          // update the hint with the number of the next point
          if (measurePinMarkers.size() >= 1 && rootView != null)
          {
            // The hint shows the number of the next pin: after 2 pins the text is formatted with
            // 3.
            String instruction=String.format(getResources()
              .getString(R.string.measure_hint_n),
              String.valueOf(measurePinMarkers.size()+1));
            TextView measureHintTV = rootView.findViewById(R.id.id_measure_hint_textview);
            measureHintTV.setText(instruction);
          }

          // Done becomes enabled only at the exact counts 2 (polyline) or 3 (polygon). Later pins
          // leave it enabled, and the undo observer disables it again below those counts.
          MeasureToolManager mtm = MeasureToolManager
                .getInstance(getActivity().getApplicationContext());
            // enable DONE once a polyline has 2 pins or a polygon has 3 pins
            if (( mtm.isDrawPolylineEnabled() && measurePinMarkers.size() == 2) ||
              ((mtm.isDrawPolygonEnabled() && measurePinMarkers.size() == 3)))
            {
                Button buttonToHighlight = rootView
                  .findViewById(R.id.id_measure_done_btn);
                buttonToHighlight
                  .setBackground(ContextCompat.getDrawable(getActivity(),
                  R.drawable.button_with_soft_corners));
                buttonToHighlight.setTextColor(Color.WHITE);
                buttonToHighlight.setEnabled(true);
            }
        }
      }
    };
    mMeasureToolManagerModelView.getNewPoint()
      .observe(getViewLifecycleOwner(), mAddNewMeasurePointObserver);
    // Saves the current measurement as a permanent drawing when Done emits true. The shape, its
    // options and the label options go to MeasureToolManager.saveDrawing; a false value does
    // nothing.
    mSaveMeasuredDrawingObserver= new Observer<Boolean>()
    {
      @Override
      public void onChanged(Boolean install)
      {
        if (install)
        {
          // click OK button
          MeasureToolManager mtm = MeasureToolManager
            .getInstance(getActivity().getApplicationContext());
          if (mtm != null)
          {
            if (mtm.isDrawPolylineEnabled())
            {
              // A label marker must already exist, which setDistanceMarker provides during camera
              // moves; if any of the three is missing nothing is saved.
              if (mMeasurePolyline != null && mMap != null && mDistanceMarker != null)
              {
                PolylineOptions polylineOptions = new PolylineOptions()
                  .color(getResources().getColor(R.color.orange)).zIndex(0.7f);
                polylineOptions.addAll(mMeasurePolyline.getPoints());
                // The rubber band is removed before calculateDistance so the saved distance covers
                // only placed pins. Example: pins 100 m and 50 m apart give 150 m, which is shown
                // as 164.04 yards.
                if (mMeasureUnsetPolyline != null)
                {
                  mMeasureUnsetPolyline.remove();
                  mMeasureUnsetPolyline = null;
                }
                double distance = calculateDistance();
                if (mMeasurePolyline.getPoints() != null && !mMeasurePolyline.getPoints().isEmpty())
                {
                  int index = mMeasurePolyline.getPoints().size() -1;
                  setDistanceMarker(distance, mMeasurePolyline.getPoints().get(index));
                  // The saved label copies the live label's position and title onto a new
                  // MarkerOptions with the transparent icon, so it can be redrawn later by
                  // handleDrawings.
                  MarkerOptions markerOptions = new MarkerOptions()
                    .position(mDistanceMarker.getPosition())
                    .title(mDistanceMarker.getTitle())
                    .snippet("DistanceMeasurement")
                    .icon(BitmapDescriptorFactory.fromBitmap(mTransparentBitmap))
                        .zIndex(0.8f);
                  // The permanent line is added at z-index 0.7, below the pins, and registered
                  // with the manager.
                  Polyline polyline = mMap.addPolyline(polylineOptions);
                  mtm.saveDrawing(polyline, polylineOptions, markerOptions);
                }
              }
            }
            else if (mtm.isDrawPolygonEnabled())
            {
              if (mMeasurePolygon != null && mMap != null && mDistanceMarker != null)
              {
                // Vertices come from the pins, not from the preview polygon, so the moving point
                // is not part of the saved shape.
                List<LatLng> points = new ArrayList<>();
                for (Marker marker : measurePinMarkers)
                {
                  LatLng point = marker.getPosition();
                  points.add(point);
                }
                PolygonOptions polygonOptions = new PolygonOptions().addAll(points);
                polygonOptions.strokeColor(getResources().getColor(R.color.orange));
                polygonOptions.fillColor(getResources()
                  .getColor(R.color.orange_60_percent_transparency));
                // The first point is appended to close the ring for isComplexPolygon after the
                // options were built from the open list, so the saved polygon itself does not
                // repeat its first point.
                points.add(points.get(0));
                // A self-crossing polygon is not saved: a dialog is shown and the method returns
                // with measure mode and all measurement shapes left as they are.
                if (isComplexPolygon(points))
                {
                  // complex polygon
                  String title = getString(R.string.dialog_save_measurement);
                  String message = getString(R.string.dialog_save_measurement_complex_polygon);
                  OnSceneDialogManager dialogMgr = new OnSceneDialogManager(getActivity());
                  dialogMgr.showDialog(title,  message);
                  return;
                }
                else
                {
                  if (!points.isEmpty()) {
                    // The label index is size minus 2, the last pin before the closing point: with
                    // 4 pins the ring has 5 points and the label goes on index 3.
                    int index = points.size() >= 3? points.size() - 2 : 0;
                    // setAreaAndPerim reads the preview mMeasurePolygon, which onCameraMove last
                    // rebuilt including the moving point, not the points list built here.
                    setAreaAndPerim(points.get(index));
                    MarkerOptions markerOptions = new MarkerOptions()
                      .position(mDistanceMarker.getPosition())
                      .title(mDistanceMarker.getTitle())
                      .snippet("AreaPerimMeasurement")
                      .icon(BitmapDescriptorFactory.fromBitmap(mTransparentBitmap))
                        .zIndex(0.8f);
                    Polygon polygon = mMap.addPolygon(polygonOptions);
                    polygon.getPoints();
                    mtm.saveDrawing(polygon, polygonOptions, markerOptions);
                  }
                  if (mBottomSheetMeasure != null) {
                    mBottomSheetMeasure.close();
                  }
                }
              }
            }
          }
        }
      }
    };
    mMeasureToolManagerModelView.getDoneDrawing()
      .observe(getViewLifecycleOwner(), mSaveMeasuredDrawingObserver);
    // Undoes the last pin on every emission, since the Boolean is not read. It trims the working
    // polyline, restarts the rubber band, trims the preview polygon, updates Done, Undo and the
    // hint, and removes all measurement shapes when no pin remains.
    mUndoMeasurePointObserver = new Observer<Boolean>()
    {
      @Override
      public void onChanged(Boolean undo)
      {
        // handle undo
        int sizeBeforeUndo = measurePinMarkers.size();
        if (!measurePinMarkers.isEmpty())
        {
          Marker marker = measurePinMarkers.get(measurePinMarkers.size() - 1);
          if (mMeasurePolyline != null)
          {
            List<LatLng> points = mMeasurePolyline.getPoints();
            if (points != null && !points.isEmpty())
            {
              int index = points.size() - 1;
              LatLng point = points.get(index);
              boolean pointInMarkerPosition = point.equals(marker.getPosition());
              // The polyline point is removed only when it sits on the removed pin, which keeps
              // the line in step with the pin list.
              if (pointInMarkerPosition)
              {
                points.remove(index);
                mMeasurePolyline.setPoints(points);
              }
            }
          }
          marker.remove();
          measurePinMarkers.remove(measurePinMarkers.size() - 1);
          MeasureToolManager mtm = MeasureToolManager
            .getInstance(getActivity().getApplicationContext());
          if (mtm.isDrawPolylineEnabled())
          {
            // The rubber band restarts at the new last polyline point while its moving end stays
            // put. Example: pins A, B, C with moving end X become polyline A, B and band B to X
            // after undoing C.
            if (mMeasureUnsetPolyline != null)
            {
              List<LatLng> measurePoints = mMeasurePolyline.getPoints();
              if (measurePoints != null && !measurePoints.isEmpty())
              {
                int index = measurePoints.size() - 1;
                LatLng point = measurePoints.get(index);

                List<LatLng> unsetPoints = mMeasureUnsetPolyline.getPoints();
                if (unsetPoints != null && !unsetPoints.isEmpty())
                {
                  // get last point in unset line;
                  LatLng unsetStart = unsetPoints.get(unsetPoints.size() -1);
                  unsetPoints.clear();
                  // start of the unset polyline will be the current last point in the measure polyline
                  unsetPoints.add(point);
                  // end of the unset point remains the same
                  unsetPoints.add(unsetStart);
                  mMeasureUnsetPolyline.setPoints(unsetPoints);
                  // update the distance marker
                  double distance = calculateDistance();
                  // The label is recomputed from the remaining pins plus the band and placed at
                  // the band's moving end.
                  setDistanceMarker(distance, unsetPoints.get(1));
                }
              }
            }

            // One pin left means there is no segment to measure, so Done is disabled.
            if (measurePinMarkers.size() == 1)
            {
              Button buttonToHighlight = rootView
                .findViewById(R.id.id_measure_done_btn);
              buttonToHighlight
                .setBackground(ContextCompat.getDrawable(getActivity(),
                  R.drawable.button_with_soft_corners_disabled));
              buttonToHighlight.setTextColor(Color.WHITE);
              buttonToHighlight.setEnabled(false);
            }
          }
          else if (mtm.isDrawPolygonEnabled())
          {
            if (mMeasurePolygon != null)
            {
              List<LatLng> points = mMeasurePolygon.getPoints();
              // The preview holds the pins, the moving point and the closing point, that is pins +
              // 2. With 3 pins before undo it has 5 points and 5 - 3 = 2 > 1, so the first vertex
              // matching the removed pin is dropped.
              if (points.size() - sizeBeforeUndo > 1)
              {
                // find the removed pin in the polygon
                int iidx = 0;
                for (LatLng point : points)
                {
                  if (point.equals(marker.getPosition()))
                  {
                    break;
                  }
                  iidx++;
                }
                // When no vertex matches, the index equals the size and nothing is removed.
                if (iidx < points.size() ) { points.remove(iidx); }

                mMeasurePolygon.setPoints(points);
              }
            }

            // A polygon needs at least 3 pins, so Done is disabled below that.
            if (measurePinMarkers.size() < 3)
            {
              Button buttonToHighlight = rootView
                .findViewById(R.id.id_measure_done_btn);
              buttonToHighlight
                .setBackground(ContextCompat.getDrawable(getActivity(),
                  R.drawable.button_with_soft_corners_disabled));
              buttonToHighlight.setTextColor(Color.WHITE);
              buttonToHighlight.setEnabled(false);
            }
          }
          // With no pins left, undo is disabled and the band, polyline, polygon and label are all
          // removed, so the next pin starts a new measurement.
          if (measurePinMarkers.size() == 0)
          {
            // disable undo button
            ImageButton undoButton = rootView
              .findViewById(R.id.id_measure_undo_btn);
            undoButton.setImageResource(R.drawable.ic_undo_gray);
            undoButton.setEnabled(false);
            if (mMeasureUnsetPolyline != null)
            {
              mMeasureUnsetPolyline.remove();
              mMeasureUnsetPolyline = null;
            }
            if (mMeasurePolyline != null)
            {
              mMeasurePolyline.remove();
              mMeasurePolyline = null;
            }
            if (mMeasurePolygon != null)
            {
              mMeasurePolygon.remove();
              mMeasurePolygon = null;
            }
            if (mDistanceMarker != null)
            {
              mDistanceMarker.remove();
              mDistanceMarker = null;
              mDistanceMarkerOptions = null;
            }
          }
          // The hint shows the next pin number, or the first-pin hint when no pin remains.
          if (measurePinMarkers.size() >= 1)
          {
            if (rootView != null) {
              String instruction = String
                .format(getResources().getString(R.string.measure_hint_n),
                  String.valueOf(measurePinMarkers.size() + 1));
              TextView measureHintTV = rootView.findViewById(R.id.id_measure_hint_textview);
              measureHintTV.setText(instruction);
            }
          }
          else
          {
            // put no marker text when no marker is left
            if (rootView != null) {
              String noMarker = getResources().getString(R.string.measure_hint_1);
              TextView measureHintTV = rootView.findViewById(R.id.id_measure_hint_textview);
              measureHintTV.setText(noMarker);
            }
          }
        }
      }
    };
    mMeasureToolManagerModelView.getUndoPoint()
      .observe(getViewLifecycleOwner(), mUndoMeasurePointObserver);
    // for rotating between polyline and polygon
    mDrawPolylineObserver = new Observer<Boolean>()
    {
      @Override
      public void onChanged(Boolean polyline)
      {
        // Switching to polyline mode: Done follows the 2-pin rule, and an existing preview polygon
        // is replaced by a polyline through the pins plus a rubber band to the polygon's moving
        // point. A false value does nothing.
        if (polyline)
        {
          // enable DONE button
          if (measurePinMarkers.size() >= 2) {
            Button buttonToHighlight = rootView
              .findViewById(R.id.id_measure_done_btn);
            buttonToHighlight
              .setBackground(ContextCompat.getDrawable(getActivity(),
                R.drawable.button_with_soft_corners));
            buttonToHighlight.setTextColor(Color.WHITE);
            buttonToHighlight.setEnabled(true);
          } else {
            Button buttonToHighlight = rootView
                    .findViewById(R.id.id_measure_done_btn);
            buttonToHighlight
                    .setBackground(ContextCompat.getDrawable(getActivity(),
                            R.drawable.button_with_soft_corners_disabled));
            buttonToHighlight.setTextColor(Color.WHITE);
            buttonToHighlight.setEnabled(false);
          }
          // polyline enabled
          if (mMeasurePolygon != null)
          {
            if (mMeasurePolyline != null)
            {
              mMeasurePolyline.remove();
              mMeasurePolyline = null;
            }
            List<LatLng> polygonPoints = mMeasurePolygon.getPoints();
            if (!measurePinMarkers.isEmpty())
            {
              List<LatLng> pinPoints = new ArrayList<>();
              for (Marker marker : measurePinMarkers)
              {
                LatLng point = marker.getPosition();
                pinPoints.add(point);
              }
              // has pins; copy from it
              if (!pinPoints.isEmpty())
              {
                PolylineOptions polylineOptions = new PolylineOptions()
                  .color(getResources().getColor(R.color.orange)).zIndex(0.7f);
                polylineOptions.addAll(pinPoints);
                mMeasurePolyline = mMap.addPolyline(polylineOptions);
              }
            }
            if (polygonPoints != null && !polygonPoints.isEmpty()
              && measurePinMarkers != null && !measurePinMarkers.isEmpty()
              // more polygon points than the number of pins the user placed,
              // this means last on is the moving auto pin
              && polygonPoints.size() > measurePinMarkers.size())
            {
              // The moving point is second to last in the preview, just before the closing point:
              // with 3 pins the polygon has 5 points and index 3 is used. With fewer than 3 points
              // index 0 is taken.
              int index = polygonPoints.size() < 3 ? 0: polygonPoints.size() -2;
              if (mMeasureUnsetPolyline != null)
              {
                mMeasureUnsetPolyline.remove();
                mMeasureUnsetPolyline = null;
              }

              if (mMeasureUnsetPolyline == null)
              {
                PolylineOptions polylineOptions = new PolylineOptions()
                  .add(measurePinMarkers.get(measurePinMarkers.size()-1).getPosition(),
                    polygonPoints.get(index))
                  .color(getResources().getColor(R.color.orange));
                mMeasureUnsetPolyline =  mMap.addPolyline(polylineOptions);
              }
            }
            // The label switches from area text to distance text at its current position.
            if (mDistanceMarker!= null)
            {
              double distance = calculateDistance();
              setDistanceMarker(distance,  mDistanceMarker.getPosition());
            }
            // finally remove polygon
            mMeasurePolygon.remove();
            mMeasurePolygon = null;
          }
        }
      }
    };
    mMeasureToolManagerModelView.getDrawPolyline()
      .observe(getViewLifecycleOwner(), mDrawPolylineObserver);
    // for rotating between polyline and polygon
    mDrawPolygonObserver = new Observer<Boolean>()
    {
      @Override
      public void onChanged(Boolean polygon)
      {
        // Switching to polygon mode: Done follows the 3-pin rule, and an existing working polyline
        // becomes a closed polygon of the pins, the band's moving end and the first pin again. A
        // false value does nothing.
        if (polygon)
        {
          //polygon enabled
          if (measurePinMarkers.size() >= 3) {
            Button buttonToHighlight = rootView
              .findViewById(R.id.id_measure_done_btn);
            buttonToHighlight
              .setBackground(ContextCompat.getDrawable(getActivity(),
                R.drawable.button_with_soft_corners));
            buttonToHighlight.setTextColor(Color.WHITE);
            buttonToHighlight.setEnabled(true);
          } else {
            Button buttonToHighlight = rootView
                    .findViewById(R.id.id_measure_done_btn);
            buttonToHighlight
                    .setBackground(ContextCompat.getDrawable(getActivity(),
                            R.drawable.button_with_soft_corners_disabled));
            buttonToHighlight.setTextColor(Color.WHITE);
            buttonToHighlight.setEnabled(false);
          }
          // convert the existing polyline into a polygon
          if (mMeasurePolyline != null)
          {
            if (mMeasurePolygon == null)
            {
              List<LatLng> pinPoints = new ArrayList<>();
              for (Marker marker : measurePinMarkers)
              {
                LatLng point = marker.getPosition();
                pinPoints.add(point);
              }
              if (!pinPoints.isEmpty())
              {
                // from placed pins to the auto pin
                int size = pinPoints.size();
                LatLng autoPoint = pinPoints.get(size - 1);
                // check the unset poly line:
                if (mMeasureUnsetPolyline != null)
                {
                  List<LatLng> unsetPoints = mMeasureUnsetPolyline.getPoints();
                  // Only a two-point band is used; its second point is the moving end. It is added
                  // unless it equals the last pin, then the first pin closes the ring. Example:
                  // pins A, B with end C give A, B, C, A.
                  if (unsetPoints != null && unsetPoints.size() == 2)
                  {
                    // pins are copied already from above, only the new placed
                    // polygon pos is needed
                    LatLng start = unsetPoints.get(1);
                    if (!start.equals(pinPoints.get(size - 1)))
                    {
                      pinPoints.add(start);
                      autoPoint = start;
                    }
                    pinPoints.add(pinPoints.get(0));
                  }
                  // finally remove unset polyline
                  mMeasureUnsetPolyline.remove();
                  mMeasureUnsetPolyline = null;
                }
                // pinPoints will be the polygon points
                PolygonOptions polygonOptions =
                  new PolygonOptions().addAll(pinPoints);
                polygonOptions.strokeColor(getResources().getColor(R.color.orange));
                polygonOptions.fillColor( getResources()
                  .getColor(R.color.orange_60_percent_transparency));
                mMeasurePolygon = mMap.addPolygon(polygonOptions);
                // must be clickable for the top view to detect an on click listener
                mMeasurePolygon.setClickable(true);
                // An area needs more than 2 points; with the 4-point ring above, the label is
                // placed at C.
                if (pinPoints.size() > 2)
                {
                  setAreaAndPerim(autoPoint);
                }
              }
            }
            mMeasurePolyline.remove();
            mMeasurePolyline = null;
          }
        }
      }
    };
    mMeasureToolManagerModelView.getDrawPolygon()
      .observe(getViewLifecycleOwner(), mDrawPolygonObserver);
  }
  /**
   * The previous static root view is detached from its parent before a new layout is inflated and
   * assigned. Arguments and saved state set the follow and selection fields first, so onMapReady
   * later sees them.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    if (rootView != null) {
      ViewGroup parent = (ViewGroup) rootView.getParent();
      if (parent != null)
        parent.removeView(rootView);
    }

    // Keys read: "selected_responder", "follow_enabled", "user_screen_name_following" and
    // "product_selected". With no arguments these fields keep their defaults. A saved
    // "follow_enabled" (see onSaveInstanceState) overrides the argument.
    Bundle args = getArguments();
    if (args != null)
    {
      GeolocatedPerson person = args.getParcelable("selected_responder");
      if (person != null)
      {
        mNewlySelectedUser = person.getUserUUID();
      }
      else
      {
        mNewlySelectedUser = null;
      }
      mSelectedResponder = person;
      mFollowEnabled = args.getBoolean("follow_enabled");
      mCurrentlyFollowedUserFromSavedState = args.getString("user_screen_name_following");
      mProductSelectedForMap = args.getBoolean("product_selected");
    }
    if (savedInstanceState != null)
    {
      mFollowEnabled = savedInstanceState.getBoolean("follow_enabled", mFollowEnabled);
    }
    try
    {
      LayoutInflater inflaterChild = LayoutInflater.from(getActivity());
      rootView = inflater.inflate(R.layout.fragment_visualization, container, false);
      // The earlier info sheet is unsubscribed before its replacement is built, so only the new
      // sheet receives notifications.
      if (mBottomSheetMarkerInfo != null) {
        OnSceneSubscriptionHelper.unsubscribe(mBottomSheetMarkerInfo);
      }
      mBottomSheetMarkerInfo = new BottomSheetMarkerInfo(rootView, getActivity());
      mBottomSheetMarkerCreate = new BottomSheetMarkerCreate(rootView, getActivity());
      mBottomSheetMeasure = new BottomSheetMeasure(rootView, getActivity());
      mBottomSheetMeasureInfo = new BottomSheetMeasureInfo(rootView, getActivity());
      OnSceneSubscriptionHelper.subscribe(mBottomSheetMarkerInfo);
    }
    catch (InflateException e)
    {
      Log.e(LOG_TAG, (new StringBuilder()).append("Caught exception ").append(e.getMessage()).toString());
    }
    OnSceneSubscriptionHelper.subscribe(this);

    return rootView;
  }
  /**
   * Saves follow mode and the UUID currently selected in the marker manager; onCreateView reads
   * follow_enabled back from this bundle.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    outState.putBoolean("follow_enabled", mFollowEnabled);
    if (mMapHandler != null && mMapHandler.getMarkerManager() != null)
    {
      outState.putString(
        "user_screen_name_following",
        mMapHandler.getMarkerManager().getCurrentSelectedUserUUID());
    }
    super.onSaveInstanceState(outState);
  }
  /**
   * Needs rootView. It wires the tools button and the center-me button: a tap centres on the user
   * only when follow mode is off and tints the button when the my-location layer is on.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    SupportMapFragment smf = getSupportMapFragment();
    GetMarkersService markersService = (GetMarkersService)GetMarkersService.getInstance();
    initToolsMenuFAB();
    ImageButton centerMeButton = rootView.findViewById(R.id.center_me_button);
    centerMeButton.setOnClickListener(new View.OnClickListener()
    {
      /**
       * onClick centers the user location on the map
       * @param view - view belonging to the location button
       */
      @Override
      public void onClick(View view)
      {
        if (!mFollowEnabled)
        {
          onClickCenterMapToMe();
          if (mMap != null && mMap.isMyLocationEnabled()) {
            centerMeButton.setColorFilter(getContext().getResources().getColor(R.color.blue));
          }
        }
      }
    });
    centerMeButton.setOnLongClickListener(new View.OnLongClickListener()
    {
      @Override
      public boolean onLongClick(View view)
      {
        // A long press toggles follow mode and vibrates; setFollowMode may refuse without location
        // permission, while the vibration still runs.
        setFollowMode(!mFollowEnabled);
        vibrate();
        return true;
      }
    });
  }
  /**
   * Unsubscribes this, the info sheet, the map handler and its footprint manager, disconnects map
   * location services and clears the static instance, so getInstance returns null afterwards.
   */
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    OnSceneSubscriptionHelper.unsubscribe(this);
    OnSceneSubscriptionHelper.unsubscribe(mBottomSheetMarkerInfo);
    if (mMapHandler == null) {
      Log.e(LOG_TAG, "Cannot unsubscribe null OnSceneMapHandler");
    } else {
      // disconnect map location services
      mMapHandler.disconnectMapLocationServices();
      OnSceneSubscriptionHelper.unsubscribe(mMapHandler);
      OnSceneSubscriptionHelper.unsubscribe(mMapHandler.getFootprintManager());
    }
    mInstance = null;
  }
  /**
   * Shows a locally stored product as a tile overlay. Follow mode is turned off first, and null or
   * remote products are only logged.
   */
  @Override
  public void onProductSelectedForMap(ProductInfo selectedProduct)
  {
    if (mFollowEnabled)
    {
      setFollowMode(false);
    }
    if (selectedProduct == null)
    {
      String errMessage = (new StringBuilder())
        .append("Cannot show tiles for null ")
        .append(ProductInfo.class.getSimpleName())
        .toString();
      Log.e(LOG_TAG, errMessage);
      return;
    }
    if (!selectedProduct.inLocalStorage())
    {
      String errMessage = (new StringBuilder())
        .append("Cannot show tiles for remote product ")
        .append(selectedProduct.getFileName())
        .toString();
      Log.e(LOG_TAG, errMessage);
      return;
    }
    Activity activity = getActivity();
    Context ctx = activity.getApplicationContext();
    try {

      // No separator is inserted between the two parts: a files directory of /files and a product
      // path of /tiles/a give /files/tiles/a.
      String absoluteDirectory = (new StringBuilder())
        .append(ctx.getFilesDir().getCanonicalPath())
        .append(selectedProduct.getPath())
        .toString();
      File imagemFile = new File(absoluteDirectory);
      TileOverlayManager mgr = TileOverlayManager.getInstance(activity);
      mgr.setIncidentSelected(false);
      OnSceneUserPreferences prefs = OnSceneUserPreferences.getInstance(ctx);
      // A null camera position lets the tile manager frame the whole product when that preference
      // is set.
      if (prefs.getMapZoomDisplayWholeProduct())
      {
        mgr.setCameraPosition(null);
      }
      mgr.setImageFile(imagemFile);
      SupportMapFragment smf = getSupportMapFragment();
      if (smf != null)
      {
        // The tile manager is the map-ready callback; it draws the image file set above once the
        // map is handed to it.
        smf.getMapAsync(mgr);
      }
      updateMapSubtitle();
      prefs.setShowProductLayer(true);
    } catch (IOException e) {
      Log.e(LOG_TAG, e.toString());
    }
  }
  /*
   * Checks if the activity intent comes from the files activity.
   * If it does, return FilesInfo.
   */
  private FilesInfo getFilesInfoFromIntentorArgument() {
    // The argument bundle is read only when the activity has no intent; an intent that did not
    // come from the files screen yields null.
    FilesInfo filesInfo = null;
    Activity activity = getActivity();
    Intent fIntent = activity.getIntent();
    if (fIntent != null) {
      if (fIntent != null) {
        String from = fIntent.getStringExtra("FROM");
        if ((from != null) && (from.equals(FilesActivity.class.getSimpleName()))) {
          filesInfo = fIntent.getParcelableExtra("files_info");
        }
      }
    } else {// it can be from the bundle
      Bundle argBundle = getArguments();
      if (argBundle != null) {
        filesInfo  = (FilesInfo) argBundle.getParcelable("files_info_argument");
      }
    }
    return filesInfo;

  }
  /**
   * Sets mInstance, starts the location, incident and marker services, syncs the tile manager with
   * preferences, requests the map until a handler exists and refreshes subtitle, banner and event
   * subscriptions. With a handler it also re-subscribes footprints, restarts location updates,
   * fetches remote data when online, and may show the file marker and the selected incident.
   */
  @Override
  public void onResume()
  {
    Log.d(LOG_TAG, "VisualizationFragment:onResume");
    super.onResume();
    mInstance = this;
    setMapZoomLevelView();
    mConnectionBanner = (TextView)rootView.findViewById(R.id.id_map_connection_banner);
    View.OnClickListener ocl = new ConnectionBannerOnClickListener(getActivity());
    mConnectionBanner.setOnClickListener(ocl);
    Activity activity = getActivity();
    Context ctx = activity.getApplicationContext();
    OnSceneUserPreferences prefs = OnSceneUserPreferences.getInstance(ctx);
    OnSceneServiceHelper.initGetLocationsService(ctx);
    OnSceneServiceHelper.initGetIncidentsService(ctx);
    OnSceneServiceHelper.initGetMarkersService(ctx);
    // The set-location service is started only when location permission has been granted.
    if (OnSceneActivityHelper.isLocationPermissionGranted(getActivity()))
    {
      OnSceneServiceHelper.initSetLocationService(ctx);
    }
    TileOverlayManager mgr = TileOverlayManager.getInstance(activity);
    mgr.setMapZoomDisplayWholeProduct(prefs.getMapZoomDisplayWholeProduct());
    // This fragment receives geopackage events while resumed; onPause clears the callback again.
    if (mgr.getGeoPackageLayer() != null) { mgr.getGeoPackageLayer().setCallback(this); }
    // A loaded image file or geopackage file turns the product-layer preference on and saves it.
    if (mgr.getImageFile() != null ||
      mgr.getGeoPackageLayer() != null && mgr.getGeoPackageLayer().getGeoPackageFile() != null) {
      prefs.setShowProductLayer(true);
      prefs.save();
    }
    // mMapHandler stays null until onMapReady, so the map is requested again on each resume until
    // then.
    if (mMapHandler == null) { setUpMapIfNeeded(); }
    updateMapSubtitle();
    updateConnectionBanner();
    registerForEventNotification();
    if (!SystemInfo.isOpsviewSupported()) { hideIncidentMessage(); }
    MeasureToolManager mtm = MeasureToolManager
                    .getInstance(
                            getActivity()
                                    .getApplicationContext());
    // getValue is unboxed here, so the measure flag must already hold a value.
    if (mtm != null)
    {
      // don't enable the action bar if measure mode is on
      boolean isMeasuring = mtm.getIsMeasureEnabled().getValue();
      if (isMeasuring)
      {
        enableDisableActionBar(false);
      }
    }
    // Builds any bottom sheet that is still null, for example when inflation in onCreateView
    // failed.
    if (mBottomSheetMarkerInfo == null) {
      mBottomSheetMarkerInfo = new BottomSheetMarkerInfo(rootView, getActivity());
    }
    if (mBottomSheetMarkerCreate == null) {
      mBottomSheetMarkerCreate = new BottomSheetMarkerCreate(rootView, getActivity());
    }
    if (mBottomSheetMeasure == null) {
      mBottomSheetMeasure = new BottomSheetMeasure(rootView, getActivity());
    }
    if (mBottomSheetMeasureInfo == null) {
        mBottomSheetMeasureInfo = new BottomSheetMeasureInfo(rootView, getActivity());
    }
    if (mMapHandler == null) {
      Log.d(LOG_TAG, "VisualizationFragment:onResume: mapHandler is null");
    }
    if (mMapHandler != null)
    {
      Log.d(LOG_TAG, "VisualizationFragment:onResume: mapHandler is not null");
      FootprintManager mFootprintManager = mMapHandler.getFootprintManager();
      ProductInfoManager mProductInfoManager = ProductInfoManager.getInstance(ctx);
      IncidentsInfoManager mIncidentsInfoManager = IncidentsInfoManager.getInstance(ctx);
      MarkersInfoManager mMarkerInfoManager = MarkersInfoManager.getInstance(ctx);
      mProductInfoManager.subscribe(mFootprintManager);
      mIncidentsInfoManager.subscribe(mFootprintManager);
      mMarkerInfoManager.subscribe(mFootprintManager);
      // Location updates are started on each resume because onPause removes the map handler as
      // location listener.
      startLocationUpdates();
      ResponderMarkerManager markerMgr = mMapHandler.getMarkerManager();
      if (markerMgr != null)
      {
        markerMgr.setSecondaryReceiver(this);
      }
      // If the connectivity check throws SocketException, the three fetches are skipped and
      // nothing is reported.
      try {
        HTTPSHelper.validateInternetConnectivity(ctx);
        retrieveProductsIfConnected(mProductInfoManager, mFootprintManager,
          ProductLocation.GXP_XPLORER);
        retrieveIncidentsIfConnected(mIncidentsInfoManager, mFootprintManager);
        retrieveMarkersIfConnected(mMarkerInfoManager, mFootprintManager);
      } catch (SocketException e) {

      }
      mFootprintManager.resetPolygonColors();
      // only continue on wide screens or when the product should be redisplayed
      if (!OnSceneActivityHelper.isWideScreen(getActivity())) {
        // Returning here also skips the final getMapAsync call at the end of this method.
        if (mRedisplayProduct == false) {
          return;
        }
      }
      handleFileMarker();
      // move camera to selected incident polygon
      IncidentInfo incidentInfo = mIncidentsInfoManager.getSelectedIncident();
      if (incidentInfo != null) {
        LatLng centerPoint = IncidentInfo.getCenterPoint(incidentInfo);
        if (centerPoint != null) {
          String incidentName = incidentInfo.getName();
          String msg = "VisualizationFragment: selected incident polygon " + incidentInfo.getName();
          Log.d(LOG_TAG, msg);
          // The zoom is two levels below the map's maximum, for example 21 - 2 = 19.
          float zoom2 = mMap.getMaxZoomLevel() - 2.0f;
          CameraPosition position = new CameraPosition.Builder()
            .target(new LatLng(centerPoint.latitude, centerPoint.longitude))
            .zoom(zoom2)
            .build();
          mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
          Log.d(LOG_TAG, "Animate camera to selected incident " + incidentName);
          // show incident marker
          mMapHandler.showIncidentMarker(incidentInfo);
          if (mFollowEnabled) {
            setFollowMode(false);
          }
        }
      }
    }
    // Hands the map to the tile manager's map-ready callback again.
    SupportMapFragment smf = getSupportMapFragment();
    if (smf != null) {
      smf.getMapAsync(mgr);
    }
  }
  /**
   * Reconnects location services only when a map handler already exists; on the first start the
   * handler is created later in onMapReady.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    if (mMapHandler != null) {
      mMapHandler.connectMapLocationServices();
    }
  }
  /**
   * Undoes the per-visit state of onResume: clears the selected incident, detaches this as the
   * responder receiver, removes the map handler as location listener and clears the geopackage
   * callback.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    Activity activity = getActivity();
    IncidentsInfoManager mgr = IncidentsInfoManager.getInstance(activity.getApplicationContext());
    if (mgr != null)
    {
      mgr.setSelectedIncident(null);
    }
    if (mMapHandler != null)
    {
      ResponderMarkerManager markerMgr = mMapHandler.getMarkerManager();
      if (markerMgr != null)
      {
        markerMgr.setSecondaryReceiver(null);
      }
    }
    SetLocationService locationService = (SetLocationService) SetLocationService
            .getInstance(getActivity().getApplicationContext());
    locationService.removeLocationListener(mMapHandler);
    // set to null
    TileOverlayManager tileOverlayManager = TileOverlayManager.getInstance(activity);
    if (tileOverlayManager.getGeoPackageLayer() != null) {
      tileOverlayManager.getGeoPackageLayer().setCallback(null);
      tileOverlayManager.setIncidentSelected(false);
    }

  }
  /**
   * Subscribes this and, once it exists, the map handler and its footprint manager to helper
   * notifications.
   */
  private void registerForEventNotification()
  {
    OnSceneSubscriptionHelper.subscribe(this);
    if (mMapHandler == null)
    {
      Log.e(LOG_TAG, "Cannot subscribe null OnSceneMapHandler for notifications");
    }
    else
    {
      OnSceneSubscriptionHelper.subscribe(mMapHandler);
      OnSceneSubscriptionHelper.subscribe(mMapHandler.getFootprintManager());
      OnSceneSubscriptionHelper.subscribe(this);
    }
  }
  /**
   * Acts on the source's connection status. Not connected starts a connection and requests
   * metadata right away; connected also runs syncFootprintsWithServer; disconnected by request
   * removes that location's footprints; any other status does nothing.
   */
  private void retrieveProductsIfConnected(ProductInfoManager mProductInfoManager,
                                           FootprintManager mFootprintManager,
                                           ProductLocation productLocation)
  {
    Context ctx = getActivity().getApplicationContext();
    DataSource dataSource = DataSource.getDataSource(productLocation);
    RemoteFileDAO remoteDao = RemoteFileDAOFactory.accessRemoteService(ctx, dataSource);
    switch(remoteDao.getConnectionStatus(dataSource))
    {
      case NOT_CONNECTED:
        remoteDao.connect(dataSource);
        mProductInfoManager.requestProductMetadata(productLocation, mFootprintManager);
        break;
      case CONNECTED:
        mProductInfoManager.requestProductMetadata(productLocation, mFootprintManager);
        syncFootprintsWithServer();
        break;
      case DISCONNNECTED_BY_REQUEST:
        mFootprintManager.removeProducts(productLocation);
        break;
      default:
        break;
    }
  }
  /**
   * Requests remote product metadata only when connected and a non-empty sync id is stored; the
   * persister forwards what it stores to ProductInfoManager as its secondary receiver.
   */
  private void syncFootprintsWithServer()
  {
    DataSource dataSource = DataSource.GXP_XPLORER;
    Context ctx = getActivity().getApplicationContext();
    RemoteFileDAO remoteDao = RemoteFileDAOFactory.accessRemoteService(ctx, dataSource);
    if (remoteDao == null)
    {
      Log.w(LOG_TAG, "Cannot connect to " + dataSource.name());
      return;
    }
    switch(remoteDao.getConnectionStatus(dataSource))
    {
      case CONNECTED:
        CoreUiUserPreferences preferences = CoreUiUserPreferences.getInstance(
          getActivity().getApplicationContext());
        if (preferences != null)
        {
          String syncId = preferences.getGxpXplorerSyncId();
          if (syncId != null && !syncId.isEmpty())
          {
            ProductMetadataPersister persister = new ProductMetadataPersister(ctx);
            persister.setSecondaryReceiver(ProductInfoManager.getInstance(ctx));
            remoteDao.requestProductMetadata(persister);
          }
        }
        break;
      default:
        break;
    }
  }
  /**
   * Same status handling as for products, but without syncing or removing footprints.
   */
  private void retrieveIncidentsIfConnected(IncidentsInfoManager mIncidentsInfoManager,
                                            FootprintManager mFootprintManager)
  {
    Context ctx = getActivity().getApplicationContext();
    DataSource dataSource = DataSource.GXP_XPLORER;
    RemoteFileDAO remoteDao = RemoteFileDAOFactory.accessRemoteService(ctx, dataSource);
    switch(remoteDao.getConnectionStatus(dataSource))
    {
      case NOT_CONNECTED:
        remoteDao.connect(dataSource);
        mIncidentsInfoManager.requestIncidentMetadata(mFootprintManager);
        break;
      case CONNECTED:
        mIncidentsInfoManager.requestIncidentMetadata(mFootprintManager);
        break;
      default:
        break;
    }
  }
  /**
   * Same pattern again for markers: connect when not connected, request metadata when not
   * connected or connected.
   */
  private void retrieveMarkersIfConnected(MarkersInfoManager mMarkersInfoManager,
                                          FootprintManager mFootprintManager)
  {
    Context ctx = getActivity().getApplicationContext();
    DataSource dataSource = DataSource.GXP_XPLORER;
    RemoteFileDAO remoteDao = RemoteFileDAOFactory.accessRemoteService(ctx, dataSource);
    switch(remoteDao.getConnectionStatus(dataSource))
    {
      case NOT_CONNECTED:
        remoteDao.connect(dataSource);
        mMarkersInfoManager.requestMarkerMetadata(mFootprintManager);
        break;
      case CONNECTED:
        mMarkersInfoManager.requestMarkerMetadata(mFootprintManager);
        break;
      default:
        break;
    }
  }
  /**
   * Moves the camera without animation to the tile manager's stored position and does nothing when
   * none is stored; it needs mMap.
   */
  private void returnToCameraPosition(TileOverlayManager mgr)
  {
    CameraPosition cameraPosition = mgr.getCameraPosition();
    if (cameraPosition != null) {
      CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
      mMap.moveCamera(cameraUpdate);
    }
  }
  public void setRedisplayProduct(boolean value)
  {
    mRedisplayProduct = value;
  }
  /**
   * Requests the map only while mMap is null; onMapReady receives it.
   */
  private void setUpMapIfNeeded()
  {
    SupportMapFragment smf = getSupportMapFragment();
    if (smf != null && mMap == null) // use getMapAsync(this) for map ready callback
    {
      smf.getMapAsync(this);
    }
  }
  /**
   * Stores the map, builds the map handler once, subscribes footprints, fetches remote data,
   * starts location updates, registers notifications and installs this class as camera, click and
   * shape listener.
   */
  @Override
  public void onMapReady(GoogleMap map)
  {
    if (map != null)
    {
      mMap = map;
      onToggleMapZoom(mMapZoomLevelDisplay);
      if (mMapHandler == null)
      {
        // Three starts: a product or file chosen while following starts without follow and turns
        // follow off; a newly chosen responder starts without follow on that responder; otherwise
        // the saved follow flag and responder are used.
        if ((mProductSelectedForMap || (mSelectedFilesInfo != null)) && mFollowEnabled)
        {
          mMapHandler = MapInitializer.init(mMap, getActivity(), false, null);
          setFollowMode(false);
        }
        else if (mNewlySelectedUser != null)
        {
          if (mFollowEnabled)
          {
            setFollowMode(false);
          }
          mMapHandler = MapInitializer.init(mMap, getActivity(), false, mSelectedResponder);
        }
        else
        {
          // either followEnabled or not.
          mMapHandler = MapInitializer.init(mMap, getActivity(), mFollowEnabled, mSelectedResponder);
        }
        if (mMapHandler != null)
        {
          Context ctx = getActivity().getApplicationContext();
          FootprintManager mFootprintManager = mMapHandler.getFootprintManager();
          ProductInfoManager mProductInfoManager = ProductInfoManager.getInstance(ctx);
          IncidentsInfoManager mIncidentsInfoManager = IncidentsInfoManager.getInstance(ctx);
          MarkersInfoManager mMarkerInfoManager = MarkersInfoManager.getInstance(ctx);
          mProductInfoManager.subscribe(mFootprintManager);
          mIncidentsInfoManager.subscribe(mFootprintManager);
          mMarkerInfoManager.subscribe(mFootprintManager);
          try {
            HTTPSHelper.validateInternetConnectivity(ctx);
            retrieveProductsIfConnected(mProductInfoManager, mFootprintManager,
                    ProductLocation.GXP_XPLORER);
            retrieveIncidentsIfConnected(mIncidentsInfoManager, mFootprintManager);
            retrieveMarkersIfConnected(mMarkerInfoManager, mFootprintManager);
          } catch (SocketException e) {
          }
          mFootprintManager.resetPolygonColors();
          // only continue on wide screens or when the product should be redisplayed
          if (!OnSceneActivityHelper.isWideScreen(getActivity())) {
            // Returning here skips the permission check, the listener wiring and the drawing
            // restore below.
            if (mRedisplayProduct == false) {
              return;
            }
          }
          handleFileMarker();
          TileOverlayManager tileManager = TileOverlayManager.getInstance(getActivity().getApplicationContext());
          if (tileManager.getGeoPackageLayer() != null) { tileManager.getGeoPackageLayer().setCallback(this); }
          // move camera to selected incident polygon
          IncidentInfo incidentInfo = mIncidentsInfoManager.getSelectedIncident();
          if (incidentInfo != null) {
            LatLng centerPoint = IncidentInfo.getCenterPoint(incidentInfo);
            if (centerPoint != null) {
              String incidentName = incidentInfo.getName();
              String msg = "VisualizationFragment: selected incident polygon " + incidentInfo.getName();
              Log.d(LOG_TAG, msg);
              float zoom2 = mMap.getMaxZoomLevel() - 2.0f;
              CameraPosition position = new CameraPosition.Builder()
                      .target(new LatLng(centerPoint.latitude, centerPoint.longitude))
                      .zoom(zoom2)
                      .build();
              mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
              Log.d(LOG_TAG, "Animate camera to selected incident " + incidentName);
              // show incident marker
              mMapHandler.showIncidentMarker(incidentInfo);
              if (mFollowEnabled) {
                setFollowMode(false);
              }
            }
          }
        }
      }
      OnSceneActivityHelper.checkLocationPermission(getActivity(), 100);
      if (mMapHandler != null)
      {
        Context ctx = getActivity().getApplicationContext();
        FootprintManager mFootprintManager = mMapHandler.getFootprintManager();
        ProductInfoManager.getInstance(ctx).subscribe(mFootprintManager);
        IncidentsInfoManager.getInstance(ctx).subscribe(mFootprintManager);
        MarkersInfoManager.getInstance(ctx).subscribe(mFootprintManager);
        ResponderMarkerManager markerMgr = mMapHandler.getMarkerManager();
        if (markerMgr != null)
        {
          // Makes this the receiver of followedMarkerIsInactive, which turns follow mode off.
          markerMgr.setSecondaryReceiver(this);
        }
        // started here because the map is only ready now
        startLocationUpdates();
        // events
        registerForEventNotification();
        OnSceneSubscriptionHelper.subscribe(mMapHandler);
      }
      TileOverlayManager tileManager = TileOverlayManager.getInstance(getActivity());
      // The tile manager gets the camera-change callback, while this class takes camera idle,
      // move-started and move.
      mMap.setOnCameraChangeListener(tileManager);
      mMap.setOnCameraIdleListener(this);
      mMap.setOnCameraMoveStartedListener(this);
      mMap.setOnCameraMoveListener(this);
      mMap.setOnMarkerClickListener(this);
      mMap.setOnMapClickListener(this);
      mMap.setOnPolylineClickListener(this);
      mMap.setOnPolygonClickListener(this);
      // Saved measurement drawings are restored onto the map only in MainMenuActivity.
      if (getActivity() instanceof MainMenuActivity) {
        handleDrawings();
      }
    }
  }
  /**
   * Moves every saved drawing onto the current map: the manager's drawings are removed, each shape
   * is re-added as clickable and saved again with its label options, and a selected drawing is
   * highlighted with its sheet while the camera animates to the target and zoom stored at click
   * time.
   */
  private void handleDrawings() {
    MeasureToolManager measureToolManager = MeasureToolManager.getInstance(getActivity().getApplicationContext());
    if ((measureToolManager != null) && (mMap != null)) {
      ArrayList<MapDrawing> mapDrawings = measureToolManager.getAllDrawings();
      measureToolManager.removeAllDrawings();
      for (MapDrawing mapDrawing : mapDrawings) {
        if (mapDrawing != null) {
          if (mapDrawing instanceof MapDrawingPolyline) {
            PolylineOptions polylineOptions = ((MapDrawingPolyline)mapDrawing).getPolylineOptions();
            MarkerOptions markerOptions = mapDrawing.getDistanceMarkerOptions();
            boolean isSelected = mapDrawing.getSelected();
            polylineOptions.clickable(true);
            Polyline polyline = mMap.addPolyline(polylineOptions);
            if (polylineOptions != null) {
              measureToolManager.saveDrawing(polyline, polylineOptions, markerOptions);
            }
            if (isSelected) {
              // show the selected polyline and bottom sheet
              drawPolylineHighlightAndShowBottomSheet(polyline);

              // next move the camera to the saved position
              CameraPosition position = new CameraPosition.Builder()
                .target(measureToolManager.getCameraTarget())
                .zoom(measureToolManager.getCameraZoom())
                .build();
              mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
            }
          }
          if (mapDrawing instanceof MapDrawingPolygon) {
            PolygonOptions polygonOptions = ((MapDrawingPolygon)mapDrawing).getPolygonOptions();
            MarkerOptions markerOptions = mapDrawing.getDistanceMarkerOptions();
            boolean isSelected = mapDrawing.getSelected();
            polygonOptions.clickable(true);
            Polygon polygon = mMap.addPolygon(polygonOptions);
            if (polygon != null) {
              measureToolManager.saveDrawing(polygon, polygonOptions, markerOptions);
            }
            if (isSelected) {
              // show the selected polygon and bottom sheet
              drawPolygonHighlightAndShowBottomSheet(polygon);

              // next move the camera to the saved position
              CameraPosition position = new CameraPosition.Builder()
                .target(measureToolManager.getCameraTarget())
                .zoom(measureToolManager.getCameraZoom())
                .build();
              mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
            }
          }
        }
      }
    }
  }
  /**
   * Needs mMapHandler. A file passed from the files screen replaces any previous file marker, is
   * kept in mSelectedFilesInfo and turns follow mode off.
   */
  private void handleFileMarker() {
    // this is if the page was launched with a geofile.
    FilesInfo filesInfo = getFilesInfoFromIntentorArgument();
    FootprintManager fpManager = mMapHandler.getFootprintManager();
    if (filesInfo != null) {
      if (fpManager != null) {
        GoogleMapMarkerManager gmMgr = fpManager.getGoogleMapMarkerManager();
        if (gmMgr != null) {
          // make sure all markers are gone
          gmMgr.removeFileMarker();
          gmMgr.addFileMarker(filesInfo);
        }
        mSelectedFilesInfo = filesInfo;
      }
      setFollowMode(false);
    }
  }
  /**
   * Only asks the permission helper, and nothing happens before the map exists.
   */
  public void enableMyLocation()
  {
    if (mMap != null)
    {
      OnSceneActivityHelper.checkLocationPermission(getActivity(), 100);
    }
  }
  /**
   * Registers the map handler for location updates, then starts internal sharing with the
   * preferred frequency and accuracy when the remote source is not connected or the preference
   * says not to run while connected.
   */
  public void startLocationUpdates()
  {
    DataSource dataSource = DataSource.GXP_XPLORER;
    RemoteFileDAO remoteDao = RemoteFileDAOFactory.accessRemoteService(getContext(), dataSource);
    OnSceneUserPreferences prefs =
      OnSceneUserPreferences.getInstance(getActivity().getApplicationContext());
    SetLocationService locationService = (SetLocationService) SetLocationService
      .getInstance(getActivity().getApplicationContext());
    if (mMapHandler != null)
    {
      locationService.addLocationListener(mMapHandler);
    }
    if (!remoteDao.isConnected(dataSource) ||
      !prefs.getRunSetLocationServiceWhenConnected())
    {
      locationService.setLocationUpdateSeconds(prefs.calculateLocationFrequencySeconds());
      locationService.setLocationAccuracy(prefs.getLocationAccuracy());
      locationService.startServiceForInternalSharing();
    }
  }
  public void clearMapSubtitle()
  {
    TextView subtitleTextView =  (TextView) rootView.findViewById(R.id.visualization_map_subtitle);
    ImageButton overlayButton = rootView.findViewById(R.id.overlay_button);
    if (subtitleTextView != null)
    {
      subtitleTextView.setText("");
      subtitleTextView.setVisibility(View.GONE);
    }
    if (overlayButton != null) { overlayButton.setVisibility(View.GONE); }
  }
  /**
   * Shows the name of the overlay file: the image file first, otherwise the geopackage file when
   * it should be displayed, which also shows the overlay button that opens the layer manager. The
   * text is hidden when there is no file or the subtitle preference is off, and tapping it moves
   * the camera back to the overlay.
   */
  public void updateMapSubtitle()
  {
    final TextView subtitleTextView =  (TextView) rootView.findViewById(R.id.visualization_map_subtitle);
    final ImageButton overlayButton = rootView.findViewById(R.id.overlay_button);
    if (subtitleTextView == null)
    {
      String errMessage = rootView.getClass().getSimpleName() +
        " failed to find TextView R.id.visualization_map_subtitle";
      Log.e(LOG_TAG, errMessage);
    }
    else
    {
      subtitleTextView.setClickable(true);
      subtitleTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          OnSceneUserPreferences userPrefs =
            OnSceneUserPreferences.getInstance(getActivity().getApplicationContext());
          TileOverlayManager mgr = TileOverlayManager.getInstance(getActivity());
          mgr.setMapZoomDisplayWholeProduct(userPrefs.getMapZoomDisplayWholeProduct());
          if (userPrefs.getMapZoomDisplayWholeProduct()) {
            mgr.setCameraPosition(null);
          }
          setMapZoomLevelView();
          setRedisplayProduct(true);
          setFollowMode(false);
          // move camera will change camera position, so put it after the preference set above
          mgr.moveCameraToOverlay(mMap);
        }
    });
      OnSceneUserPreferences prefs = OnSceneUserPreferences.getInstance(getActivity());
      TileOverlayManager mgr = TileOverlayManager.getInstance(getActivity());
      File file = mgr.getImageFile();
      if (file == null) {
        if (mgr.getGeoPackageLayer() != null) {
          file = mgr.getGeoPackageLayer().getGeoPackageFile();
          if (file != null &&
            mgr.getGeoPackageLayer().getShouldDisplayGeoPackage()) {
            if (overlayButton != null) {
              overlayButton.setVisibility(View.VISIBLE);
              overlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  // image button for geopackage manager
                  TileOverlayManager mgr = TileOverlayManager.getInstance(getActivity());
                  // Clearing the camera position lets onGeoPackageReadyToDisplay move the camera
                  // once the chosen layers are loaded.
                  mgr.setCameraPosition(null);
                  Intent intent = new Intent(getActivity(), GeoPackageLayerManagerActivity.class);
                  intent.putExtra("FROM", getActivity().getClass().getSimpleName());
                  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  getActivity().startActivityForResult(intent, 1008);
                  if (!prefs.getShowProductLayer())
                  {
                    prefs.setShowProductLayer(true);
                    prefs.save();
                  }
                }
              });
            }
          } else {
            if (overlayButton != null) {
              overlayButton.setVisibility(View.GONE);
            }
          }
        }
      } else {
        if (overlayButton != null) {
          overlayButton.setVisibility(View.GONE);
        }
      }
      if (file == null)
      {
        subtitleTextView.setText("");
        subtitleTextView.setVisibility(View.GONE);
      }
      else if (!prefs.getShowMapSubtitle())
      {
        subtitleTextView.setText(file.getName());
        subtitleTextView.setVisibility(View.GONE);
        overlayButton.setVisibility(View.GONE);
      }
      else
      {
        subtitleTextView.setText(file.getName());
        subtitleTextView.setVisibility(View.VISIBLE);
      }
      updateGeopackageZoomTextView();
    }
  }
  /**
   * Shows the geopackage's tile zoom range in parentheses. Min 5 and max 12 give "(label: 5-12)",
   * min 5 and max 0 give "(label: 5)", min 30 and max 12 give "(label: 12)", and min 30 with max 0
   * leaves the text empty. It is visible only with the subtitle preference, and nothing changes
   * without a geopackage layer.
   */
  public void updateGeopackageZoomTextView()
  {
    TextView geopackageTextZoomView =  (TextView) rootView.findViewById(R.id.id_geopackage_zoom);
    TileOverlayManager mgr = TileOverlayManager.getInstance(getActivity());
    if (mgr.getGeoPackageLayer() != null) {
      if (mgr.getGeoPackageLayer().getGeoPackageFile() != null &&
          mgr.getGeoPackageLayer().getShouldDisplayGeoPackage() ) {
        long minZoom = mgr.getGeoPackageLayer().getMinTileZoom();
        long maxZoom = mgr.getGeoPackageLayer().getMaxTileZoom();
        String zoomLevel = "";
        if (minZoom != 30L) {
          zoomLevel = "(" + getResources().getString(R.string.zoom);
          zoomLevel += ": ";
          zoomLevel += minZoom;
          if (maxZoom != 0L) {
            zoomLevel += "-" + maxZoom + ")";
          } else {
            zoomLevel += ")";
          }
        } else if (maxZoom != 0L) {
          zoomLevel = "(" + getResources().getString(R.string.zoom);
          zoomLevel += ": ";
          zoomLevel += maxZoom + ")";
        }
        OnSceneUserPreferences userPrefs = OnSceneUserPreferences.getInstance(getActivity());
        geopackageTextZoomView.setText(zoomLevel);
        if (userPrefs.getShowMapSubtitle()) {
          geopackageTextZoomView.setVisibility(View.VISIBLE);
        } else {
          geopackageTextZoomView.setVisibility(View.GONE);
        }
      } else {
        geopackageTextZoomView.setVisibility(View.GONE);
      }
    }
  }
  private void updateConnectionBanner()
  {
    Activity activity = getActivity();
    CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, activity);
  }
  public void showProductLayer(boolean showProduct)
  {
    TileOverlayManager mgr = TileOverlayManager.getInstance(getActivity());
    mgr.setShowProductLayer(showProduct);
  }
  /*
   * Initializes the Tools Menu FAB.
   */
  public void initToolsMenuFAB(){
    // Tapping the tools button shows the tools dialog: it is skipped if already added, reused if
    // built but not added, and otherwise created with this instance as target. Any exception from
    // showing it is logged.
    FloatingActionButton button = rootView.findViewById(R.id.map_tools_button);
    button.setScaleType(ImageView.ScaleType.CENTER);
    button.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View view){
        try {
          if ((mToolsDialogFragment != null) && (mToolsDialogFragment.isAdded())) {
            Log.d(LOG_TAG, "Tools Dialog Fragment is already added");
          } else if ((mToolsDialogFragment != null) && (!(mToolsDialogFragment.isAdded())) &&
              !(mToolsDialogFragment.isVisible())) {
            Log.d(LOG_TAG, "Tools Dialog Fragment is not Visible");
            FragmentManager fm = getActivity().getSupportFragmentManager();
            mToolsDialogFragment.show(fm, "tools_menu");
          } else {
            Log.d(LOG_TAG, "Tools Dialog Fragment is not yet created");
            mToolsDialogFragment = new VisualizationToolsDialogFragment();
            mToolsDialogFragment.setTargetFragment(mInstance, 100);
            FragmentManager fm = getActivity().getSupportFragmentManager();
            mToolsDialogFragment.show(fm, "tools_menu");
          }
        } catch (Exception e) {
          Log.e(LOG_TAG,"Caught illegal state exception " + e.getMessage());
        }
      }
    });
  }
  /**
   * Sets incident and team names on the custom action bar view, trying the platform action bar
   * first and the support one otherwise; the second path casts the activity to AppCompatActivity.
   */
  public void updateVisualizatonTitle(int indicator, String incidentName, String teamName)
  {
    Activity parentActivity = getActivity();
    if (parentActivity != null) {
      if (parentActivity.getActionBar() != null) {
        View customView = getActivity().getActionBar().getCustomView();
        if (customView != null) {
          TextView IncidentNameTitle = customView.findViewById(R.id.incident_name_title_id);
          if (IncidentNameTitle != null) {
            IncidentNameTitle.setText(incidentName);
          }

          TextView teamNameTitle = customView.findViewById(R.id.team_name_title_id);
          if (teamNameTitle != null) {
            teamNameTitle.setText(teamName);
          }
        }
      } else {
        ActionBar actionBar = ((AppCompatActivity)parentActivity).getSupportActionBar();
        if (actionBar != null) {
          View customView = actionBar.getCustomView();
          if (customView != null) {
            TextView IncidentNameTitle = customView.findViewById(R.id.incident_name_title_id);
            if (IncidentNameTitle != null) {
              IncidentNameTitle.setText(incidentName);
            }
            TextView teamNameTitle = customView.findViewById(R.id.team_name_title_id);
            if (teamNameTitle != null) {
              teamNameTitle.setText(teamName);
            }
          }
        }
      }
    }
  }
  /**
   * Height in pixels of the custom action bar view, 0 when there is none or before it is laid out.
   */
  public int getActionBarHeight()
  {
    int height = 0;
    Activity parentActivity = getActivity();
    if (parentActivity != null) {
      if (parentActivity.getActionBar() != null) {
        View customView = getActivity().getActionBar().getCustomView();
        if (customView != null) {
          height= customView.getHeight();
        }
      } else {
        ActionBar actionBar = ((AppCompatActivity)parentActivity).getSupportActionBar();
        if (actionBar != null) {
          View customView = actionBar.getCustomView();
          if (customView != null) {
            height = customView.getHeight();
          }
        }
      }
    }
    return height;
  }

  /**
   * Handles the logic following a user incident change.
   * @param changeCode the assignment change code, 0 for no change
   * @param message the message to display
   * @param incidentName
   * @param teamName
   */
  @Override
  public void onUserIncidentChanged(int changeCode, String message,
                                    String incidentName, String teamName)
  {
    // Code 0 means no assignment change. The message is then neither shown nor hidden.
    if (changeCode != 0)
    {
      displayIncidentMessage(changeCode, message);
    }
  }
  /**
   * Shows the banner and raises the two buttons by standard_30 so it does not cover them; the
   * close button hides it and drops them back. Codes above 3 other than 6 use the first colour, so
   * 4 and 5 do while 2 and 6 get the second.
   */
  private void displayIncidentMessage(int newIncidentType, String newIncidentMessage) {
    final LinearLayout incidentMessage =(LinearLayout) rootView.findViewById(R.id.fragment_incident_message);
    TextView incidentMessageView = (TextView) rootView.findViewById(R.id.incident_message);
    ImageButton incidentMessageCloseAction = (ImageButton) rootView.findViewById(R.id.closeIncidentMessageAction);
    FloatingActionButton centerMeButton = rootView.findViewById(R.id.center_me_button);
    FloatingActionButton mapToolsButton = rootView.findViewById(R.id.map_tools_button);
    centerMeButton.animate().translationY(-getResources().getDimension(R.dimen.standard_30)).setDuration(50).start();
    mapToolsButton.animate().translationY(-getResources().getDimension(R.dimen.standard_30)).setDuration(50).start();

    incidentMessageCloseAction.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if(incidentMessage.getVisibility() == View.VISIBLE) {
          incidentMessage.setVisibility(View.GONE);
          FloatingActionButton theCenterMeButton = rootView.findViewById(R.id.center_me_button);
          FloatingActionButton theMapToolsButton = rootView.findViewById(R.id.map_tools_button);
          theCenterMeButton.animate().translationY(0).setDuration(100).start();
          theMapToolsButton.animate().translationY(0).setDuration(100).start();
        }
        else {
          incidentMessage.setVisibility(View.VISIBLE);
        }
      }
    });

    if (incidentMessageView == null)
    {
      String errMessage = rootView.getClass().getSimpleName() +
        " failed to find TextView R.id.incident_message";
      Log.e(LOG_TAG, errMessage);
    }
    else
    {
      incidentMessage.setVisibility(View.VISIBLE);
      if (newIncidentType > 3 && newIncidentType != 6)
      {
        incidentMessage.setBackgroundColor(Color.parseColor("#990033"));
      }
      else
      {
        incidentMessage.setBackgroundColor(Color.parseColor("#009933"));
      }
      incidentMessageView.setText(newIncidentMessage);
    }
  }
  public void hideIncidentMessage()
  {
    final LinearLayout incidentMessage =(LinearLayout) rootView.findViewById(R.id.fragment_incident_message);
    incidentMessage.setVisibility(View.GONE);
  }
  public BottomSheetMarkerInfo getBottomSheetMarkerInfo() {
    return mBottomSheetMarkerInfo;
  }
  public BottomSheetMarkerCreate getBottomSheetMarkerCreate() {
    return mBottomSheetMarkerCreate;
  }
  public BottomSheetMeasureInfo getBottomSheetMeasureInfo() {
    return mBottomSheetMeasureInfo;
  }
  public void showCreateMarkerBottomSheet() {
    // close the info bottom sheet if it is open
    mBottomSheetMarkerInfo.unselectMarker();
    mBottomSheetMarkerCreate.showBottomSheet();
  }

  /**
   * Turns follow off, requests the map again so onMapReady runs, and shows the incident marker
   * when the handler exists.
   */
  @Override
  public void onIncidentSelectedForMap(IncidentInfo incidentInfo)
  {
    if (mFollowEnabled)
    {
      setFollowMode(false);
    }
    SupportMapFragment smf = getSupportMapFragment();
    if (smf != null)
    {
      // this will call onMapReady
      smf.getMapAsync(this);
    }
    if (mMapHandler != null) { mMapHandler.showIncidentMarker(incidentInfo);  }
  }

  /**
   * Map position under the drop-pin centre: the horizontal middle and (frame height - sheet
   * height) / 2 + pin height / 2 down. Example: a 1080 x 1600 frame, a 400 px sheet and an 80 px
   * pin give the screen point (540, 640).
   */
  public LatLng getMarkerLocation() {
    LatLng  locationCoord = null;
    if (mMap != null) {
      ImageView pinView = rootView.findViewById(R.id.id_markerDroppedOnMap);
      FrameLayout frameLayout = rootView.findViewById(R.id.mapView);
      int mapViewPortHeight = frameLayout.getHeight();
      int pinViewWidth = frameLayout.getWidth();
      int bottomSheetHeight = mBottomSheetMarkerCreate.getBottomSheetHeight();
      int newMiddleMargin = (mapViewPortHeight - bottomSheetHeight)/2;
      Point screenPoint = new Point(pinViewWidth/2, newMiddleMargin + pinView.getHeight()/2);
      locationCoord = mMap.getProjection().fromScreenLocation(screenPoint);
    }
    return locationCoord;
  }

  /**
   * Passes a touch to both sheets, saves it with the map frame's on-screen offset for the marker
   * manager, then hit-tests responder cluster items. Once rootView exists it needs mMapHandler.
   */
  public void handleTouchDownEvent(MotionEvent event) {
    Log.d(LOG_TAG, "debugging follow: handleTouchDownEvent");
    mLastMotionEvent = event;
    if (mMap != null) {
      CameraPosition camPos = mMap.getCameraPosition();
      LatLng currentCameraPos = camPos.target;
      if (mBottomSheetMarkerInfo != null)
      {
        mBottomSheetMarkerInfo.handleTouchDownEvent(event, currentCameraPos);
      }

      if (mBottomSheetMarkerCreate != null)
      {
        // to detect user clicking close button to close the bottom sheet
        mBottomSheetMarkerCreate.handleTouchDownEvent(event);
      }

      if (rootView != null) {
        int [] coordinates = new int[2];
        coordinates[0] = 0;
        coordinates[1] = 0;
        FrameLayout frameLayout = rootView.findViewById(R.id.mapView);
        if (frameLayout!=null) {
            frameLayout.getLocationOnScreen(coordinates);
        }
        // save the touch-down event for the marker manager
        FootprintManager fpm = getOnSceneMapHandler().getFootprintManager();
        if (fpm != null)
        {
          GoogleMapMarkerManager gmm = fpm.getGoogleMapMarkerManager();
          if (gmm != null) {
            gmm.saveTouchDownEvent(event, coordinates);
          }
        }
      }
      handleClusterItemClick(event);
    }
  }

  /**
   * Does the same work as handleTouchDownEvent, for a double tap.
   */
  public void handleDoubleTap(MotionEvent event) {
    Log.d(LOG_TAG, "debugging follow: handleTouchDownEvent");
    mLastMotionEvent = event;
    if (mMap != null) {
      CameraPosition camPos = mMap.getCameraPosition();
      LatLng currentCameraPos = camPos.target;
      if (mBottomSheetMarkerInfo != null)
      {
        mBottomSheetMarkerInfo.handleTouchDownEvent(event, currentCameraPos);
      }

      if (mBottomSheetMarkerCreate != null)
      {
        // to detect user clicking close button to close the bottom sheet
        mBottomSheetMarkerCreate.handleTouchDownEvent(event);
      }

      if (rootView != null) {
        int [] coordinates = new int[2];
        coordinates[0] = 0;
        coordinates[1] = 0;
        FrameLayout frameLayout = rootView.findViewById(R.id.mapView);
        if (frameLayout!=null) {
          frameLayout.getLocationOnScreen(coordinates);
        }
        // save the touch-down event for the marker manager
        FootprintManager fpm = getOnSceneMapHandler().getFootprintManager();
        if (fpm != null)
        {
          GoogleMapMarkerManager gmm = fpm.getGoogleMapMarkerManager();
          if (gmm != null) {
            gmm.saveTouchDownEvent(event, coordinates);
          }
        }
      }
      handleClusterItemClick(event);
    }
  }
  // selects the responder cluster item under the touch position
  private void  handleClusterItemClick(MotionEvent event)
  {
    // Only items at the selected cluster's own position are checked. The touch y is shifted by the
    // map frame's on-screen top while x is used as given, and a hit needs both within 40 px.
    // Example: marker at (300, 500), frame top 200, touch (320, 720) gives adjusted y 520, so both
    // differences of 20 pass.
    float x = event.getX();
    float y = event.getY();
    int [] fragmentOffsetCoordinates = new int[2];
    fragmentOffsetCoordinates[0] = 0;
    fragmentOffsetCoordinates[1] = 0;
    Log.d(LOG_TAG, "Debug click: Event x and y " + x + " " + y);
    if (mMapHandler != null)
    {
      OnSceneClusterRenderer osResponderClusterRenderer = mMapHandler.getMarkerManager().getResponderRenderer();
      if (osResponderClusterRenderer != null) {

        Cluster selectedCluster = osResponderClusterRenderer.getSelectedCluster();
        if (selectedCluster != null) {
          Collection<OnSceneClusterItem> items = (Collection<OnSceneClusterItem>) selectedCluster.getItems();
          for (OnSceneClusterItem item: items) {
            LatLng position1 = item.getPosition();
            LatLng position2 = selectedCluster.getPosition();
            if (position1.equals(position2)) {
              // The cast assumes the responder renderer only holds responder items.
              OnSceneClusterItemResponder responderItem = (OnSceneClusterItemResponder) item;
              Marker marker = osResponderClusterRenderer.getMarker(responderItem);
              if (marker != null) {
                LatLng markerPosition = marker.getPosition();
                Point markerPoint = mMap.getProjection().toScreenLocation(markerPosition);
                Log.d(LOG_TAG, "Debug click: Event x and y " + x + " " + y);
                Log.d(LOG_TAG, "Debug click: Point of marker is " + markerPoint.toString() + " " + item.getTitle());
                if (rootView != null) {
                  FrameLayout frameLayout = rootView.findViewById(R.id.mapView);
                  frameLayout.getLocationOnScreen(fragmentOffsetCoordinates);
                }
                Log.d(LOG_TAG, "Debug click: getLocationOnScreen x:" + fragmentOffsetCoordinates[0]  + " y:" + fragmentOffsetCoordinates[1]);
                float adjustedY = y - fragmentOffsetCoordinates[1];
                if (Math.abs(markerPoint.y - adjustedY) < 40 && Math.abs(markerPoint.x - x) < 40) {
                  Log.d(LOG_TAG, "Debug click: calling onMarkerClick for marker " + marker.getTitle());
                  mMapHandler.getMarkerManager().deselectClusterItem();
                  mMapHandler.getMarkerManager().selectClusterItem(marker);
                }
              }
            }
          }
        }
      }
    }
  }
  /**
   * Detaches the layout listener added by onClickMeasure or onClickCreateNewMarker; the field
   * itself keeps its value.
   */
  public void removeMapMarkerViewTreeObserver() {
    if (mMapMarkerViewTreeObserver != null) {
      FrameLayout frameLayout = rootView.findViewById(R.id.mapView);
      if (frameLayout != null)
      {
        frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(mMapMarkerViewTreeObserver);
      }
    }
  }
  /**
   * Expects a non-empty vector and only the last marker gets the snackbar; its View action looks
   * up the current instance at tap time.
   */
  public void displayNewMarkerMessages(final Vector<OnSceneClusterItemMarker> newMarkers) {
    final OnSceneClusterItemMarker marker = newMarkers.get(newMarkers.size() -1 );
    if (marker != null) {
      String Message1 = "New Marker created";
      Snackbar messageBox = Snackbar.make(rootView,
              Message1, Snackbar.LENGTH_LONG);
      View sbView = messageBox.getView();
      sbView.setMinimumHeight(100);
      messageBox.setAction("View", new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          VisualizationFragment vizFragment = VisualizationFragment.getInstance();
          if (vizFragment != null) {
            vizFragment.getOnSceneMapHandler().showMarker(marker);
            vizFragment.setFollowMode(false);
          }
        }
      });
      messageBox.setActionTextColor(getResources().getColor(R.color.white));
      sbView.setBackgroundColor(Color.parseColor("#009933"));
      messageBox.show();
    }
  }
  /**
   * Every change needs the permission helper's check to pass; otherwise mFollowEnabled and the
   * button stay as they are. Following self centres the camera at maximum zoom. Enabling shows a
   * toast and a lock icon; disabling toasts and restores the icon only when follow was on, and
   * always unselects the responder.
   */
  public void setFollowMode(boolean followEnable) {
    ImageButton centerMeButton = rootView.findViewById(R.id.center_me_button);
    if (OnSceneActivityHelper.checkLocationPermission(getActivity(), 104) )
    {
      if (mMapHandler != null) {
        ResponderMarkerManager responderMarkerManager = mMapHandler.getMarkerManager();
        if (responderMarkerManager != null) {
          responderMarkerManager.setFollowMode(followEnable);
          if (responderMarkerManager.isFollowingSelf()) {
            mMapHandler.centerMapToMyLocation(mMap.getMaxZoomLevel());
          }
        }
      }

      if(followEnable){
        showToast(getString(R.string.map_follow_mode_enabled));
        //Make center_me_button icon a lock, and change color to Green.
        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.baseline_lock_black_24);
        centerMeButton.setImageBitmap(icon);
        centerMeButton.setColorFilter(getContext().getResources().getColor(R.color.forestgreen));
      }
      else {
        if(mFollowEnabled) {
          //Follow mode was on and is now turned off.
          showToast(getString(R.string.map_follow_mode_disabled));
          //Make center_me_button icon the usual location_button, and change color to Black.
          Bitmap icon = BitmapFactory.decodeResource(getResources(),
                  R.drawable.ic_my_location_black_24dp);
          centerMeButton.setImageBitmap(icon);
          centerMeButton.setColorFilter(getContext().getResources().getColor(R.color.black));
        }
        if (mMapHandler != null)
        {
          ResponderMarkerManager responderMarkerManager = mMapHandler.getMarkerManager();
          if (responderMarkerManager != null)
          {
            responderMarkerManager.unselectResponderMarker();
          }
        }
      }
      mFollowEnabled = followEnable;
    }
  }
  private void showToast(String msg) {
    MultiMessageToast.getInstance(getActivity().getApplicationContext())
      .showMessage(msg, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 180);
  }
  /**
   * Vibrates for 100 ms when a vibrator exists, using VibrationEffect on API 26 and later.
   */
  private void vibrate() {
    Vibrator vibrator = (Vibrator) getActivity().getApplicationContext()
      .getSystemService(Context.VIBRATOR_SERVICE);
    if (vibrator.hasVibrator()) { // Vibrator availability checking
      int vibrationTimeMs = 100;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createOneShot(vibrationTimeMs, VibrationEffect.DEFAULT_AMPLITUDE));
      } else {
        // Deprecated in API 26
        vibrator.vibrate(vibrationTimeMs);
      }
    }
  }
  /**
   * When online, the banner is set by the helper if not ready to connect and hidden otherwise;
   * when offline it shows the offline text. The marker cluster colour follows connectivity in both
   * cases.
   */
  @Override
  public void onInternetConnectivityChanged(boolean isConnectedToInternet)
  {

    if (isConnectedToInternet)
    {
      if (!CoreUiActivityHelper.readyToConnect(getActivity()))
      {
        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
      }
      else
      {
        mConnectionBanner.setVisibility(View.GONE);
      }
    }
    else
    {
      mConnectionBanner.setVisibility(View.VISIBLE);
      mConnectionBanner.setText(R.string.banner_offline);
    }
    if (mMapHandler != null) {
      mMapHandler.getFootprintManager().updateMarkerClusterColor(isConnectedToInternet);
    }

  }
  @Override
  public void onXplorerConnectionInfoChanged(ConnectionInfo xplorerInfo)
  {

  }
  @Override
  public void onXplorerConnected()
  {
    CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
    onToggleMapZoom(mMapZoomLevelDisplay);
  }
  /**
   * On disconnect the banner and subtitle are refreshed, the file marker is removed and follow
   * mode is turned off.
   */
  @Override
  public void onXplorerDisconnected()
  {
    CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
    updateMapSubtitle();
    if (mMapHandler != null) {
      GoogleMapMarkerManager mgr =
        mMapHandler.getFootprintManager().getGoogleMapMarkerManager();
      if (mgr != null)
      {
        mgr.removeFileMarker();
      }
    }
    setFollowMode(false);

  }
  @Override
  public void onXplorerConnectionException(Exception ex)
  {
    CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
  }
  /**
   * Runs when the camera stops: refreshes the zoom text, restores the polygon fill that
   * onCameraMove made transparent, swaps a selected item for a pin after zooming out, stores the
   * zoom and re-clusters markers, incidents and responders. When following it recentres; otherwise
   * it tints center-me blue within 2 m of the user and black beyond.
   */
  @Override
  public void onCameraIdle()
  {
    Log.d(LOG_TAG, "The camera has stopped moving");
    Log.d(LOG_TAG, "Current zoom is " + mMap.getCameraPosition().zoom);
    setMapZoomLevelView();
    MeasureToolManager mtm = MeasureToolManager
                    .getInstance(
                            getActivity()
                                    .getApplicationContext());
    if (mtm != null)
    {
      if (mtm.getIsMeasureEnabled().getValue() && mtm.isDrawPolygonEnabled() && mMeasurePolygon != null)
      {
        mMeasurePolygon.setFillColor(getResources().getColor(R.color.orange_60_percent_transparency));
      }
    }

    // in case of zoom out, check if there are selected item; replace with pin
    if (mMap.getCameraPosition().zoom < mCurrentZoom)
    {
      mMapHandler.getMarkerManager().replaceSelectedItemWithMarkerAndLabelMarker();
    }

    // Written under the write lock that pairs with the read lock in getCurrentZoom.
    writeZoomLock.lock();
    try
    {
      mCurrentZoom = mMap.getCameraPosition().zoom;
    }
    finally
    {
      writeZoomLock.unlock();
    }
    ClusterManager<OnSceneClusterItemMarker> markerClusterManager = mMapHandler.
      getFootprintManager().getMarkerClusterManager();
    if (markerClusterManager != null)
    {
      markerClusterManager.onCameraIdle();
    }
    ClusterManager<OnSceneClusterItemIncident> incidentClusterManager = mMapHandler.
      getFootprintManager().getIncidentClusterManager();
    if (incidentClusterManager != null)
    {
      incidentClusterManager.onCameraIdle();
    }
    ClusterManager<OnSceneClusterItemResponder> responderClusterManager = mMapHandler
      .getMarkerManager().getResponderClusterManager();
    if (responderClusterManager != null)
    {
      responderClusterManager.onCameraIdle();
      responderClusterManager.cluster();
    }
    // hide/show footprint
    showHideIncidentFootprints();
    if (mFollowEnabled) {
      if (mMapHandler != null) {
        ResponderMarkerManager responderMarkerManager = mMapHandler.getMarkerManager();
        if (responderMarkerManager != null) {
          if (responderMarkerManager.isFollowingSelf()) {
            mMapHandler.centerMapToMyLocation(mMap.getCameraPosition().zoom);
          } else {
            responderMarkerManager.centerToCurrentlySelectedUser();
          }
        }
      }
    } else if (mMap.isMyLocationEnabled()) {
      LatLng scrollPosition = mMap.getCameraPosition().target;
      Location myLocation = mMapHandler.getMyLastLocation();
      Location scrollLocation = new Location(LOG_TAG);
      scrollLocation.setLatitude(scrollPosition.latitude);
      scrollLocation.setLongitude(scrollPosition.longitude);
      if (myLocation != null) {
        float distance = myLocation.distanceTo(scrollLocation);
        // distanceTo returns metres; more than 2 m between the user and the camera target counts
        // as off-centre.
        if (distance > 2) {
          ImageButton centerMeButton = rootView.findViewById(R.id.center_me_button);
          centerMeButton.setColorFilter(getContext().getResources().getColor(R.color.black));
        } else {
          ImageButton centerMeButton = rootView.findViewById(R.id.center_me_button);
          centerMeButton.setColorFilter(getContext().getResources().getColor(R.color.blue));
        }
      }
    }
  }
  @Override
  public void onCameraMoveStarted(int reason)
  {
    Log.d(LOG_TAG, "The camera is moving");
  }
  /**
   * Shows the live label, closes an expanded measure-info sheet and adds a point in measure mode.
   * While the create sheet is not hidden the click stops there; otherwise incident and cluster
   * selection is cleared and the click goes to the responder manager, and to the footprint manager
   * only when no responder was selected. Follow mode ends.
   */
  @Override
  public void onMapClick(LatLng latLng) {
    if (mDistanceMarker != null) { mDistanceMarker.showInfoWindow(); }
    if (mBottomSheetMeasureInfo != null && mBottomSheetMeasureInfo.getBottomSheetBehavior().getState()
            == BottomSheetBehavior.STATE_EXPANDED) {
      mBottomSheetMeasureInfo.close();
    }

    MeasureToolManager mtm = MeasureToolManager
                    .getInstance(
                            getActivity()
                                    .getApplicationContext());
    if (mtm != null)
    {
      // add a measure point if measure mode is on
      boolean isMeasuring = mtm.getIsMeasureEnabled().getValue();
      if (isMeasuring && mBottomSheetMeasureInfo != null)
      {
        mBottomSheetMeasure.addPoint();
      }
    }

    int bottomSheetState = mBottomSheetMarkerCreate.getBottomSheetState();
    Log.d(LOG_TAG, "debugging follow: Current state of bottomsheet in onMapClick is " + bottomSheetState);
    if (bottomSheetState != BottomSheetBehavior.STATE_HIDDEN){
      return;
    }
    if (mMapHandler != null) {
      ResponderMarkerManager responderMarkerManager = mMapHandler.getMarkerManager();
      FootprintManager fpMgr = mMapHandler.getFootprintManager();
      if (fpMgr != null) {
        GoogleMapMarkerManager gmkMgr = fpMgr.getGoogleMapMarkerManager();
        gmkMgr.unselectIncident();
        gmkMgr.clearSelectedCluster();
        gmkMgr.forceMapToRecluster();
      }
      boolean wasRespMarkerSelected = false;
      if (responderMarkerManager != null) {
        if (responderMarkerManager.getCurrentSelectedUserUUID() != null)
        {
          wasRespMarkerSelected = true;
        }
        responderMarkerManager.onMapClick(latLng);
      }
      if (fpMgr != null) {
        if (!wasRespMarkerSelected) {
          fpMgr.onMapClick(latLng);
        }
      }
    }
    if (mFollowEnabled)
    {
      setFollowMode(false);
    }

  }

    /**
     * Implementation of FollowedMarkerIsInactiveReceiver. Turns followmode off if the followed
     * marker becomes inactive.
     */
  @Override
  public void followedMarkerIsInactive() {
    setFollowMode(false);
  }

  /**
   * Returning true consumes the click, so the map's default info window and camera move do not
   * run; the marker manager handles the marker instead.
   */
  @Override
  public boolean onMarkerClick(Marker marker) {
    // return true for intercepting the event
    Log.d(LOG_TAG,"onMarkerClick");
    FootprintManager mgr = mMapHandler.getFootprintManager();
    GoogleMapMarkerManager gmkMgr = mgr.getGoogleMapMarkerManager();
    gmkMgr.onMarkerClick(marker);
    return true;
  }
  /**
   * Shows the limit dialog with the feature count and hides the subtitle, overlay button and zoom
   * text.
   */
  @Override
  public void onGeoPackageExceedsFeatureCount(int featureCount)
  {
    OnSceneDialogManager dialogMgr = new OnSceneDialogManager(getActivity());
    String title = getResources().getString(R.string.dialog_message_overlay_exceeds_limit_title);
    String message = String.format(getResources().
      getString(R.string.dialog_message_overlay_exceeds_limit), featureCount);
    dialogMgr.showDialog(title, message);
    if (rootView != null)
    {
      // cannot display subtitle, hide it
      TextView textView = rootView.findViewById(R.id.visualization_map_subtitle);
      textView.setVisibility(View.GONE);
      ImageButton overlayButton = rootView.findViewById(R.id.overlay_button);
      overlayButton.setVisibility(View.GONE);
      TextView zoomTextView = rootView.findViewById(R.id.id_geopackage_zoom);
      zoomTextView.setVisibility(View.GONE);
    }
  }
  /**
   * Redraws the active geopackage overlays on the current map; the camera moves only when the
   * stored position was cleared to null, for example by the overlay button.
   */
  @Override
  public void onGeoPackageReadyToDisplay(long minZoomLevel, long maxZoomLevel)
  {
    // called after geopackage tiles are ready to display
    if (mMap != null)
    {
      TileOverlayManager mgr = TileOverlayManager.getInstance();
      if (mgr != null && mgr.getGeoPackageLayer() != null && mgr.getGeoPackageLayer().
        getGeoPackageFile() != null)
      {
        mgr.getGeoPackageLayer().cleanMap();
        mgr.getGeoPackageLayer().addActiveOverlaysToMap(mMap);
        // only move the camera if the camera position was reset to null
        if (mgr.getCameraPosition() == null)
        {
          mgr.getGeoPackageLayer().moveCameraToGeoPackage(mMap,
            mgr.getMapZoomDisplayWholeProduct());
        }
        updateMapSubtitle();
      }
    }
  }
  @Override
  public void onMapLoaded()
  {
  }
  @Override
  public void onToggleMarkers(boolean isMarkersChecked)
  {
  }
  @Override
  public void onToggleIncidentsFootprints(boolean isIncidentsFootprintVisible)
  {
  }
  @Override
  public void onToggleFootprints(boolean isFootprintVisible)
  {
  }
  /**
   * Opens the host activity's settings menu; the label option is disabled only when the marker
   * manager says so.
   */
  @Override
  public void onClickVisibility()
  {
    Activity activity = getActivity();
    if (activity instanceof MainMenuActivity) {
      MainMenuActivity mma = (MainMenuActivity)activity;
      boolean disableShowLabelOption = false;
      if (mMapHandler != null && mMapHandler.getMarkerManager() != null) {
        disableShowLabelOption = mMapHandler.getMarkerManager().shouldDisableShowLabelOption();
        mma.showVisualizationSettingsMenu(disableShowLabelOption);
      } else {
        mma.showVisualizationSettingsMenu(disableShowLabelOption);
      }
    }
    if (activity instanceof VisualizationActivity) {
      VisualizationActivity va = (VisualizationActivity)activity;
      boolean disableShowLabelOption = false;
      if (mMapHandler != null && mMapHandler.getMarkerManager() != null) {
        disableShowLabelOption = mMapHandler.getMarkerManager().shouldDisableShowLabelOption();
        va.showVisualizationSettingsMenu(disableShowLabelOption);
      } else {
        va.showVisualizationSettingsMenu(disableShowLabelOption);
      }
    }
  }
  /**
   * Enters measure mode: places the measure pin above the bottom sheet, hides the drop pin, closes
   * the other sheets, replaces the layout listener, shows the measure sheet, ends follow,
   * unselects the responder, hides the main menu and dims the action bar.
   */
  @Override
  public void onClickMeasure()
  {
    // Measure visible on bottomsheet
    FrameLayout frameLayout = rootView.findViewById(R.id.mapView);
    ImageView pinView = rootView.findViewById(R.id.id_measure_pin);
    ImageView markerView = rootView.findViewById(R.id.id_markerDroppedOnMap);
    TextView measureHintTV = rootView.findViewById(R.id.id_polyline_measurement_textview);
    int bottomSheetHeight = mBottomSheetMarkerCreate.getBottomSheetHeight();
    int mapViewPortHeight = frameLayout.getHeight();
    int mapViewPortWidth = frameLayout.getWidth();
    // Uses the create sheet's height; a 1600 px map frame with a 400 px sheet gives a 600 px
    // margin.
    int newDropMarkerMiddleMargin = (mapViewPortHeight - bottomSheetHeight)/2;
    ViewGroup.MarginLayoutParams lparams = (ViewGroup.MarginLayoutParams)
      pinView.getLayoutParams();
    lparams.setMargins(lparams.leftMargin, newDropMarkerMiddleMargin, lparams.rightMargin, 0);
    pinView.setLayoutParams(lparams);
    pinView.setVisibility(View.VISIBLE);
    markerView.setVisibility(View.GONE);
    if (mBottomSheetMarkerInfo != null) {
      mBottomSheetMarkerInfo.close();
    }
    if (mBottomSheetMarkerCreate != null) {
      mBottomSheetMarkerCreate.close();
    }
    if (mBottomSheetMeasureInfo != null) {
      mBottomSheetMeasureInfo.close();
    }
    Log.d("VisualizationFragment", "dropMarkerButton.onClick middle margin is " + newDropMarkerMiddleMargin);
    ViewTreeObserver viewTreeObserver = frameLayout.getViewTreeObserver();
    if (mMapMarkerViewTreeObserver != null) {
      // to prevent two viewTreeObserver at the same time
      viewTreeObserver.removeOnGlobalLayoutListener(mMapMarkerViewTreeObserver);
    }
    mMapMarkerViewTreeObserver = new MapMarkerViewTreeObserver();
    viewTreeObserver.addOnGlobalLayoutListener(mMapMarkerViewTreeObserver);
    mBottomSheetMeasure.showBottomSheet();
    MeasureToolManager mtm = MeasureToolManager
            .getInstance(
                    getActivity()
                            .getApplicationContext());
    if (mtm != null)
    {
      mtm.enterMeasureMode();
    }
    if (mFollowEnabled) {
      setFollowMode(false);
    }
    //remove user marker
    if (mMapHandler != null) {
      ResponderMarkerManager responderMarkerManager = mMapHandler.getMarkerManager();
      if (responderMarkerManager != null) {
        responderMarkerManager.unselectResponderMarker();
      }
    }
    // close navigation drawer
    if (getActivity() instanceof MainMenuActivity) {
      MainMenuActivity mainMenuActivity = (MainMenuActivity) getActivity();
      mainMenuActivity.hideMainMenuIfVisible();
    }

    enableDisableActionBar(false);
  }
  /**
   * Marker creation needs internet and a connected remote source, otherwise an error dialog is
   * shown and nothing else happens. Then the drop pin is centred above the sheet and the create
   * sheet opens, through the activity in VisualizationActivity or directly otherwise.
   */
  @Override
  public void onClickCreateNewMarker()
  {
    // markers can only be created while connected
    Activity activity = getActivity();
    String offlineText =  getActivity().getResources().getString(R.string.
      gxp_xplorer_account_settings_status_not_connected);
    try {
      OnSceneDialogManager dlManager = new OnSceneDialogManager(activity);
      HTTPSHelper.validateInternetConnectivity(getActivity());
      DataSource dataSource = DataSource.GXP_XPLORER;
      RemoteFileDAO remoteDao = RemoteFileDAOFactory.accessRemoteService(getContext(), dataSource);
      if (!remoteDao.isConnected(dataSource))
      {
        dlManager.showDialog("Error", offlineText);
        return;
      }
    } catch (SocketException e) {
      new OnSceneDialogManager(activity).showDialog("Error", offlineText);
      return;
    }
    FrameLayout frameLayout = rootView.findViewById(R.id.mapView);
    ImageView imageView = rootView.findViewById(R.id.id_markerDroppedOnMap);
    int bottomSheetHeight = mBottomSheetMarkerCreate.getBottomSheetHeight();
    int mapViewPortHeight = frameLayout.getHeight();
    int newDropMarkerMiddleMargin = (mapViewPortHeight - bottomSheetHeight)/2;
    ViewGroup.MarginLayoutParams lparams = (ViewGroup.MarginLayoutParams)
      imageView.getLayoutParams();
    lparams.setMargins(lparams.leftMargin, newDropMarkerMiddleMargin, lparams.rightMargin, 0);
    imageView.setLayoutParams(lparams);
    imageView.setVisibility(View.VISIBLE);
    Log.d("VisualizationFragment", "dropMarkerButton.onClick middle margin is " + newDropMarkerMiddleMargin);
    ViewTreeObserver viewTreeObserver = frameLayout.getViewTreeObserver();
    if (mMapMarkerViewTreeObserver != null) {
      // to prevent two viewTreeObserver at the same time
      viewTreeObserver.removeOnGlobalLayoutListener(mMapMarkerViewTreeObserver);
    }
    mMapMarkerViewTreeObserver = new MapMarkerViewTreeObserver();
    viewTreeObserver.addOnGlobalLayoutListener(mMapMarkerViewTreeObserver);
    // close measure if it was open
    if (mBottomSheetMeasureInfo != null) {
      mBottomSheetMeasureInfo.close();
    }
    if (activity instanceof VisualizationActivity) {
      mBottomSheetMarkerInfo.close();
      ((VisualizationActivity)activity).showCreateMarkerBottomSheet();
    } else {
      // permit user to create marker during Measure
      mBottomSheetMarkerInfo.close();
      showCreateMarkerBottomSheet();
    }
  }
  /**
   * Toggles the responder list in the host activity; in MainMenuActivity the manager's polylines
   * are removed as well.
   */
  @Override
  public void onClickResources()
  {
    Activity activity = getActivity();
    if (activity instanceof MainMenuActivity) {
      MainMenuActivity mma = (MainMenuActivity)activity;
      mma.onToggleResponderList(rootView);
      MeasureToolManager mtm = MeasureToolManager
              .getInstance(
                      getActivity()
                              .getApplicationContext());
      if (mtm != null) {
        mtm.removePolylines();
      }
    }
    if (activity instanceof VisualizationActivity) {
      VisualizationActivity va = (VisualizationActivity)activity;
      va.onToggleResponderList(rootView);
    }
  }
  /**
   * Opens reports through the host activity; in MainMenuActivity the main menu is flipped and the
   * manager's polylines are removed as well.
   */
  @Override
  public void onClickReports()
  {
    Activity activity = getActivity();
    if (activity instanceof MainMenuActivity) {
      MainMenuActivity mainMenuActivity = (MainMenuActivity)activity;
      mainMenuActivity.onClickCameraButton();
      mainMenuActivity.flipMainMenuVisibility();
      MeasureToolManager mtm = MeasureToolManager
              .getInstance(
                      getActivity()
                              .getApplicationContext());
      if (mtm != null) {
        mtm.removePolylines();
      }
    }
    if (activity instanceof VisualizationActivity) {
      VisualizationActivity va = (VisualizationActivity)activity;
      va.onClickReports();
    }
  }
  /**
   * Disabled puts the action bar view at half opacity with its menu button off and the tools icon
   * at alpha 63 of 255, about a quarter; enabled restores 1.0 and 255.
   */
  public void enableDisableActionBar(boolean enable)
  {
    float alpha;
    int imageAlpha;
    if (!enable)
    {
      alpha = 0.5f;
      imageAlpha = 63;
    }
    else
    {
      alpha = 1.0f;
      imageAlpha = 255;
    }
    Activity parentActivity = getActivity();
    if (parentActivity != null) {
      if (parentActivity.getActionBar() != null) {
        View customView = getActivity().getActionBar().getCustomView();
        if (customView != null) {
          customView.setAlpha(alpha);
          ImageButton menuButton = customView.findViewById(R.id.main_menu_button);
          menuButton.setEnabled(enable);
        }
      } else {
        ActionBar actionBar = ((AppCompatActivity) parentActivity).getSupportActionBar();
        if (actionBar != null) {
          View customView = actionBar.getCustomView();
          if (customView != null) {
            customView.setAlpha(alpha);
            ImageButton menuButton = customView.findViewById(R.id.main_menu_button);
            menuButton.setEnabled(enable);
          }
        }
      }
    }
    if (rootView != null) {
      ImageButton menuToolsButton = rootView.findViewById(R.id.map_tools_button);
      //imageAlpha 0...255
      menuToolsButton.setImageAlpha(imageAlpha);
      menuToolsButton.setEnabled(enable);
    }
  }
  /**
   * Keeps measurement previews under the measure pin: in polyline mode the band's end moves there
   * and the distance label is updated; in polygon mode the preview is rebuilt and made transparent
   * and both labels are updated. onCameraIdle restores the fill.
   */
  @Override
  public void onCameraMove()
  {
    if (mMapZoomLevelDisplay) {
      setMapZoomLevelView();
    }
    MeasureToolManager mtm = MeasureToolManager.
      getInstance(getActivity().getApplicationContext());
    if (mtm != null)
    {
      if (mtm.getIsMeasureEnabled().getValue())
      {
        // measuring polyline in progress
        if (mtm.isDrawPolylineEnabled()) {
          // move the polyline; its last point will follow the camera's center
          ImageView pinView = rootView.findViewById(R.id.id_measure_pin);
          FrameLayout frameLayout = rootView.findViewById(R.id.mapView);
          int pinViewWidth = frameLayout.getWidth();
          int mapViewPortHeight = frameLayout.getHeight();
          int bottomSheetHeight = mBottomSheetMeasure.getBottomSheetHeight();
          // Same point as getMarkerLocation but with the measure sheet's height: a 1600 px frame,
          // a 400 px sheet and an 80 px pin give y = 640.
          int newMiddleMargin = (mapViewPortHeight - bottomSheetHeight) / 2;
          Point screenPoint = new Point(pinViewWidth / 2, newMiddleMargin + pinView.getHeight() / 2);
          LatLng latlngNewAutoPoint = mMap.getProjection().fromScreenLocation(screenPoint);
          if (mMeasureUnsetPolyline != null) {
            List<LatLng> unsetPoints = mMeasureUnsetPolyline.getPoints();
            if (unsetPoints.size() >= 2) {
              // replace the last point with the new center point
              unsetPoints.remove(unsetPoints.size() - 1);
              unsetPoints.add(latlngNewAutoPoint);
              mMeasureUnsetPolyline.setPoints(unsetPoints);
              double distance = calculateDistance();
              setDistanceMarker(distance, latlngNewAutoPoint);
            }
          }
        } else if (mtm.isDrawPolygonEnabled()){
          if (mMeasurePolygon != null) {
            ImageView pinView = rootView.findViewById(R.id.id_measure_pin);
            FrameLayout frameLayout = rootView.findViewById(R.id.mapView);
            int pinViewWidth = frameLayout.getWidth();
            int mapViewPortHeight = frameLayout.getHeight();
            int bottomSheetHeight = mBottomSheetMeasure.getBottomSheetHeight();
            int newMiddleMargin = (mapViewPortHeight - bottomSheetHeight) / 2;
            Point screenPoint = new Point(pinViewWidth / 2, newMiddleMargin + pinView.getHeight() / 2);
            LatLng latlngNewAutoPoint = mMap.getProjection().fromScreenLocation(screenPoint);
            if (mMeasurePolygon != null) {
              // rebuild the polygon from the pins plus the new center point
              List<LatLng> polygonPoints = mMeasurePolygon.getPoints();
              polygonPoints.clear();
              for (Marker pointMarker: measurePinMarkers )
              {
                polygonPoints.add(pointMarker.getPosition());
              }
              // Pins, then the moving point, then the first pin again: pins A, B with point C give
              // A, B, C, A.
              polygonPoints.add(latlngNewAutoPoint);
              // put 1st point again to complete polygon
              polygonPoints.add(polygonPoints.get(0));
              mMeasurePolygon.setPoints(polygonPoints);
              double distance = calculateDistance();
              mMeasurePolygon.setFillColor(getResources().getColor(R.color.transparent));
              // The area text overwrites the distance text set just before, on the same marker.
              setDistanceMarker(distance, latlngNewAutoPoint);
              setAreaAndPerim(latlngNewAutoPoint);
            }
          }
        }
      }
    }
  }
  /**
   * Sums geodesic distances in metres between consecutive pins, adds the band's last segment and
   * converts to yards. Example: pins 100 m and 50 m apart plus a 20 m band give 170 m, about
   * 185.91 yards.
   */
  private double calculateDistance()
  {
    float totalDiatance=0;
    Marker previous = null;
    Marker current = null;
    Iterator<Marker> iter = measurePinMarkers.iterator();
    if (iter.hasNext())
    {
      previous = iter.next();
    }
    while (iter.hasNext())
    {
      current = iter.next();
      if (previous != null && current != null)
      {
        // meters
        float [] distance = new float[1];
        distance[0] = 0;
        Location.distanceBetween(previous.getPosition().latitude,
          previous.getPosition().longitude, current.getPosition().latitude,
          current.getPosition().longitude, distance);
        float absDistance = Math.abs(distance[0]);
        totalDiatance += absDistance;
        previous = current;
      }
    }
    // current auto polyline
    float [] unsetDistance = new float[1];
    unsetDistance [0] = 0;
    if (mMeasureUnsetPolyline != null)
    {
      List<LatLng> unsetPoints = mMeasureUnsetPolyline.getPoints();
      if (unsetPoints.size() >= 2) {
        Location.distanceBetween(unsetPoints.get(
          unsetPoints.size() - 1).latitude,
          unsetPoints.get(unsetPoints.size() - 1).longitude,
          unsetPoints.get(unsetPoints.size() - 2).latitude,
          unsetPoints.get(unsetPoints.size() - 2).longitude, unsetDistance);
      }
    }
    double total = totalDiatance + Math.abs(unsetDistance[0]);
    // convert to yards
    return total * 1.09361;
  }
  /**
   * Creates the label marker on first use and later only moves and retitles it. The text keeps at
   * most two decimals and drops trailing zeros: 185.9137 gives "185.91 yards" and 12.0 gives "12
   * yards".
   */
  private void setDistanceMarker(double distance, LatLng position)
  {
    String distanceText = new DecimalFormat("#.##").format(distance) + " yards";
    if (mDistanceMarkerOptions == null)
    {
      if (mTransparentBitmap == null)
      {
        // a MarkerOptions does not accept a null icon, so a transparent one is created once
        IconGenerator iconGenerator = new IconGenerator(getContext());
        iconGenerator.setBackground(null);
        mTransparentBitmap = iconGenerator.makeIcon();
      }

      mDistanceMarkerOptions = new MarkerOptions()
        .position(position).title(distanceText)
        .snippet("DistanceMeasurement")
        .icon(BitmapDescriptorFactory.fromBitmap(mTransparentBitmap))
        .zIndex(0.8f);
      mDistanceMarker = mMap.addMarker(mDistanceMarkerOptions);
      mDistanceMarker.showInfoWindow();
    }
    else
    {
      if (mDistanceMarker != null)
      {
        // move and update position
        mDistanceMarker.setPosition(position);
        mDistanceMarker.setTitle(distanceText);
        mDistanceMarker.showInfoWindow();
      }
    }
  }
  /**
   * Area and perimeter of the preview polygon from SphericalUtil, in square metres and metres,
   * converted to square yards and yards. Example: 1000 m² and 130 m give "Area: 1196 yd²" and
   * "Perim: 142.17 yd". Without a polygon both values are 0.
   */
  private void setAreaAndPerim(LatLng position) {
    // in square meters
    double area = 0;
    // in meters
    double perim = 0;
    if (mMeasurePolygon != null)
    {
      area = SphericalUtil.computeArea(mMeasurePolygon.getPoints());
      perim = SphericalUtil.computeLength(mMeasurePolygon.getPoints());
    }
    final double POLY_SQ_METER_2_SQ_YARD = 1.196;
    // meters to yards
    final double POLY_METER_2_YARD = 1.09361;
    area  = area * POLY_SQ_METER_2_SQ_YARD;
    perim = perim * POLY_METER_2_YARD;
    DecimalFormat df = new DecimalFormat("#.##");
    String areaAndPerim = "Area: " + df.format(area) + " yd\u00B2" +
                          "\nPerim: " + df.format(perim) + " yd";
    if (mDistanceMarkerOptions == null)
    {
      if (mTransparentBitmap == null)
      {
        // a MarkerOptions does not accept a null icon, so a transparent one is created once
        IconGenerator iconGenerator = new IconGenerator(getContext());
        iconGenerator.setBackground(null);
        mTransparentBitmap = iconGenerator.makeIcon();
      }
      mDistanceMarkerOptions = new MarkerOptions().position(position).title(areaAndPerim)
        .snippet("AreaPerimMeasurement")
        .icon(BitmapDescriptorFactory.fromBitmap(mTransparentBitmap))
        .zIndex(0.8f);
      mDistanceMarker = mMap.addMarker(mDistanceMarkerOptions);
      mDistanceMarker.showInfoWindow();
    }
    else
    {
      if (mDistanceMarker!= null)
      {
        // move and update position
        mDistanceMarker.setPosition(position);
        mDistanceMarker.setTitle(areaAndPerim);
        mDistanceMarker.setSnippet("AreaPerimMeasurement");
        mDistanceMarker.showInfoWindow();
      }
    }
  }
  /**
   * In measure mode a click on a shape adds a point instead. Otherwise the drawing is highlighted
   * and the current camera is stored so handleDrawings can return to it.
   */
  @Override
  public void onPolylineClick(Polyline polyline)
  {
    MeasureToolManager mtm = MeasureToolManager
                    .getInstance(
                            getActivity()
                                    .getApplicationContext());
    if (mtm != null)
    {
      boolean isMeasuring = mtm.getIsMeasureEnabled().getValue();
      if (isMeasuring) {
        if (mBottomSheetMeasureInfo != null) {
          mBottomSheetMeasure.addPoint();
        }
        return;
      }
    }
    drawPolylineHighlightAndShowBottomSheet(polyline);
    float currentZoom = mMap.getCameraPosition().zoom;
    LatLng currenTarget = mMap.getCameraPosition().target;
    mtm.setCameraZoom(currentZoom);
    mtm.setCameraTarget(currenTarget);
    if (mFollowEnabled)
    {
      setFollowMode(false);
    }
  }
  @Override
  public void onPolygonClick(Polygon polygon)
  {
    MeasureToolManager mtm = MeasureToolManager
                    .getInstance(
                            getActivity()
                                    .getApplicationContext());
    if (mtm != null)
    {
      boolean isMeasuring = mtm.getIsMeasureEnabled().getValue();
      if (isMeasuring) {
        if (mBottomSheetMeasureInfo != null) {
          mBottomSheetMeasure.addPoint();
        }
        return;
      }
    }
    drawPolygonHighlightAndShowBottomSheet(polygon);
    float currentZoom = mMap.getCameraPosition().zoom;
    LatLng currenTarget = mMap.getCameraPosition().target;
    mtm.setCameraZoom(currentZoom);
    mtm.setCameraTarget(currenTarget);
    if (mFollowEnabled) {
        setFollowMode(false);
    }
  }
  /**
   * Works only for shapes tagged with an Integer id that the manager knows. The drawing is marked
   * selected, a yellow 16 px round-capped copy is drawn over it, its label is added again, and all
   * three go to the info sheet.
   */
  private void drawPolylineHighlightAndShowBottomSheet(Polyline polyline) {
    if (polyline == null) { return; }
    Object object = polyline.getTag();
    if (object == null || !(object instanceof Integer)) { return; }
    if (mBottomSheetMeasureInfo == null || mMap == null) return;
    mBottomSheetMeasureInfo.close();
    // from the Tag, retrieve the original options set and location
    MeasureToolManager mtm = MeasureToolManager
        .getInstance(getActivity().getApplicationContext());
    if (mtm != null) {
      Integer id = (Integer)object;
      MapDrawing mapDrawing = mtm.getDrawing(id);
      if (mapDrawing != null) {
        mapDrawing.setSelected(true);
        if (mapDrawing instanceof MapDrawingPolyline) {
          PolylineOptions polylineOptions = ((MapDrawingPolyline) mapDrawing).getPolylineOptions();
          // yellow colour and make it wider
          PolylineOptions highlightOptions = new PolylineOptions();
          Polyline highlightPolyline = null;
          if (polylineOptions != null) {
            highlightOptions.addAll(polylineOptions.getPoints());
            highlightOptions.color(android.graphics.Color.YELLOW);
            highlightOptions.width(16.0f);
            highlightOptions.startCap(new RoundCap());
            highlightOptions.endCap(new RoundCap());
            highlightPolyline = mMap.addPolyline(highlightOptions);
          }
          MarkerOptions markerOptions = mapDrawing.getDistanceMarkerOptions();
          Marker distanceMarker = null;
          if (markerOptions != null) {
            distanceMarker = mMap.addMarker(markerOptions);
            distanceMarker.showInfoWindow();
          }
          mBottomSheetMeasureInfo.showBottomSheet(id, distanceMarker, highlightPolyline);
        }
      }
    }

  }
  /**
   * Polygon variant: no highlight shape is drawn, only the re-added label and the id go to the
   * sheet.
   */
  private void drawPolygonHighlightAndShowBottomSheet(Polygon polygon) {
    if (polygon == null) { return; }
    Object object = polygon.getTag();
    if (object == null || !(object instanceof Integer)) { return; }
    if ( mMap == null || mBottomSheetMeasureInfo == null) return;
    mBottomSheetMeasureInfo.close();
    // from the Tag, retrieve the original options set and location
    MeasureToolManager mtm = MeasureToolManager
        .getInstance(getActivity().getApplicationContext());
    if (mtm != null) {
      Integer id = (Integer)object;
      MapDrawing mapDrawing = mtm.getDrawing(id);
      if (mapDrawing != null) {
        mapDrawing.setSelected(true);
        if (mapDrawing instanceof MapDrawingPolygon) {
          MarkerOptions markerOptions = mapDrawing.getDistanceMarkerOptions();
          Marker distanceMarker = null;
          if (markerOptions != null) {
            distanceMarker = mMap.addMarker(markerOptions);
            distanceMarker.showInfoWindow();
          }
          mBottomSheetMeasureInfo.showBottomSheet(id, distanceMarker);
        }
      }
    }
  }
  /**
   * Before the map exists a true value only records the choice, while a false value hides the text
   * at once.
   */
  @Override
  public void onToggleMapZoom(boolean mapZoomDisplay)
  {
    mMapZoomLevelDisplay = mapZoomDisplay;
    if (mapZoomDisplay) {
      // the map may not be ready yet
      if (mMap != null) {
        setMapZoomLevelView();
        mMapZoomLevelTextView.setVisibility(View.VISIBLE);
      }
    } else {
      mMapZoomLevelTextView.setVisibility(View.GONE);
    }
  }
  /**
   * Formats the zoom with one decimal inside the zoom_level template, so 14.237 becomes 14.2.
   */
  public void setMapZoomLevelView () {
    if (mMap != null) {
      String mapZoomTxt = getResources().getString(R.string.zoom_level);
      String mapFormmattedZoomTxt = String.format("%.01f",mMap.getCameraPosition().zoom);
      Log.d(LOG_TAG, "map zoom is " + mapFormmattedZoomTxt);
      String formattedMapZoomTxt = String.format(mapZoomTxt, mapFormmattedZoomTxt);
      mMapZoomLevelTextView.setText(formattedMapZoomTxt);
    }
  }
  @Override
  public void onMapTypeChanged(int mapType)
  {
    if (mMap != null) {
      mMapHandler.setMapType(mapType);
    }
  }
  /**
   * Gets the incident clusters at the current zoom and logs the size of each cluster with more
   * than one item; no map state changes.
   */
  public void showHideIncidentFootprints()
  {
    if (mMapHandler != null)
    {
      FootprintManager fpManager = mMapHandler.getFootprintManager();
      if (fpManager != null)
      {
        ClusterManager<OnSceneClusterItemIncident> mIncidentClusterManager =
          fpManager.getIncidentClusterManager();
        if (mIncidentClusterManager != null)
        {
          mIncidentClusterManager.getClusterMarkerCollection();
          Algorithm<OnSceneClusterItemIncident> algorithm =
            fpManager.getIncidentClusterManager().getAlgorithm();
          if (algorithm != null)
          {
            Set<? extends Cluster<OnSceneClusterItemIncident>> clusters =
              algorithm.getClusters(mMap.getCameraPosition().zoom);
            algorithm.getItems();
            algorithm.getItems();
            Iterator<? extends Cluster<OnSceneClusterItemIncident>>  iterator = clusters.iterator();
            mIncidentClusterManager.getRenderer();
            while(iterator.hasNext())
            {
              Cluster<OnSceneClusterItemIncident> cluster = iterator.next();
              Log.d(LOG_TAG, "Size of cluster is cluster.getSize() " + cluster.getSize());
              if (cluster.getSize() > 1)
              {
                Collection<OnSceneClusterItemIncident> items = cluster.getItems();
                Log.d(LOG_TAG, "Size of items1 is items1.size " + items.size());
                for (OnSceneClusterItemIncident item: items)
                {
                }
              }
            }
          }
        }
      }
    }
  }
  /**
   * Returns the zoom stored at the last camera idle, 0 before the first one.
   */
  public float getCurrentZoom() {
    readZoomLock.lock();
    try {
      float thisFragmentCurrentZoom = mCurrentZoom;
      return thisFragmentCurrentZoom;
    }
    finally {
      readZoomLock.unlock();
    }
  }
  public VisualizationToolsDialogFragment getToolsDialog() {
    return mToolsDialogFragment;
  }
  @Override
  public void onToggleClusters(boolean clustersChecked)
  {

  }
  public void addMeasurePoint() {
    if (mBottomSheetMeasure != null) {
      mBottomSheetMeasure.addPoint();
    }
  }

  /**
   * Determines if a polygon is complex or not.
   * A polygon is considered complex if two or more edges intersect (ignoring edges that
   * touch at vertices).
   * This method expects a closed ring of points (first point == last point) for the
   * polygon.  If not, this works but does not check the edge from the last to the first
   * vertex.
   *
   * @param polygonPointsList The list of polygon points
   * @return false if the list is null.  True if it is a complex polygon.
   */
  public boolean isComplexPolygon(List<LatLng> polygonPointsList) {
    if(polygonPointsList == null) {
      return false;
    }
    Log.d(LOG_TAG, "Polygon points: " + polygonPointsList.toString());
    boolean isComplexPolygon = false;
    // Each edge i to i+1 is tested against every later edge j to (j+1) mod size. Example: the ring
    // (0,0), (2,2), (2,0), (0,2), (0,0) as (lng, lat) is a bow-tie, and edge 0-1 against edge 2-3
    // crosses at the midpoint, so the result is true.
    for(int leftFront = 0; leftFront < polygonPointsList.size(); leftFront++) {
      for(int rightFront = leftFront + 1; rightFront < polygonPointsList.size(); rightFront++) {
        LatLng firstPoint = polygonPointsList.get(leftFront);
        LatLng secondPoint = polygonPointsList.get(leftFront + 1);
        LatLng thirdPoint = polygonPointsList.get(rightFront);
        int forthIndex = (rightFront + 1) % polygonPointsList.size();
        LatLng forthPoint = polygonPointsList.get(forthIndex);

        if(firstPoint != null && secondPoint != null && thirdPoint != null
                && forthPoint != null) {

          // Skip identical or touching edges
          if(secondPoint.equals(thirdPoint)
                  || forthPoint.equals(firstPoint)
                  || thirdPoint.equals(forthPoint)) {
            // Shared endpoints are skipped: adjacent edges meet at a vertex, and in a closed ring
            // the last index wraps to the repeated first point, giving a zero-length edge.
            continue;
          }

          isComplexPolygon = doLineSegmentsIntersect(firstPoint, secondPoint, thirdPoint,
                  forthPoint);
          Log.d(LOG_TAG, "complex polygon intersection found : " + isComplexPolygon);
          if(isComplexPolygon) {
            break;
          }
        }
      }
      if(isComplexPolygon) {
        break;
      }
    }
    return isComplexPolygon;
  }

  /**
   * Treats latitude as y and longitude as x on a plane. s is the position along the second segment
   * and t along the first, and both must lie in [0,1] for a crossing; parallel or collinear pairs
   * give false. Example: (0,0)-(2,2) against (2,0)-(0,2) as (lng, lat) gives denominator 8 and s =
   * t = 4 / 8 = 0.5, so true.
   */
  boolean doLineSegmentsIntersect(LatLng latlng1, LatLng latlng2,
                                          LatLng latlng3, LatLng latlng4) {
    if (latlng1 == null || latlng2 == null || latlng3 == null || latlng4 == null) {
      return false;
    } else {
      LatLng vLatLng1 = subtractPoints(latlng2, latlng1);
      LatLng vLatLng2 = subtractPoints(latlng4, latlng3);
      double s;
      double t;
      double num1 = crossProduct(subtractPoints(latlng3, latlng1), vLatLng1);
      double denomenator = crossProduct(vLatLng1, vLatLng2);
      if (denomenator != 0) {
        s = num1 / denomenator;
      } else {
          // parallel segments
          return false;
      }
      num1 = crossProduct(subtractPoints(latlng3, latlng1), vLatLng2);
      denomenator = crossProduct(vLatLng1, vLatLng2);
      if (denomenator != 0) {
        t = num1 / denomenator;
      } else {
          return false;
      }
      if (s >= 0 && s <= 1 && t >= 0 && t <= 1) {
        return true;
      } else {
          return false;
      }
    }
  }

  /**
   * Two-dimensional cross product with longitude as x and latitude as y; its sign gives the turn
   * direction and it is zero for parallel vectors.
   */
  double crossProduct(LatLng latlng1, LatLng latlng2) {
    double crossProduct = 0;
    crossProduct = ((latlng1.longitude * latlng2.latitude) -
      (latlng1.latitude * latlng2.longitude));
    return crossProduct;
  }

  /**
   * Difference latlng1 minus latlng2, used as a vector and built as a LatLng.
   */
  LatLng subtractPoints(LatLng latlng1, LatLng latlng2) {
    LatLng subtractedPoint = new LatLng(latlng1.latitude - latlng2.latitude,
      latlng1.longitude - latlng2.longitude);
    return subtractedPoint;
  }

}
