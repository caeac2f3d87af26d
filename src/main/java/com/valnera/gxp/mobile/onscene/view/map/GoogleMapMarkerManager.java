/*
 * Routes taps on markers of a Google map by each marker's snippet text, and builds the matching
 * info window contents. A marker without a snippet is a cluster: a tap zooms to the first zoom
 * level where that cluster changes, or selects it once the map is at maximum zoom. Incident,
 * marker and responder clusters are looked up in the footprint manager's two renderers and the
 * responder marker manager, in that order. An incident tap stores the marker and its IncidentInfo,
 * then requests creator and participant data; the async callbacks patch that IncidentInfo and
 * reopen the info window. The responder manager is refetched from the visualization fragment on
 * each non-measure tap, and the label and responder paths read the touch position stored by
 * saveTouchDownEvent.
 */
package com.valnera.gxp.mobile.onscene.view.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnera.gxp.mobile.coreui.model.files.FilesInfo;
import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerUserEventListener;
import com.valnera.gxp.mobile.imagetiles.controller.TileOverlayManager;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.view.fragment.VisualizationFragment;
import com.valnera.gxp.mobile.onscene.view.listener.OverviewOnClickListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.collections.MarkerManager;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Extends the maps-utils MarkerManager so that marker clicks on this map arrive in onMarkerClick.
 * It also receives user and participant results as a user event listener and serves as the map's
 * info window adapter.
 */
public class GoogleMapMarkerManager extends MarkerManager implements GXPXplorerUserEventListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.InfoWindowAdapter {
    private static final String LOG_TAG = GoogleMapMarkerManager.class.getSimpleName();

    /**
     * Marker kinds are told apart only by exact snippet text. A snippet that matches none of these
     * constants falls through to the responder branch in onMarkerClick and to the two-line title
     * and snippet info window.
     */
    private static final String SNIPPET_NAME_INCIDENT = "Incident";
    private static final String SNIPPET_NAME_GXP_MARKER = "GXPMarker";
    private static final String SNIPPET_NAME_LABEL = "Label";
    /**
     * Public, unlike the other snippet names, so code outside this class can refer to them.
     */
    public static final String SNIPPET_NAME_DISTANCE_MEASUREMENT = "DistanceMeasurement";
    public static final String SNIPPET_NAME_AREA_PERIM_MEASUREMENT = "AreaPerimMeasurement";
    private static final String SNIPPET_NAME_FILE = "File";

    /**
     * Used to inflate and create info window views, to reach the singleton managers and for the
     * helper requests for user info and participants.
     */
    private Context mApplicationContext;
    /**
     * Supplies the incident and marker renderers and cluster managers that every cluster lookup
     * and recluster goes through.
     */
    private FootprintManager mFootprintMgr;
    /**
     * Set only by showIncidentMarker and unselected only by unselectIncident; onMarkerClick does
     * not touch it.
     */
    private OnSceneClusterItemIncident mCurrentlySelectedIncidentClusterItem;
    /**
     * The incident whose details are on screen. onMarkerClick and showIncidentMarker set it, the
     * async callbacks write the creator name and participant count into it, and unselectIncident
     * clears it.
     */
    private IncidentInfo mSelectedIncidentInfo;
    /**
     * The last tapped marker that had a snippet. It is set before the snippet branches run, so a
     * label or file tap also replaces it. The callbacks reopen its info window.
     */
    private Marker mCurrentlySelectedMarker;
    /**
     * Null until initResponderManager finds a map handler. The label branch, the responder branch
     * and unselectClusterResponder all call through it.
     */
    private ResponderMarkerManager mResponderMarkerManager;

    /**
     * Holds only the most recent file marker. Each addFileMarker call replaces it, so
     * removeFileMarker removes only the newest one.
     */
    private Marker mFileMarker;

    /**
     * The touch-down event and map offset stored by saveTouchDownEvent, which the label branch
     * passes to handleLabelClicked.
     */
    private MotionEvent mLastMotionEvent = null;
    private float mMapOffset_Y = 0;

    /**
     * Registering as info window adapter makes the map call getInfoWindow and getInfoContents for
     * every marker on it.
     */
    public GoogleMapMarkerManager(Context context, GoogleMap googleMap, FootprintManager footprintManager) {
        super(googleMap);

        mApplicationContext = context;
        mFootprintMgr = footprintManager;

        googleMap.setInfoWindowAdapter(this);
    }

