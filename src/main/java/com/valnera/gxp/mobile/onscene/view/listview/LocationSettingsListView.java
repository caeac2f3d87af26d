/*
 * Builds a fixed settings menu of one subheader and three frequency rows from a static item table,
 * shows it in a multiple-choice ListView sized to the height of all its rows, and turns checked
 * list positions back into indexes within their group. buildSettingsMenu creates the adapter that
 * setEnabled and setListViewHeightBasedOnChildren work on, so it has to run before them. The item
 * table is static, so every instance reads the same rows in the same order, and that order fixes
 * each row's list position.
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

public class LocationSettingsListView
        extends ListView
{
    /**
     * List position of the first frequency row, which comes right after the subheader at position
     * 0.
     */
    public static final int LOCATION_FREQUENCY_START_POS = 1;
    /**
     * Checked positions at or above this value are counted from it, so position 6 maps to index 1
     * in that group.
     */
    public static final int LOCATION_ACCURACY_START_POS = 5;
    /**
     * Shared by all instances and built once per class load; the order of the add calls is the
     * order of rows in the list, which the position constants above depend on.
     */
    private static final List<SubheadersListItem> mListItems = new ArrayList<SubheadersListItem>()
    {{
        add(new SubheadersListItem(
                ListItemType.TYPE_SUBHEADER,
                R.string.location_frequency_setting_header,
                R.string.empty_string,
                OnSceneEventType.UNKNOWN.name(),
                ListGroupType.GROUP_ONE));

        add(new SubheadersListItem(
                ListItemType.TYPE_ITEM,
                R.string.location_frequency_setting_high_description,
                R.string.empty_string,
                OnSceneEventType.SET_FREQUENCY_HIGH.name(),
                ListGroupType.GROUP_ONE));

        add(new SubheadersListItem(
                ListItemType.TYPE_ITEM,
                R.string.location_frequency_setting_medium_description,
                R.string.empty_string,
                OnSceneEventType.SET_FREQUENCY_MEDIUM.name(),
                ListGroupType.GROUP_ONE));

        add(new SubheadersListItem(
                ListItemType.TYPE_ITEM,
                R.string.location_frequency_setting_low_description,
                R.string.empty_string,
                OnSceneEventType.SET_FREQUENCY_LOW.name(),
                ListGroupType.GROUP_ONE));
    }};
    /**
     * Stays null until buildSettingsMenu runs.
     */
    SubheadersListAdapter mAdapter;

    public LocationSettingsListView(Context context)
    {
        super(context);
    }

    public LocationSettingsListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LocationSettingsListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public LocationSettingsListView(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Resolves each table entry's string resources, adds it to a new adapter as a row or a section
     * header, then switches on multiple choice and resizes the view to fit every row.
     */
    public void buildSettingsMenu(Context context)
    {
        mAdapter = new SubheadersListAdapter(
                context,
                R.layout.list_item_location_settings,
                R.layout.list_subheader_location_settings);

        Resources resources = context.getResources();
        String nameResourceName;
        String descriptionResourceName;
        int listItemTypeValue;

        for(SubheadersListItem listItem : mListItems)
        {
            nameResourceName = resources.getString(listItem.getNameResourceId());

            // Every entry in the table uses the empty_string resource for its description.
            descriptionResourceName = resources.getString(listItem.getDescriptionResourceId());

            listItemTypeValue = listItem.getListItemType().getValue();

            // A type value of 0 adds a plain row and 1 adds a section header; any other value adds
            // nothing, which would shift the positions of all later rows.
            switch (listItemTypeValue)
            {
                case 0:
                    mAdapter.addItem(nameResourceName, descriptionResourceName);
                    break;
                case 1:
                    mAdapter.addSectionHeaderItem(nameResourceName, descriptionResourceName);
                    break;
            }
        }

        setAdapter(mAdapter);

        // Multiple choice makes getCheckedItemPositions keep a state for each row, which
        // getSelectedLocationSettings reads.
        this.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Runs after setAdapter because it measures the rows of mAdapter.
        setListViewHeightBasedOnChildren();
    }

    /**
     * Returns the shared static list itself, so a change made through it affects every instance.
     */
    public List<SubheadersListItem> getListItems()
    {
        return mListItems;
    }

    /**
     * Returns the number  of child ListItems within the specified GroupType.
     */
    public int getListGroupItems(ListGroupType listGroupType)
    {
        // For GROUP_ONE the table holds four entries, so the method returns 3; a group with no
        // entries returns -1.
        int listGroupTypeCount = 0;

        for(SubheadersListItem listItem : mListItems)
        {
            if(listItem.getListGroupType() == listGroupType)
            {
                listGroupTypeCount++;
            }
        }

        // listGroupTypeCount -1 to ignore the subheader item.

        return listGroupTypeCount - 1;
    }

    /**
     * Example: with positions 1 and 3 checked, both are below 5, so the result is [0, 2].
     */
    public List<Integer> getSelectedLocationSettings()
    {
        List<Integer> selectedSettings = new ArrayList<>();
        SparseBooleanArray checkedPositions = getCheckedItemPositions();
        int numCheckedIds = checkedPositions.size();
        int mapKey, location;

        for(int counter = 0; counter < numCheckedIds; counter++)
        {
            mapKey = checkedPositions.keyAt(counter);

            // Convert the list position into an index within its group.
            if(true == checkedPositions.get(mapKey))
            {
                // Positions below LOCATION_ACCURACY_START_POS belong to the
                // frequency group, which starts after the subheader at position 0.
                if(mapKey < LOCATION_ACCURACY_START_POS)
                {
                    location = mapKey - LOCATION_FREQUENCY_START_POS;
                }
                else
                {
                    location = mapKey - LOCATION_ACCURACY_START_POS;
                }

                selectedSettings.add(location);
            }
        }

        return selectedSettings;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Forwards the state so the adapter's rows follow the view being enabled or disabled.
        mAdapter.setEnabled(enabled);
    }

    /**
     * This workaround parses the adapter and adjusts the
     * height of the ListView accordingly.
     */
    public void setListViewHeightBasedOnChildren()
    {
        int totalHeight = 0;
        View listItem;

        if(null == mAdapter)
        {
            // pre-condition
            return;
        }

        for (int index = 0; index < mAdapter.getCount(); index++)
        {
            // Inflates a fresh view for each row, without recycling, only in order to measure it.
            listItem = mAdapter.getView(index, null, this);

            // A measure spec of 0 is UNSPECIFIED, so each row reports its natural height.
            listItem.measure(0, 0);

            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        // Adds one divider between each pair of rows; with four rows of 48 px and a 1 px divider,
        // the height is 192 + 3 = 195.
        layoutParams.height = totalHeight +
                (getDividerHeight() * (mAdapter.getCount() - 1));

        setLayoutParams(layoutParams);

        requestLayout();
    }
}
