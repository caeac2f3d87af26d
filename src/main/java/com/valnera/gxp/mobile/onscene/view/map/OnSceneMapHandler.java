/*
 * Ties a Google map to the app's location feeds, a responder marker manager and a footprint
 * manager, and moves the camera in answer to device fixes, responder lists and user actions. init
 * must run first: it stores the map, builds the footprint manager and then the responder marker
 * manager, subscribes for notifications and registers with the locations service. Device fixes
 * arrive through onLocationChanged once connectMapLocationServices has registered the handler, and
 * are kept in mLastLocation for following and restoring. The center-on-me action hands the handler
 * to the current-location provider as its completion callback, and onComplete keeps that result
 * apart in mCenterToMeLocation.
 */
package com.valnera.gxp.mobile.onscene.view.map;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;
import com.valnera.gxp.mobile.coreui.model.location.CurrentLocation;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.MarkerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.AbstractGXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.GXPXplorerClientService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.GetLocationsService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.SetLocationService;
import com.valnera.gxp.mobile.imagetiles.controller.TileOverlayManager;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneProductsListEventListener;
import com.valnera.gxp.mobile.onscene.view.fragment.VisualizationFragment;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

/**
 * One object serves as map-loaded, map-ready, location, task-completion, product-list and
 * responder-location listener, so the same instance is handed to every one of these sources.
 */
public class OnSceneMapHandler extends AbstractGXPXplorerListener implements GoogleMap.OnMapLoadedCallback, OnMapReadyCallback, LocationListener, OnSceneProductsListEventListener, OnCompleteListener<Location> {
    private static final String LOG_TAG = "OnSceneMapHandler";

    /**
     * Taken from the parent activity in init, so it stays null until init has run; it is used to
     * reach the location services and the system location manager.
     */
    private Context mApplicationContext;

    /**
     * Activity where the fragment containing the map is located.
     */
    private Activity mParentActivity;

    /**
     * last phone location.
     */
    private Location mLastLocation;

    /**
     * Responder to select once the first responder list has been drawn; onGetLocations sets it
     * back to null after using it.
     */
    private GeolocatedPerson mSelectedResponder;

    /**
     * camera position passed on when restoring the map state.
     */
    private CameraPosition mCameraPosition;

    /**
     * The marker manager which controls responder pins.
     */
    private ResponderMarkerManager mResponderMarkerManager;

    /**
     * The marker manager which controls footprint pins.
     */
    private FootprintManager mFootprintManager;

    /**
     * The Google map shown to the user.
     */
    private GoogleMap mMap;

    /**
     * last location used to center the map on the user.
     */
    private Location mCenterToMeLocation;

    /**
     * @param map                    loaded map to use
     * @param parentActivity         parent activity, to run on UI thread
     * @param followSelf             if map screen centers or follows the self-phone Marker
     * @param geolocatedPersonsNamed responder to select once the locations are received
     */
    public void init(final GoogleMap map, final Activity parentActivity, final boolean followSelf, final GeolocatedPerson geolocatedPersonsNamed) {
        mMap = map;
        mMap.setOnMapLoadedCallback(this);
        // The footprint manager is built before the responder marker manager because its
        // GoogleMapMarkerManager is passed to that manager's init.
        mFootprintManager = new FootprintManager();
        mFootprintManager.init(map, parentActivity);
        mResponderMarkerManager = new ResponderMarkerManager();
        mResponderMarkerManager.init(map, parentActivity, followSelf,
                mFootprintManager.getGoogleMapMarkerManager(), geolocatedPersonsNamed);
        mSelectedResponder = geolocatedPersonsNamed;
        // Subscribe the responder marker manager to notifications
        OnSceneSubscriptionHelper.subscribe(mResponderMarkerManager);
        mParentActivity = parentActivity;
        mApplicationContext = mParentActivity.getApplicationContext();
        // If the service instance is not there yet, no listener is added here; onMapLoaded reads
        // the service again and replays its current list.
        GetLocationsService getLocationsService = (GetLocationsService) GetLocationsService.getInstance();
        if (getLocationsService != null) {
            //add listener on UI thread
            getLocationsService.addListener(this, true);
        }
    }

    /**
     * Connect map to the location services.
     */
    public void connectMapLocationServices() {
        // Registers this handler so onLocationChanged starts getting fixes;
        // disconnectMapLocationServices removes the same instance.
        SetLocationService setLocationInstance = (SetLocationService) SetLocationService.getInstance(mApplicationContext);
        setLocationInstance.addLocationListener(this);
    }

    /**
     * Disconnect map from the location services.
     */
    public void disconnectMapLocationServices() {
        SetLocationService setLocationInstance = (SetLocationService) SetLocationService.getInstance(mApplicationContext);
        setLocationInstance.removeLocationListener(this);
    }

    public FootprintManager getFootprintManager() {
        return mFootprintManager;
    }

    public ResponderMarkerManager getMarkerManager() {
        return mResponderMarkerManager;
    }

