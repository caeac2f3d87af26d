package com.valnera.gxp.mobile.onscene.view.listener;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Abstract Class to Listen for touch events on a ListView in an Activity with
 * the SlidingPanel to update accordingly. Any class extending this one will
 * need to override the appropriate method dependent on the specific expansion
 * and collapse behaviour for the SlidingPanel for that Activity.
 *
 */
public abstract class SlidingPanelHeightUpdater implements View.OnTouchListener {

    /**
     * When a touch is detected the first and previous Y location of the touch
     * is cached.
     */
    protected double mTouchStartY;

    /**
     * Previous Y location of the touch event.
     */
    protected double mTouchLastY;

    /**
     * ListView that the calling Activity implementing this class is for.
     */
    protected ListView mListView;

    /**
     * The LinearLayout that holds the components for the SlidingPanel.
     */
    private LinearLayout mSlidingPanel;

    /**
     * Previous height set for the sliding panel.
     */
    private int mPreviousHeight;

    /**
     * Maximum Height for the SlidingPanel.
     */
    private int mMaxHeight;

    /**
     * Width for the SlidingPanel.
     */
    private int mWidth;

    /**
     * Activity this OnTouchListener was associated with.
     */
    protected Activity mActivity;

    /**
     * Used to record when the SlidingPanelExpandedListener has been notified of
     * the SlidingPanel state so that notifications are only posted on first
     * exposure of the panel.
     */
    protected boolean mSlidingPanelChangeListenerNotified;

    /**
     * Minimum Y coordinate from touch start to dictate the user intended to
     * move the SlidingPanel.
     */
    private static final double MIN_Y_FROM_START = 100.0;

    /**
     * Height as set by user drag of the SlipdingPanel will trigger a
     * notification to other registered classes when it exceeds this value.
     */
    protected int mPanelHeightNotificationThreshold;

    /**
     * Whether movement of SlidingPanel has been initiated (not just a touch).
     */
    protected boolean mMoveIntiated;

    /**
     * Whether the SlidingPanel can be enabled (can still be enabled in the case
     * of unexposed by disable to prevent SlidingPanel showing when a user flips
     * through tabs).
     */
    protected boolean mEnabled = true;

    /**
     * Whether the sliding panel should shrink to hide itself when released
     * after user dragging to unhide.
     */
    private boolean mShrinkLayoutOnRelease;

    /**
     * Tag to use when referring to this class in a log entry.
     */
    private static final String LOG_TAG = SlidingPanelHeightUpdater.class
            .getSimpleName();
    /**
     * Records if we have logged that the sliding panel is not initialised.
     */
    private boolean mLoggedSlidingPanelNotInitialized;

    /**
     * Constructor stores parameters locally for future use during this Activity
     * life-cycle.
     *
     * @param activity
     *            The Activity that hosts the ListView with this OnTouchListener
     *            attached
     * @param lv
     *            ListView that is being touched
     * @param linearLayout
     *            SlidingPanel LinearLayout
     * @param slidingPanelWidth
     *            SlidingPanel Width
     * @param slidingPanelMaxHeight
     *            SlidingPanel Maximum Height
     */
    public SlidingPanelHeightUpdater(final Activity activity,
            final ListView lv, final LinearLayout linearLayout,
            final int slidingPanelWidth, final int slidingPanelMaxHeight) {
        // Shrink-on-release starts true, so a height of 0 hides the panel until
        // setShrinkLayoutOnRelease(false) is called.
        mActivity = activity;
        mListView = lv;
        mSlidingPanel = linearLayout;
        mWidth = slidingPanelWidth;
        mMaxHeight = slidingPanelMaxHeight;
        mShrinkLayoutOnRelease = true;
        mMoveIntiated = false;
    }

    /**
     * Set whether the SlidingPanel can be enabled (can still be enabled
     * internally in the case of unexposed by disable to prevent SlidingPanel
     * showing when a user flips through tabs).
     *
     * @param enabled
     *            True to be enabled.
     */
    public void setEnabled(final boolean enabled) {
        // Disabling blocks the drag-to-grow branch in subclasses, but the collapse to 0 on touch
        // down still runs.
        mEnabled = enabled;
    }

