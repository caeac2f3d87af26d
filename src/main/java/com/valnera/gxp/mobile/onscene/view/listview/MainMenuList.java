/*
 * Holds the ordered main-menu rows, grouped under View, Accounts, Settings and Help subheaders,
 * and keeps the account row and the profile row in step with the active server and connectivity.
 * initializeList must run first, because it creates the list that every other method reads or
 * edits. The account toggle row and the profile row are fields created once per instance and
 * reused, so updateAccountSettingsItem changes the row in place, and contains and remove find the
 * profile row by identity because MainMenuRowItem does not override equals. The profile row is
 * added after the account row when connected and removed when not.
 */
package com.valnera.gxp.mobile.onscene.view.listview;

import android.content.Context;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.coreui.model.serverinfo.ServerInfo;
import com.valnera.gxp.mobile.coreui.view.enumeration.ListItemType;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.HTTPSHelper;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.ServerInfoAccessor;
import com.valnera.gxp.mobile.onscene.view.enumeration.OnSceneEventType;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class encapsulates the list
 */
public class MainMenuList
{
    private ArrayList<MainMenuRowItem> mMainMenuList;
    Context mContext;

    /**
     * A single instance that initializeList puts back into each new list, so text and checked
     * state set by updateAccountSettingsItem show wherever the list is displayed.
     */
    MainMenuRowItemWithToggle mAccountSettingsItem =
     new MainMenuRowItemWithToggle(
            ListItemType.TYPE_ITEM_2_TEXTVIEWS_WITH_TOGGLE, R.string.main_menu_server,
            "",
            OnSceneEventType.EDIT_GXP_ONSCENE_ACCOUNT.name(),
            false);

    /**
     * contains and remove match this exact object, because row items compare by identity.
     */
    MainMenuRowItem myProfileItem =
      new MainMenuRowItem(ListItemType.TYPE_ITEM, R.string.main_menu_my_profile_subheader,
        OnSceneEventType.EDIT_USER_PROFILE.name());

    public MainMenuList(Context context)
    {
        this.mContext = context;
    }

    /**
     * Adds or removes the profile row based on the connectivity check, so calling it again as
     * connectivity changes keeps the menu in step.
     */
    public void handleMyProfileMenuItem()
    {
        if(CoreUiActivityHelper.isConnected(mContext.getApplicationContext()))
        {
            addMyProfileMenuItem();
        }
        else
        {
            removeMyProfileMenuItem();
        }
    }


    public void addMyProfileMenuItem()
    {
        int myProfileInsertPosition;

        // The contains check stops the profile row from being added twice.
        if((null != mMainMenuList) && (false == mMainMenuList.contains(myProfileItem)))
        {
            // In the list built by initializeList without a profile row, the account row sits at
            // index 7, so the profile row goes to index 8, just before the Settings subheader.
            myProfileInsertPosition = getIndexOfItemWithEventType(OnSceneEventType.EDIT_GXP_ONSCENE_ACCOUNT);

            // If no account row exists, nothing is added.
            if(-1 != myProfileInsertPosition)
            {
                /**
                 * We want to add the profile item just after the Account Settings item.
                 */
                mMainMenuList.add(myProfileInsertPosition + 1, myProfileItem);

                Log.d("MainMenuList", "added profile item");
            }
        }
    }


    public void removeMyProfileMenuItem()
    {
        if((null != mMainMenuList) && (true == mMainMenuList.contains(myProfileItem)))
        {
            // The removal runs inside the log argument, so deleting this log line would also stop
            // the row from being removed.
            Log.d("MainMenuListView", "Removed: " + mMainMenuList.remove(myProfileItem));
        }
    }


    /**
     * Sets the account row's second text and toggle state from the active server: the server name
     * and login state when its unique id is not empty, otherwise the "none" string and unchecked.
     */
    public void updateAccountSettingsItem()
    {
        ServerInfo activeServer = ServerInfoAccessor.getActiveServer(mContext.getContentResolver());

        if(false == activeServer.getUniqueId().isEmpty())
        {
            mAccountSettingsItem.setText(activeServer.getServerName());

            mAccountSettingsItem.setIsChecked(activeServer.isLoggedIn());
        }
        else
        {
            mAccountSettingsItem.setText(mContext.getResources().getString(R.string.none));

            mAccountSettingsItem.setIsChecked(false);
        }

        /**
         * Uncheck the toggle switch when not connected.
         */
        try
        {
            HTTPSHelper.validateInternetConnectivity(mContext);
        }
        catch(SocketException e)
        {
            mAccountSettingsItem.setIsChecked(false);
        }
    }