    /**
     * True consumes the tap. False lets the map do its default handling: center on the marker and
     * open its info window, which calls getInfoContents. Checks run in this order: measurement
     * markers first, then close the measure sheet, then measure mode, then clusters, then the
     * snippet branches.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Log.d(LOG_TAG, "cluster: onMarkerClick");

        VisualizationFragment fragment = VisualizationFragment.getInstance();
        // Measurement markers are handled before measure mode is checked, so tapping one shows its
        // title instead of adding another point.
        if (marker.getSnippet() != null
                && (marker.getSnippet().equals(SNIPPET_NAME_DISTANCE_MEASUREMENT)
                || marker.getSnippet().equals(SNIPPET_NAME_AREA_PERIM_MEASUREMENT))) {
            // test showing info window if title and snippet are set
            marker.showInfoWindow();

            // returning true ensures marker will not be centered in the map view
            return true;
        } else {
            // Close any open bottom sheets
            if (fragment != null) {
                // Any other tap closes the measure info sheet, even when it will then add a
                // measure point.
                BottomSheetMeasureInfo bottomSheetMeasureInfo = fragment.getBottomSheetMeasureInfo();
                if (bottomSheetMeasureInfo != null) {
                    bottomSheetMeasureInfo.close();
                }
            }

            // Handle taps depending on whether we are in measure mode or not
            MeasureToolManager measureMgr = MeasureToolManager.getInstance(mApplicationContext);
            // While measuring, a tap on any non-measurement marker adds a measure point and
            // selects nothing.
            if (fragment != null && measureMgr != null && measureMgr.getIsMeasureEnabled().getValue()) {
                fragment.addMeasurePoint();
                return true;
            } else {
                // Refetched here so the cluster, label and responder paths below work with the
                // fragment's current responder manager.
                initResponderManager();

                // A marker without a snippet is a cluster marker
                if (marker.getSnippet() == null) {
                    // Clear the selected cluster to make sure only one cluster is open (selected)
                    clearSelectedCluster();

                    // A null snippet makes this turn off follow mode and deselect the responder.
                    handleFollowBasedOnMarkerClick(marker);

                    // Renderer and cluster manager are swapped together at each step, so the zoom
                    // search uses the algorithm of the same manager that owns the tapped cluster.
                    Cluster<? extends OnSceneClusterItem> cluster = mFootprintMgr.getRendererMarker().getCluster(marker);
                    ClusterManager<? extends OnSceneClusterItem> clusterManager = mFootprintMgr.getMarkerClusterManager();
                    if (cluster == null) {
                        cluster = mFootprintMgr.getRendererIncident().getCluster(marker);
                        clusterManager = mFootprintMgr.getIncidentClusterManager();
                        if (cluster == null && fragment != null) {
                            // See if the marker is rendered by the responder renderer
                            OnSceneMapHandler mapHandler = fragment.getOnSceneMapHandler();
                            if (mapHandler != null) {
                                ResponderMarkerManager markerManager = mapHandler.getMarkerManager();
                                if (markerManager != null) {
                                    cluster =
                                            markerManager.getResponderRenderer().getCluster(marker);
                                    clusterManager = markerManager.getResponderClusterManager();
                                }
                            }
                        }
                    }
                    // If no renderer knows the marker nothing happens, but the tap is still
                    // consumed.
                    if (cluster != null) {
                        // We pass the cluster manager to help with getting the appropriate zoom index
                        handleClusterClick(cluster, clusterManager);
                    }
                    // returning true ensures marker will not be centered in the map view
                    return true;
                }

                // remember the marker in case we have to show an info window
                mCurrentlySelectedMarker = marker;

                // Only the incident branch returns false, so only incidents get the map's
                // centering and the default info window flow.
                if (marker.getSnippet().equals(SNIPPET_NAME_INCIDENT)) {
                    // unselect the previous selected cluster
                    if (unselectClusterIncident(marker)) {
                    } else if (unselectClusterMarker(marker)) {
                    } else {
                        // Reached only when neither the incident nor the marker renderer had a
                        // selected cluster to clear. The empty branches above just stop the chain
                        // at the first renderer that did.
                        unselectClusterResponder(marker);
                    }

                    // get the selected cluster item to determine isSelected
                    OnSceneClusterItemIncident mSelectedIncidentClusterItem = getSelectedIncidentClusterItem();
                    // Non-null only if the incident renderer knows the marker stored just above.
                    if (mSelectedIncidentClusterItem != null) {
                        IncidentInfo incidentInfo = mSelectedIncidentClusterItem.getIncidentInfo();
                        if (incidentInfo != null) {
                            mSelectedIncidentInfo = incidentInfo;

                            // An empty creator name means it has not been fetched yet; the answer
                            // arrives in onUserInfoReceived. The participant count is requested on
                            // every tap and arrives in onIncidentParticipantsReceived.
                            if (incidentInfo.getCreatorName().isEmpty()) {
                                OnSceneActivityHelper.requestUserInfo(mApplicationContext, incidentInfo.getCreatorUniqueID());
                            }
                            OnSceneActivityHelper.requestNumParticipants(mApplicationContext, incidentInfo.getUniqueId());
                        }
                    }
                    // Incident snippet: this turns off follow and deselects the responder.
                    handleFollowBasedOnMarkerClick(marker);

                    // returning false ensures marker will be centered in the map view
                    return false;
                } else if (marker.getSnippet().equals(SNIPPET_NAME_GXP_MARKER)) {
                    // unselect the previous selected cluster
                    if (unselectClusterIncident(marker)) {
                    } else if (unselectClusterMarker(marker)) {
                    } else {
                        unselectClusterResponder(marker);
                    }

                    // Marker details go to the bottom sheet rather than an info window, which is
                    // why this branch returns true.
                    OnSceneClusterRendererMarker renderer = mFootprintMgr.getRendererMarker();
                    if (renderer != null) {
                        updateBottomSheetMarkerContent(renderer.getClusterItem(marker));
                    }

                    handleFollowBasedOnMarkerClick(marker);

                    // returning true ensures marker will not be center in the map view
                    return true;
                } else if (marker.getSnippet().equals(SNIPPET_NAME_LABEL)) {
                    // The stored touch event and offset go along with the click so the responder
                    // manager can work with the tap position.
                    Log.d(LOG_TAG, "cluster: onMarkerClick LABEL");
                    mResponderMarkerManager.handleLabelClicked(marker,
                            this.mLastMotionEvent, this.mMapOffset_Y);
                    return true;
                } else if (marker.getSnippet().equals(SNIPPET_NAME_FILE)) {
                    Log.d(LOG_TAG, "cluster: onMarkerClick FILE");
                    // The tag is the FilesInfo attached by addFileMarker.
                    FilesInfo filesInfo = (FilesInfo) marker.getTag();
                    if (filesInfo != null && fragment != null) {
                        OverviewOnClickListener overviewOnClickListener =
                                new OverviewOnClickListener(filesInfo,
                                        fragment.getActivity());
                        overviewOnClickListener.startOverviewActivity();
                    }
                    return true;
                } else {
                    // Any snippet not matched above is treated as a responder. Deselecting first
                    // keeps a single responder item selected.
                    Log.d(LOG_TAG, "cluster: onMarkerClick RESPONDER");
                    // unselect the previous selected cluster
                    if (unselectClusterIncident(marker)) {
                    } else if (unselectClusterMarker(marker)) {
                    } else {
                        unselectClusterResponder(marker);
                    }

                    // we know this is a clustered item and we need
                    // it to be selected
                    mResponderMarkerManager.deselectClusterItem();
                    // The follow handling is left to this call; the responder branch does not call
                    // handleFollowBasedOnMarkerClick.
                    mResponderMarkerManager.selectClusterItem(marker);
                    return true;
                }
            }
        }
    }

    /**
     * Returns true only if the incident renderer had a selected cluster that the newly tapped item
     * caused to be dropped. The item lookup searches all three renderers, so the tapped item may
     * belong to another layer.
     */
    private boolean unselectClusterIncident(Marker marker) {
        boolean bRet = false;

        OnSceneClusterItem item = getOnSceneClusterItem(marker);
        if (item != null) {
            OnSceneClusterRenderer renderer = mFootprintMgr.getRendererIncident();
            if (renderer != null) {
                // if we have a selected cluster unselect it
                if (renderer.unselectSelectedClusterGivenNewlySelectedItem(item)) {
                    // add and remove 1 dummy cluster item to instigate a
                    // cluster recalculation
                    mFootprintMgr.addAndRemoveDummyClusterItemIncident();
                    ClusterManager<OnSceneClusterItemIncident> clusterMgr = mFootprintMgr.getIncidentClusterManager();
                    if (clusterMgr != null) {
                        clusterMgr.cluster();
                    }

                    bRet = true;
                }
            }
        }

        return bRet;
    }

