/*
 * Defines a ListView that shows a fixed settings menu of two groups, tracking frequency and marker
 * lifespan, each led by a subheader row. buildTrackingSettingsMenu turns the shared static item
 * table into adapter rows and switches the list to multiple choice. getSelectedTrackingSettings
 * depends on that choice mode when it reads checked positions back. It turns each checked position
 * into an offset within its group, using two start constants that must match where each group's
 * first selectable row sits in the table. getListGroupItems counts the selectable rows of a group
 * from the same table.
 */
package com.valnera.gxp.mobile.onscene.view.listview;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.widget.ListView;

import com.valnera.gxp.mobile.coreui.view.enumeration.ListGroupType;
import com.valnera.gxp.mobile.coreui.view.enumeration.ListItemType;
import com.valnera.gxp.mobile.coreui.view.listview.SubheadersListAdapter;
import com.valnera.gxp.mobile.coreui.view.listview.SubheadersListItem;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.view.enumeration.OnSceneEventType;

import java.util.ArrayList;
import java.util.List;

/**
 * List whose rows come only from the static mListItems table; its only other state is what
 * ListView keeps, such as the checked positions.
 */
public class TrackingSettingsListView extends ListView
{
    /**
     * Built once when the class loads and shared by every instance. The position constants below
     * assume that a row's list position equals its index here. Indices 0 and 4 are subheaders, 1
     * to 3 are frequency choices and 5 to 9 are lifespan choices.
     */
    private static final List<SubheadersListItem> mListItems = new ArrayList<SubheadersListItem>()
    {
        {
            // Subheader rows carry UNKNOWN as their event name; only item rows name a settings
            // event.
            add(
                    new SubheadersListItem(
                            ListItemType.TYPE_SUBHEADER,
                            R.string.tracking_frequency_setting_header,
                            R.string.tracking_frequency_setting_subheader,
                            OnSceneEventType.UNKNOWN.name(),
                            ListGroupType.GROUP_ONE));

            add(
                    new SubheadersListItem(
                            ListItemType.TYPE_ITEM,
                            R.string.tracking_frequency_every_5_seconds,
                            R.string.empty_string,
                            OnSceneEventType.SET_TRACKING_FREQUENCY_EVERY_5_SECONDS.name(),
                            ListGroupType.GROUP_ONE));

            add(
                    new SubheadersListItem(
                            ListItemType.TYPE_ITEM,
                            R.string.tracking_frequency_every_30_seconds,
                            R.string.empty_string,
                            OnSceneEventType.SET_TRACKING_FREQUENCY_EVERY_30_SECONDS.name(),
                            ListGroupType.GROUP_ONE));

            add(
                    new SubheadersListItem(
                            ListItemType.TYPE_ITEM,
                            R.string.tracking_frequency_every_1_minute,
                            R.string.empty_string,
                            OnSceneEventType.SET_TRACKING_FREQUENCY_EVERY_1_MINUTE.name(),
                            ListGroupType.GROUP_ONE));

            // The second group's header sits at index 4, directly after the three frequency rows,
            // so adding a row above it moves every lifespan position and
            // TRACKING_LIFESPAN_START_POS with it.
            add(
                    new SubheadersListItem(
                            ListItemType.TYPE_SUBHEADER,
                            R.string.tracking_marker_lifespan_setting_header,
                            R.string.tracking_marker_lifespan_setting_subheader,
                            OnSceneEventType.UNKNOWN.name(),
                            ListGroupType.GROUP_TWO));

            add(
                    new SubheadersListItem(
                            ListItemType.TYPE_ITEM,
                            R.string.tracking_lifespan_less_than_5_minutes_old,
                            R.string.empty_string,
                            OnSceneEventType.SET_TRACKING_LIFESPAN_LESS_THAN_5_MINUTES.name(),
                            ListGroupType.GROUP_TWO));

            add(
                    new SubheadersListItem(
                            ListItemType.TYPE_ITEM,
                            R.string.tracking_lifespan_less_than_15_minutes_old,
                            R.string.empty_string,
                            OnSceneEventType.SET_TRACKING_LIFESPAN_LESS_THAN_15_MINUTES.name(),
                            ListGroupType.GROUP_TWO));

            add(
                    new SubheadersListItem(
                            ListItemType.TYPE_ITEM,
                            R.string.tracking_lifespan_less_than_1_hour_old,
                            R.string.empty_string,
                            OnSceneEventType.SET_TRACKING_LIFESPAN_LESS_THAN_1_HOUR.name(),
                            ListGroupType.GROUP_TWO));

            add(
                    new SubheadersListItem(
                            ListItemType.TYPE_ITEM,
                            R.string.tracking_lifespan_less_than_24_hours_old,
                            R.string.empty_string,
                            OnSceneEventType.SET_TRACKING_LIFESPAN_LESS_THAN_24_HOURS.name(),
                            ListGroupType.GROUP_TWO));

            add(
                    new SubheadersListItem(
                            ListItemType.TYPE_ITEM,
                            R.string.tracking_lifespan_never,
                            R.string.empty_string,
                            OnSceneEventType.SET_TRACKING_LIFESPAN_NEVER.name(),
                            ListGroupType.GROUP_TWO));
        }
    };

