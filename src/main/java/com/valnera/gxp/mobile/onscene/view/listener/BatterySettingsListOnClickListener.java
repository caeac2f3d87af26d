/*
 * Handles taps on the battery optimization settings list so that one choice per group stays
 * checked, and so that the choice is stored and announced. On a tap the item is resolved by
 * position and the other rows of its group are unchecked. The single selected value is then read
 * back from the list view and saved as the location accuracy preference, and a broadcast tells the
 * app that the accuracy settings changed. The order matters: the selection must be settled before
 * it is read, and saved before it is broadcast.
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
import com.valnera.gxp.mobile.onscene.view.listview.BatteryOptimizationSettingsListView;

import java.util.List;

public class BatterySettingsListOnClickListener implements AdapterView.OnItemClickListener {
    private Activity                             mActivity;
    private BatteryOptimizationSettingsListView mListView;
    private static final String                  LOG_TAG = BatterySettingsListOnClickListener.class.getSimpleName();

    public BatterySettingsListOnClickListener(final Activity activity, final BatteryOptimizationSettingsListView listView) {
        this.mActivity = activity;
        this.mListView = listView;
    }

    /**
     * Returns the item at position or null, logging the reason: no list view, a null or empty item
     * list, a position past the end, or a null entry.
     */
    private SubheadersListItem getListItem(final int position) {
        SubheadersListItem res = null;

        if (mListView == null) {
            Log.e(LOG_TAG, "LocationListView not initialized");
        } else {
            List<SubheadersListItem> locationListItems = mListView.getListItems();

            if (locationListItems == null || locationListItems.isEmpty()) {
                Log.e(LOG_TAG, "List<SubheadersListItem2> not initialized");
            } else if (position < locationListItems.size()) {
                res = locationListItems.get(position);

                if (res == null) {
                    Log.e(LOG_TAG, "Invalid SubheadersListItem2 at position  " + position);
                }
            } else {
                Log.e(LOG_TAG, "Invalid position " + position + " for list of " + locationListItems.size() + " items");
            }
        }

        return res;
    }

    public void unSelectPreviousInGroup(final ListGroupType listGroupType, final int position) {

        // Unselect previous choice
        int totalCount = -1;

        // A tap on position 0 unchecks that row, whatever its group.
        if (position == 0) {
            mListView.setItemChecked(position, false);
        } else {
            int checkedCount = mListView.getCheckedItemCount();

            // With nothing checked yet, the tapped row is checked explicitly.
            if (checkedCount == 0) {
                mListView.setItemChecked(position, true);
            } else {

                // Group rows are taken to sit at positions 1 up to the group size, and only that
                // size comes from listGroupType. For a group of 3 items totalCount is 4, and rows
                // 1, 2 and 3, except the tapped one, are unchecked.
                totalCount = mListView.getListGroupItems(listGroupType) + 1;

                for (int i = 1; i < totalCount; i++) {
                    if (position != i) {
                        mListView.setItemChecked(i, false);
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(final AdapterView parent, final View item, final int position, final long id) {
        SubheadersListItem listItem = getListItem(position);

        if (listItem != null) {

            ListGroupType listGroupType = listItem.getListGroupType();
            unSelectPreviousInGroup(listGroupType, position);

            OnSceneUserPreferences userPref = OnSceneUserPreferences.getInstance(mActivity.getApplicationContext());
            // The broadcast below is sent even when saving was skipped, and then carries whatever
            // the preferences already held.
            saveSelectedUserPreferences(userPref);
            OnSceneBroadcastSender.notifyLocationAccuracySettingsChanged(mActivity, userPref);
        }
    }

    private void saveSelectedUserPreferences(final OnSceneUserPreferences pref) {
        // Retrieve preference
        List<Integer> locationAccuracyRes = mListView.getSelectedBatterySettings();

        // Only exactly one selected value is saved; none or several leave the preference untouched
        // and log an error.
        if (locationAccuracyRes.size() == 1) {
            int locationAccuracy = locationAccuracyRes.get(0);

            // Save the value
            pref.setLocationAccuracy(locationAccuracy);
            pref.save();
        } else {
            final String msg = "Failed to get selected location accuracy from " + mListView.getClass().getSimpleName();
            Log.e(LOG_TAG, msg);
        }
    }
}
