/*
 * Shows a fixed list of location battery settings, one subheader and two selectable accuracy
 * items, as a multiple-choice ListView. buildSettingsMenu turns the static mListItems into rows of
 * a SubheadersListAdapter, copies the view's enabled state into that adapter and then sizes the
 * view to the height of all its rows. setEnabled and setListViewHeightBasedOnChildren both use the
 * adapter built there. getSelectedBatterySettings reads the checked positions that the multiple
 * choice mode records.
 */
package com.valnera.gxp.mobile.onscene.view.listview;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valnera.gxp.mobile.coreui.view.enumeration.ListGroupType;
import com.valnera.gxp.mobile.coreui.view.enumeration.ListItemType;
import com.valnera.gxp.mobile.coreui.view.listview.SubheadersListAdapter;
import com.valnera.gxp.mobile.coreui.view.listview.SubheadersListItem;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.view.enumeration.OnSceneEventType;

import java.util.ArrayList;
import java.util.List;

public class BatteryOptimizationSettingsListView extends ListView {

    /**
     * Index in mListItems of the first selectable setting, just after the subheader at index 0.
     */
    public final static int BATTERY_SETTING_START_POS = 1;
    SubheadersListAdapter mAdapter;

    /**
     * Static, so every instance shares this one list; each entry carries a name and a description
     * string resource, an event name and a group.
     */
    private static final List<SubheadersListItem> mListItems = new ArrayList<SubheadersListItem>() {
        {
            add(new SubheadersListItem(ListItemType.TYPE_SUBHEADER,
                    R.string.location_setting_battery_optimization_header,
                    R.string.empty_string,
                    OnSceneEventType.UNKNOWN.name(),
                    ListGroupType.GROUP_ONE));

            add(new SubheadersListItem(ListItemType.TYPE_ITEM,
                    R.string.battery_optimization_setting_low_accuracy,
                    R.string.battery_optimization_setting_low_accuracy_description,
                    OnSceneEventType.SET_BATTERY_MEDIUM.name(),
                    ListGroupType.GROUP_ONE));

            add(new SubheadersListItem(ListItemType.TYPE_ITEM,
                    R.string.battery_optimization_setting_high_accuracy,
                    R.string.battery_optimization_setting_high_accuracy_description,
                    OnSceneEventType.SET_BATTERY_HIGH.name(),
                    ListGroupType.GROUP_ONE));

        }
    };



    public BatteryOptimizationSettingsListView(Context pContext) {
        super(pContext);
    }

    public BatteryOptimizationSettingsListView(Context pContext, AttributeSet pAttributeSet) {
        super(pContext, pAttributeSet);
    }

    public BatteryOptimizationSettingsListView(Context pContext, AttributeSet pAttributeSet, int pInt) {
        super(pContext, pAttributeSet, pInt);
    }

    /**
     * Builds a new adapter on each call, so calling it again replaces the previous rows rather
     * than appending to them.
     */
    public void buildSettingsMenu(Context pContext) {
        mAdapter = new SubheadersListAdapter(pContext, R.layout.list_item_location_settings,
                R.layout.list_subheader_location_settings);
        if (this.isEnabled()) {
            mAdapter.setEnabled(true);
        } else {
            mAdapter.setEnabled(false);
        }

        Resources lResources = pContext.getResources();
        for (SubheadersListItem item : mListItems) {
            String lNameStr = lResources.getString(item.getNameResourceId());
            String lDescStr = lResources.getString(item.getDescriptionResourceId());

            // A type value of 0 becomes a plain item and 1 becomes a section header; any other
            // value is skipped and adds no row.
            switch (item.getListItemType().getValue()) {
                case 0:
                    mAdapter.addItem(lNameStr, lDescStr);
                    break;
                case 1:
                    mAdapter.addSectionHeaderItem(lNameStr, lDescStr);
                    break;
                default:
                    break;
            }
        }

        this.setAdapter(mAdapter);
        // Multiple choice makes the ListView track checked rows, which getSelectedBatterySettings
        // depends on.
        this.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Runs after setAdapter because it measures its rows from mAdapter.
        setListViewHeightBasedOnChildren();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Uses the adapter created in buildSettingsMenu, so that method has to have run before
        // this one is called.
        mAdapter.setEnabled(enabled);
    }

    /**
     * Returns the shared static list itself, so a change made by a caller is seen by every
     * instance.
     */
    public List<SubheadersListItem> getListItems() {
        return mListItems;
    }

    /**
     * Counts the entries of the given group and then subtracts one: the three GROUP_ONE entries
     * give 2, and a group with no entries gives -1.
     */
    public int getListGroupItems(ListGroupType pListGroupType) {
        int pCount = 0;
        for (SubheadersListItem item : mListItems) {
            if (item.getListGroupType() == pListGroupType) {
                pCount++;
            }
        }
        pCount--;
        return pCount;
    }

    public List<Integer> getSelectedBatterySettings() {
        List<Integer> selectedSettings = new ArrayList<>();
        // The array can hold positions whose value is false after a row is unchecked, so only keys
        // mapped to true are kept; keys come out in ascending position order.
        SparseBooleanArray checked = this.getCheckedItemPositions();
        int size = checked.size();
        for (int i = 0; i < size; i++) {
            int key = checked.keyAt(i);
            if (true == checked.get(key)) {
                selectedSettings.add(key);
            }
        }
        return selectedSettings;
    }

    /**
     * Sets the height to the sum of every row measured without constraints, plus one divider
     * between each pair of rows: three rows of 48 px with a 1 px divider give 144 + 2 = 146.
     * Returns early when buildSettingsMenu has not yet created the adapter.
     */
    public void setListViewHeightBasedOnChildren(){
        if(mAdapter == null){
            return;
        }

        int totalHeight = 0;
        for(int index = 0; index < mAdapter.getCount(); index++){
            View listItem = mAdapter.getView(index, null, this);
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = this.getLayoutParams();
        params.height = totalHeight + (getDividerHeight() * (mAdapter.getCount() - 1));
        this.setLayoutParams(params);
        this.requestLayout();
    }

}
