/*
 * Adds a second line of text and a toggle state to a menu row; MainMenuList updates both in place
 * and the adapter reads them on each bind.
 */
package com.valnera.gxp.mobile.onscene.view.listview;

import com.valnera.gxp.mobile.coreui.view.enumeration.ListItemType;

public class MainMenuRowItemWithToggle extends MainMenuRowItem
{
    private String mText;
    private boolean mIsChecked;

    MainMenuRowItemWithToggle(ListItemType type,
                          int nameResourceId,
                          String text,
                          String eventName,
                          boolean isChecked)
    {
        super(type, nameResourceId, eventName);

        mText = text;

        mIsChecked = isChecked;
    }

    public boolean getIsChecked()
    {
        return mIsChecked;
    }

    public void setIsChecked(boolean isChecked)
    {
        this.mIsChecked = isChecked;
    }

    public String getText()
    {
        return mText;
    }

    public void setText(String text)
    {
        this.mText = text;
    }
}