    /**
     * Same steps as unselectClusterIncident, applied to the marker renderer and marker cluster
     * manager.
     */
    private boolean unselectClusterMarker(Marker marker) {
        boolean bRet = false;

        OnSceneClusterItem item = getOnSceneClusterItem(marker);
        if (item != null) {
            OnSceneClusterRenderer renderer = mFootprintMgr.getRendererMarker();
            if (renderer != null) {
                // if we have a selected cluster unselect it
                if (renderer.unselectSelectedClusterGivenNewlySelectedItem(item)) {
                    // add and remove 1 dummy cluster item to instigate a
                    // cluster recalculation
                    mFootprintMgr.addAndRemoveDummyClusterItemMarker();
                    ClusterManager<OnSceneClusterItemMarker> clusterMgr = mFootprintMgr.getMarkerClusterManager();
                    if (clusterMgr != null) {
                        clusterMgr.cluster();
                    }

                    bRet = true;
                }
            }
        }

        return bRet;
    }

    /**
     * Same steps for the responder layer, reached through mResponderMarkerManager, so
     * initResponderManager must have set it.
     */
    private boolean unselectClusterResponder(Marker marker) {
        boolean bRet = false;

        OnSceneClusterItem item = getOnSceneClusterItem(marker);
        if (item != null) {
            OnSceneClusterRenderer renderer = mResponderMarkerManager.getResponderRenderer();
            if (renderer != null) {
                // if we have a selected cluster unselect it
                if (renderer.unselectSelectedClusterGivenNewlySelectedItem(item)) {
                    // add and remove 1 dummy cluster item to instigate a
                    // cluster recalculation
                    mResponderMarkerManager.addAndRemoveDummyClusterItem();
                    ClusterManager<OnSceneClusterItemResponder> clusterMgr = mResponderMarkerManager.getResponderClusterManager();
                    if (clusterMgr != null) {
                        clusterMgr.cluster();
                    }

                    bRet = true;
                }
            }
        }

        return bRet;
    }

