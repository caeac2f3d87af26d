/*
 * Draws responder locations on a Google Map through a clustering manager and a custom renderer,
 * and tracks which single responder is selected and whether the camera follows it. A selected
 * responder takes one of two forms. It can be a selected cluster item held in
 * mSelectedResponderItem, or a standalone map marker with its own label marker, pulled out of the
 * cluster manager. mCurrentSelectedUserUUID names it in both forms, and the select, unselect and
 * replace methods move it between them. updateLocations reconciles the map with each incoming
 * person list, dropping stale or hidden people, updating or adding the rest, then re-clustering.
 * init must run first, since it creates the cluster manager, renderer, date formatter and title
 * strings the other methods use.
 */
package com.valnera.gxp.mobile.onscene.view.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiConnectionEventListener;
import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerServiceEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.GetLocationsService;
import com.valnera.gxp.mobile.imagetiles.controller.TileOverlayManager;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneEventType;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneMapEventListener;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneResponderListEventListener;
import com.valnera.gxp.mobile.onscene.controller.preferences.OnSceneUserPreferences;
import com.valnera.gxp.mobile.onscene.view.fragment.VisualizationFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalViewBasedAlgorithm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Responder marker manager class.
 * This class manages the marker renderer and shows
 * responder locations on the map.
 */
