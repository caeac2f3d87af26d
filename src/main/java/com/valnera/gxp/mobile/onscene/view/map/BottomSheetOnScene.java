/*
 * Base for the map's bottom sheets. It binds to a sheet view by id, starts the sheet hidden and
 * hideable, registers itself as the sheet's state callback, and moves the center-me and map tools
 * buttons along with the sheet. Subclasses use showBottomSheet and close for visibility and
 * override onStateChanged. onSlide shifts the two buttons by the slide offset, and showBottomSheet
 * anchors them to the sheet. handleTouchDownEvent lets a caller dismiss an expanded sheet when a
 * tap lands outside the sheet and both buttons.
 */
package com.valnera.gxp.mobile.onscene.view.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.valnera.gxp.mobile.onscene.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class BottomSheetOnScene extends BottomSheetBehavior.BottomSheetCallback {
    private View mBottomSheet = null;
    private BottomSheetBehavior mBottomSheetBehavior = null;
    /**
     * Used both to find the sheet view and as the anchor id for the two buttons.
     */
    private int mBottomSheetLayoutID;
    private Activity mParentActivity = null;
    private FloatingActionButton mCenterMeButton = null;
    private FloatingActionButton mMoreButton = null;


    public BottomSheetOnScene(View rootView, Activity parentActivity, int bottomSheetLayoutID) {
        mBottomSheetLayoutID = bottomSheetLayoutID;
        mParentActivity = parentActivity;

        mBottomSheet = rootView.findViewById(mBottomSheetLayoutID);
        mBottomSheetBehavior = BottomSheetBehavior.from(mBottomSheet);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        mBottomSheetBehavior.setHideable(true);
        // Registering this object routes state and slide events to onStateChanged and onSlide,
        // including subclass overrides.
        mBottomSheetBehavior.setBottomSheetCallback(this);

        mCenterMeButton = rootView.findViewById(R.id.center_me_button);
        mMoreButton = rootView.findViewById(R.id.map_tools_button);

        mBottomSheet.setClickable(true);
        // Returning true keeps touches on the sheet from passing through to the map behind it.
        mBottomSheet.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // consume all touches on the bottom sheet
                return true;
            }
        });
    }

    @Override
    public void onStateChanged(View bottomSheet, int newState) {

    }

    /**
     * Material reports the offset from -1 (hidden) through 0 (collapsed) to 1 (expanded). The
     * buttons move up by the offset times the dimension, with duration 0 so they follow the sheet
     * instantly. If the dimension resolved to 40 px, an offset of 0.5 would lift them 20 px.
     */
    @Override
    public void onSlide(View bottomSheet, float slideOffset) {
        Log.d("BottomSheetMarkerInfo", "State is " + mBottomSheetBehavior.getState());
        Log.d("BottomSheetMarkerInfo","slide offset is " + slideOffset);

        ViewPropertyAnimator animator = mCenterMeButton.animate();
        animator.translationY(-slideOffset * mParentActivity.getResources().getDimension(R.dimen.standard_20)).setDuration(0).start();
        mMoreButton.animate().translationY(-slideOffset * mParentActivity.getResources().getDimension(R.dimen.standard_20)).setDuration(0).start();
    }

    public BottomSheetBehavior getBottomSheetBehavior() {
        return mBottomSheetBehavior;
    }

    /**
     * Returns null when there is no parent activity, which is why callers check the result.
     */
    public Context getAplicationContext() {
        Context context = null;
        if (mParentActivity != null) {
            context = mParentActivity.getApplicationContext();
        }

        return context;
    }

    public void showBottomSheet() {
        // Show
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        // Anchor the center me button to the bottom sheet
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mCenterMeButton.getLayoutParams();
        // Anchoring to the sheet id makes CoordinatorLayout place the button relative to the
        // sheet.
        params.setAnchorId(mBottomSheetLayoutID);
        mCenterMeButton.setLayoutParams(params);

        // Anchor the more button to the bottom sheet
        params = (CoordinatorLayout.LayoutParams) mMoreButton.getLayoutParams();
        params.setAnchorId(mBottomSheetLayoutID);
        mMoreButton.setLayoutParams(params);
    }

    public void close() {
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Height in pixels. It is 0 before the sheet has been laid out.
     */
    public int getBottomSheetHeight() {
        return mBottomSheet.getHeight();
    }

    /**
     * Acts only while the sheet is expanded. The raw screen coordinates of the event are tested
     * against the global visible rectangles of the sheet and the two buttons. It returns true only
     * when it hid the sheet, so the caller can treat the event as consumed. For example, a tap at
     * y = 300 with the sheet starting at y = 1200 and both buttons elsewhere hides the sheet.
     */
    public boolean handleTouchDownEvent(MotionEvent event) {
        Log.d("BottomSheetOnScene", "Event action is " + event.getAction());

        if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            // if the user taps outside of the bottom sheet, the more button and the center me button,
            // hide the bottom sheet
            Rect bottomSheetRect = new Rect();
            mBottomSheet.getGlobalVisibleRect(bottomSheetRect);

            Rect moreButtonRect = new Rect();
            mMoreButton.getGlobalVisibleRect(moreButtonRect);

            Rect centerMeButtonRect = new Rect();
            mCenterMeButton.getGlobalVisibleRect(centerMeButtonRect);

            if (!bottomSheetRect.contains((int) event.getRawX(), (int) event.getRawY())
                    && !moreButtonRect.contains((int) event.getRawX(), (int) event.getRawY())
                    && !centerMeButtonRect.contains((int) event.getRawX(), (int) event.getRawY())){
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                return true;
            }
        }

        return false;
    }

    public Activity getParentActivity() {
        return mParentActivity;
    }
}
