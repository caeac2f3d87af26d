/*
 * Turns a downward drag on the files list, while the list is scrolled to its top, into a growing
 * pull-down panel, and announces when that panel is shown and hidden. A touch down records the
 * start position and resets the panel. Moves resize the panel by the distance dragged and
 * broadcast FILES_LIST_REFRESH_PANEL_SHOWN once per gesture past the threshold. The release resets
 * the panel and broadcasts FILES_LIST_REFRESH_PANEL_HIDDEN. Touch positions and the enabled and
 * notified flags are fields of the SlidingPanelHeightUpdater base class, which also supplies
 * updateSlidingPanel and isDownwardMotion.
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

import com.valnera.gxp.mobile.coreui.model.files.FilesInfo;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneEventType;

public class FilesSlidingPanelHeightUpdater extends SlidingPanelHeightUpdater {

    public FilesSlidingPanelHeightUpdater(final Activity activity, final ListView listView,
            final LinearLayout convertExternalSliderLayout, final int slidingPanelMinHeight,
            final int mPanelHeightNotificationThreshold) {
        super(activity, listView, convertExternalSliderLayout, slidingPanelMinHeight,
                mPanelHeightNotificationThreshold);
    }

    @SuppressWarnings("boxing")
    private boolean isListIsAtTop() {
        // An empty list counts as being at the top.
        boolean res = true;
        // check if the top of the first visible element is at the top of the list
        int nbFirstElements = mListView.getChildCount();
        if (nbFirstElements != 0) {
            View firstElementView = mListView.getChildAt(0);

            // The first child counts only if its top edge is flush with the list and its file name
            // equals that of adapter item 0. For example, when the list is scrolled so that item 5
            // sits flush at the top, the names differ and the result is false.
            if (firstElementView.getTop() == 0) {
                TextView nameTextView = (TextView) firstElementView.findViewById(R.id.fileName);
                FilesInfo firstElementItem = (FilesInfo) mListView.getItemAtPosition(0);
                String nameOfFirstVisibleElement = nameTextView.getText().toString();
                res = nameOfFirstVisibleElement.equals(firstElementItem.getName());
            } else {
                res = false;
            }
        }
        return res;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        boolean res = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture may notify again, and the panel starts from a delta of 0.
                mSlidingPanelChangeListenerNotified = false;
                mTouchStartY = event.getY();
                mTouchLastY = event.getY();
                updateSlidingPanel(0);

                break;

            case MotionEvent.ACTION_MOVE:
                // Handle touch start Y

                if (mTouchStartY < 0.01) {
                    // Values below 0.01 mark positions that were never set or were reset to -1
                    // after a release, so they are re-seeded from this move.
                    mTouchStartY = event.getY();
                }
                // Handle touch last Y

                if (mTouchLastY < 0.01) {
                    mTouchLastY = event.getY();
                }

                if (isListIsAtTop() && mEnabled) {
                    // We don't handle the drawer when it is not moved downwards
                    if (isDownwardMotion(event)) {
                        // deltaY is the rounded distance from where the gesture started; from a
                        // start Y of 200 to a current Y of 350.6 it is 151.
                        int deltaY = (int) Math.round(event.getY() - mTouchStartY);
                        updateSlidingPanel(deltaY);

                        // Notify listeners that the size has changed
                        if (!mSlidingPanelChangeListenerNotified && deltaY > mPanelHeightNotificationThreshold) {
                            // Sent only once the drag exceeds the threshold; the flag blocks
                            // repeats until the next touch down or qualifying release.
                            Intent i = new Intent();
                            i.setAction(OnSceneEventType.FILES_LIST_REFRESH_PANEL_SHOWN.name());
                            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(i);
                            mSlidingPanelChangeListenerNotified = true;
                        }

                    }
                }
                // store the last Y
                mTouchLastY = event.getY();
                // A drag of more than 100 pixels below the start marks a move even if the panel
                // was not resized, so the release knows to close the panel.
                if (mTouchLastY-mTouchStartY > 100) {
                    mMoveIntiated = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release after a shorter drag, or with the list no longer at the top, leaves
                // the panel and the stored positions as they are.
                if (isListIsAtTop() && mMoveIntiated) {
                    mSlidingPanelChangeListenerNotified = false;
                    mTouchLastY = -1;
                    mTouchStartY = -1;
                    updateSlidingPanel(0);

                    Intent i = new Intent();
                    i.setAction(OnSceneEventType.FILES_LIST_REFRESH_PANEL_HIDDEN.name());
                    LocalBroadcastManager.getInstance(mActivity).sendBroadcast(i);
                }

                // Cleared on every release, so each gesture starts unmarked.
                mMoveIntiated = false;
                break;

            // ACTION_CANCEL and all other actions change nothing.
            default:
                break;
        }

        // This always returns false, so the event is not consumed here and the list still receives
        // it.
        return res;
    }
}