    /**
     * Center map to my current position.
     *
     * @param activity parent activity
     */
    public void onClickCenterMapToMe(final Activity activity) {
        // Get a handle to the Map Fragment
        updateMapReference();

        // Any responder selection is cleared before the camera moves to the device.
        if (mResponderMarkerManager != null) {
            mResponderMarkerManager.unselectResponderMarker();
        }

        // Nothing happens without location permission; 103 is the request code passed along with
        // the check.
        if (OnSceneActivityHelper.checkLocationPermission(activity, 103)) {
            CurrentLocation currentLocation = CurrentLocation.getInstance(mApplicationContext);
            if (currentLocation != null) {
                // The fix arrives later, because the handler is passed in as the callback;
                // onComplete does the camera move in that case.
                currentLocation.getLocation(activity, this);
            } else {
                //use last known location
                LocationManager locationManager = (LocationManager) mApplicationContext.getSystemService(Context.LOCATION_SERVICE);
                // Fallback order: the GPS provider's last fix first, then the best enabled
                // provider for fine accuracy; if both give null, the camera does not move.
                Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastLocation == null) {
                    // findProviders
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                    final String provider = locationManager.getBestProvider(criteria, true);
                    if (provider != null) {
                        lastLocation = locationManager.getLastKnownLocation(provider);
                    }
                }
                // Centers at the map's maximum zoom level.
                float zoomLevel = mMap.getMaxZoomLevel();
                if (lastLocation != null) {
                    CameraPosition position = new CameraPosition.Builder().target(new LatLng(
                            lastLocation.getLatitude(), lastLocation.getLongitude()))
                            .zoom(zoomLevel)
                            .build();
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
                }
            }
        }
    }

    @Override
    public void onMapLoaded() {
        //restore position and zoom according to last saved state
        if (mResponderMarkerManager != null) {
            // The camera is first restored from the last device fix and the saved camera position.
            // Then the service's current responder list is replayed through onGetLocations, so
            // responders received before the map loaded get drawn and any pending selection is
            // applied.
            mResponderMarkerManager.restoreMapState(mLastLocation, mCameraPosition);
            GetLocationsService getLocationsService = (GetLocationsService) GetLocationsService.getInstance();
            if (getLocationsService != null) {
                List<GeolocatedPerson> responders = getLocationsService.getGeoLocatedPersons();
                if (responders != null) {
                    onGetLocations(responders);
                }
            }
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        GXPXplorerClientService.RunStatus runStatus = GXPXplorerClientService.RunStatus.PAUSED;
        SetLocationService instance = (SetLocationService) SetLocationService.getInstance();
        if (instance != null) {
            runStatus = instance.getRunStatus();
        }
        // If the location has changed, move the map
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mResponderMarkerManager.isFollowingSelf()) {
                    //if following self
                    if (mLastLocation == null) {
                        //zoom into maximum
                        mLastLocation = location;
                        centerMapToMyLocation(mMap.getMaxZoomLevel());
                    } else {
                        mLastLocation = location;
                        // use current map zoom
                        centerMapToMyLocation(mMap.getCameraPosition().zoom);
                    }
                } else {
                    mLastLocation = location;
                }
            }
        });
    }

    @Override
    public void onGetLocations(List<GeolocatedPerson> persons) {
        if (mResponderMarkerManager != null) {
            // Markers are updated before the pending selection, so the responder given to init has
            // a marker by the time it is selected.
            mResponderMarkerManager.updateLocations(persons);
            if (mSelectedResponder != null) {
                // select the responder given at init, only once
                mResponderMarkerManager.onResponderListItemSelected(mSelectedResponder);
                // Cleared so later list updates do not select it again.
                mSelectedResponder = null;
            }
        }
    }

    @Override
    public void onGetUserLocation(GeolocatedPerson geolocatedPerson) {
        // Update the icon of the current responder
        mResponderMarkerManager.updateUserIncidentStatus(geolocatedPerson);
    }

    @Override
    public void onProductsListDownloadCancelled() {
        if (mFootprintManager != null) {
            // Forwarded only if init has created the footprint manager.
            mFootprintManager.onProductsListDownloadCancelled();
        }
    }

    @Override
    public void onProductsListRefreshPanelShown() {
        // Panel shown, do nothing
    }

    @Override
    public void onProductsListRefreshPanelHidden() {
        // Panel hidden, do nothing
    }

    public void onInternetConnectionChanged() {
        // Retrieve the list of products from the server again.
        mFootprintManager.retrieveProducts();
    }

    private void updateMapReference() {
        VisualizationFragment visualizationFragment = VisualizationFragment.getInstance();
        if (visualizationFragment != null) {
            SupportMapFragment supportMapFragment = visualizationFragment.getSupportMapFragment();
            if (supportMapFragment != null) {
                // Asks for the map with this handler as callback; the map then arrives in
                // onMapReady.
                supportMapFragment.getMapAsync(this);
            }
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // do nothing
    }

    /**
     * Add incident polygon on the map and center it.
     *
     * @param incidentInfo {@link IncidentInfo} for which the polygon has been calculated
     */
    public void showIncidentMarker(final IncidentInfo incidentInfo) {
        // Requires the footprint manager and its incident marker collection; otherwise nothing is
        // shown. The same collection is handed to the responder marker manager after the marker is
        // drawn.
        if (mFootprintManager != null && mFootprintManager.mIncidentMarkers != null) {
            mFootprintManager.getGoogleMapMarkerManager().showIncidentMarker(incidentInfo, IncidentInfo.getCenterPoint(incidentInfo));
            mResponderMarkerManager.setIncidentMarkers(mFootprintManager.mIncidentMarkers);
            // Add the polygon of the incident
            mFootprintManager.getIncidentInfoPolygon(incidentInfo);
            //and center on it
            int width = mApplicationContext.getResources().getDisplayMetrics().widthPixels;
            int height = mApplicationContext.getResources().getDisplayMetrics().heightPixels;
            // Fits the incident's bounding box into the full screen width and height in pixels,
            // with 10 pixels of padding.
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                    IncidentInfo.getBoundingBox(incidentInfo), width, height, 10));
        }
    }

    /**
     * Shows selected marker.
     *
     * @param clusterItemMarker marker to show
     */
    public void showMarker(final OnSceneClusterItemMarker clusterItemMarker) {
        if (clusterItemMarker != null) {
            MarkerInfo markerInfo = clusterItemMarker.getMarkerInfo();
            if (markerInfo != null) {
                LatLng locationPoint = new LatLng(markerInfo.getLocationPoint().getLatitude(), markerInfo.getLocationPoint().getLongitude());
                //zoom to the actual zoom level or at least zoom level 18
                float actualZoom = mMap.getCameraPosition().zoom;
                // Never zooms out and zooms in to at least 18. At zoom 20 the camera stays at 20;
                // at zoom 15 it goes to 18.
                if (actualZoom > 18.0F) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(locationPoint, actualZoom));
                } else {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(locationPoint, 18.0F));
                }
                //clear current camera position
                TileOverlayManager.getInstance(mApplicationContext).setCameraPosition(null);
                mFootprintManager.getGoogleMapMarkerManager().updateBottomSheetMarkerContent(clusterItemMarker);
            }
        }
    }

    @Override
    public void onComplete(final Task<Location> task) {
        // center to my current position
        LocationManager locationManager = (LocationManager) mApplicationContext.getSystemService(Context.LOCATION_SERVICE);

        if (OnSceneActivityHelper.checkLocationPermission(mParentActivity, 103)) {
            // Starts from a cached fix (GPS first, then the best fine-accuracy provider), so a
            // failed or empty task still centers on that cached fix.
            mCenterToMeLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (mCenterToMeLocation == null) {
                // findProviders
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                final String provider = locationManager.getBestProvider(criteria, true);
                if (provider != null) {
                    mCenterToMeLocation = locationManager.getLastKnownLocation(provider);
                }
            }
            //use last known position
            float zoomLevel = mMap.getMaxZoomLevel();
            // A successful, non-null task result replaces the cached fix.
            if (task != null) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        Location location = task.getResult();
                        if (location != null) {
                            mCenterToMeLocation = location;
                        }
                    }
                }
            }

            // Stored in mCenterToMeLocation, which getMyLastLocation returns; if no fix is found
            // at all, the camera stays where it is.
            if (mCenterToMeLocation != null) {
                CameraPosition position = new CameraPosition.Builder().target(new LatLng(
                        mCenterToMeLocation.getLatitude(), mCenterToMeLocation.getLongitude())).zoom(zoomLevel).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
            }
        }
    }

    /**
     * Moves the camera to mLastLocation at the given zoom. It is a no-op, apart from logging,
     * until a device fix has been stored.
     */
    public void centerMapToMyLocation(final float zoomLevel) {
        Log.d(LOG_TAG, "centerMapToMyLocation, zoom level is " + zoomLevel);
        if (mLastLocation == null) {
            Log.d(LOG_TAG, "mLastLocation is null in centerMapToMyLocation, zoom level is " + zoomLevel);
            return;
        }
        LatLng locationPoint = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        CameraPosition position = new CameraPosition.Builder().target(new LatLng(
                locationPoint.latitude, locationPoint.longitude)).zoom(zoomLevel).build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
        CameraPosition.fromLatLngZoom(locationPoint, zoomLevel);
    }

    public Location getMyLastLocation() {
        // Returns the fix from the last center-on-me action, not mLastLocation; it is null until
        // onComplete has found one.
        return mCenterToMeLocation;
    }

    public void deselectResponder() {
        if (mResponderMarkerManager != null) {
            mResponderMarkerManager.unselectResponderMarkerOrClusterItem();
        }
    }

    public void handleNewResponderSelected(final Marker googleMarker) {
        if (mResponderMarkerManager != null) {
            mResponderMarkerManager.handleNewResponderSelected(googleMarker);
        }
    }

    public void setMapType(final int mapType) {
        // 0 gives normal and 1 gives hybrid; any other value, such as 2 or -1, gives terrain.
        if (mapType == 0) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } else if (mapType == 1) {
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        }
    }
}