    /**
     * Method to handle follow method based on marker clicks (tapping on empty space, incident, marker or responder)
     *
     * @param marker the clicked marker, or null
     */
    private void handleFollowBasedOnMarkerClick(Marker marker) {
        if (marker == null) {
            disableFollow();
            deselectResponder();
        } else if (marker.getSnippet() == null) {
            disableFollow();
            deselectResponder();
        } else if (marker.getSnippet().equals(SNIPPET_NAME_INCIDENT)) {
            disableFollow();
            deselectResponder();
        } else if (marker.getSnippet().equals(SNIPPET_NAME_GXP_MARKER)) {
            disableFollow();
            deselectResponder();
        } else if (!marker.getSnippet().equals(SNIPPET_NAME_LABEL)) {
            // Any snippet that is not one of the four names above is treated as a responder
            // marker.
            handleNewResponderSelected(marker);
        }
    }

    /**
     * Closes the marker create and measure sheets so only the marker info sheet stays open, then
     * fills it with the given item.
     */
    public void updateBottomSheetMarkerContent(OnSceneClusterItemMarker clusterItem) {
        VisualizationFragment fragment = VisualizationFragment.getInstance();
        if (fragment != null) {
            BottomSheetMarkerCreate markerCreate = fragment.getBottomSheetMarkerCreate();
            if (markerCreate != null) {
                markerCreate.close();
            }

            BottomSheetMeasureInfo bottomSheetMeasureInfo = fragment.getBottomSheetMeasureInfo();
            if (bottomSheetMeasureInfo != null) {
                bottomSheetMeasureInfo.close();
            }

            BottomSheetMarkerInfo markerInfo = fragment.getBottomSheetMarkerInfo();
            // The previous marker is unselected in the sheet before the new item's details are
            // shown.
            markerInfo.unselectMarker();
            markerInfo.setMarkerDisplayInfo(clusterItem);
        }
    }

    /**
     * Login results are not used by the marker manager.
     */
    @Override
    public void onLoginUserInfoReceived(UserInfo userInfo, boolean isSuccess, Exception error) {

    }

    /**
     * Callback when the user info is received for the incident creator
     *
     * @param userInfoResponse the data response;
     * @param isSuccess        whether or not the data is retrieved successfully
     * @param error            the error if the operation failed;
     */
    @Override
    public void onUserInfoReceived(UserInfo userInfoResponse, boolean isSuccess, Exception error) {
        Log.d(LOG_TAG, "onUserInfoReceived");
        if (userInfoResponse != null) {
            if (mCurrentlySelectedMarker != null) {
                // The creator name is written as "first last" only when the reply is for the
                // stored incident's creator. The info window is reopened either way.
                if (mSelectedIncidentInfo != null && userInfoResponse.getUserUUID().equals(mSelectedIncidentInfo.getCreatorUniqueID())) {
                    mSelectedIncidentInfo.setCreatorName(userInfoResponse.getFirstName() + " " + userInfoResponse.getLastName());
                }

                // refresh info window to show incident marker creator name
                mCurrentlySelectedMarker.showInfoWindow();
            } else {
                // incident was selected but the info window was closed before user info returned so
                // update incident model and leave selected
                if (mSelectedIncidentInfo != null) {
                    mSelectedIncidentInfo.setCreatorName(userInfoResponse.getFirstName() + " " + userInfoResponse.getLastName());
                }
            }
        }
    }

