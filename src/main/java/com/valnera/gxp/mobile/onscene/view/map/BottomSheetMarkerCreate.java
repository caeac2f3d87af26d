/*
 * Drives a bottom sheet for creating a map marker. A type chosen with four buttons and an optional
 * name are sent in a marker-create task, with the location VisualizationFragment reports, when the
 * set button is pressed. The type buttons store the choice in a shared string, highlight
 * themselves and swap the dropped-marker image. Task results arrive through the listener
 * overrides, which show failures in a snackbar and hide the sheet either way. Touch-downs passed
 * in from outside hide the expanded sheet when they miss it and the floating buttons. A counter
 * shared with the layout listener skips the first such touch after the keyboard opens.
 */
package com.valnera.gxp.mobile.onscene.view.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.MarkerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.MarkerCreateException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.AbstractGXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskMarkerCreate;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.MarkerMetadataPersister;
import com.valnera.gxp.mobile.onscene.view.fragment.VisualizationFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.net.SocketException;
import java.util.Set;

/**
 * One object listens for its own task results, layout passes of the sheet, clicks on its buttons
 * and touches on the sheet.
 */
public class BottomSheetMarkerCreate extends AbstractGXPXplorerListener implements ViewTreeObserver.OnGlobalLayoutListener,View.OnClickListener,View.OnTouchListener {
    private static final String LOG_TAG = BottomSheetMarkerCreate.class.getSimpleName();
    private View mRootView;
    private View mBottomSheet;
    private ImageButton mFlagButton;
    private ImageButton mConfirmationButton;
    private ImageButton mSpotButton;
    private ImageButton mAlertButton;
    private Button mCreateMarkerBtn;
    private TextView mMarkerName;
    private BottomSheetBehavior mBottomSheetBehavior;
    private Activity mParentActivity;
    private ImageView mDropMarkerView;
    private FloatingActionButton mCenterMeButton;
    private FloatingActionButton mMoreButton;
    /**
     * Counts consecutive touch-downs seen while the keyboard looked open. handleTouchDownEvent
     * skips the touch that makes it 1. It returns to 0 when the keyboard looks closed or when
     * onGlobalLayout finds the sheet not raised.
     */
    private int m_keyboard_counter = 0;
    /**
     * Sheet position saved whenever the name field's focus changes. Only the Y is read later, by
     * onGlobalLayout, as the baseline for telling whether the sheet has moved up.
     */
    private float m_bottom_sheet_x;
    private float m_bottom_sheet_y;

