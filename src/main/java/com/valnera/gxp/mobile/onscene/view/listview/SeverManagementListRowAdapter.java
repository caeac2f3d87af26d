/*
 * Feeds a RecyclerView with one row per ServerInfo in the list given at construction, styles each
 * row when it is bound, and routes a tap to account settings. A row named "Add Server" gets an add
 * icon with black, normal-weight text. Other rows get a power icon and the holder's original text
 * style. Each holder keeps the bound row's unique id, which its click listener reads at tap time
 * to choose between editing that server and adding a new one.
 */
package com.valnera.gxp.mobile.onscene.view.listview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valnera.gxp.mobile.coreui.model.serverinfo.ServerInfo;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.router.ActivityRouter;
import com.valnera.gxp.mobile.onscene.view.fragment.ServerManagementFragment;

import java.util.List;

public class SeverManagementListRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String LOG_TAG = SeverManagementListRowAdapter.class.getSimpleName();

    /**
     * Held by reference; item count and binding read it directly.
     */
    List<ServerInfo> mServers;
    /**
     * Used for resources when binding and as the context handed to ActivityRouter on click.
     */
    Context mCallingActivity;

    public SeverManagementListRowAdapter(List<ServerInfo> servers, Context callingActivity) {
        mServers = servers;
        mCallingActivity = callingActivity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_item,
                parent, false);
        return new ServerInfoRowViewHolder(view, mCallingActivity);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ServerInfoRowViewHolder) {
            ServerInfoRowViewHolder row = (ServerInfoRowViewHolder) holder;
            // The sentinel row is found by its exact name text, the same text the click listener
            // checks.
            if(mServers.get(position).getServerName().equals("Add Server") ) {
                row.getImageView().setImageDrawable(mCallingActivity.getResources().
                        getDrawable(R.drawable.round_add_black_20));
                row.getTextView().setTextColor(mCallingActivity.getResources().getColor(R.color.black));
                row.getTextView().setTypeface(null, Typeface.NORMAL);
            } else {
                row.getImageView().setImageDrawable(mCallingActivity.getResources().
                        getDrawable(R.drawable.round_power_black_20));
                // Holders are reused, so one that last showed the Add Server row must have its
                // captured default color and typeface restored here.
                row.getTextView().setTextColor(row.defaultTextColors);
                row.getTextView().setTypeface(row.defaultTypeface);
            }
            row.getTextView().setText(mServers.get(position).getServerName());
            // Stored on every bind so the listener sees the server currently shown, not the one
            // the holder was first bound to.
            row.setUniqueId(mServers.get(position).getUniqueId());
        }
    }

    @Override
    public int getItemCount() {
        return mServers.size();
    }

    private static class ServerInfoRowViewHolder extends RecyclerView.ViewHolder {

        private final TextView textView;
        private final ImageView imageView;
        private final ColorStateList defaultTextColors;
        private final Typeface defaultTypeface;

        /**
         * Set only in onBindViewHolder; the click listener reads it when a tap happens.
         */
        private String mUniqueID;

        /**
         * The listener is attached before textView is assigned, which works because it reads
         * textView and mUniqueID only when clicked.
         */
        public ServerInfoRowViewHolder(View view, final Context callingActivity) {
            super(view);
            // Define click listener for the ViewHolder's View.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(LOG_TAG, "Element " + ServerInfoRowViewHolder.this.getAdapterPosition()
                            + " clicked.");
                    // A non-empty id opens settings for that existing server with addNewServer
                    // false; an empty id falls through to the Add Server check.
                    if(!mUniqueID.isEmpty()) {
                        Bundle accountSettingsBundle = new Bundle();
                        accountSettingsBundle.putString("FROM",
                                ServerManagementFragment.class.getSimpleName());
                        accountSettingsBundle.putString("serverUniqueID",
                                mUniqueID);
                        accountSettingsBundle.putBoolean("addNewServer",
                                false);
                        ActivityRouter.routeToAccountSettings(callingActivity,
                                accountSettingsBundle);
                    } else {
                        // Only the Add Server row opens settings in add mode, with an empty
                        // serverUniqueID; other rows with an empty id do nothing.
                        if ( textView.getText().equals("Add Server") ){
                            Bundle accountSettingsBundle = new Bundle();
                            accountSettingsBundle.putString("FROM",
                                    ServerManagementFragment.class.getSimpleName());
                            accountSettingsBundle.putString("serverUniqueID",
                                    "");
                            accountSettingsBundle.putBoolean("addNewServer",
                                    true);
                            ActivityRouter.routeToAccountSettings(callingActivity,
                                    accountSettingsBundle);
                        }
                    }
                }
            });
            textView = (TextView) view.findViewById(R.id.id_server_name_text_box);
            imageView = (ImageView) view.findViewById(R.id.id_server_list_image);
            // Captured from the freshly inflated layout before any binding changes them.
            defaultTextColors = textView.getTextColors();
            defaultTypeface = textView.getTypeface();
        }

        public TextView getTextView() {
            return textView;
        }

        public ImageView getImageView() { return imageView; }

        public void setUniqueId(String uniqueId) {
            mUniqueID = uniqueId;
        }
    }
}