    @Override
    public void onIncidentParticipantsReceived(List<UserInfo> participants, boolean isSuccess, Exception error) {
        // An empty list leaves the previous participant count unchanged.
        if (participants.size() > 0) {
            // The window is reopened only while the last tapped marker is still an incident known
            // to the renderer. Otherwise only the model takes the count.
            if (getSelectedIncidentClusterItem() != null) {
                if (mSelectedIncidentInfo != null) {
                    mSelectedIncidentInfo.setNumParticpants(participants.size());
                    mCurrentlySelectedMarker.showInfoWindow();
                }
            } else {
                // incident was selected but the info window was closed before user info
                // returned so update incident model and leave selected
                if (mSelectedIncidentInfo != null) {
                    mSelectedIncidentInfo.setNumParticpants(participants.size());
                }
            }
        }
    }

    /**
     * Returning null keeps the map's default frame, so only getInfoContents supplies the inner
     * view.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        // Use default InfoWindow frame
        return null;
    }

    // Define the contents of the InfoWindow
    @Override
    public View getInfoContents(Marker marker) {
        // Markers without a snippet, such as cluster markers, get the default contents.
        if (marker != null && marker.getSnippet() != null) {
            if (marker.getSnippet().equals(SNIPPET_NAME_INCIDENT)) {
                mFootprintMgr.getMarkerClusterManager();
                // The item is looked up again on each call, so a showInfoWindow from the callbacks
                // shows the creator name and count written into IncidentInfo since the last call.
                OnSceneClusterRendererIncident renderer = mFootprintMgr.getRendererIncident();
                OnSceneClusterItemIncident item = renderer.getClusterItem(marker);
                IncidentInfo incidentInfo = item.getIncidentInfo();

                LayoutInflater layoutInflater = (LayoutInflater) mApplicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = layoutInflater.inflate(R.layout.fragment_incident_marker_info, null);

                TextView mTextUniqueId = view.findViewById(R.id.incident_identifier);
                mTextUniqueId.setText(incidentInfo.getName());
                TextView mTextDescription = view.findViewById(R.id.incident_description);
                mTextDescription.setText(incidentInfo.getDescription());
                TextView mTextTag = view.findViewById(R.id.incident_tag);
                mTextTag.setText(incidentInfo.getFormattedTag());
                TextView mTextNumResponders = view.findViewById(R.id.incident_num_responders_id);

                if (incidentInfo != null) {
                    mTextNumResponders.setText(Integer.toString(incidentInfo.getNumParticipants()));
                }

                TextView mTextDateTimeCreated = view.findViewById(R.id.incident_date_time_created);
                mTextDateTimeCreated.setText(incidentInfo.getFormattedDateTime());
                TextView mTextCreatedBy = view.findViewById(R.id.incident_created_by);
                // An empty creator name shows "by Unknown" until onUserInfoReceived fills it in
                // and reopens the window.
                if (!incidentInfo.getCreatorName().isEmpty()) {
                    mTextCreatedBy.setText("by " + incidentInfo.getCreatorName());
                } else {
                    mTextCreatedBy.setText("by Unknown");
                }
                return view;
            } else if (marker.getSnippet().equals(SNIPPET_NAME_LABEL)) {
                // Labels use the default contents.
                return null;
            } else if (marker.getSnippet().equals(SNIPPET_NAME_GXP_MARKER)) {
                // returning null uses the default info window contents
                return null;
            } else if (marker.getSnippet().equals(SNIPPET_NAME_DISTANCE_MEASUREMENT)
                    || marker.getSnippet().equals(SNIPPET_NAME_AREA_PERIM_MEASUREMENT)) {
                // showing info window for distance measurements
                LinearLayout layout = new LinearLayout(mApplicationContext);
                // Measurement markers show only their title, bold black on white.
                layout.setOrientation(LinearLayout.VERTICAL);

                TextView textView = new TextView(mApplicationContext);
                textView.setTextColor(Color.BLACK);
                textView.setBackgroundColor(Color.WHITE);
                textView.setTypeface(null, Typeface.BOLD);
                textView.setText(marker.getTitle());
                layout.addView(textView);

                return layout;
            } else {
                // Custom info window to show marker text
                LinearLayout info = new LinearLayout(mApplicationContext);
                // For responders and other markers, the bold black title is shown above the grey
                // snippet text.
                info.setOrientation(LinearLayout.VERTICAL);
                info.setScrollBarSize(30);

                TextView title = new TextView(mApplicationContext);
                title.setTextColor(Color.BLACK);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle());

                TextView snippet = new TextView(mApplicationContext);
                snippet.setTextColor(Color.GRAY);
                snippet.setText(marker.getSnippet());

                info.addView(title);
                info.addView(snippet);

                return info;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns null unless the last tapped marker is an incident that the incident renderer still
     * knows.
     */
    private OnSceneClusterItemIncident getSelectedIncidentClusterItem() {
        OnSceneClusterItemIncident selectedItem = null;

        if (mCurrentlySelectedMarker != null
                && mCurrentlySelectedMarker.getSnippet().equals(SNIPPET_NAME_INCIDENT) && mFootprintMgr != null) {
            OnSceneClusterRendererIncident renderer = mFootprintMgr.getRendererIncident();
            if (renderer != null) {
                selectedItem = renderer.getClusterItem(mCurrentlySelectedMarker);
            }
        }

        return selectedItem;
    }

