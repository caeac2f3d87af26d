/*
 * RecyclerView adapter that renders the main-menu rows in three layouts chosen by the row's
 * ListItemType value. getItemViewType returns that value, onCreateViewHolder picks a layout and
 * holder from it, and onBindViewHolder casts the holder on the same type test and fills it in.
 * Every text view is tagged with its row's event name and given the shared click listener, so that
 * listener can tell rows apart by tag. The toggle row also gets its checked state and a click
 * handler picked from connectivity and token state. The adapter keeps the list reference it was
 * given rather than a copy.
 */
package com.valnera.gxp.mobile.onscene.view.listview;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valnera.gxp.mobile.coreui.model.serverinfo.ServerInfo;
import com.valnera.gxp.mobile.coreui.view.enumeration.ListItemType;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.HTTPSHelper;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.ServerInfoAccessor;
import com.valnera.gxp.mobile.onscene.view.listener.GxpOnSceneAccountFragment.GxpXplorerLogoutHandler;
import com.valnera.gxp.mobile.onscene.view.listener.GxpOnSceneAccountFragment.MainMenuFragmentAccountLoginHandler;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.net.SocketException;
import java.util.ArrayList;

public class MainMenuListRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private static final String LOG_TAG = "MainMenuListRowAdapter";

    ArrayList<MainMenuRowItem> mList;
    /**
     * A single listener shared by all rows; the event-name tag set on each view tells it which row
     * was clicked.
     */
    View.OnClickListener mListener;
    /**
     * Provides the string resources, the content resolver and the context that the account
     * handlers need.
     */
    Activity mCallingActivity;

    public MainMenuListRowAdapter(ArrayList<MainMenuRowItem> list,
                                  View.OnClickListener listener,
                                  Activity activity)
    {
        mList = list;
        mCallingActivity = activity;
        mListener = listener;
    }

    private static class MainMenuItemViewHolder
            extends RecyclerView.ViewHolder
    {
        private final TextView textView;

        public MainMenuItemViewHolder(View itemView, Context context)
        {
            super(itemView);

            textView = (TextView) itemView.findViewById(R.id.textItem1);
        }

        public TextView getTextView()
        {
            return textView;
        }
    }


    private static class MainMenuSubheaderViewHolder
            extends RecyclerView.ViewHolder
    {
        private final TextView textView;

        public MainMenuSubheaderViewHolder(View itemView, Context context)
        {
            super(itemView);

            textView = (TextView) itemView.findViewById(R.id.textSubheader1);
        }

        public TextView getTextView()
        {
            return textView;
        }
    }


    /**
     * Holds the two text views and the account switch of the toggle row layout.
     */
    private static class MainMenuItemWithToggleViewHolder
            extends RecyclerView.ViewHolder
    {
        private final TextView textView1;
        private final TextView textView2;
        private final SwitchMaterial serverSwitch;

        public MainMenuItemWithToggleViewHolder(View itemView, Context context)
        {
            super(itemView);

            textView1 = (TextView) itemView.findViewById(R.id.textItem1);

            textView2 = (TextView) itemView.findViewById(R.id.textItem2);

            serverSwitch = (SwitchMaterial) itemView.findViewById(R.id.id_active_server_switch);
        }

        public TextView getTextView1()
        {
            return textView1;
        }

        public TextView getTextView2()
        {
            return textView2;
        }

        public SwitchMaterial getSwitch()
        {
            return serverSwitch;
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view;
        Context context = parent.getContext();
        RecyclerView.ViewHolder viewHolder;

        // The view type comes from getItemViewType; any value other than the two tested here gets
        // the subheader layout.
        if(viewType == ListItemType.TYPE_ITEM.getValue())
        {
            // Inflate the list_item_main_menu.xml for list item
            view = LayoutInflater.from(context).inflate(R.layout.list_item_main_menu,parent,false);

            viewHolder = new MainMenuListRowAdapter.MainMenuItemViewHolder(view, mCallingActivity);
        }
        else if(viewType == ListItemType.TYPE_ITEM_2_TEXTVIEWS_WITH_TOGGLE.getValue())
        {
            // Inflate list_subheader_item_with_toggle.xml for the item with toggle.
            view = LayoutInflater.from(context).inflate(R.layout.list_subheader_item_with_toggle,parent,false);

            viewHolder = new MainMenuItemWithToggleViewHolder(view, mCallingActivity);
        }
        else
        {
           // Inflate the list_subheader_main_menu.xml for subheader.
            view = LayoutInflater.from(context).inflate(R.layout.list_subheader_main_menu,parent,false);

            viewHolder = new MainMenuSubheaderViewHolder(view, mCallingActivity);
        }

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        String menuItemText;

        // Each branch must agree with onCreateViewHolder on which holder a type gets, or the cast
        // below fails.
        if(mList.get(position).getType() == ListItemType.TYPE_ITEM)
        {
            MainMenuItemViewHolder controller = (MainMenuItemViewHolder)holder;

            menuItemText = mCallingActivity.getResources().getString(mList.get(position).getNameResourceId());

            controller.getTextView().setText(menuItemText);

            // Subheader rows are tagged too, with the UNKNOWN event name, so the shared listener
            // also receives their clicks.
            controller.getTextView().setTag(mList.get(position).getEventName());

            controller.getTextView().setOnClickListener(mListener);
        }
        else if(mList.get(position).getType() == ListItemType.TYPE_SUBHEADER)
        {
            MainMenuSubheaderViewHolder controller = (MainMenuSubheaderViewHolder) holder;

            menuItemText = mCallingActivity.getResources().getString(mList.get(position).getNameResourceId());

            controller.getTextView().setText(menuItemText);

            controller.getTextView().setTag(mList.get(position).getEventName());

            controller.getTextView().setOnClickListener(mListener);
        }
        else if(mList.get(position).getType() == ListItemType.TYPE_ITEM_2_TEXTVIEWS_WITH_TOGGLE)
        {
            MainMenuItemWithToggleViewHolder controller = (MainMenuItemWithToggleViewHolder) holder;

            // The cast requires every toggle-type row to be a MainMenuRowItemWithToggle, as the
            // account row in MainMenuList is.
            MainMenuRowItemWithToggle item = (MainMenuRowItemWithToggle) mList.get(position);

            menuItemText = mCallingActivity.getResources().getString(item.getNameResourceId());

            controller.getTextView1().setText(menuItemText);

            controller.getTextView2().setText(item.getText());

            controller.getTextView1().setTag(mList.get(position).getEventName());

            controller.getTextView2().setTag(mList.get(position).getEventName());

            controller.getTextView1().setOnClickListener(mListener);

            controller.getTextView2().setOnClickListener(mListener);

            // setChecked is applied before the listener is replaced, and it does not fire an
            // OnClickListener, so binding does not log in or out.
            controller.getSwitch().setChecked(item.getIsChecked());

            // Recomputed on every bind, so the handler follows the current token and connectivity
            // state.
            setSwitchListener(controller.getSwitch());

        }
    }


    /**
     * Attaches a logout handler when connected with a valid token and a login handler when there
     * is no valid token or no connectivity; if getInstance returns null, the switch keeps whatever
     * click listener it already had. The active server is read again on each call.
     */
    private void setSwitchListener(SwitchMaterial activeServerSwitch)
    {
        TokenManager tokenManager;

        ServerInfo activeServer =
                ServerInfoAccessor.getActiveServer(mCallingActivity.getContentResolver());

        // Set the onClick listener according to the connectivity and the
        // state of the user session.

        try
        {
            HTTPSHelper.validateInternetConnectivity(mCallingActivity.getApplicationContext());

            tokenManager = TokenManager.getInstance(mCallingActivity.getApplicationContext());

            if(null != tokenManager)
            {
                if (tokenManager.validTokenExists())
                {
                    activeServerSwitch.setOnClickListener(
                            new GxpXplorerLogoutHandler(activeServer, null, mCallingActivity));
                }
                else
                {
                    activeServerSwitch.setOnClickListener(
                            new MainMenuFragmentAccountLoginHandler(activeServer, mCallingActivity));
                }
            }
        }
        catch(SocketException socketException)
        {
            activeServerSwitch.setOnClickListener(
                    new MainMenuFragmentAccountLoginHandler(activeServer, mCallingActivity));
        }
    }

    @Override
    public int getItemCount()
    {
        return mList.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Returns the enum's int value, which onCreateViewHolder compares against to pick the
        // layout.
        return mList.get(position).getType().getValue();
    }

}
