/*
 * One main-menu row: its type selects the layout, the resource id gives the label, and the
 * event-name string is tagged onto its views to identify clicks. equals is not overridden, so list
 * lookups match only the same instance.
 */
package com.valnera.gxp.mobile.onscene.view.listview;

import com.valnera.gxp.mobile.coreui.view.enumeration.ListItemType;

public class MainMenuRowItem
{
    private ListItemType mType;
    private int mNameResourceId;
    private String mEventName;

    MainMenuRowItem(ListItemType type, int resourceId, String eventName)
    {
        mType = type;

        mNameResourceId = resourceId;

        mEventName = eventName;
    }

    public int getNameResourceId()
    {
        return mNameResourceId;
    }

    public void setNameResourceId(int nameResourceId)
    {
        this.mNameResourceId = nameResourceId;
    }

    public String getEventName()
    {
        return mEventName;
    }

    public void setEventName(String eventName)
    {
        this.mEventName = eventName;
    }

    public ListItemType getType()
    {
        return mType;
    }

    public void setmType(ListItemType type)
    {
        this.mType = type;
    }
}
