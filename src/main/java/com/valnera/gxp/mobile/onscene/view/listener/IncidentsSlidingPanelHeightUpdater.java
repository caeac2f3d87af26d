/*
 * Grows a sliding panel above the incidents list while the user drags downward from the top of the
 * list, and shrinks it again on release. Touch state inherited from SlidingPanelHeightUpdater
 * (start and last Y, a moved flag and a notified flag) carries across DOWN, MOVE and UP events,
 * and the panel is driven through updateSlidingPanel. Local broadcasts announce the refresh panel
 * as shown, at most once per gesture, and as hidden on release. isListIsAtTop gates both the
 * growing and the release handling.
 */
package com.valnera.gxp.mobile.onscene.view.listener;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneEventType;
import com.valnera.gxp.mobile.onscene.view.listview.IncidentListRow;

/**
 * This class resizes the sliding panel in the Incidents list screen.
 *
 */
public class IncidentsSlidingPanelHeightUpdater extends SlidingPanelHeightUpdater {

    public IncidentsSlidingPanelHeightUpdater(Activity activity, ListView listView, LinearLayout slidingPanel, int slidingPanelBaseHeightInPixels, int slidingPanelMaximumHeightInPixels) {
        super(activity, listView, slidingPanel, slidingPanelBaseHeightInPixels, slidingPanelMaximumHeightInPixels);
    }

    /**
     * Returns true when the list shows no rows, or when the first visible row sits exactly at the
     * top edge and its incident name equals the name of adapter item 0; for example, if row 3
     * happens to be aligned at top 0, its name differs from item 0's and the result is false.
     */
    private boolean isListIsAtTop() {
        boolean listIsTopItem = false;

        int listViewVisibleChildCount = mListView.getChildCount();

        if (listViewVisibleChildCount == 0) {

            listIsTopItem = true;

        } else {

            View topVisibleListItemView = mListView.getChildAt(0);

            if (topVisibleListItemView.getTop() == 0) {

                TextView topVisibleListItemTitleTextView = ((TextView) topVisibleListItemView.findViewById(R.id.incidentName));

                IncidentListRow topListItem = (IncidentListRow) mListView.getItemAtPosition(0);

                listIsTopItem = topVisibleListItemTitleTextView.getText().toString().equals(topListItem.mName);
            }
        }

        return listIsTopItem;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                mSlidingPanelChangeListenerNotified = false;
                mTouchStartY = event.getY();
                mTouchLastY = event.getY();
                updateSlidingPanel(0);
                break;

            case MotionEvent.ACTION_MOVE:

                // After a release both anchors are -1, so a MOVE that arrives without a fresh DOWN
                // reseeds them from the current touch point instead of measuring from -1.
                if (mTouchStartY < 0.01) {
                    mTouchStartY = event.getY();
                }
                if (mTouchLastY < 0.01) {
                    mTouchLastY = event.getY();
                }

                if (isListIsAtTop() && mEnabled) {

                    if (isDownwardMotion(event)) {

                        // The offset is measured from the gesture start, not from the last event:
                        // DOWN at y=200 followed by MOVE at y=350 gives motionY 150.
                        int motionY = (int) Math.round(event.getY() - mTouchStartY);
                        updateSlidingPanel(motionY);

                        // broadcast panel change event following scale up
                        if (!mSlidingPanelChangeListenerNotified && motionY > mPanelHeightNotificationThreshold) {
                            // The shown event goes out once per gesture; the flag set below stays
                            // true until the next DOWN or a qualifying UP, so further moves past
                            // the threshold send nothing.
                            Intent slidingPanelEvent = new Intent();
                            slidingPanelEvent.setAction(OnSceneEventType.INCIDENTS_LIST_REFRESH_PANEL_SHOWN.name());
                            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(slidingPanelEvent);
                            mSlidingPanelChangeListenerNotified = true;
                        }

                    }

                }

                // The last Y is updated on every MOVE, even when the list is not at the top or
                // dragging is disabled.
                mTouchLastY = event.getY();

                // A pull more than 100 pixels below the start marks the gesture as moved; with a
                // start of 200, a move to 301 sets the flag and a move to 300 does not.
                if ((mTouchLastY - mTouchStartY) > 100) {
                    mMoveIntiated = true;
                }
                break;

            case MotionEvent.ACTION_UP:

                // The reset and the hidden event happen only for a moved gesture released while
                // the list is still at the top; every other release just clears the moved flag
                // below.
                if (isListIsAtTop() && mMoveIntiated) {

                    mSlidingPanelChangeListenerNotified = false;

                    mTouchLastY = -1;
                    mTouchStartY = -1;

                    // scale down on release
                    int motion_y = 0;
                    updateSlidingPanel(motion_y);

                    Intent slidingPanelEvent = new Intent();
                    slidingPanelEvent.setAction(OnSceneEventType.INCIDENTS_LIST_REFRESH_PANEL_HIDDEN.name());
                    LocalBroadcastManager.getInstance(mActivity).sendBroadcast(slidingPanelEvent);

                }

                mMoveIntiated = false;
                break;

        }
        // Returning false leaves the touch unconsumed, so the ListView still receives it and can
        // scroll.
        return false;
    }
}