    /**
     * Same lookup as getSelectedIncidentClusterItem, for a GXP marker and the marker renderer.
     */
    private OnSceneClusterItemMarker getSelectedMarkerClusterItem() {
        OnSceneClusterItemMarker selectedItem = null;

        if (mCurrentlySelectedMarker != null
                && mCurrentlySelectedMarker.getSnippet().equals(SNIPPET_NAME_GXP_MARKER)
                && mFootprintMgr != null) {
            OnSceneClusterRendererMarker renderer = mFootprintMgr.getRendererMarker();
            if (renderer != null) {
                selectedItem = renderer.getClusterItem(mCurrentlySelectedMarker);
            }
        }

        return selectedItem;
    }

    /**
     * Tries the incident, marker and responder renderers in turn and stops at the first cluster
     * found. A null renderer ends the search without trying the later ones.
     */
    private Cluster<OnSceneClusterItem> getCluster(Marker marker) {
        Cluster<OnSceneClusterItem> cluster = null;

        if (marker != null) {
            OnSceneClusterRenderer renderer = mFootprintMgr.getRendererIncident();
            if (renderer != null) {
                cluster = renderer.getCluster(marker);
                if (cluster == null) {
                    renderer = mFootprintMgr.getRendererMarker();
                    if (renderer != null) {
                        cluster = renderer.getCluster(marker);
                        if (cluster == null) {
                            renderer = mResponderMarkerManager.getResponderRenderer();
                            if (renderer != null) {
                                cluster = renderer.getCluster(marker);
                            }
                        }
                    }
                }
            }
        }

        return cluster;
    }

    /**
     * Same order as getCluster, but looks up the single cluster item behind the marker. The cast
     * unifies the item types the three renderers return.
     */
    private OnSceneClusterItem getOnSceneClusterItem(Marker marker) {
        OnSceneClusterItem item = null;

        if (marker != null) {
            OnSceneClusterRenderer renderer = mFootprintMgr.getRendererIncident();
            if (renderer != null) {
                item = (OnSceneClusterItem) renderer.getClusterItem(marker);
                if (item == null) {
                    renderer = mFootprintMgr.getRendererMarker();
                    if (renderer != null) {
                        item = (OnSceneClusterItem) renderer.getClusterItem(marker);
                        if (item == null) {
                            renderer = mResponderMarkerManager.getResponderRenderer();
                            if (renderer != null) {
                                item = (OnSceneClusterItem) renderer.getClusterItem(marker);
                            }
                        }
                    }
                }
            }
        }

        return item;
    }

    /**
     * Follow mode is only switched off when it is currently on.
     */
    private void disableFollow() {
        VisualizationFragment fragment = VisualizationFragment.getInstance();
        if (fragment != null && fragment.isFollowEnabled() ) {
            fragment.setFollowMode(false);
        }
    }

    /**
     * Goes through the fragment's map handler and does nothing when there is no fragment or
     * handler.
     */
    private void deselectResponder() {
        VisualizationFragment fragment = VisualizationFragment.getInstance();
        if (fragment != null) {
            OnSceneMapHandler mapHandler = fragment.getOnSceneMapHandler();
            if (mapHandler != null) {
                mapHandler.deselectResponder();
            }
        }
    }

    /**
     * Passes the marker to the map handler, which selects the new responder; nothing happens
     * without a fragment or handler.
     */
    private void handleNewResponderSelected(Marker marker) {
        if (marker != null) {
            VisualizationFragment fragment = VisualizationFragment.getInstance();
            if (fragment != null) {
                OnSceneMapHandler mapHandler = fragment.getOnSceneMapHandler();
                if (mapHandler != null) {
                    mapHandler.handleNewResponderSelected(marker);
                }
            }
        }
    }

