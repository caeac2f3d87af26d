package com.valnera.gxp.mobile.onscene.view.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;
import com.valnera.gxp.mobile.coreui.model.location.CurrentLocation;
import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.MarkerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.MarkerDeleteException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.AbstractGXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerUserEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskMarkerDelete;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.HTTPSHelper;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.activity.OnSceneDialogManager;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.localfiles.MarkerDeletionRequester;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.IncidentMetadataAccessor;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.MarkerMetadataPersister;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.UsersMetadataPersister;
import com.valnera.gxp.mobile.onscene.view.fragment.VisualizationFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.net.SocketException;
import java.util.List;
import java.util.Set;

/**
 * BottomSheet that slides up to show more information about the selected marker on the map.
 */
public class BottomSheetMarkerInfo extends AbstractGXPXplorerListener implements View.OnClickListener,
        GXPXplorerUserEventListener, MarkerDeletionRequester, OnCompleteListener<Location>
{
    /** View that contains the marker info details. */
    private View mBottomSheet;

    /** Behaviour state of the bottomsheet. */
    private BottomSheetBehavior mBottomSheetBehavior;

    /** Activity hosting the bottom sheet. */
    private Activity mParentActivity;

    /** Details of the marker. */
    private MarkerInfo mMarkerInfo;

    /** Name of the marker. */
    private TextView mMarkerName;

    /** Description of the marker. */
    private TextView mMarkerDescription;

    /** Date and time when marker was created and who created it. */
    private TextView mMarkerDateTimeCreated;

    /** Name of the incident the marker is tagged to. */
    private TextView mMarkerIncident;

    /** Icon of the marker. */
    private ImageView mMarkerIconImageView;

    /** Icon shown next to the incident name. */
    private ImageView mMarkerIncidentIcon;

    /** Opens Google Maps directions to the marker. */
    private Button mDirectionsButton;

    /** Delete the marker info. */
    private ImageButton mDeleteMarkerButton;

    /** Button that centers the user to the map. */
    private FloatingActionButton mCenterMeButton;

    /** Button that opens more map tools. */
    private FloatingActionButton mMoreButton;

    /** Cluster item of the marker selected. */
    private OnSceneClusterItemMarker mClusterItem;

    /** Dialog manager to display dialogs. */
    private OnSceneDialogManager mDialogManager;

    /**
     * BottomSheet Callback handler.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback
            = new BottomSheetBehavior.BottomSheetCallback() {
        // Hidden and collapsed both count as closing, so either restores the normal map icon; only
        // the expanded state highlights the marker.
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            int state = mBottomSheetBehavior.getState();

            if ((newState == BottomSheetBehavior.STATE_HIDDEN)
                    || (newState == BottomSheetBehavior.STATE_COLLAPSED)) {
                unselectMarker(mClusterItem);
            }
            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                selectMarker(mClusterItem);
            }
        }


        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            int state = mBottomSheetBehavior.getState();
            Log.d("BottomSheetMarkerInfo", "State is " + state);
            Log.d("BottomSheetMarkerInfo", "slide offset is " + slideOffset);
            // The two floating buttons move by slideOffset times standard_20 in pixels. For
            // example, an offset of 0.5 with a 40 px dimension moves them up 20 px. Below the
            // collapsed position the offset is negative, so they move down. A duration of 0 keeps
            // them in step with the drag.
            mCenterMeButton.animate()
                    .translationY(-slideOffset * mParentActivity.getResources()
                            .getDimension(R.dimen.standard_20))
                    .setDuration(0)
                    .start();
            mMoreButton.animate()
                    .translationY(-slideOffset * mParentActivity.getResources()
                            .getDimension(R.dimen.standard_20))
                    .setDuration(0)
                    .start();


        }
    };

    /**
     * Constructor for this view. Setup the views that are required.
     */
    public BottomSheetMarkerInfo(View parent, Activity parentActivity) {

        mParentActivity = parentActivity;
        mBottomSheet = parent.findViewById(R.id.marker_bottom_sheet_info);

        // The sheet starts hidden until a marker is chosen; hideable keeps STATE_HIDDEN reachable
        // for close() and the deleted-marker check.
        mBottomSheetBehavior = BottomSheetBehavior.from(mBottomSheet);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        mBottomSheetBehavior.setHideable(true);

        // This callback keeps the map icon highlight in line with the sheet state, so it must be
        // registered before the sheet is first expanded.
        mBottomSheetBehavior.setBottomSheetCallback(mBottomSheetBehaviorCallback);


        mMarkerName = (TextView) parent.findViewById(R.id.marker_name);
        mMarkerDescription = (TextView) parent.findViewById(R.id.marker_description);
        mMarkerDateTimeCreated = (TextView) parent.findViewById(R.id.dateTimeCreated);
        mMarkerIncident = (TextView) parent.findViewById(R.id.marker_incident_title);

        mMarkerIconImageView = (ImageView) parent.findViewById(R.id.marker_type_icon);
        mMarkerIncidentIcon = (ImageView) parent.findViewById(R.id.marker_incident_icon);

        mDirectionsButton = (Button) parent.findViewById(R.id.directions_btn);
        mDirectionsButton.setOnClickListener(this);

        mDeleteMarkerButton = (ImageButton) parent.findViewById(R.id.delete_marker_btn);
        mDeleteMarkerButton.setOnClickListener(this);

        mCenterMeButton = (FloatingActionButton) parent.findViewById(R.id.center_me_button);
        mMoreButton = (FloatingActionButton) parent.findViewById(R.id.map_tools_button);

    }

    /**
     * Set the marker details to be displayed.
     */
    public void setMarkerDisplayInfo(OnSceneClusterItemMarker clusterItem) {

        // The cluster item is kept so the state callback can later highlight or restore this
        // marker's map icon.
        mClusterItem = clusterItem;

        mMarkerInfo = clusterItem.getMarkerInfo();

        //change the anchor points.
        CoordinatorLayout.LayoutParams layoutParams =
                (CoordinatorLayout.LayoutParams) mCenterMeButton.getLayoutParams();
        // Anchoring both floating buttons to the sheet makes them sit above it instead of being
        // covered. This is redone for every marker shown.
        layoutParams.setAnchorId(R.id.marker_bottom_sheet_info);
        mCenterMeButton.setLayoutParams(layoutParams);

        CoordinatorLayout.LayoutParams layoutParamsMoreBtn =
                (CoordinatorLayout.LayoutParams) mMoreButton.getLayoutParams();
        layoutParamsMoreBtn.setAnchorId(R.id.marker_bottom_sheet_info);
        mMoreButton.setLayoutParams(layoutParamsMoreBtn);

        // With null marker info, the cluster item is still stored, but the views keep their
        // previous content and the sheet is not expanded.
        if (mMarkerInfo != null) {

            //get the creators name if possible.
            String creatorName = "";
            UsersMetadataPersister users =
                    UsersMetadataPersister.getInstance(mParentActivity.getApplicationContext());
            if (users != null) {
                UserInfo creator = users.getUserInfo(mMarkerInfo.getCreatorUUID());
                if (creator != null) {
                    creatorName = creator.getFirstName() + " " + creator.getLastName();
                }
            }


            // An empty name means the creator is not stored locally. The created line is then left
            // as it is and filled in by onUserInfoReceived when the requested user info arrives.
            if (!creatorName.isEmpty()) {
                mMarkerDateTimeCreated.setText("Created " + mMarkerInfo.getFormattedDateTime()
                        + " by " + creatorName);
            } else {
                //Try to download the users name.
                OnSceneActivityHelper.requestUserInfo(mParentActivity, mMarkerInfo.getCreatorUUID());
            }

            // The button is reset to enabled and light blue every time, because an earlier offline
            // check may have greyed and disabled it for a previous marker.
            mDeleteMarkerButton.setImageResource(R.drawable.ic_delete_black_36dp);
            mDeleteMarkerButton.getDrawable().setColorFilter(
                    mParentActivity.getResources().getColor(R.color.lightBlue),
                    PorterDuff.Mode.SRC_ATOP);
            mDeleteMarkerButton.setEnabled(true);


            CoreUiUserPreferences userPreferences = CoreUiUserPreferences
                    .getInstance(mParentActivity.getApplicationContext());
            if (userPreferences != null) {
                // Only the creator may delete. INVISIBLE keeps the button's space, so the layout
                // does not shift between markers. If preferences are unavailable, the visibility
                // set for the previous marker stays.
                if (userPreferences.getGxpOnSceneUserId()
                        .compareTo(mMarkerInfo.getCreatorUUID()) != 0) {
                    //make delete button invisible if the user did not create the marker
                    mDeleteMarkerButton.setVisibility(View.INVISIBLE);
                } else {
                    mDeleteMarkerButton.setVisibility(View.VISIBLE);

                }
            }


            //check internet connectivity
            try {
                // This throws SocketException when there is no connectivity; the button is then
                // greyed and disabled, because deletion needs the server.
                HTTPSHelper.validateInternetConnectivity(mParentActivity.getApplicationContext());

            } catch (SocketException e) {
                mDeleteMarkerButton.setImageResource(R.drawable.ic_delete_black_36dp);
                mDeleteMarkerButton.getDrawable().setColorFilter(
                        mParentActivity.getResources().getColor(R.color.gray),
                        PorterDuff.Mode.SRC_ATOP);
                mDeleteMarkerButton.setEnabled(false);
            }

            Bitmap src = BitmapFactory.decodeResource(mParentActivity.getResources(),
                    mMarkerInfo.getMarkerIconId());

            // create a mutable mapMarker bitmap to work with
            Bitmap bitmap = src.copy(src.getConfig(), true);

            Canvas canvas = new Canvas(bitmap);
            Paint color = new Paint();

            canvas.drawBitmap(bitmap, 0, 0, color);

            canvas.drawColor(mParentActivity.getResources().getColor(R.color.yellow),
                    PorterDuff.Mode.SRC_ATOP);

            mMarkerName.setText(mMarkerInfo.getName());

            // A null or empty description uses GONE so that no blank line is left in the sheet.
            if ((mMarkerInfo.getDescription() != null
                    && !mMarkerInfo.getDescription().isEmpty())) {
                mMarkerDescription.setVisibility(View.VISIBLE);
                mMarkerDescription.setText(mMarkerInfo.getDescription());
            } else {
                mMarkerDescription.setVisibility(View.GONE);
            }

            // The sheet shows the plain, untinted icon; only the map marker gets the yellow
            // highlight.
            Bitmap markerIcon = BitmapFactory.decodeResource(mParentActivity.getResources(),
                    mMarkerInfo.getMarkerIconId());
            mMarkerIconImageView.setImageBitmap(markerIcon);

            //check incident.
            String incidentId = mMarkerInfo.getIncidentId();
            // The incident row is shown only when the id is non-empty and the incident exists in
            // the local database; otherwise both the icon and the title are removed.
            if ((incidentId != null) && (!incidentId.isEmpty())) {
                //look up the incident by its id
                IncidentInfo incidentInfo = IncidentMetadataAccessor.getIncident(mParentActivity
                                .getApplicationContext().getContentResolver(), incidentId
                );
                if (incidentInfo != null) {
                    mMarkerIncidentIcon.setVisibility(View.VISIBLE);
                    mMarkerIncident.setVisibility(View.VISIBLE);
                    mMarkerIncident.setText(incidentInfo.getName());
                } else {
                    mMarkerIncidentIcon.setVisibility(View.GONE);
                    mMarkerIncident.setVisibility(View.GONE);
                }

            } else {
                mMarkerIncidentIcon.setVisibility(View.GONE);
                mMarkerIncident.setVisibility(View.GONE);
            }

            // Expanding fires the state callback, which highlights the marker. If the sheet is
            // already expanded, no state change happens, so the callback does not run again for
            // the new item.
            if (mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                //make the bottomsheet expand.
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }

        }
    }


    /**
     * Handles the button click of the directions and delete buttons.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.directions_btn) {
            if (mMarkerInfo != null) {
                //try to get the users location.
                CurrentLocation currentLocation = CurrentLocation.getInstance(mParentActivity
                        .getApplicationContext());

                // The location lookup is asynchronous; onComplete opens the directions once it
                // finishes. Without a location source or task, directions go straight to the
                // marker with no origin.
                Task<Location> lastLocationTask = null;

                if (currentLocation != null) {
                    lastLocationTask = currentLocation.getLocation();
                }

                if (lastLocationTask != null) {
                    lastLocationTask.addOnCompleteListener(mParentActivity, this);
                } else {
                    //just forward to marker lat and lng.
                    Location markerLocation = mMarkerInfo.getLocationPoint();

                    // This is a Maps URL with api=1. The destination is "lat,lng", for example
                    // destination=51.5,-0.12; with no origin, Maps picks the starting point
                    // itself.
                    Uri gmmIntentUri = Uri.parse(
                            "https://www.google.com/maps/dir/?api=1&destination=" + markerLocation
                                    .getLatitude() + "," + markerLocation.getLongitude()
                                    + "&travelmode=driving");
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // setPackage limits the intent to the Google Maps app instead of offering a
                    // chooser.
                    mapIntent.setPackage("com.google.android.apps.maps");
                    mParentActivity.startActivity(mapIntent);
                }

            }
        } else if (view.getId() == R.id.delete_marker_btn) {
            onDeleteMarker();
        }
    }

    @Override
    public void onUserInfoReceived(UserInfo userInfo, boolean isLoginUser, Exception exception) {
        // On error the creator is shown as Unknown. A null userInfo without an exception leaves
        // the line unchanged.
        if (mMarkerInfo != null) {
            if (exception != null) {
                mMarkerDateTimeCreated.setText("Created " + mMarkerInfo.getFormattedDateTime()
                        + " by " + "Unknown");
            } else if ((userInfo != null) && (mMarkerInfo != null)) {
                mMarkerDateTimeCreated.setText("Created " + mMarkerInfo.getFormattedDateTime()
                        + " by " + userInfo.getFirstName() + " " + userInfo.getLastName());
            }
        }
    }

    @Override
    public void onLoginUserInfoReceived(UserInfo loginUserInfo, boolean status,
                                        Exception exceptionMessage) {
        //Interface method needs to be overridden. but not used.
    }

    @Override
    public void onIncidentParticipantsReceived(List<UserInfo> participantsInfo, boolean status,
                                               Exception exceptionMessage) {
        //Interface method needs to be overridden. but not used.
    }

    /**
     * Called from the activity handling map onTouchEvent.
     */
    public void handleTouchDownEvent(MotionEvent ev, LatLng touchPoint) {
        Log.d("BottomSheetMarkerInfo", "Event action is " + ev.getAction());

        // Only an expanded sheet reacts. Raw screen coordinates are compared with global visible
        // rectangles, so both use screen space. Taps on the sheet or either floating button are
        // ignored, so those buttons stay usable.
        int state = mBottomSheetBehavior.getState();
        if (state == BottomSheetBehavior.STATE_EXPANDED) {
            Rect outRect = new Rect();
            mBottomSheet.getGlobalVisibleRect(outRect);
            Rect moreBtnRect = new Rect();
            mMoreButton.getGlobalVisibleRect(moreBtnRect);
            Rect centerMeBtnRect = new Rect();
            mCenterMeButton.getGlobalVisibleRect(centerMeBtnRect);

            // if tap is outside bottomsheet and tools like more buttons collapse it.
            if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY()) && !moreBtnRect
                    .contains((int) ev.getRawX(), (int) ev.getRawY()) && !centerMeBtnRect
                    .contains((int) ev.getRawX(), (int) ev.getRawY())) {
                // Collapsing fires the state callback, which restores the marker's normal icon.
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }
    }

    /**
     * Returns whether the bottomsheet is expanded or not.
     *
     * @return true if expanded
     */
    public boolean isExpanded() {
        int state = mBottomSheetBehavior.getState();
        return (state == BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Restores the normal icon of the marker on the map.
     *
     * @param clusterItemToUnselect clusteritem of the marker.
     */
    private void unselectMarker(OnSceneClusterItemMarker clusterItemToUnselect) {
        if ((clusterItemToUnselect != null)
                && (clusterItemToUnselect.getMarkerInfo() != null)) {
            MarkerInfo markerInfoToUnselect = clusterItemToUnselect.getMarkerInfo();

            // The icon is decoded fresh from the resource, which undoes the yellow tint applied by
            // selectMarker.
            Bitmap src = BitmapFactory.decodeResource(mParentActivity.getResources(),
                    markerInfoToUnselect.getMarkerIconId());

            Marker mapMarker = getMarkerFromClusterItem(clusterItemToUnselect);

            if (mapMarker != null) {
                mapMarker.setIcon(BitmapDescriptorFactory.fromBitmap(src));
            }
        }
    }

    /**
     * Highlights the marker on the map with a yellow icon.
     *
     * @param clusterItemToSelect cluster item.
     */
    private void selectMarker(OnSceneClusterItemMarker clusterItemToSelect) {
        if (mMarkerInfo != null) {
            // The icon comes from mMarkerInfo but the map marker from the argument, so callers
            // must pass the item that matches mMarkerInfo, as the state callback does with
            // mClusterItem.
            Bitmap src = BitmapFactory.decodeResource(mParentActivity.getResources(),
                    mMarkerInfo.getMarkerIconId());

            // create a mutable mapMarker bitmap to work with
            Bitmap bitmap = src.copy(src.getConfig(), true);

            Canvas canvas = new Canvas(bitmap);
            Paint color = new Paint();

            canvas.drawBitmap(bitmap, 0, 0, color);

            // SRC_ATOP colours only the pixels that are already opaque, so the icon keeps its
            // shape and only turns yellow.
            canvas.drawColor(mParentActivity.getResources().getColor(R.color.yellow),
                    PorterDuff.Mode.SRC_ATOP);

            Marker mapMarker = getMarkerFromClusterItem(clusterItemToSelect);

            if (mapMarker != null) {
                mapMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
            }

        }
    }

    /**
     * A null at any step of the lookup chain gives null, and callers then skip the icon change
     * instead of failing.
     */
    private Marker getMarkerFromClusterItem(OnSceneClusterItemMarker clusterItemToGetMarker) {
        Marker mapMarker = null;
        if (clusterItemToGetMarker != null) {
            VisualizationFragment visualizationFragment = VisualizationFragment.getInstance();
            if (visualizationFragment != null) {
                OnSceneMapHandler mapHandler = visualizationFragment.getOnSceneMapHandler();
                if (mapHandler != null) {
                    FootprintManager footprintManager = mapHandler.getFootprintManager();
                    if (footprintManager != null) {
                        OnSceneClusterRendererMarker rendererMarker = footprintManager
                                .getRendererMarker();
                        if (rendererMarker != null) {
                            mapMarker = rendererMarker.getMarker(clusterItemToGetMarker);
                        }
                    }
                }
            }
        }

        return mapMarker;
    }

    /**
     * Called from onclick to delete the markers.
     */
    private void onDeleteMarker() {
        confirmMarkerDeletionRequest(mMarkerInfo);
    }

    /**
     * Show a snackbar at the bottom.
     */
    private void showSnackBarMessage(String message, int color) {
        Snackbar snackbar = Snackbar
                .make(mBottomSheet, message, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(color);
        // The minimum height is in pixels, not dp.
        sbView.setMinimumHeight(100);
        snackbar.show();

    }

    /**
     * Checks if the marker whose details is viewed is deleted and the BottomSheet should be hidden.
     */
    public void checkIfViewingMarkerDeletedFromServer(Marker clusteredMarker) {
        // Only an open sheet is checked. The marker tag must be a MarkerInfo or null, because the
        // cast throws for any other type. Matching is by marker id, not by object.
        if (mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            MarkerInfo clusterMarkerInfo = (MarkerInfo) clusteredMarker.getTag();
            if ((clusterMarkerInfo != null) && (mMarkerInfo != null)) {
                if (clusterMarkerInfo.getMarkerId().compareTo(mMarkerInfo.getMarkerId()) == 0) {
                    //Same marker. So close the bottomSheet.
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        }
    }

    /**
     * Unselect the current marker in the map.
     */
    public void unselectMarker() {
        unselectMarker(mClusterItem);
    }

    /**
     * Close the bottom sheet.
     */
    public void close() {
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * When the marker delete button is clicked, shows dialog to delete selected marker.
     *
     * @param markerInfoToDelete Current marker that is selected.
     */
    @Override
    public void confirmMarkerDeletionRequest(MarkerInfo markerInfoToDelete) {
        // The dialog manager is created on first use and reused afterwards.
        if (mDialogManager == null) {
            mDialogManager = new OnSceneDialogManager(mParentActivity);
        }
        mDialogManager.showDialogToConfirmDeleteMarker(this, markerInfoToDelete);
    }

    /**
     * When the user confirms that the marker should be deleted, this deletes the marker
     * and updates the local database.
     *
     * @param markerInfoToDelete Current marker that is selected.
     */
    @Override
    public void deleteMarker(MarkerInfo markerInfoToDelete) {
        // A null marker is ignored. The token and connection info are read at the moment of
        // deletion.
        if (markerInfoToDelete != null) {

            TokenManager tokenManager =
                    TokenManager.getInstance(mParentActivity.getApplicationContext());

            GXPXplorerTaskMarkerDelete deleteMarkerTask = new GXPXplorerTaskMarkerDelete(
                    tokenManager.getToken(),
                    markerInfoToDelete.getMarkerId());

            // Set connection info
            deleteMarkerTask.setConnectionInfo(tokenManager.getConnectionInfo());

            // Add listener to marker delete task
            deleteMarkerTask.addListener(this);

            // Add marker persistence listener to delete task
            MarkerMetadataPersister markerPersister =
                    MarkerMetadataPersister.getInstance(mParentActivity);
            if (markerPersister != null) {
                deleteMarkerTask.addListener(markerPersister);
            }

            // Execute marker delete task
            deleteMarkerTask.execute();
        }
    }

    /**
     * Closes the bottom sheet and displays a snackbar once the marker has been deleted.
     *
     * @param deletedMarkerSet Set of markers whose uuids have been deleted on the server.
     */
    @Override
    public void onDeleteMarkers(Set<MarkerInfo> deletedMarkerSet) {
        // Hiding the sheet also runs the state callback, which restores the marker icon.
        close();
        showSnackBarMessage(
                "Marker successfully deleted",
                Color.parseColor("#009933"));
    }

    /**
     * Shows a snackbar when deleting the marker failed.
     *
     * @param exceptionFromGXPXplorer GXPXplorer exception that happened when deleting marker.
     */
    @Override
    public void onExceptionFromGXPXplorer(Exception exceptionFromGXPXplorer) {
        // Only delete failures are reported here; other exceptions from the server pass without a
        // message.
        if (exceptionFromGXPXplorer instanceof MarkerDeleteException) {
            showSnackBarMessage("Unable to delete marker: "
                            + exceptionFromGXPXplorer.getMessage(),
                    Color.RED);
        }
    }

    /**
     * complete method of location get method. Queries the users location and show
     * Google maps directions with current location as origin location.
     * If location of user is not determinable then just show Google Maps
     * directions to markers location.
     */
    @Override
    public void onComplete(@NonNull Task<Location> task) {

        // A failed task or a null result leaves the location null, so the route falls back to
        // destination only.
        Location currentLocation = null;
        if (task != null) {
            if (task.isSuccessful()) {

                if (task.getResult() != null) {
                    Log.d("BottomSheetMarkerInfo", "got current location");
                    currentLocation = task.getResult();
                }
            }
        }

        // mMarkerInfo is read when the location arrives, so if another marker was selected while
        // waiting, the directions go to that marker.
        if (mMarkerInfo != null) {
            Location markerLocation = mMarkerInfo.getLocationPoint();

            Uri gmmIntentUri = null;

            if (currentLocation != null) {
                gmmIntentUri = Uri.parse("https://www.google.com/maps/dir/?api=1&origin="
                        + currentLocation.getLatitude() + "," + currentLocation.getLongitude()
                        + "&destination=" + markerLocation
                        .getLatitude() + "," + markerLocation.getLongitude()
                        + "&travelmode=driving");

            } else {
                gmmIntentUri = Uri.parse("https://www.google.com/maps/dir/?api=1&destination="
                        + markerLocation
                        .getLatitude() + "," + markerLocation.getLongitude()
                        + "&travelmode=driving");
            }

            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            mParentActivity.startActivity(mapIntent);
        }

    }
}