    /**
     * Marker type sent to the create task; it starts as FLAG to match the flag button the
     * constructor highlights.
     */
    private String mMarkerTypeSelected = "FLAG";

    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            Log.d(LOG_TAG," New state is " + newState);
            // Reacts only to the marker-create sheet, and only when it becomes hidden; other
            // states are just logged.
            if (bottomSheet != null && (bottomSheet.getId() == R.id.marker_create_bottom_sheet)) {

                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    // Hide the marker dropped image.
                    ImageView imageToHide = mParentActivity.findViewById(R.id.id_markerDroppedOnMap);
                    if (imageToHide != null) {
                        imageToHide.setVisibility(View.GONE);
                    }
                    // Hide keypad.
                    InputMethodManager imm = (InputMethodManager)mParentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(bottomSheet.getWindowToken(), 0);
                    }
                }
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
            final float translationY;
            // Moves the floating buttons against the slide offset. If standard_20 resolved to 20
            // px, an offset of 1 (fully expanded) would give -20 px and lift them, 0 leaves them
            // in place, and the negative offsets seen while hiding push them down.
            translationY = -slideOffset * mParentActivity.getResources().getDimension(R.dimen.standard_20);
            ViewPropertyAnimator mapCenterBtnAnim = mCenterMeButton.animate();
            // A zero duration applies each translation at once, so the buttons follow every slide
            // callback without lagging.
            mapCenterBtnAnim.translationY(translationY).setDuration(0).start();
            mMoreButton.animate().translationY(-slideOffset * mParentActivity.getResources().getDimension(R.dimen.standard_20)).setDuration(0).start();
        }
    };


    /**
     * The state callback reads mParentActivity, which is assigned only after the callback is
     * registered, so no sheet state change may be reported between those two steps.
     */
    public BottomSheetMarkerCreate(View rootView,Activity parentActivity)
    {
        mBottomSheet = rootView.findViewById(R.id.marker_create_bottom_sheet);
        mBottomSheetBehavior = BottomSheetBehavior.from(mBottomSheet);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        mBottomSheetBehavior.setHideable(true);
        mBottomSheetBehavior.setBottomSheetCallback(mBottomSheetBehaviorCallback);
        mRootView =rootView;
        mFlagButton = rootView.findViewById(R.id.marker_flag_btn);
        mConfirmationButton = rootView.findViewById(R.id.marker_confirmation_btn);
        mSpotButton = rootView.findViewById(R.id.marker_spot_btn);
        mAlertButton = rootView.findViewById(R.id.marker_alert_btn);
        mCreateMarkerBtn= rootView.findViewById(R.id.set_marker_btn);
        mDropMarkerView = rootView.findViewById(R.id.id_markerDroppedOnMap);
        mMarkerName =rootView.findViewById(R.id.id_create_marker_name);
        mBottomSheet.setOnTouchListener(this);
        mMarkerName.setOnClickListener(this);
        mFlagButton.setOnClickListener(this);
        mConfirmationButton.setOnClickListener(this);
        mSpotButton.setOnClickListener(this);
        mAlertButton.setOnClickListener(this);
        mCreateMarkerBtn.setOnClickListener(this);
        // Center me button.
        mCenterMeButton = rootView.findViewById(R.id.center_me_button);
        // More button.
        mMoreButton = rootView.findViewById(R.id.map_tools_button);
        mParentActivity = parentActivity;
        mFlagButton.setBackground(mParentActivity.getResources().getDrawable(R.drawable.marker_icon_button_border));
        m_bottom_sheet_x = 0;
        m_bottom_sheet_y = 0;
        // Records where the sheet sits each time the name field gains or loses focus, giving
        // onGlobalLayout its reference Y.
        mMarkerName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                m_bottom_sheet_x = mBottomSheet.getX();
                m_bottom_sheet_y = mBottomSheet.getY();

                Log.d("VisualizationFragment ","map onfocuschange marker create x : " + m_bottom_sheet_x+ " marker create y : "
                        +m_bottom_sheet_y);
            }
        });
        // onGlobalLayout then runs on every layout pass of the sheet's view tree; nothing here
        // removes it.
        mBottomSheet.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }


    /**
     * The marker type chosen last time is kept, while the name field is cleared.
     */
    public void showBottomSheet()
    {
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // Anchor the floating buttons to the bottom sheet.
        CoordinatorLayout.LayoutParams fabMore = (CoordinatorLayout.LayoutParams) mCenterMeButton.getLayoutParams();
        // Anchoring both floating buttons to the sheet keeps them attached to it while it moves.
        fabMore.setAnchorId(R.id.marker_create_bottom_sheet);
        mCenterMeButton.setLayoutParams(fabMore);

        CoordinatorLayout.LayoutParams fabTerrestrial = (CoordinatorLayout.LayoutParams) mMoreButton.getLayoutParams();
        fabTerrestrial.setAnchorId(R.id.marker_create_bottom_sheet);
        mMoreButton.setLayoutParams(fabTerrestrial);
        if(null!=mMarkerName)
        {
            mMarkerName.setText("");
        }

    }

    public boolean isExpanded()
    {
        return mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /**
     * @return the current BS state (COLLAPSED, EXPANDED, ...).
     */
    public int getBottomSheetState() {
        return mBottomSheetBehavior.getState();
    }

    @Override
    public void onClick(View v)
    {
        // Each type button stores its type string before updating the visuals. Clicks on the name
        // field, which also uses this listener, match no branch and do nothing.
        if (v.getId()==R.id.marker_flag_btn)
        {
            mMarkerTypeSelected = "FLAG";
            flagButtonClick();
        } else  if (v.getId()==R.id.marker_confirmation_btn)
        {
            mMarkerTypeSelected = "CONFIRMATION";
            confirmButtonClick();
        } else  if (v.getId()==R.id.marker_spot_btn)
        {
            mMarkerTypeSelected = "SPOT";
            spotButtonClick();
        } else  if (v.getId()==R.id.marker_alert_btn)
        {
            mMarkerTypeSelected = "ALERT";
            alertButtonClick();
        } else  if (v.getId()==R.id.set_marker_btn)
        {
            onSetMarkerClick();
        }
    }

    /**
     * Shows the border drawable on the flag button and clears the other three backgrounds, so only
     * one looks selected. A fresh bitmap is decoded for the dropped-marker image on every click;
     * the next three handlers follow the same pattern for their own type.
     */
    private void flagButtonClick()
    {
        if(null!=mParentActivity) {
            mFlagButton.setBackground(mParentActivity.getResources().getDrawable(R.drawable.marker_icon_button_border));
            mConfirmationButton.setBackground(null);
            mSpotButton.setBackground(null);
            mAlertButton.setBackground(null);
            if (mDropMarkerView != null) {
                Bitmap bmp = BitmapFactory.decodeResource(mParentActivity.getResources(), R.drawable.icon_flag_1x);
                mDropMarkerView.setImageBitmap(bmp);
            }
        }

    }
    private void confirmButtonClick()
    {
        mConfirmationButton.setBackground(mParentActivity.getResources().getDrawable(R.drawable.marker_icon_button_border));
        mFlagButton.setBackground(null);
        mSpotButton.setBackground(null);
        mAlertButton.setBackground(null);
        if(mDropMarkerView!=null)
        {
            Bitmap bmp = BitmapFactory.decodeResource(mParentActivity.getResources(),R.drawable.icon_confirmation_1x);
            mDropMarkerView.setImageBitmap(bmp);
        }
    }
    private void spotButtonClick()
    {
        mSpotButton.setBackground(mParentActivity.getResources().getDrawable(R.drawable.marker_icon_button_border));
        mFlagButton.setBackground(null);
        mConfirmationButton.setBackground(null);
        mAlertButton.setBackground(null);
        if(mDropMarkerView!=null)
        {
            Bitmap bmp = BitmapFactory.decodeResource(mParentActivity.getResources(),R.drawable.icon_spot_1x);
            mDropMarkerView.setImageBitmap(bmp);
        }
    }
    private void alertButtonClick()
    {
        mAlertButton.setBackground(mParentActivity.getResources().getDrawable(R.drawable.marker_icon_button_border));
        mFlagButton.setBackground(null);
        mConfirmationButton.setBackground(null);
        mSpotButton.setBackground(null);
        if(mDropMarkerView!=null)
        {
            Bitmap bmp = BitmapFactory.decodeResource(mParentActivity.getResources(),R.drawable.icon_alert_1x);
            mDropMarkerView.setImageBitmap(bmp);
        }
    }
    /**
     * Without a location the sheet is hidden and a toast is shown, and nothing is sent.
     */
    private void onSetMarkerClick()
    {
        final VisualizationFragment visualizationFragment = VisualizationFragment.getInstance();
        LatLng centreRawMapPos = null;
        // If getInstance returns null, the location stays null and the error path is taken.
        if (visualizationFragment != null) {
            centreRawMapPos = visualizationFragment.getMarkerLocation();
        }
        if (centreRawMapPos == null)
        {
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            OnSceneActivityHelper.showToast(mParentActivity, "Error creating marker. Marker location is not available." );
        }
        else {
            // An empty name is sent when the field is empty or missing.
            String sName = "";
            if (mMarkerName != null)
                sName = mMarkerName.getText().toString();

            final MarkerMetadataPersister markerPersister = MarkerMetadataPersister.getInstance(mParentActivity);
            final TokenManager tokenManager = TokenManager.getInstance(mParentActivity.getApplicationContext());
            // Arguments go in this order: token, type, longitude before latitude, a fixed 0, then
            // the name.
            final GXPXplorerTaskMarkerCreate createMarkerTask = new GXPXplorerTaskMarkerCreate(tokenManager.getToken(),
                    mMarkerTypeSelected, centreRawMapPos.longitude, centreRawMapPos.latitude, 0, sName);
            createMarkerTask.setConnectionInfo(tokenManager.getConnectionInfo());
            // Registers the metadata persister and this object as listeners, so the task can
            // report its result to both.
            createMarkerTask.addListener(markerPersister);
            createMarkerTask.addListener(this);
            createMarkerTask.execute();
        }
    }

    /**
     * Receives touch-down events from the hosting screen. The raw screen coordinates of the touch
     * are compared with the global visible rectangles of the views.
     */
    public void handleTouchDownEvent(MotionEvent event){

        Rect outRect = new Rect();
        Rect boundsActivity = new Rect();
        mBottomSheet.getGlobalVisibleRect(outRect);
        mBottomSheet.getWindowVisibleDisplayFrame(boundsActivity);
        Rect r = new Rect();
        // r is the part of the window that is visible, which shrinks when the keyboard covers part
        // of it.
        mRootView.getWindowVisibleDisplayFrame(r);

        Point point = new Point();
        mParentActivity.getWindowManager().getDefaultDisplay().getSize(point);
        // The height the visible frame lacks against the display is taken as the keyboard's. For a
        // 1920 px display and a 1100 px frame, heightDiff is 820, which counts as keyboard up when
        // the sheet is shorter than 820 px.
        int heightDiff = point.y - (r.bottom - r.top);
        if(heightDiff>mBottomSheet.getHeight())
        {
            Log.d(LOG_TAG,"Keyboard is up");
            m_keyboard_counter++;
        }
        else
        {
            Log.d(LOG_TAG,"Keyboard is down");
            m_keyboard_counter=0;
        }
        Log.d(LOG_TAG,"keyboard counter " + m_keyboard_counter);
        // The first touch-down after the keyboard opens is ignored and leaves the sheet open.
        // Later ones, and any made while the keyboard looks closed, go on to the hit test.
        if(m_keyboard_counter==1)
            return;
        if (mBottomSheetBehavior.getState() ==BottomSheetBehavior.STATE_EXPANDED) {
            // More button.
            Rect rectMoreBtn = new Rect();
            mMoreButton.getGlobalVisibleRect(rectMoreBtn);
            // Center me button.
            Rect rectCenterMeBtn = new Rect();
            mCenterMeButton.getGlobalVisibleRect(rectCenterMeBtn);
            Rect rectMarkerName = new Rect();
            mMarkerName.getGlobalVisibleRect(rectMarkerName);
            //Check if we are clicked inside the map create bottomsheet
            boolean clickedOutsideBottomSheet = !outRect.contains((int) event.getRawX(), (int) event.getRawY());
            boolean clickedOutsideMoreBtn = !rectMoreBtn.contains((int) event.getRawX(), (int) event.getRawY());
            boolean clickedOutsideCenterMeBtn = !rectCenterMeBtn.contains((int) event.getRawX(), (int) event.getRawY());
            if (clickedOutsideBottomSheet) {
                //Close the bottomsheet
                if (clickedOutsideMoreBtn && clickedOutsideCenterMeBtn) {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    Log.d(LOG_TAG, "hide bottomsheet create");
                }

            }
        }
    }

    @Override
    public void onExceptionFromGXPXplorer(Exception ex) {
        // A MarkerCreateException shows its own message and a SocketException shows a fixed
        // no-connection text; any other exception shows nothing.
        if (ex instanceof MarkerCreateException) {
            String message = "Unable to create marker: " + ex.getMessage();
            Snackbar error = Snackbar.make(mBottomSheet, message, Snackbar.LENGTH_LONG);
            View view1 = error.getView();
            view1.setBackgroundColor(Color.RED);
            view1.setMinimumHeight(100);
            error.show();
        } else if (ex instanceof SocketException)
        {

            Snackbar error = Snackbar.make(mBottomSheet, "Unable to create marker: No internet Connection", Snackbar.LENGTH_LONG);
            View view1 = error.getView();
            view1.setBackgroundColor(Color.RED);
            error.show();
        }
        // The sheet hides whatever the exception, and the state callback then clears the
        // dropped-marker image and the keyboard.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    @Override
    public void onCreateMarkers(final Set<MarkerInfo> markersFromGXPXplorer)
    {
        // Success only hides the sheet; the created markers are not read here.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }


    /**
     * View.getHeight returns 0 until the sheet has been laid out.
     */
    public int getBottomSheetHeight()
    {
        return mBottomSheet.getHeight();
    }

    public void close() {
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        Log.d(LOG_TAG,"We are in on touch");
        return  true;
    }

    @Override
    public void onGlobalLayout() {
        // A smaller Y means the sheet sits higher than when the name field's focus last changed,
        // which is read as the keyboard pushing it up. Otherwise the keyboard is taken as closed
        // and the touch counter restarts.
        if(mBottomSheet.getY()<m_bottom_sheet_y)
        {
            Log.d("BottomSheetMarkerCreate","addOnGlobalLayoutListener keyboard is open = true");
        } else {
            m_keyboard_counter=0;
            Log.d("BottomSheetMarkerCreate","addOnGlobalLayoutListener keyboard is open = false");
        }
    }
}