    /**
     * Builds an incident item marked selected, with a red polygon at alpha 77 of 255 (about 30%
     * opaque), and hands it to the incident cluster manager's updateItem. Unlike the tap path, it
     * always requests both the creator info and the participant count.
     */
    public void showIncidentMarker(IncidentInfo incidentInfo, LatLng latLng) {
        PolygonOptions polyOptions = IncidentInfo.createPolygonOptions(incidentInfo, Color.argb(77, 255, 0, 0));
        mCurrentlySelectedIncidentClusterItem = new OnSceneClusterItemIncident(
                latLng, SNIPPET_NAME_INCIDENT,
                SNIPPET_NAME_INCIDENT,
                incidentInfo.getUniqueId(), R.drawable.ic_warning_black_24dp, true, incidentInfo, polyOptions);

        boolean bRet = mFootprintMgr.getIncidentClusterManager().updateItem(mCurrentlySelectedIncidentClusterItem);
        mFootprintMgr.getIncidentClusterManager().getAlgorithm();
        // Logs only when the cluster manager reports that the item was updated.
        if (bRet) {
            Log.d(LOG_TAG, "updated selected incident");
        }

        mSelectedIncidentInfo = incidentInfo;
        OnSceneActivityHelper.requestUserInfo(mApplicationContext, incidentInfo.getCreatorUniqueID());
        OnSceneActivityHelper.requestNumParticipants(mApplicationContext, incidentInfo.getUniqueId());
    }

    /**
     * Does nothing unless showIncidentMarker ran. The item is kept, so a later call unselects it
     * again.
     */
    public void unselectIncident() {
        if (mCurrentlySelectedIncidentClusterItem != null) {
            mCurrentlySelectedIncidentClusterItem.setSelected(false);
            mFootprintMgr.getIncidentClusterManager().updateItem(mCurrentlySelectedIncidentClusterItem);
            mSelectedIncidentInfo = null;
        }
    }

    /**
     * Compares the current zoom with the maximum by exact float equality.
     */
    private boolean isMapAtMaxZoom() {
        if (mMap != null) {
            CameraPosition positionBeforeZoomIn = mMap.getCameraPosition();
            return positionBeforeZoomIn.zoom == mMap.getMaxZoomLevel();
        }
        return false;
    }

    /**
     * Zooms to the cluster's center at the level found by getZoomIndexOfNextClusterOrItem.
     * Example: at zoom 14, if the cluster still has the same position and size at 14 and 15 but
     * not at 16, the camera animates to 16.
     */
    private void handleClusterClick(Cluster<? extends OnSceneClusterItem> cluster, ClusterManager<? extends OnSceneClusterItem> clusterMgr) {
        CameraPosition positionBeforeZoomIn = mMap.getCameraPosition();

        LatLng position = cluster.getPosition();
        float zoomIndex = positionBeforeZoomIn.zoom;
        zoomIndex = getZoomIndexOfNextClusterOrItem(cluster, clusterMgr.getAlgorithm());

        CameraPosition clusterPosition = new CameraPosition.Builder()
                .target(new LatLng(position.latitude, position.longitude))
                .zoom(zoomIndex)
                .build();

        // No animation when the search ends at the current zoom, for example when the map is
        // already at maximum zoom.
        if (zoomIndex != positionBeforeZoomIn.zoom) {
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(clusterPosition));
        }

