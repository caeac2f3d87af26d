/*
 * Describes one entry for a SubheadersListView before it becomes an adapter row. It holds a row
 * kind, a name and description given as strings or as string resource ids, an event type string,
 * and optionally a group, a formatted date and a timestamp. Each constructor fills a different
 * subset; fields it leaves out keep Java defaults, null for references and 0 for resource ids.
 * SubheadersListView reads the name only through getNameResourceId. It uses
 * getDescriptionResourceId only when the description string is null or empty and the id is
 * positive.
 */
package com.valnera.gxp.mobile.coreui.view.listview;

import com.valnera.gxp.mobile.coreui.view.enumeration.ListGroupType;
import com.valnera.gxp.mobile.coreui.view.enumeration.ListItemType;

/**
 * The single item the list.
 * 
 */
public class SubheadersListItem {
    /**
     * buildMenu turns this id into text with Resources.getString, so an item meant for it needs a
     * real resource id here even when a name string is set.
     */
    private int mNameResourceId;
    private String mName;
    private String mDescription;
    private String mEventType;
    private int mDescriptionResourceId;
    private ListGroupType mListGroupType;
    private ListItemType mListItemType;
    private String mFormattedDate;
    private String mTimestamp;

    public SubheadersListItem(ListItemType listItemType, int nameResourceId, String eventType) {
        mNameResourceId = nameResourceId;
        mListItemType = listItemType;
        mEventType = eventType;
    }

    public SubheadersListItem(ListItemType listItemType, String name, String description, String eventType) {
        mName = name;
        mDescription = description;
        mListItemType = listItemType;
        mEventType = eventType;
    }

    /**
     * Delegates to the string constructor, then adds the date and timestamp.
     */
    public SubheadersListItem(ListItemType listItemType, String name, String description, String formattedDate,
            String timestamp, String eventType) {
        this(listItemType, name, description, eventType);
        mFormattedDate = formattedDate;
        mTimestamp = timestamp;
    }

    public SubheadersListItem(ListItemType listItemType, int nameResourceId, String description, String eventType) {
        mNameResourceId = nameResourceId;
        mDescription = description;
        mListItemType = listItemType;
        mEventType = eventType;
    }

    /**
     * The only constructor that sets a group; items built any other way return null from
     * getListGroupType.
     */
    public SubheadersListItem(ListItemType listItemType, int nameResourceId, int descriptionResourceId,
            String eventType, ListGroupType listGroupType) {
        mNameResourceId = nameResourceId;
        mDescriptionResourceId = descriptionResourceId;
        mListItemType = listItemType;
        mEventType = eventType;
        mListGroupType = listGroupType;
    }

    public int getNameResourceId() {
        return mNameResourceId;
    }

    public String getName() {
        return mName;
    }

    /**
     * Only the two resource ids can change after construction; every other field is fixed by the
     * constructor.
     */
    public void setNameResourceId(int nameResourceId) {
        this.mNameResourceId = nameResourceId;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getDescriptionResourceId() {
        return mDescriptionResourceId;
    }

    public void setDescriptionResourceId(int descriptionResourceId) {
        this.mDescriptionResourceId = descriptionResourceId;
    }

    public String getEventType() {
        return mEventType;
    }

    public String getFormattedDate() {
        return mFormattedDate;
    }

    public ListGroupType getListGroupType() {
        return mListGroupType;
    }

    public ListItemType getListItemType() {
        return mListItemType;
    }

    public String getTimestamp() {
        return mTimestamp;
    }
}
