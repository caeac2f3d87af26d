package com.valnera.gxp.mobile.onscene.view.listener;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.valnera.gxp.mobile.coreui.view.enumeration.ListGroupType;
import com.valnera.gxp.mobile.coreui.view.listview.SubheadersListItem;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneBroadcastSender;
import com.valnera.gxp.mobile.onscene.controller.preferences.OnSceneUserPreferences;
import com.valnera.gxp.mobile.onscene.view.listview.TrackingSettingsListView;

import java.util.List;

/**
 * Event handler for selection of options for periodic tracking preferences.
 *
 */
public class TrackingSettingsListOnClickListener implements AdapterView.OnItemClickListener {
    /**
     * The Activity that created this OnClickListener.
     */
    private Activity mActivity;
    /**
     * Name to use with referencing this class when logging.
     */
    private static final String LOG_TAG = TrackingSettingsListOnClickListener.class
            .getSimpleName();
    /**
     * The ListView to which the handler applies.
     */
    private TrackingSettingsListView mListView;

    public TrackingSettingsListOnClickListener(final Activity activity,
            final TrackingSettingsListView listView) {
        mActivity = activity;
        mListView = listView;
    }

    /**
     * Get the SubheadersListItem at a specific position in the local
     * SubheadersListItem.
     *
     * @param position
     *            Number of the SubheadersListItem to return within the
     *            List<SubheadersListItem>.
     *
     * @return The requested SubheadersListItem if found otherwise null
     */
    private SubheadersListItem getListItem(int position) {
        // The adapter position is used as the index as it stands, with no header shift.
        final SubheadersListItem subheadersListItem;

        if (mListView == null) {
            subheadersListItem = null;
            Log.e(LOG_TAG, "trackingSettingsListView not initialized");
        } else {
            mListView.getCheckedItemPositions();
            List<SubheadersListItem> listItems = mListView.getListItems();
            if (listItems == null || listItems.isEmpty()) {
                subheadersListItem = null;
                Log.e(LOG_TAG, "List<SubheadersListItem2> not initialized");
            } else if (position < listItems.size()) {
                subheadersListItem = listItems.get(position);
                if (subheadersListItem == null) {
                    Log.e(LOG_TAG, "Invalid SubheadersListItem2 at position  "
                            + position);
                }
            } else {
                subheadersListItem = null;
                int size = listItems.size();
                String errorMessage = "Invalid position " + position
                        + " for list of " + size + " items";
                Log.e(LOG_TAG, errorMessage);
            }
        }
        return subheadersListItem;
    }

    /**
     * unselect the previously selected item in the list group
     *
     * @param listGroupType
     *            The group the clicked item belongs to.
     * @param position
     *            Position of the clicked item in the list.
     */
    public void unSelectPreviousInGroup(ListGroupType listGroupType, int position) {
        // GROUP_TWO items start at position 5 and every other group at 1. The row just before the
        // start (0 or 4) is the group's leading row, and clicking it unchecks it.
        int startPos = TrackingSettingsListView.TRACKING_FREQUENCY_START_POS;
        if (listGroupType == ListGroupType.GROUP_TWO) {
            startPos = TrackingSettingsListView.TRACKING_LIFESPAN_START_POS;
        }

        if (position == startPos - 1) {
            mListView.setItemChecked(position, false);
        } else if (mListView.getCheckedItemCount() == 1) {
            mListView.setItemChecked(position, true);
        } else {
            // Otherwise every other row in [startPos, startPos + count) is unchecked, making the
            // group single-choice. For example, GROUP_TWO with 3 items and a click on 6 unchecks 5
            // and 7.
            int numberInGroup = mListView.getListGroupItems(listGroupType);
            for (int i = startPos; i < startPos + numberInGroup; i++) {
                if (position != i) {
                    mListView.setItemChecked(i, false);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
            final int adapterViewPosition, final long rowId) {
        // Uncheck runs before the selection is read and saved, so the saved values reflect only
        // one choice per group.
        SubheadersListItem subheadersListItem = getListItem(adapterViewPosition);
        if (subheadersListItem != null) {
            unSelectPreviousInGroup(subheadersListItem.getListGroupType(), adapterViewPosition);
            OnSceneUserPreferences userPreferences = OnSceneUserPreferences
                    .getInstance(mActivity.getApplicationContext());
            saveSelectedUserPreferences(userPreferences);
            OnSceneBroadcastSender.notifyGetLocationSettingsChanged(mActivity,
                    userPreferences);
        }
    }

    /**
     * Save the selected tracking frequency and lifespan to the
     * OnSceneUserPreferences.
     *
     * @param userPreferences
     *            The OnSceneUserPreferences to update.
     */
    private void saveSelectedUserPreferences(
            final OnSceneUserPreferences userPreferences) {
        List<Integer> selectedTimes = mListView.getSelectedTrackingSettings();
        // Exactly two values are expected, frequency then lifespan. Any other count saves nothing,
        // yet the broadcast below still runs with the unchanged preferences.
        if (selectedTimes.size() == 2) {
            userPreferences.setTrackingFrequency(selectedTimes.get(0));
            userPreferences.setTrackingLifespan(selectedTimes.get(1));
            userPreferences.save();
        } else {
            String errorMessage = "Failed to get selected preferences from "
                    + mListView.getClass().getSimpleName();
            Log.e(LOG_TAG, errorMessage);
        }
    }
}