    /**
     * Returns the index of the first item in the list with the specified event type.
     */
    public int getIndexOfItemWithEventType(OnSceneEventType onSceneEventType)
    {
        // Returns the position of the first row whose event name matches, or -1 when there is
        // none.
        int index = -1;
        Iterator<MainMenuRowItem> iterator = mMainMenuList.iterator();
        MainMenuRowItem mainMenuRowItem;

        while(iterator.hasNext())
        {
            mainMenuRowItem = iterator.next();

            /**
             * Compare the enum toString of the rows eventName field with
             * the supplied enum.
             */
            if(mainMenuRowItem.getEventName().equals(onSceneEventType.toString()))
            {
                index = mMainMenuList.indexOf(mainMenuRowItem);
                break;
            }
        }

        return index;
    }


    /**
     * Returns the live list rather than a copy, so later add and remove calls show up in whatever
     * holds this reference until initializeList replaces it.
     */
    public ArrayList<MainMenuRowItem> getList()
    {
        return mMainMenuList;
    }


    /**
     * Refreshes the account row before adding it, then builds a new list; each call replaces the
     * previous list, so references handed out earlier no longer see later changes.
     */
    public void initializeList()
    {
        updateAccountSettingsItem();

        mMainMenuList = new ArrayList<>();

        mMainMenuList.add(new MainMenuRowItem(
                ListItemType.TYPE_SUBHEADER,
                R.string.main_menu_view_subheader,
                OnSceneEventType.UNKNOWN.name()));

        mMainMenuList.add(new MainMenuRowItem(
                ListItemType.TYPE_ITEM,
                R.string.map,
                OnSceneEventType.VIEW_ONSCENE_MAP.name()));

        mMainMenuList.add(new MainMenuRowItem(
                ListItemType.TYPE_ITEM,
                R.string.main_menu_view_incidents,
                OnSceneEventType.VIEW_ONSCENE_INCIDENTS.name()));

        mMainMenuList.add(new MainMenuRowItem(
                ListItemType.TYPE_ITEM,
                R.string.main_menu_view_files,
                OnSceneEventType.VIEW_ONSCENE_FILES.name()));

        mMainMenuList.add(new MainMenuRowItem(
                ListItemType.TYPE_ITEM,
                R.string.main_menu_view_products,
                OnSceneEventType.VIEW_ONSCENE_PRODUCTS.name()));

        mMainMenuList.add(new MainMenuRowItem(
                ListItemType.TYPE_ITEM,
                R.string.main_menu_view_reports,
                OnSceneEventType.VIEW_ONSCENE_REPORTS.name()));

        mMainMenuList.add(new MainMenuRowItem(
                ListItemType.TYPE_SUBHEADER,
                R.string.main_menu_accounts_subheader,
                OnSceneEventType.UNKNOWN.name()));

        mMainMenuList.add(mAccountSettingsItem);

        // The profile row is included only if connected at build time; handleMyProfileMenuItem
        // adjusts it afterwards.
        if(CoreUiActivityHelper.isConnected(mContext))
        {
            mMainMenuList.add(myProfileItem);
        }

        mMainMenuList.add(new MainMenuRowItem(
                ListItemType.TYPE_SUBHEADER,
                R.string.main_menu_settings_subheader,
                OnSceneEventType.UNKNOWN.name()));

        mMainMenuList.add(new MainMenuRowItem(
                ListItemType.TYPE_ITEM,
                R.string.main_menu_settings_location,
                OnSceneEventType.EDIT_LOCATION_SETTINGS.name()));

        mMainMenuList.add(new MainMenuRowItem(
                ListItemType.TYPE_ITEM,
                R.string.main_menu_settings_tracking,
                OnSceneEventType.EDIT_TRACKING_SETTINGS.name()));

        // Uses the same label as the View map row; the two are told apart only by their event
        // names.
        mMainMenuList.add(new MainMenuRowItem(
                ListItemType.TYPE_ITEM,
                R.string.map,
                OnSceneEventType.EDIT_MAP_SETTINGS.name()));

        mMainMenuList.add(new MainMenuRowItem(
                ListItemType.TYPE_SUBHEADER,
                R.string.main_menu_help_subheader,
                OnSceneEventType.UNKNOWN.name()));

        mMainMenuList.add(new MainMenuRowItem(
                ListItemType.TYPE_ITEM,
                R.string.main_menu_help_training,
                OnSceneEventType.VIEW_ONSCENE_TRAINING.name()));

        mMainMenuList.add(new MainMenuRowItem(
                ListItemType.TYPE_ITEM,
                R.string.main_menu_help_tutorial,
                OnSceneEventType.VIEW_ONSCENE_TUTORIAL.name()));

        mMainMenuList.add(new MainMenuRowItem(
                ListItemType.TYPE_ITEM,
                R.string.main_menu_help_about,
                OnSceneEventType.VIEW_ONSCENE_ABOUT.name()));
    }
}