    /**
     * Checks if sliding panel should be hidden.
     *
     * @param height
     *            Height of the sliding panel
     * @return true if sliding panel buffer is set to nothing and the layout is
     *         confiugred to shrink when touch is released.
     */
    private boolean hidePanel(final int height) {
        // A height of 0 is a hide request only when shrink-on-release is set. Otherwise 0 falls
        // into the grow-only branch and never lowers the height.
        return (height == 0) && (mShrinkLayoutOnRelease);
    }

    /**
     * Whether the user's touch possibly represents a downward intended motion
     * i.e. move panel upwards on the screen.
     *
     * @param event
     *            Motion event from user.
     * @return True if it possibly represents downward intended motion.
     */
    protected boolean isDownwardMotion(final MotionEvent event) {
        // User drag has moved far enough from starting position for small
        // accidental touches to be accepted.
        boolean moveExceededTreshold = ((event.getY() - mTouchStartY) > MIN_Y_FROM_START);
        // if user is dragging the sliding panel upwards on the screen.
        boolean draggingUpwards = event.getY() > mTouchLastY;
        // Both must hold: more than 100 px below the touch start, and still moving down the
        // screen. For example, with start 50 and last 170, Y 180 gives true and Y 165 gives false.
        return moveExceededTreshold && draggingUpwards;
    }

    public boolean isPanelVisible() {
        // A null layout reports not visible.
        return mSlidingPanel != null && mSlidingPanel.getHeight() > 0;
    }

    /**
     * Checks the sliding panel height against its max limit and update the
     * layout if neccessary. The sliding panel must have been shown. Each
     * subclass must override if this logic needs to be different somehow.
     *
     * @param adjustHeight
     *            Height the user's touch is dragging the sliding panel.
     */
    protected void updateSlidingPanel(final int adjustHeight) {
        // A null layout is logged once; after that, every update is ignored silently.
        if (mSlidingPanel == null) {
            if (!mLoggedSlidingPanelNotInitialized) {
                Log.e(LOG_TAG, "LinearLayout not initialized");
                // Only log this failure once
                mLoggedSlidingPanelNotInitialized = true;
            }

        } else if (hidePanel(adjustHeight)) {
            setPanelHeight(adjustHeight);
        } else {
            // Only change the panel height if sliding panel is not too large.
            boolean incrementPanelHeight = (adjustHeight > mPreviousHeight)
                    && (mSlidingPanel.getHeight() < mMaxHeight);
            // Outside hiding, the height only grows: it must exceed the last set height while the
            // current height is below the maximum. A step past the maximum is capped at it,
            // e.g. max 300, height 290, adjust 350 sets 300.
            if (incrementPanelHeight) {
                setPanelHeight(Math.min(adjustHeight, mMaxHeight));
            }
        }
    }

    /**
     * Sets the sliding panel height to the given value.
     *
     * @param height
     *            The new height of the sliding panel
     */
    public void setPanelHeight(final int height) {
        // This replaces the layout params with fixed width mWidth and requires mSlidingPanel to be
        // non-null. mPreviousHeight feeds the grow-only comparison.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mWidth, height);
        mSlidingPanel.setLayoutParams(params);
        mPreviousHeight = height;
    }

    /**
     * Sets the sliding panel height notification threshold.
     *
     * @param threshold
     *            The new threshold for notifying when the sliding panel is big
     *            enough
     */
    public void setPanelHeightNotificationThreshold(final int threshold) {
        mPanelHeightNotificationThreshold = threshold;
    }

    /**
     * Set whether the SlidingPanel shrinks to hide itself when released after
     * user dragging to unhide.
     *
     * @param shrinkOnRelease
     *            True if it should shrink when released.
     */
    public void setShrinkLayoutOnRelease(final boolean shrinkOnRelease) {
        mShrinkLayoutOnRelease = shrinkOnRelease;
    }
}
