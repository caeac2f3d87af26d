/*
 * Handles taps on the location settings list so that only one row per group stays checked, then
 * stores the chosen location frequency and broadcasts the change. onItemClick looks up the tapped
 * item and uses its group type to clear the other checks in that group. It then saves the single
 * selected value from the list view into user preferences and notifies listeners. Rows are
 * addressed by absolute list position, and each group starts at a fixed start position defined on
 * LocationSettingsListView.
 */
package com.valnera.gxp.mobile.onscene.view.listener;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.valnera.gxp.mobile.coreui.view.enumeration.ListGroupType;
import com.valnera.gxp.mobile.coreui.view.listview.SubheadersListItem;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneBroadcastSender;
import com.valnera.gxp.mobile.onscene.controller.preferences.OnSceneUserPreferences;
import com.valnera.gxp.mobile.onscene.view.listview.LocationSettingsListView;

import java.util.List;

public class LocationSettingsListOnClickListener implements AdapterView.OnItemClickListener {

    private static final String LOG_TAG = LocationSettingsListOnClickListener.class.getSimpleName();

    private Activity mActivity;
    private LocationSettingsListView mListView;

    public LocationSettingsListOnClickListener(Activity activity, LocationSettingsListView listView) {
        mActivity = activity;
        mListView = listView;
    }

    /**
     * Returns the item at position, or null after logging when the list view is missing, its items
     * are null or empty, the position is at or past the end, or the stored item itself is null.
     */
    private SubheadersListItem getListItem(int position) {

        final SubheadersListItem itemData;

        if (mListView == null) {
            itemData = null;
            Log.e(LOG_TAG, "LocationListView not initialized");
        } else {
            List<SubheadersListItem> listItems = mListView.getListItems();
            if (listItems == null || listItems.isEmpty()) {
                itemData = null;
                Log.e(LOG_TAG, "List<SubheadersListItem2> not initialized");
            } else if (position < listItems.size()) {
                itemData = listItems.get(position);
                if (itemData == null) {
                    Log.e(LOG_TAG, "Invalid SubheadersListItem2 at position  " + position);
                }
            } else {
                itemData = null;
                int listSize = listItems.size();
                Log.e(LOG_TAG, "Invalid position " + position + " for list of " + listSize + " items");
            }
        }

        return itemData;

    }

    public void unSelectPreviousInGroup(ListGroupType groupType, int position) {
        int startPositionForGroup1 = LocationSettingsListView.LOCATION_FREQUENCY_START_POS;
        int startPositionForGroup2 = LocationSettingsListView.LOCATION_ACCURACY_START_POS;

        // GROUP_TWO uses the accuracy start position; any other group type, including null, falls
        // back to the frequency start position.
        int groupStartPosition = (groupType == ListGroupType.GROUP_TWO) ? startPositionForGroup2 : startPositionForGroup1;
        // The row just before a group's start (position start-1) is unchecked rather than
        // selected.
        if (position == (groupStartPosition - 1)) {
            mListView.setItemChecked(position, false);
        } else if (mListView.getCheckedItemCount() == 0) {
            mListView.setItemChecked(position, true);
        } else {
            // Otherwise every row in the group except the tapped one is unchecked; with a start of
            // 1 and four group items, size is 5, and tapping position 3 unchecks rows 1, 2 and 4.
            int size = mListView.getListGroupItems(groupType) + groupStartPosition;

            while (groupStartPosition < size) {
                if (position != groupStartPosition) {
                    mListView.setItemChecked(groupStartPosition, false);
                }
                groupStartPosition++;
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // de-select previous selection in current group only.
        SubheadersListItem itemData = getListItem(position);
        // A null item means the lookup failed and was already logged, so the click is ignored
        // entirely.
        if (itemData != null) {
            unSelectPreviousInGroup(itemData.getListGroupType(), position);
            // save selection and notify
            OnSceneUserPreferences userPreferences = OnSceneUserPreferences.getInstance(mActivity.getApplicationContext());
            saveSelectedUserPreferences(userPreferences);
            // The broadcast goes out even when saving was skipped because the selection count was
            // not exactly one.
            OnSceneBroadcastSender.notifySetLocationSettingsChanged(mActivity, userPreferences);
        }

    }

    private void saveSelectedUserPreferences(OnSceneUserPreferences userPreferences) {

        final List<Integer> selectedLocationSettings = mListView.getSelectedLocationSettings();
        // A value is saved only when exactly one setting is selected, and it is stored as the
        // location frequency; zero or several selections log an error and leave preferences
        // unchanged.
        if (selectedLocationSettings.size() == 1) {
            userPreferences.setLocationFrequency(selectedLocationSettings.get(0));
            userPreferences.save();
        } else {
            String errorMessage = "Failed to get selected preferences from " + mListView.getClass().getSimpleName();
            Log.e(LOG_TAG, errorMessage);
        }

    }

}