        // see if we are at Max Zoom and, if we are, select the current Cluster
        if (zoomIndex == mMap.getMaxZoomLevel()) {
            if (cluster != null && clusterMgr != null) {
                OnSceneClusterRenderer renderer = (OnSceneClusterRenderer) clusterMgr.getRenderer();
                if (renderer != null) {
                    renderer.setSelectedCluster(cluster);
                    forceMapToRecluster();
                }
            }
        }
    }

    /**
     * With a footprint manager present, both of its renderers must be non-null. The responder
     * clusters are cleared through the responder manager when it exists.
     */
    public void clearSelectedCluster() {
        // clear the selected cluster which causes all previous selected cluster items
        // to be deselected except the newly selected cluster item
        if (mFootprintMgr != null) {
            mFootprintMgr.getRendererIncident().setSelectedCluster(null);
            mFootprintMgr.getRendererMarker().setSelectedCluster(null);
        }
        if (mResponderMarkerManager != null) {
            mResponderMarkerManager.clearSelectedCluster();
        }
    }

    /**
     * Applies the dummy add-and-remove and cluster() to all three cluster managers, covering
     * whichever one holds the selection.
     */
    public void forceMapToRecluster() {
        if (mFootprintMgr != null) {
            mFootprintMgr.addAndRemoveDummyClusterItemMarker();
            mFootprintMgr.getMarkerClusterManager().cluster();
            mFootprintMgr.addAndRemoveDummyClusterItemIncident();
            mFootprintMgr.getIncidentClusterManager().cluster();
        }
        if (mResponderMarkerManager != null) {
            mResponderMarkerManager.addAndRemoveDummyClusterItem();
            mResponderMarkerManager.getResponderClusterManager().cluster();
        }
    }

    /**
     * Steps up one zoom level at a time from the current zoom and asks the algorithm for the
     * clusters at each level. It stops at the first level where no cluster has the tapped
     * cluster's position and size. A level that returns no clusters counts as unchanged.
     */
    private float getZoomIndexOfNextClusterOrItem(Cluster<? extends OnSceneClusterItem> cluster, Algorithm<? extends OnSceneClusterItem> alg) {
        boolean bRet = true;

        CameraPosition positionBeforeZoomIn = mMap.getCameraPosition();
        float zoomIndex = positionBeforeZoomIn.zoom;
        float maxZoom = mMap.getMaxZoomLevel();

        // The bound maxZoom + 1 allows a last pass at exactly maxZoom. Example with max 21,
        // starting at 19.5: it checks 19.5, then 20.5, then 21.5 is clamped to 21. If nothing
        // changes, 22 ends the loop and the result is clamped to 21.
        while (zoomIndex < maxZoom + 1) {
            if (zoomIndex > maxZoom) {
                zoomIndex = maxZoom;
            }

            Set<? extends Cluster<? extends OnSceneClusterItem>> clusters = alg.getClusters(
                    zoomIndex);
            Iterator<? extends Cluster<? extends OnSceneClusterItem>> clusterIter = clusters.iterator();
            if (clusters.size() != 0) {
                bRet = false;
                while (clusterIter.hasNext()) {
                    Cluster<? extends OnSceneClusterItem> clusterCur = clusterIter.next();
                    LatLng curPos = clusterCur.getPosition();
                    int cnt = clusterCur.getSize();
                    // A cluster counts as the same one only if both its center and its item count
                    // match.
                    if (curPos.equals(cluster.getPosition()) && cnt == cluster.getSize()) {
                        bRet = true;
                        break;
                    }
                }
                // bRet is false here only if a non-empty level had no matching cluster. The loop
                // stops before the increment, so that level is returned.
                if (!bRet)
                    break;
            }

            zoomIndex++;
        }

        // Clamps the 22 of the example above, or any overshoot, back to the maximum zoom.
        if (zoomIndex > maxZoom) {
            zoomIndex = maxZoom;
        }


        return zoomIndex;
    }

    /**
     * Keeps the previous manager when the fragment or its map handler is missing.
     */
    private void initResponderManager() {
        VisualizationFragment fragment = VisualizationFragment.getInstance();
        if (fragment != null) {
            OnSceneMapHandler mapHandler = fragment.getOnSceneMapHandler();
            if (mapHandler != null) {
                mResponderMarkerManager = mapHandler.getMarkerManager();
            }
        }
    }


    /**
     * Saves the touch-down event and the map's vertical offset
     *
     * @param motionEvent the touch-down event
     * @param coordinates map offset after resize
     */
    public void saveTouchDownEvent(MotionEvent motionEvent, int[] coordinates) {
        // Only the touch-down event is kept, and the vertical offset is read from index 1, so the
        // array needs at least two entries.
        mLastMotionEvent = motionEvent;
        mMapOffset_Y = coordinates[1];
    }


    /**
     * Removes only the marker most recently added by addFileMarker.
     */
    public void removeFileMarker() {
        if (mFileMarker != null) {
            mFileMarker.remove();
        }
    }

    /**
     * Chooses the icon by substring of the file format. For example, "video/mp4" gives the video
     * icon, "text/plain" or "application/pdf" the document icon, and "image/png" the default image
     * icon. Nothing is added when the FilesInfo or its center point is null.
     */
    public void addFileMarker(FilesInfo filesInfo) {
        if (filesInfo != null) {
            int icon;
            icon = R.drawable.image_marker;
            if (filesInfo.getFileFormat().contains("video")) {
                icon = R.drawable.video_marker;
            } else if (filesInfo.getFileFormat().contains("application")
                    || filesInfo.getFileFormat().contains("text")) {
                icon = R.drawable.document_marker;
            }

            LatLng centerPointLatLng = filesInfo.getCenterPointLatLng();
            if (centerPointLatLng != null) {
                // Setup marker options for rendering
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(centerPointLatLng)
                        .icon(BitmapDescriptorFactory.fromResource(icon))
                        .title(SNIPPET_NAME_FILE)
                        .snippet(SNIPPET_NAME_FILE)
                        .zIndex(0.8f);
                // The snippet set to SNIPPET_NAME_FILE routes taps on this marker to the file
                // branch of onMarkerClick, which reads the tag.
                mFileMarker = mMap.addMarker(markerOptions);
                mFileMarker.setTag(filesInfo);

                // Zoom to the marker
                float zoomIndex = mMap.getMaxZoomLevel();

                CameraPosition markerPosition = new CameraPosition.Builder()
                        .target(new LatLng(centerPointLatLng.latitude, centerPointLatLng.longitude))
                        .zoom(zoomIndex)
                        .build();

                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(markerPosition));
                TileOverlayManager tileOverlayManager = TileOverlayManager.getInstance(mApplicationContext);
                // The tile overlay manager gets the target position right away, before the
                // animation has finished.
                tileOverlayManager.setCameraPosition(markerPosition);
            }
        }
    }

}