    /**
     * Index of the first frequency row, just after the header at index 0. A checked position p
     * below TRACKING_LIFESPAN_START_POS becomes p - 1, so position 3 (every minute) gives 2.
     */
    public static final int TRACKING_FREQUENCY_START_POS = 1;
    /**
     * Index of the first lifespan row, just after its header at index 4. Position 9 (never) gives
     * 9 - 5 = 4.
     */
    public static final int TRACKING_LIFESPAN_START_POS = 5;

    public TrackingSettingsListView(final Context context)
    {
        super(context);
    }

    public TrackingSettingsListView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TrackingSettingsListView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public TrackingSettingsListView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Each call builds a new adapter and setAdapter replaces the old one, so calling it again does
     * not duplicate rows. Resources.getString throws for an unknown id, which would stop the build
     * before setAdapter is reached.
     */
    public void buildTrackingSettingsMenu(final Context activityContext)
    {
        final SubheadersListAdapter adapter = new SubheadersListAdapter(
                activityContext,
                R.layout.list_item_location_settings,
                R.layout.list_subheader_location_settings);

        final Resources resources = activityContext.getResources();

        for (SubheadersListItem listItem : mListItems)
        {
            final String name = resources.getString(listItem.getNameResourceId());
            final String description = resources.getString(listItem.getDescriptionResourceId());
            // Dispatches on the type's numeric value: 1 adds a section header and 0 adds a
            // selectable item.
            switch (listItem.getListItemType().getValue())
            {
                case 1:
                    adapter.addSectionHeaderItem(name, description);
                    break;
                case 0:
                    adapter.addItem(name, description);
                    break;
                // Any other value adds no row, which would shift every later position away from
                // its index in mListItems.
                default:
            }
        }

        setAdapter(adapter);
        // Any number of rows may be checked at once, including several in one group. ListView
        // returns null from getCheckedItemPositions in CHOICE_MODE_NONE, so this must run before
        // getSelectedTrackingSettings.
        setChoiceMode(CHOICE_MODE_MULTIPLE);
    }

    /**
     * Returns the shared static list itself, so a change made through it is seen by every instance
     * and by the next menu build.
     */
    public List<SubheadersListItem> getListItems()
    {
        return mListItems;
    }

    /**
     * Gets the number of items in the parameter specified group, not counting the group header.
     * 
     * @param groupType information about list group to get the number of items to
     * @return number of items in group, header excluded
     */
    public int getListGroupItems(final ListGroupType groupType)
    {
        int nrItems = 0;
        for (SubheadersListItem listItem : mListItems)
        {
            if (listItem.getListGroupType() == groupType)
            {
                nrItems++;
            }
        }

        // Subtracts one for the group's subheader: GROUP_ONE has 4 entries and gives 3, GROUP_TWO
        // has 6 and gives 5, and a group with no entries gives -1.
        return nrItems - 1;
    }

    /**
     * Offsets from both groups go into one list in ascending position order with no group tag. A
     * frequency pick at position 2 and a lifespan pick at position 6 therefore both yield 1.
     */
    public List<Integer> getSelectedTrackingSettings()
    {
        List<Integer> selectedItems = new ArrayList<Integer>();
        final SparseBooleanArray selectedItemSparseArray = getCheckedItemPositions();
        final int size = selectedItemSparseArray.size();

        for (int i = 0; i < size; i++)
        {
            final int itemPos = selectedItemSparseArray.keyAt(i);
            // ListView keeps a false entry for a row that was checked and then unchecked, so the
            // value is tested and not just the key's presence.
            if (true == selectedItemSparseArray.get(itemPos))
            {
                // Positions below 5 are treated as frequency rows and the rest as lifespan rows.
                if (itemPos < TRACKING_LIFESPAN_START_POS)
                {
                    selectedItems.add(itemPos - TRACKING_FREQUENCY_START_POS);
                }
                else
                {
                    selectedItems.add(itemPos - TRACKING_LIFESPAN_START_POS);
                }
            }
        }

        return selectedItems;
    }
}
