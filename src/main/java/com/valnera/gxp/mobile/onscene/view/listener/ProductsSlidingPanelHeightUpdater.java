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
import com.valnera.gxp.mobile.onscene.view.listview.ProductsListRow;

/**
 * Listen for touch events on the OnSceneActivity ListView for this Activity to
 * update this activity's SlidingPanel height accordingly. Overrides the
 * appropriate method in the superclass dependent on the specific behaviour for
 * this Activity.
 *
 */
public class ProductsSlidingPanelHeightUpdater extends
        SlidingPanelHeightUpdater {

    /**
     * This must be non zero - arbitrary small number.
     */
    private static final double CLOSE_TO_ZERO = 0.01;

    /**
     * {@inheritDoc}
     */
    public ProductsSlidingPanelHeightUpdater(final Activity activity,
            final ListView lv, final LinearLayout linearLayout,
            final int slidingPanelWidth, final int slidingPanelMaxHeight) {
        super(activity, lv, linearLayout, slidingPanelWidth,
                slidingPanelMaxHeight);
    }

    /**
     * Looks at the filename for the first row to determine if we have
     * scrolled down the list to show a new product.
     *
     * @return True if we are showing the top of the list
     */
    private boolean isListIsAtTop() {
        // An empty list counts as being at the top. Otherwise the first visible child must start
        // at pixel 0 and show the filename of adapter item 0.
        boolean listIsAtTop = false;

        // Check if any items in list
        int childCount = mListView.getChildCount();
        if (childCount == 0) {
            // List empty
            listIsAtTop = true;

        } else {
            View firstChild = mListView.getChildAt(0);
            if (firstChild.getTop() == 0) {
                TextView nameField = (TextView) firstChild
                        .findViewById(R.id.productFileName);
                ProductsListRow row = (ProductsListRow) mListView
                        .getItemAtPosition(0);
                // Comparing filenames guards against a recycled view at top 0 that is showing a
                // later row after a scroll.
                listIsAtTop = nameField.getText().toString()
                        .equals(row.filename);
            }
        }

        return listIsAtTop;
    }

    /**
     * Implement the method for this Activity's specific requirements re
     * expanding and collapsing the Products SlidingPanel in response to a touch
     * event on the Product list.
     *
     * @param v
     *            OnSceneActivity ListView for this Activity
     * @param event
     *            MotionEvent that triggered this listener
     * @return boolean for whether been handled (hard-coded to false)
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Always returns false, so the ListView still receives and scrolls with every touch.
        final int eventType = event.getAction();
        switch (eventType) {

        // Each new touch clears the notified flag, records the start Y and collapses the panel to
        // height 0.
        case MotionEvent.ACTION_DOWN:
            // On initial first touch, update initial location
            mSlidingPanelChangeListenerNotified = false;
            mTouchStartY = event.getY();
            mTouchLastY = event.getY();
            // Ensure panel is hidden at the start of a touch
            updateSlidingPanel(0);
            break;

        case MotionEvent.ACTION_MOVE:

            // If 1st event fired at is a move event then set start Y
            // co-ordinate for touch to this Event.
            if (mTouchStartY < CLOSE_TO_ZERO) {
                // Start and last Y are set to -1.0 after a collapsing release, and any value below
                // CLOSE_TO_ZERO counts as unset. A MOVE with no preceding DOWN seeds them from
                // this event; a genuine Y of 0.0 is also treated as unset.
                mTouchStartY = event.getY();
            }

            // If move event but no previous move we set it to this event.
            if (mTouchLastY < CLOSE_TO_ZERO) {
                mTouchLastY = event.getY();
            }

            // Only expand the sliding panel if we are at the top of the list
            // view and have moved down the list
            if (isListIsAtTop() && mEnabled && isDownwardMotion(event)) {

                // If we detect a move then update the panel height size
                int adjustHeight = (int) Math
                        .round(event.getY() - mTouchStartY);
                // The height follows the distance from the touch start, e.g. start 40.0 and
                // current 230.4 give round(190.4) = 190.
                updateSlidingPanel(adjustHeight);

                // Notify others if panel expanding
                if (!mSlidingPanelChangeListenerNotified
                        && adjustHeight > mPanelHeightNotificationThreshold) {
                    // PANEL_SHOWN is broadcast at most once per gesture, and only once the height
                    // passes the threshold. The flag is reset on DOWN or on a collapsing release.
                    final Intent intent = new Intent();
                    intent.setAction(
                            OnSceneEventType.PRODUCTS_LIST_REFRESH_PANEL_SHOWN
                                    .name());
                    LocalBroadcastManager.getInstance(mActivity)
                            .sendBroadcast(intent);
                    mSlidingPanelChangeListenerNotified = true;
                }
            }

            // Set previous Y coordinate to this last Y coord
            mTouchLastY = event.getY();
            // Consider movement initiated if Y coord exceeds certain threshold
            if ((mTouchLastY - mTouchStartY) > 100.0) {
                // 100.0 is the same value as MIN_Y_FROM_START in the superclass, where that
                // constant is private.
                mMoveIntiated = true;
            }
            break;

        case MotionEvent.ACTION_UP:
            // The panel collapses and PANEL_HIDDEN is broadcast only after a drag of more than 100
            // px with the list still at the top. Otherwise the panel keeps its height.
            if (isListIsAtTop() && mMoveIntiated) {

                // If movement has been initiated and we are at the top of the
                // ListView, then reset the variables and hide the panel
                mSlidingPanelChangeListenerNotified = false;
                // -1.0 is below CLOSE_TO_ZERO, so the next MOVE event re-seeds both values.
                mTouchLastY = -1.0;
                mTouchStartY = -1.0;
                updateSlidingPanel(0);

                // Notify others that the panel is hidden
                final Intent intent = new Intent();
                intent.setAction(
                        OnSceneEventType.PRODUCTS_LIST_REFRESH_PANEL_HIDDEN
                                .name());
                LocalBroadcastManager.getInstance(mActivity)
                        .sendBroadcast(intent);
            }

            // Movement has finished
            mMoveIntiated = false;

            break;

        }
        // Report this event has not been handled
        return false;
    }

}