public class ResponderMarkerManager implements CoreUiConnectionEventListener,
        GXPXplorerConnectionEventListener,
        GXPXplorerServiceEventListener,
        OnSceneResponderListEventListener,
        OnSceneMapEventListener {

    private static final String LOG_TAG = ResponderMarkerManager.class.getSimpleName();
    /**
     * Title and subtitle texts and their prefixes are loaded from resources by init and read by
     * isUserIncidentChanged to build the header strings it broadcasts; being static, they are
     * shared by every instance and overwritten by the latest init.
     */
    private static String mMapTitle;
    private static String mMapSubtitle;
    private static String mMapTitlePrefix;
    private static String mMapSubtitlePrefix;

    /**
     * Renderer that draws the cluster items and their label markers; created once in init together
     * with the cluster manager, which uses it as its renderer.
     */
    OnSceneClusterRendererResponder mResponderRenderer;
    /**
     * Holds the unselected responders and any responder selected as a cluster item; a responder
     * shown as a standalone selected marker is removed from it until unselected.
     */
    ClusterManager<OnSceneClusterItemResponder> mResponderClusterManager;
    /**
     * Formats each location's timestamp for the marker snippet; built once in init from the
     * date_time_format resource.
     */
    private DateFormat mDateTimeFormatter;

    /**
     * The maximum number of deimal places for lat and long coords in infowindow
     */
    public static final int GEOCOORD_DECIMAL_PRECISION = 6;

    // Members
    private GoogleMap mMap;
    private Activity mActivity;
    private Context mApplicationContext;
    private boolean mShowClusters;
    /**
     * Selected responder while it stays inside the cluster manager; set by selectClusterItem and
     * cleared by deselectClusterItem and replaceSelectedItemWithMarkerAndLabelMarker.
     */
    OnSceneClusterItemResponder mSelectedResponderItem;
    /**
     * Standalone marker for the selected responder once it has left the cluster manager; its tag
     * holds the GeolocatedPerson so unselectResponderMarker can rebuild a cluster item from it.
     */
    private Marker mSelectedResponderMarker;
    /**
     * Label marker paired with the standalone selected marker, added straight to the map, so the
     * renderer's label calls do not reach it and showMarkerLabels and unselectResponderMarker
     * handle it here.
     */
    private Marker mSelectedResponderLabelMarker;
    /**
     * UUID of the selected responder in either form; null means no selection, which
     * isFollowingSelf reads as following self when follow mode is on.
     */
    private String mCurrentSelectedUserUUID = null;
    /**
     * When true and another responder is selected as a cluster item, updateLocations recentres the
     * camera on that responder at each update.
     */
    private boolean mFollowEnabled = false;

    /**
     * Callback told when the followed responder's marker is taken off the map, by clearAllMarkers
     * or by the stale-marker pass.
     */
    public interface FollowedMarkerIsInactiveReceiver {
        void followedMarkerIsInactive();
    }

    /**
     * Set through setSecondaryReceiver; while null, no one is told that the followed marker went
     * inactive.
     */
    private FollowedMarkerIsInactiveReceiver mSecondaryReceiver = null;

    /**
     * Latest cluster item per user UUID; comparing its keys with each incoming list finds stale
     * responders, and it keeps an entry for the selected responder even while that one is a
     * standalone marker.
     */
    private Map<String, OnSceneClusterItemResponder> mResponderListMarkers = new HashMap<>();
    /**
     * Incident markers merged in by setIncidentMarkers, keyed by the caller's strings.
     */
    private Map<String, Marker> mIncidentMarkers = new HashMap<>();

    @Override
    public void onMapTypeChanged(int mapType) {

    }

    @Override
    public void onToggleClusters(boolean showClusters) {
        // Before init the renderer is null, so a toggle arriving that early is ignored.
        if (mResponderRenderer != null) {
            mResponderRenderer.setClusterVisibilityOption(showClusters);
            if (mResponderClusterManager != null) {
                // Per the dummy method's own note, the add and remove makes the renderer redraw on
                // the next cluster call, so the new visibility option shows even when no real item
                // changed.
                addAndRemoveDummyClusterItem();
                mResponderClusterManager.cluster();
            }
        }
    }

    @Override
    public void onToggleFootprints(boolean showFootprint) {

    }

    @Override
    public void onToggleIncidentsFootprints(boolean showIncidentsBreadcrumbs) {

    }

    @Override
    public void onToggleMarkers(boolean showMarkersOnTap) {
    }

    @Override
    public void onToggleMapZoom(boolean setZoomToCurrentPosition) {

    }

    @Override
    public void onToggleSetLocationService(boolean runLocationServiceWhenConnected) {

    }

    public void restoreMapState(final Location location, final CameraPosition cameraPos) {

    }

    /**
     * Initialise the responder marker manager.
     */
    public void init(final GoogleMap googleMap,
                     final Activity activity,
                     final boolean followEnabled,
                     final GoogleMapMarkerManager markerManager,
                     GeolocatedPerson incidentUser) {
        mMap = googleMap;
        mActivity = activity;
        // The activity is kept for window metrics, resources and local broadcasts, the application
        // context for preference and tile manager lookups.
        mApplicationContext = activity.getApplicationContext();

        OnSceneUserPreferences prefs = OnSceneUserPreferences.getInstance(mActivity.getApplicationContext());
        // Cluster visibility starts from the stored preference and is passed into the renderer
        // below; onToggleClusters changes it later.
        mShowClusters = prefs.getClusterVisibility();
        mFollowEnabled = followEnabled;

        if (incidentUser != null) {
            // On a first init the responder map is still empty, so findMarkerByResponderUUID
            // returns null and this call only closes the bottom sheet; a repeated init can select
            // and zoom to the responder.
            onResponderListItemSelected(incidentUser);
        }

        // Object constructions
        if (mResponderClusterManager == null) {
            // Guarded by the null check, so a repeated init keeps the existing manager, renderer
            // and their items; the given markerManager is the marker manager the cluster manager
            // builds its collections in.
            mResponderClusterManager = new ClusterManager<>(mApplicationContext, mMap, markerManager);
            mResponderRenderer = new OnSceneClusterRendererResponder(
                    mApplicationContext,
                    mMap,
                    mResponderClusterManager,
                    mShowClusters,
                    prefs.getMapMarkerLabelsVisible());

            // Groups of two or more nearby items are drawn as a cluster; a lone item stays an
            // individual marker.
            mResponderRenderer.setMinClusterSize(2);
            mResponderClusterManager.setRenderer(mResponderRenderer);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            // The screen's pixel width and height go to the view-based algorithm, which clusters
            // only the items inside the visible map area.
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            NonHierarchicalViewBasedAlgorithm algorithm
                    = new NonHierarchicalViewBasedAlgorithm<OnSceneClusterItemResponder>(
                    displayMetrics.widthPixels, displayMetrics.heightPixels);

            mResponderClusterManager.setAlgorithm(algorithm);
        }

        if (mDateTimeFormatter == null) {
            String dateTimeFormat = mActivity.getResources().getString(R.string.date_time_format);
            // Built with just a pattern, so SimpleDateFormat uses the default locale; created only
            // on the first init.
            mDateTimeFormatter = new SimpleDateFormat(dateTimeFormat);
        }

        // Unlike the objects above, the title strings are reloaded on every init.
        Resources resources = mActivity.getResources();
        mMapTitle = resources.getString(R.string.map_title);
        mMapSubtitle = resources.getString(R.string.map_subtitle);
        mMapTitlePrefix = resources.getString(R.string.map_title_prefix);
        mMapSubtitlePrefix = resources.getString(R.string.map_subtitle_prefix);
    }

    public void clearAllMarkers() {
        // Remove the standalone selected marker and its label, if any
        if (mSelectedResponderMarker != null) {
            // Only a standalone selected marker triggers the inactive notice here, and only in
            // follow mode.
            if (mFollowEnabled && mSecondaryReceiver != null) {
                mSecondaryReceiver.followedMarkerIsInactive();
            }
            // Unselecting reinserts that responder into the cluster manager and the map;
            // clearAllResponderMarkers runs next and removes it with everything else, so nothing
            // is left behind.
            unselectResponderMarker();
        }
        clearAllResponderMarkers();
        // Clear labels of all markers
        clearAllLabels();
    }

    public String getCurrentSelectedUserUUID() {
        return mCurrentSelectedUserUUID;
    }

    /**
     * Needs init to have created the cluster manager; after it both the map and the manager are
     * empty, so the next updateLocations adds every shown person as a new item.
     */
    private void clearAllResponderMarkers() {
        // Clear markers map of all items
        mResponderListMarkers.clear();
        // Clear cluster of all items
        mResponderClusterManager.clearItems();
        // Run clustering algorithm
        mResponderClusterManager.cluster();
    }

    private void clearAllLabels() {
        // Covers only the labels the renderer owns; the standalone selected label is removed by
        // unselectResponderMarker in clearAllMarkers.
        mResponderRenderer.removeLabelMarkers();
    }

    private boolean isGetLocationsServiceStarted() {
        GetLocationsService.getInstance();
        OnSceneUserPreferences prefs = OnSceneUserPreferences.getInstance(mApplicationContext);
        // The answer is the stored preference for running the locations service when connected,
        // read afresh on each call; updateLocations drops whole lists while it is false.
        boolean startGetLocationServiceOnStartup = prefs.getRunGetLocationsServiceWhenConnected();
        return startGetLocationServiceOnStartup;
    }

    @Override
    public void onInternetConnectivityChanged(boolean connected) {
        // Only losing connectivity clears the map; regaining it leaves the map empty until the
        // next location list arrives.
        if (!connected) {
            clearAllMarkers();
        }
    }

    @Override
    public void onToggleGetLocationsService(boolean getLocationsServiceStarted) {

        // Stopping the service clears everything; starting it draws nothing until updateLocations
        // receives a list.
        if (!getLocationsServiceStarted) {
            clearAllMarkers();
        }
    }

    /**
     * Takes the set difference of mapped UUIDs minus incoming UUIDs; with markers A, B and C on
     * the map and a list of B, C and D, only A is stale and removed, while D is left for
     * updateLocations to add.
     */
    private void removeStaleMarkers(List<GeolocatedPerson> personList) {
        List<String> uuidStrings = new ArrayList<>();
        // Get list of UUIDs from markers on map
        for (String uuid : mResponderListMarkers.keySet()) {
            uuidStrings.add(uuid);
        }
        // Remove UUIDs in the personList from the list of markers UUIDs
        // Leaving stale markers in the list
        for (GeolocatedPerson person : personList) {
            // Removing a UUID that is not on the map changes nothing; keys from the map are
            // unique, so one removal per UUID is enough.
            uuidStrings.remove(person.getUserUUID());
        }
        // Remove remaining stale markers from normal markers
        HashMap<String, Marker> labelsMarkers = mResponderRenderer.getLabelsMarkerMap();

        Collection<OnSceneClusterItemResponder> itemsToDeleteFromCluster =
                new ArrayList<>();
        for (String uuid : uuidStrings) {
            // Items are gathered first and removed from the cluster manager in one removeItems
            // batch, followed by a single clustering pass.
            OnSceneClusterItemResponder markerToRemove = mResponderListMarkers.get(uuid);

            if (markerToRemove != null) {
                itemsToDeleteFromCluster.add(markerToRemove);
            }
            // The map entry goes even when no item was found for it.
            mResponderListMarkers.remove(uuid);

            // Remove associated label marker as well
            final Marker labelMarker = labelsMarkers.get(uuid);

            if (labelMarker != null) {
                labelMarker.remove();
            }
        }

        mResponderClusterManager.removeItems(itemsToDeleteFromCluster);

        // Run clustering algorithm
        mResponderClusterManager.cluster();

        // If the selected user's marker is no longer on the map
        if (mCurrentSelectedUserUUID != null
                && uuidStrings.contains(mCurrentSelectedUserUUID)) {
            Log.d(LOG_TAG, "DEBUG FOLLOW: list doesn't contain followed user");
            // The standalone marker is removed first so the absent responder is not reinserted
            if (mSelectedResponderMarker != null) {
                mSelectedResponderMarker.remove();
                mSelectedResponderMarker = null;
            }
            if (mFollowEnabled && mSecondaryReceiver != null) {
                Log.d(LOG_TAG, "DEBUG FOLLOW: followedMarkerIsInactive secondaryReceiver is not null");
                mSecondaryReceiver.followedMarkerIsInactive();
            }
            // The standalone marker is already null, so this only removes the label marker, clears
            // any cluster-item selection and resets the selected UUID, re-adding nothing.
            unselectResponderMarkerOrClusterItem();
        }
    }

    private void removeHiddenMarkers(List<GeolocatedPerson> personList) {
        // Cycle through all persons and check for showOnMap value
        for (GeolocatedPerson person : personList) {
            // showOnMap is a string compared case-insensitively; a "false" person loses item, map
            // entry and label, while a value that is neither "true" nor "false" is neither removed
            // here nor drawn by updateLocations.
            if (person.getShowOnMap().equalsIgnoreCase("false")) {
                OnSceneClusterItemResponder markerToRemove =
                        mResponderListMarkers.get(person.getUserUUID());
                if (markerToRemove != null) {
                    mResponderClusterManager.removeItem(markerToRemove);
                }
                mResponderListMarkers.remove(person.getUserUUID());
                mResponderRenderer.removeLabelMarker(person.getUserUUID());
            }
        }
        // Run clustering algorithm
        mResponderClusterManager.cluster();
    }

    /**
     * Updates the locations of responders using values from the input list.
     *
     * @param personList The geolocated persons list
     */
    public void updateLocations(List<GeolocatedPerson> personList) {

        if (!isGetLocationsServiceStarted()) {
            // While the preference is off the whole list is ignored and the map is left as it is.
            return;
        }

        // Remove stale markers beforehand
        if (!mResponderListMarkers.isEmpty()) {
            // With nothing on the map there is nothing to be stale, so the comparison is skipped.
            removeStaleMarkers(personList);
        }

        // Remove hidden markers beforehand
        removeHiddenMarkers(personList);
        for (GeolocatedPerson person : personList) {

            // Only people whose flag reads "true", in any case, get a marker; the hidden ones were
            // just removed.
            if (person.getShowOnMap().equalsIgnoreCase("true")) {
                // Only the first entry of the person's locations is used as the current position,
                // so that list must not be empty.
                Location location = person.getLocations().get(0);
                LatLng coordinates = new LatLng(location.getLatitude(), location.getLongitude());

                String markerTitle = person.getScreenName();
                // An empty screen name falls back to the first and last name joined by one space.
                if (markerTitle.length() == 0) {
                    markerTitle = String.format("%s %s", person.getFirstName(), person.getLastName());
                }
                // GEOCOORD_DECIMAL_PRECISION of 6 builds the pattern "%.6f", so a longitude of
                // -0.1275 becomes "-0.127500"; the snippet puts latitude first, then longitude,
                // then the formatted time on a second line.
                String lon = String.format("%." + GEOCOORD_DECIMAL_PRECISION + "f", location.getLongitude());
                String lat = String.format("%." + GEOCOORD_DECIMAL_PRECISION + "f", location.getLatitude());
                // getTime is in milliseconds since the epoch, as Date expects.
                String time = mDateTimeFormatter.format(new Date(location.getTime()));
                String markerSnippet = String.format("%s, %s\n%s", lat, lon, time);

                boolean updateSuccess = false;

                // True only when this person's UUID equals the current selection.
                Boolean isSelected =
                        (mCurrentSelectedUserUUID != null &&
                                mCurrentSelectedUserUUID.equals(person.getUserUUID()))
                                ? true : false;

                OnSceneClusterItemResponder clusterItemResponder;

                // A new item is built on every update and replaces the previous item stored under
                // this UUID in mResponderListMarkers.
                clusterItemResponder = new OnSceneClusterItemResponder(
                        coordinates,
                        markerTitle,
                        markerSnippet,
                        111,
                        isSelected,
                        person);

                mResponderListMarkers.put(person.getUserUUID(), clusterItemResponder);

                //IF SELECTED USER UPDATE MARKER ON MAP AND NOT CLUSTERMANAGER
                if (mSelectedResponderMarker != null
                        && mCurrentSelectedUserUUID != null
                        && mCurrentSelectedUserUUID.equals(person.getUserUUID())) {
                    // The item is marked selected so the renderer hands back the selected icon for
                    // the marker below.
                    clusterItemResponder.setSelected(true);
                    MarkerOptions markerOptions =
                            new MarkerOptions()
                                    .position(clusterItemResponder.getPosition())
                                    .icon(mResponderRenderer.getItemIcon(clusterItemResponder))
                                    .title(clusterItemResponder.getTitle())
                                    .snippet(clusterItemResponder.getSnippet())
                                    .anchor(0.5f, 0.5f)
                                    .zIndex(0.7f);
                    if (mSelectedResponderMarker != null) {
                        mSelectedResponderMarker.remove();
                    }
                    // The old standalone marker is swapped for a new one at the new position,
                    // tagged with the person so unselectResponderMarker can rebuild a cluster item
                    // from it, with its info window reopened.
                    mSelectedResponderMarker = mMap.addMarker(markerOptions);
                    mSelectedResponderMarker.setTag(person);
                    mSelectedResponderMarker.showInfoWindow();

                    // Create new label marker
                    MarkerOptions markerOptionsLabel =
                            mResponderRenderer.createLabelMarkerOptions(
                                    clusterItemResponder.getPosition(),
                                    clusterItemResponder.getTitle());

                    // Remove previously selected responder label marker and replace
                    if (mSelectedResponderLabelMarker != null) {
                        mSelectedResponderLabelMarker.remove();
                    }
                    mSelectedResponderLabelMarker = mMap.addMarker(markerOptionsLabel);
                    // Skips the cluster add and the follow recentring below, so the standalone
                    // responder stays out of the cluster manager while its latest item is still
                    // recorded in mResponderListMarkers.
                    continue;
                } else {
                    // Update data
                    mResponderListMarkers.put(person.getUserUUID(), clusterItemResponder);

                    // Locate marker to be updated
                    clusterItemResponder = mResponderListMarkers.get(person.getUserUUID());

                    if (clusterItemResponder != null) {

                        // Applies when the selection is held as a cluster item rather than a
                        // standalone marker.
                        if (mSelectedResponderItem != null && mCurrentSelectedUserUUID != null &&
                                mCurrentSelectedUserUUID.equals(person.getUserUUID())) {
                            clusterItemResponder.setSelected(true);
                        }

                        // The renderer returns the marker it currently draws for this item, or
                        // null when it has none.
                        Marker responderMarker = mResponderRenderer.getMarker(clusterItemResponder);
                        if (responderMarker != null) {

                            Log.d(LOG_TAG, " responderMarker exists " + responderMarker.getTitle());
                            // The drawn marker is edited in place, so position, icon and text
                            // change at once rather than on the next render.
                            responderMarker.setPosition(coordinates);

                            responderMarker.setIcon(mResponderRenderer.getItemIcon(clusterItemResponder));
                            responderMarker.setTitle(clusterItemResponder.getTitle());
                            responderMarker.setSnippet(clusterItemResponder.getSnippet());
                            responderMarker.setTag(person);
                            responderMarker.setAnchor(0.5f, 0.5f);
                            responderMarker.setZIndex(.7f);

                            // Update label marker
                            mResponderRenderer.updateLabel(person.getUserUUID(), coordinates,
                                    clusterItemResponder.getTitle());

                            // The result is not needed here because the visible marker was already
                            // updated and updateSuccess is set directly.
                            mResponderClusterManager.updateItem(clusterItemResponder);
                            updateSuccess = true;
                        } else {
                            // A false result, meaning the manager held no matching item, sends the
                            // item to addItem below.
                            updateSuccess = mResponderClusterManager.updateItem(clusterItemResponder);
                        }
                    }
                }

                if (!updateSuccess) {
                    Log.d(LOG_TAG, "Adding cluster item responder " + markerTitle + " position "
                            + coordinates);
                    mResponderClusterManager.addItem(clusterItemResponder);
                }

                // Camera following applies only when another responder is selected; following self
                // leaves the camera to other code.
                if (mFollowEnabled && !isFollowingSelf()) {
                    if (isSelected) {
                        Log.d(LOG_TAG, "DEBUG follow: update location for followed user");
                        onCenterToSelectedUser(clusterItemResponder);
                    }
                }
            }

        }
        // Run clustering algorithm
        mResponderClusterManager.cluster();
    }

    public Marker getSelectedResponderMarker() {
        return mSelectedResponderMarker;
    }

    /**
     * Updates the user session details.
     */
    public void updateUserIncidentStatus(GeolocatedPerson person) {

        // An empty UUID cannot match the local user, so the record is skipped.
        if (person.getUserUUID().isEmpty()) {
            return;
        }

        final CoreUiUserPreferences userPrefs = CoreUiUserPreferences.getInstance(mApplicationContext);

        // Assignment tracking runs only when SystemInfo reports support for it.
        if (SystemInfo.isOpsviewSupported()) {
            String userUUID = userPrefs.getGxpOnSceneUserId();

            // Only the local user's record is used, matched case-insensitively against the stored
            // user id.
            if (person.getUserUUID().equalsIgnoreCase(userUUID)) {
                // The old values are read before the saves below overwrite them, so
                // isUserIncidentChanged can compare old with new.
                String previousIncidentId = userPrefs.getGxpOnSceneUserIncidentId();
                String incidentName = userPrefs.getGxpOnSceneUserIncidentName();
                String teamName = userPrefs.getGxpOnSceneUserTeamName();
                // && binds tighter than ||, so any id of four characters or fewer, such as "null"
                // or "", lands in the unassigned branch; both branches store the same id, name and
                // team and differ only in the assigned flag.
                if (person.getIncidentId() == "null" && person.getIncidentId().isEmpty()
                        || person.getIncidentId().length()<=4) {
                    userPrefs.setIsGxpOnSceneUserAssignedToIncident(false);
                    userPrefs.setGxpOnSceneUserIncidentId(person.getIncidentId());
                    userPrefs.setGxpOnSceneUserIncidentName(person.getIncidentName());
                    userPrefs.setGxpOnSceneUserTeamName(person.getTeamName());
                    userPrefs.save();
                } else {
                    userPrefs.setIsGxpOnSceneUserAssignedToIncident(true);
                    userPrefs.setGxpOnSceneUserIncidentId(person.getIncidentId());
                    userPrefs.setGxpOnSceneUserIncidentName(person.getIncidentName());
                    userPrefs.setGxpOnSceneUserTeamName(person.getTeamName());
                    userPrefs.save();
                }

                // Passes the old values; the new ones are read back from the just-saved
                // preferences.
                isUserIncidentChanged(previousIncidentId, incidentName, teamName);
            }
        }
    }

    // TODO: Refactor use of dpToPx, pxToDp
    /**
     * Convert from density inpendant pixels to pixels
     */
    private int dpToPx(float dp) {
        float density = mApplicationContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: at density 1.5, 3 dp gives 4.5
        // + 0.5 = 5 px.
        return (int) (dp * density + 0.5);
    }

    /**
     * Convert from pixels to density independant pixels
     */
    private int pxToDp(int px) {
        float density = mApplicationContext.getResources().getDisplayMetrics().density;
        // Same rounding the other way: at density 1.5, 5 px gives 3.33 + 0.5 = 3.83, truncated to
        // 3 dp.
        return (int) (px / density + 0.5);
    }

    /**
     * Called when map is clicked.
     * Unselects the selected responder
     */
    public void onMapClick(LatLng pos) {
        Log.d(LOG_TAG, "debug follow: on map click");
        if (mResponderRenderer != null) {
            // clearSelectedCluster reads the renderer, so it is skipped before init.
            clearSelectedCluster();
        }
        // Any tap on empty map clears the selection in both its forms.
        unselectResponderMarkerOrClusterItem();
    }

    public void clearSelectedCluster() {
        if (mResponderRenderer.getSelectedCluster() != null) {
            // A selected cluster is kept while a single responder is selected as a cluster item.
            if (mSelectedResponderItem == null) {
                mResponderRenderer.setSelectedCluster(null);
            }
        }
    }

    /**
     * Unselects any selected responder in either
     * cluster item or regular marker state
     */
    public void unselectResponderMarkerOrClusterItem() {
        unselectResponderMarker();
        deselectClusterItem();
    }

    public void unselectResponderMarker() {
        Log.d(LOG_TAG, "debug follow: unselect responder marker");
        // Does nothing without a selected UUID; a selection held as a cluster item is left for
        // deselectClusterItem.
        if (mCurrentSelectedUserUUID != null) {
            OnSceneClusterItemResponder responder = null;
            if (mSelectedResponderMarker != null) {
                // The unselected item is rebuilt from the marker's position, title, snippet and
                // tagged person, since the standalone marker is about to be removed.
                responder = new OnSceneClusterItemResponder(
                        mSelectedResponderMarker.getPosition(),
                        mSelectedResponderMarker.getTitle(),
                        mSelectedResponderMarker.getSnippet(),
                        111,
                        false,
                        (GeolocatedPerson) mSelectedResponderMarker.getTag()
                );
            }

            if (mSelectedResponderMarker != null) {
                mSelectedResponderMarker.remove();
                mSelectedResponderMarker = null;
            }

            if (mSelectedResponderLabelMarker != null) {
                Log.d(LOG_TAG, "debug follow: removing label");
                mSelectedResponderLabelMarker.remove();
                mSelectedResponderLabelMarker = null;
            }

            // Reinsert item into cluster manager
            if (responder != null) {
                responder.setSelected(false);
                // The rebuilt item goes back into the cluster manager and the map, so it shows in
                // clusters again and later stale checks see it.
                mResponderClusterManager.addItem(responder);
                mResponderClusterManager.cluster();
                mResponderListMarkers.put(responder.getUUID(), responder);
            }

            // Cleared last, after any reinsertion, so the selection ends fully undone.
            mCurrentSelectedUserUUID = null;
        }
    }

    /**
     * select a responder marker or cluster item
     */
    public void selectResponder(OnSceneClusterItemResponder markerToSelect) {
        Log.d(LOG_TAG, "debug follow: select responder marker");
        if (markerToSelect != null) {
            mCurrentSelectedUserUUID = markerToSelect.getUUID();

            // The copy is built selected so the renderer hands back the selected icon for the
            // standalone marker.
            OnSceneClusterItemResponder replacementMarker = new OnSceneClusterItemResponder(
                    markerToSelect.getPosition(),
                    markerToSelect.getTitle(),
                    markerToSelect.getSnippet(),
                    111,
                    true,
                    markerToSelect.getGeolocatedPerson());
            // The responder's label and cluster item are removed so it is not drawn twice next to
            // its standalone marker.
            mResponderRenderer.removeLabelMarker(markerToSelect.getUUID());
            mResponderClusterManager.removeItem(markerToSelect);

            MarkerOptions markerOptions =
                    new MarkerOptions()
                            .position(replacementMarker.getPosition())
                            .icon(mResponderRenderer.getItemIcon(replacementMarker))
                            .title(replacementMarker.getTitle())
                            .snippet(replacementMarker.getSnippet())
                            .anchor(0.5f, 0.5f)
                            .zIndex(0.7f);
            // Centre anchor and z-index 0.7 match the settings used for the other standalone
            // responder markers.
            mSelectedResponderMarker = mMap.addMarker(markerOptions);
            mSelectedResponderMarker.showInfoWindow();
            // The person tag lets unselectResponderMarker rebuild the cluster item later.
            mSelectedResponderMarker.setTag(markerToSelect.getGeolocatedPerson());

            if (mSelectedResponderMarker.isInfoWindowShown()) {
                Log.d(LOG_TAG, "WINDOW INFO IS SHOWING");
            }
            MarkerOptions markerOptionsLabel =
                    mResponderRenderer.createLabelMarkerOptions(
                            replacementMarker.getPosition(),
                            replacementMarker.getTitle());
            // The standalone label is kept in its own field because the renderer's label handling
            // does not cover it.
            mSelectedResponderLabelMarker = mMap.addMarker(markerOptionsLabel);

            // Run clustering algorithm
            mResponderClusterManager.cluster();
        }
    }

    private void selectUserMarker(GeolocatedPerson person) {
        // Refreshes the previous selection's item in the cluster manager and clears the UUID; a
        // standalone selected marker is left untouched.
        if (mCurrentSelectedUserUUID != null) {

            OnSceneClusterItemResponder markerToUnSelect = mResponderListMarkers.get(mCurrentSelectedUserUUID);
            if (markerToUnSelect != null) {
                mResponderClusterManager.updateItem(markerToUnSelect);
            }
            mCurrentSelectedUserUUID = null;
        }
    }

    private void onCenterAndZoomToMarker(OnSceneClusterItemResponder selectedItem) {
        LatLng latLng = selectedItem.getPosition();
        // Uses the map's maximum zoom, unlike the follow helpers below, which keep the current
        // zoom.
        float zoom = mMap.getMaxZoomLevel();

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(latLng.latitude, latLng.longitude)).zoom(zoom).build();
        final CameraUpdate update = CameraUpdateFactory.newCameraPosition(cameraPosition);
        mMap.animateCamera(update);
        CameraPosition followUserCameraPostion = CameraPosition.fromLatLngZoom(latLng, zoom);
        TileOverlayManager tileOverlayManager = TileOverlayManager.getInstance(mApplicationContext);
        // The same centre and zoom go to the tile overlay manager so its tiles follow the camera.
        tileOverlayManager.setCameraPosition(followUserCameraPostion);
    }

    private boolean onCenterToSelectedUser(OnSceneClusterItem selectedUser) {
        if (selectedUser != null) {
            LatLng latLng = selectedUser.getPosition();
            // Keeps the current zoom so following only pans the camera.
            float zoom = mMap.getCameraPosition().zoom;

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(latLng.latitude, latLng.longitude)).zoom(zoom).build();
            final CameraUpdate update = CameraUpdateFactory.newCameraPosition(cameraPosition);
            mMap.animateCamera(update);
            CameraPosition followUserCameraPostion = CameraPosition.fromLatLngZoom(latLng, zoom);
            TileOverlayManager tileOverlayManager = TileOverlayManager.getInstance(mApplicationContext);
            tileOverlayManager.setCameraPosition(followUserCameraPostion);
            return true;
        }
        return false;
    }

    private boolean onCenterToSelectedUser(Marker selectedUser) {
        if (selectedUser != null) {
            LatLng latLng = selectedUser.getPosition();
            // Same recentring as the cluster-item overload, taking the position from a standalone
            // marker.
            float zoom = mMap.getCameraPosition().zoom;

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(latLng.latitude, latLng.longitude)).zoom(zoom).build();
            final CameraUpdate update = CameraUpdateFactory.newCameraPosition(cameraPosition);
            mMap.animateCamera(update);
            CameraPosition followUserCameraPostion = CameraPosition.fromLatLngZoom(latLng, zoom);
            TileOverlayManager tileOverlayManager = TileOverlayManager.getInstance(mApplicationContext);
            tileOverlayManager.setCameraPosition(followUserCameraPostion);
            return true;
        }
        return false;
    }

    private void onCenterToLocation(LatLng location) {
        // Pans to a bare coordinate at the current zoom and updates the tile overlay manager the
        // same way.
        float zoom = mMap.getCameraPosition().zoom;
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(location.latitude, location.longitude)).zoom(zoom).build();
        final CameraUpdate update = CameraUpdateFactory.newCameraPosition(cameraPosition);
        mMap.animateCamera(update);
        CameraPosition followUserCameraPostion = CameraPosition.fromLatLngZoom(location, zoom);
        TileOverlayManager tileOverlayManager = TileOverlayManager.getInstance(mApplicationContext);
        tileOverlayManager.setCameraPosition(followUserCameraPostion);
    }

    /*
        GxP Xplorer connection change listener
    */
    @Override
    public void onXplorerConnected() {
        OnSceneUserPreferences prefs = OnSceneUserPreferences.getInstance(mApplicationContext);
        // Reapplies the stored label visibility when a connection comes up.
        mResponderRenderer.setLabelMarkerVisibility(prefs.getMapMarkerLabelsVisible());
    }

    @Override
    public void onXplorerDisconnected() {
        // A disconnect, a connection error and a change of connection details each clear every
        // marker.
        clearAllMarkers();
    }

    @Override
    public void onXplorerConnectionException(Exception exception) {
        clearAllMarkers();
    }

    @Override
    public void onXplorerConnectionInfoChanged(ConnectionInfo connectionInfo) {
        clearAllMarkers();
    }

    /**
     * Adds a new cluster item to cluster manager to force
     * renderer to update
     * Needed when an item is deselected and needs to be shown as unselected
     * on the map, but as there may be no other items on the map no update
     * may occur
     * Update does occur if a new item is added
     */
    public void addAndRemoveDummyClusterItem() {
        // The dummy sits at (0,0) with a fixed UUID and is removed straight after being added, so
        // the item set ends unchanged; callers run cluster() afterwards to get the redraw.
        LatLng dummyLatLng = new LatLng(0d, 0d);
        GeolocatedPerson dummyPerson = new GeolocatedPerson();
        dummyPerson.setUserUUID("uniqueDummyID111");
        OnSceneClusterItemResponder dummyItem = new OnSceneClusterItemResponder(dummyLatLng, "", "",
                111, false, dummyPerson);
        mResponderClusterManager.addItem(dummyItem);
        mResponderClusterManager.removeItem(dummyItem);
    }

    /**
     * Called when a new marker or cluster is clicked/selected
     */
    public void handleNewResponderSelected(Marker marker) {
        // The renderer maps a drawn marker back to its cluster item; null means it did not draw
        // this marker as a single item.
        OnSceneClusterItemResponder responder = mResponderRenderer.getClusterItem(marker);
        if (responder != null) {
            handleNewResponderSelected(responder);
        } else {
            // Not a cluster item, keep the selected marker's info window shown
            if (mSelectedResponderMarker != null) {
                mSelectedResponderMarker.showInfoWindow();
            }
        }
    }

    private OnSceneClusterItemResponder findMarkerByResponderUUID(String uuid) {
        OnSceneClusterItemResponder result = null;
        // A null or unknown UUID gives null.
        if (uuid != null) {
            result = mResponderListMarkers.get(uuid);
        }
        return result;
    }

    /**
     * Based on where the point where the user clicked on in the map and the marker label
     * positions, select or deselect a particular user
     *
     * @param selectedMarker the clicked label marker
     * @param event the touch event of the click
     * @param marginSize offset subtracted from the event's y position
     */
    public void handleLabelClicked(Marker selectedMarker, MotionEvent event, float marginSize) {
        // User is already selected
        if (selectedMarker != null && mSelectedResponderItem != null
                && mSelectedResponderItem.getPosition().equals(selectedMarker.getPosition())) {
            // The label sits at its responder's position, so equal positions mean the tapped label
            // belongs to the current selection and only its info window is reopened.
            Marker clickedMarker = mResponderRenderer.getMarker(mSelectedResponderItem);
            if (clickedMarker != null) {
                clickedMarker.showInfoWindow();
            }
            return;
        }

        if (selectedMarker != null && mSelectedResponderMarker != null &&
                mSelectedResponderMarker.getPosition().equals(selectedMarker.getPosition())) {
            // Same check for a selection held as a standalone marker.
            mSelectedResponderMarker.showInfoWindow();
            return;
        }

        OnSceneClusterItemResponder currentClusterItem = null;
        if (selectedMarker != null) {
            // The label marker's tag is expected to hold the cluster item it labels.
            currentClusterItem = (OnSceneClusterItemResponder) selectedMarker.getTag();

            if (currentClusterItem != null) {
                Marker marker = mResponderRenderer.getMarker(currentClusterItem);
                LatLng coordinates = selectedMarker.getPosition();
                Projection projection = mMap.getProjection();
                // Converts the label's map position to screen pixels so it can be compared with
                // the touch point.
                Point point = projection.toScreenLocation(coordinates);
                Log.d(LOG_TAG, "Debug click: Point of label is " + point.toString()
                        + " " + currentClusterItem.getTitle());

                // The margin moves the touch's y into the map's pixel frame before comparing.
                float eventPointY = event.getY() - marginSize;
                Log.d(LOG_TAG, "Debug click: Translated Y " + eventPointY
                        + " " + currentClusterItem.getTitle());


                // Check if pointer y position from insipte label and map is close to y of marker
                if (Math.abs((point.y - eventPointY)) < 60.0 &&
                        Math.abs((point.x - event.getX())) < 60.0) {
                    Log.d(LOG_TAG, "Debug click: selecting user" + " "
                            + currentClusterItem.getTitle());
                    // The current selection is cleared first so only one responder is selected at
                    // a time.
                    unselectResponderMarkerOrClusterItem();
                    selectClusterItem(marker);
                    // Check if clicked inside label marker and unselect previously selected marker, if
                    // any
                } else {
                    unselectResponderMarkerOrClusterItem();
                }
            }

            // In follow mode, any label tap that reaches this point turns follow mode off in the
            // fragment.
            if (mFollowEnabled) {
                VisualizationFragment visualisationFragment = VisualizationFragment.getInstance();
                if (visualisationFragment != null) {
                    visualisationFragment.setFollowMode(false);
                }
            }
        }
    }

    private void handleNewResponderSelected(OnSceneClusterItemResponder clusterItem) {
        Boolean selectResponder = false;

        if (clusterItem != null) {
            // Selection happens when nothing is selected or a different responder is selected.
            selectResponder = (shouldSelectResponder(clusterItem.getUUID()));
        }

        if (selectResponder) {
            // Follow mode is switched off before the selection moves to the new responder.
            if (mFollowEnabled) {
                VisualizationFragment fragment = VisualizationFragment.getInstance();
                if (fragment != null) {
                    fragment.setFollowMode(false);
                }
            }
            // The old selection is undone, which puts a standalone responder back into the cluster
            // manager, before the new one is pulled out.
            unselectResponderMarkerOrClusterItem();
            selectResponder(clusterItem);
        } else {
            if (isFollowingSelf()) {
                VisualizationFragment fragment = VisualizationFragment.getInstance();
                if (fragment != null) {
                    fragment.setFollowMode(false);
                }
            } else {
                if (mSelectedResponderMarker != null) {
                    mSelectedResponderMarker.showInfoWindow();
                }
            }
        }
    }

    /**
     * Given marker UUID, determine if we should select this
     * marker or not
     *
     * @param UUID the responder's UUID
     * @return true if no responder or a different responder is selected
     */
    private boolean shouldSelectResponder(String UUID) {
        boolean result = false;

        if (mCurrentSelectedUserUUID == null) {
            result = true;
        } else {
            // Also true when UUID is null and a responder is selected, since equals(null) is
            // false.
            if (mCurrentSelectedUserUUID != null && mCurrentSelectedUserUUID.equals(UUID) == false) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onResponderListItemSelected(GeolocatedPerson person) {
        if (person == null) {
            return;
        }

        // Any open measurement sheet is closed before the map selection changes.
        VisualizationFragment visualisationFragment = VisualizationFragment.getInstance();
        if (visualisationFragment != null) {
            BottomSheetMeasureInfo bottomSheet = visualisationFragment.getBottomSheetMeasureInfo();
            if (bottomSheet != null) {
                bottomSheet.close();
            }
        }

        String markerTitle = person.getScreenName();
        if (markerTitle.length() == 0) {
            markerTitle = String.format("%s %s", person.getFirstName(), person.getLastName());
        }
        // Only responders currently on the map can be selected from the list.
        OnSceneClusterItemResponder clusterItem = findMarkerByResponderUUID(person.getUserUUID());

        if (clusterItem != null) {
            // Select the responder and zoom in on its marker
            Log.d(LOG_TAG, "debug follow: cluster item is not null");

            // A selected cluster is cleared so the single responder's selection replaces it.
            mResponderRenderer.setSelectedCluster(null);
            handleNewResponderSelected(clusterItem);
            // The camera then zooms to the maximum level on the selected responder.
            onCenterAndZoomToMarker(clusterItem);
        }
    }

    public synchronized void showMarkerLabels(final boolean showLabels) {
        // Change visiblilty of all label markers
        mResponderRenderer.setLabelMarkerVisibility(showLabels);

        // The standalone selected label is not owned by the renderer, so its visibility is set
        // separately.
        if (mSelectedResponderLabelMarker != null) {
            mSelectedResponderLabelMarker.setVisible(showLabels);
        }
    }

    /**
     * Compares the previous incident and team with the ones just saved and broadcasts a local
     * intent carrying a change code, a user message and the header titles.
     */
    private void isUserIncidentChanged(String previousIncidentId, String previousIncidentName,
                                       String previousTeamName) {
        CoreUiUserPreferences userPrefs = CoreUiUserPreferences.getInstance(mApplicationContext);
        String newIncidentId = userPrefs.getGxpOnSceneUserIncidentId();
        String newIncidentName = userPrefs.getGxpOnSceneUserIncidentName();
        String newTeamName = userPrefs.getGxpOnSceneUserTeamName();
        
        // Codes are summed so each pair of changes gives its own total: an incident change adds 1
        // for assigned or 4 for removed, and a team change adds 2 or 5, so being assigned to both
        // gives 3 and being removed from both gives 9.
        int callToShowSnackbar = 0;
        int userAssignedToIncident = 1;
        int userRemovedFromIncident = 4;
        int userAssignedToTeam = 2;
        int userRemovedFromTeam = 5;

        String message = "";
        // With no change to report, the headers fall back to the plain map title and subtitle.
        String incidentName = mMapTitle;
        String teamName = mMapSubtitle;

        // With a previous id, a changed id counts as a removal when the new incident name is the
        // string "null", otherwise as an assignment.
        if (previousIncidentId != null) {
            if (!newIncidentId.equals(previousIncidentId)) {
                if (newIncidentName.equals("null")) {
                    callToShowSnackbar += userRemovedFromIncident;
                } else {
                    callToShowSnackbar += userAssignedToIncident;
                }
            }                                      
        } else {
            // Without a previous id, only an assignment can be counted.
            if (!newIncidentId.equals(previousIncidentId) && !newIncidentName.equals("null")){
                callToShowSnackbar += userAssignedToIncident;
            }
        }

        // A team change is counted only when a previous team name exists.
        if (previousTeamName != null) {
            if (!newTeamName.equals(previousTeamName)) {
                if (!newTeamName.equals("null")) {
                    callToShowSnackbar += userAssignedToTeam;
                } else {
                    callToShowSnackbar += userRemovedFromTeam;
                }
            }
        }

        // Totals that mix an incident change with a team change, such as 1 + 5 = 6, share the
        // message of the incident case; 0 reaches the default branch.
        switch (callToShowSnackbar) {
            case 1://Assigned to an Incident
            case 6:
                message = "You've been assigned to " + newIncidentName;
                incidentName = mMapTitlePrefix + " " + newIncidentName;
                break;
            case 2://Assigned to a Team
                message = "You've been assigned to Team " + newTeamName;
                incidentName = mMapTitlePrefix + " " + newIncidentName;
                teamName = mMapSubtitlePrefix + " " + newTeamName;
                break;
            case 3://Assigned to an Incident and a Team
                message = "You've been assigned to " + newIncidentName + " - " +
                        newTeamName;
                incidentName = mMapTitlePrefix + " " + newIncidentName;
                teamName = mMapSubtitlePrefix + " " + newTeamName;
                break;
            case 4://Removed from an Incident
                message = "You've been removed from " + previousIncidentName;
                break;
            case 5://Removed from Team
                message = "You've been removed from Team " + previousTeamName;
                incidentName = mMapTitlePrefix + " " + newIncidentName;
                break;
            case 9://Removed from an Incident with a team
                message = "You've been removed from " + previousIncidentName + " - " +
                        previousTeamName;
                break;
            default://No assignment change, refresh the titles
                // The titles are refreshed only when there was a previous incident id that is not
                // the string "null"; the team title also needs a new team name other than "null".
                if(previousIncidentId != null && !previousIncidentId.equals("null")){
                    incidentName = mMapTitlePrefix + " " + newIncidentName;
                    if(!newTeamName.equals("null")){
                        teamName = mMapSubtitlePrefix + " " + newTeamName;
                    }
                }
                break;
        }

        // Receivers find the broadcast by the USER_INCIDENT_CHANGED action name and read the
        // extras under these exact keys.
        Intent intent = new Intent();
        intent.setAction(OnSceneEventType.USER_INCIDENT_CHANGED.name());
        intent.putExtra("index", callToShowSnackbar);
        intent.putExtra("message", message);
        intent.putExtra("incident name", incidentName);
        intent.putExtra("team name", teamName);

        // Sent through LocalBroadcastManager, so it stays inside this app's process.
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }

    public void setIncidentMarkers(Map<String, Marker> incidentsMarkers) {
        // Merges into the existing map; an incoming key replaces the marker stored under the same
        // key.
        mIncidentMarkers.putAll(incidentsMarkers);
    }

    public boolean shouldDisableShowLabelOption() {
        if (mResponderRenderer != null) {
            // Before init there is no renderer and the option stays enabled.
            return !mResponderRenderer.shouldRenderLabel();
        } else {
            return false;
        }
    }

    public void setFollowMode(boolean mode) {
        Log.d(LOG_TAG, "setFollowMode " + mode);
        mFollowEnabled = mode;
        // Turning follow on with a responder selected moves a cluster-item selection into a
        // standalone marker, which updateLocations then moves at each update, and centres the
        // camera on it.
        if (mode && mCurrentSelectedUserUUID != null) {
            if (mSelectedResponderMarker == null) {
                replaceSelectedItemWithMarkerAndLabelMarker();
            }
            centerToCurrentlySelectedUser();
        }
    }

    public boolean isFollowingSelf() {
        // Follow mode with no responder selected counts as following self.
        return mFollowEnabled && mCurrentSelectedUserUUID == null;
    }

    public void setSecondaryReceiver(FollowedMarkerIsInactiveReceiver receiver) {
        mSecondaryReceiver = receiver;
    }

    public boolean centerToCurrentlySelectedUser() {
        // A selection held as a cluster item takes precedence; false when neither form exists.
        if (mSelectedResponderItem != null)
            return onCenterToSelectedUser(mSelectedResponderItem);
        else if (mSelectedResponderMarker != null)
            return onCenterToSelectedUser(mSelectedResponderMarker);
        else
            return false;
    }

    public OnSceneClusterRendererResponder getResponderRenderer() {
        return mResponderRenderer;
    }
    public ClusterManager<OnSceneClusterItemResponder> getResponderClusterManager() {
        return mResponderClusterManager;
    }

    public void selectClusterItem(Marker clickedMarker) {
        if (clickedMarker != null) {
            // A selected copy is built from the clicked marker's data, with its tag cast to
            // GeolocatedPerson.
            OnSceneClusterItemResponder clickedClusterItem = new OnSceneClusterItemResponder(
                    clickedMarker.getPosition(),
                    clickedMarker.getTitle(),
                    clickedMarker.getSnippet(),
                    111,
                    true,
                    (GeolocatedPerson) clickedMarker.getTag());

            // Force update icon
            clickedMarker.setIcon(mResponderRenderer.getItemIcon(clickedClusterItem));
            clickedMarker.showInfoWindow();

            // The selection is held as this cluster item, not as a standalone marker.
            mSelectedResponderItem = clickedClusterItem;

            // Update marker in cluster
            boolean ok = mResponderClusterManager.updateItem(clickedClusterItem);
            Log.d(LOG_TAG, "After clustermanager.updateItem "
                    + ok + " " + clickedMarker.getTitle());
            mResponderClusterManager.cluster();

            // Assign current UUID
            mCurrentSelectedUserUUID = mSelectedResponderItem.getUUID();
        }
    }

    public void deselectClusterItem() {
        if (mSelectedResponderItem != null) {
            // Marked unselected before the icon lookup so the renderer hands back the unselected
            // icon.
            mSelectedResponderItem.setSelected(false);
            Marker clickedMarker = mResponderRenderer.getMarker(mSelectedResponderItem);
            if (clickedMarker != null) {
                clickedMarker.setIcon(mResponderRenderer.getItemIcon(mSelectedResponderItem));
                clickedMarker.hideInfoWindow();
            }
            // The item is refreshed in the cluster manager so the next pass draws it as
            // unselected.
            mResponderClusterManager.updateItem(mSelectedResponderItem);
            addAndRemoveDummyClusterItem(); // Force render if count == 0
            mResponderClusterManager.cluster();
            mSelectedResponderItem = null;
            // Both fields are cleared, so no selection remains in either form.
            mCurrentSelectedUserUUID = null;

        }
    }

    public void replaceSelectedItemWithMarkerAndLabelMarker() {
        if (mSelectedResponderItem != null) {

            // The UUID keeps naming the responder once it becomes a standalone marker.
            mCurrentSelectedUserUUID = mSelectedResponderItem.getUUID();
            // The label and the cluster item are removed before the standalone marker is drawn, so
            // the responder does not appear twice.
            mResponderRenderer.removeLabelMarker(mSelectedResponderItem.getUUID());
            mResponderClusterManager.removeItem(mSelectedResponderItem);

            MarkerOptions markerOptions =
                    new MarkerOptions()
                            .position(mSelectedResponderItem.getPosition())
                            .icon(mResponderRenderer.getItemIcon(mSelectedResponderItem))
                            .title(mSelectedResponderItem.getTitle())
                            .snippet(mSelectedResponderItem.getSnippet())
                            .anchor(0.5f, 0.5f)
                            .zIndex(0.7f);

            MarkerOptions markerOptionsLabel =
                    mResponderRenderer.createLabelMarkerOptions(
                            mSelectedResponderItem.getPosition(),
                            mSelectedResponderItem.getTitle());

            // The label is added before the marker; both come from the item's position and title.
            mSelectedResponderLabelMarker = mMap.addMarker(markerOptionsLabel);
            mSelectedResponderMarker = mMap.addMarker(markerOptions);
            mSelectedResponderMarker.setTag(mSelectedResponderItem.getGeolocatedPerson());
            mSelectedResponderMarker.showInfoWindow();
            // Cleared so the selection is now held only by the standalone marker and the UUID.
            mSelectedResponderItem = null;
        }
    }

    public void replaceSelectedMarkerAndLabelWithClusterItem(boolean selected) {
        if (mSelectedResponderMarker != null) {
            // Takes the selected item's label, cluster entry and map entry away, then draws a
            // fresh standalone marker and label built from that item.
            mResponderRenderer.removeLabelMarker(mSelectedResponderItem.getUUID());
            mResponderClusterManager.removeItem(mSelectedResponderItem);
            mResponderListMarkers.remove(mSelectedResponderItem.getUUID());

            MarkerOptions markerOptions =
                    new MarkerOptions()
                            .position(mSelectedResponderItem.getPosition())
                            .icon(mResponderRenderer.getItemIcon(mSelectedResponderItem))
                            .title(mSelectedResponderItem.getTitle())
                            .snippet(mSelectedResponderItem.getSnippet())
                            .anchor(0.5f, 0.5f)
                            .zIndex(0.7f);

            MarkerOptions markerOptionsLabel =
                    mResponderRenderer.createLabelMarkerOptions(
                            mSelectedResponderItem.getPosition(),
                            mSelectedResponderItem.getTitle());

            mSelectedResponderLabelMarker = mMap.addMarker(markerOptionsLabel);
            mSelectedResponderMarker = mMap.addMarker(markerOptions);

            mSelectedResponderMarker.showInfoWindow();
        }
    }

}
