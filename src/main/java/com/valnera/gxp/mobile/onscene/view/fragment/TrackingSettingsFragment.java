/*
 * Shows the tracking settings list and a switch for the get-locations service, both initialized
 * from OnSceneUserPreferences. onCreateView must call initializeSettingsMenu before
 * handleUserPreferences, because the latter marks items in trackingSettingMenu, which the former
 * assigns. Switch changes go to OnSceneServiceHelper.toggleGetLocationsService, and list item
 * clicks go to TrackingSettingsListOnClickListener.
 */
package com.valnera.gxp.mobile.onscene.view.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneServiceHelper;
import com.valnera.gxp.mobile.onscene.controller.preferences.OnSceneUserPreferences;
import com.valnera.gxp.mobile.onscene.view.listener.TrackingSettingsListOnClickListener;
import com.valnera.gxp.mobile.onscene.view.listview.TrackingSettingsListView;

public class TrackingSettingsFragment extends Fragment
{
    /**
     * Assigned in initializeSettingsMenu; it stays null until then.
     */
    private TrackingSettingsListView trackingSettingMenu;

    /**
     * Public, but it needs trackingSettingMenu to be set first, otherwise the setItemChecked calls
     * fail on a null field.
     */
    public void handleUserPreferences(final View rootView, final OnSceneUserPreferences onSceneUserPreferences)
    {
        Switch getLocationsService = rootView.findViewById(R.id.get_locations_service_switch);

        // The stored state is applied before the listener is attached, so setting the initial
        // value does not call the toggle.
        getLocationsService.setChecked(onSceneUserPreferences.getRunGetLocationsServiceWhenConnected());

        getLocationsService.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked)
            {
                OnSceneServiceHelper.toggleGetLocationsService(getActivity(), compoundButton);
            }
        });

        // Preference values are shifted to list positions: the frequency by 1 and the lifespan by
        // 5. For example, frequency 0 checks item 1 and lifespan 0 checks item 5.
        this.trackingSettingMenu.setItemChecked(onSceneUserPreferences.getTrackingFrequency() + 1, true);
        this.trackingSettingMenu.setItemChecked(onSceneUserPreferences.getTrackingLifespan() + 5, true);
    }

    private void initializeSettingsMenu(final View rootView)
    {
        this.trackingSettingMenu = rootView.findViewById(R.id.TrackingSettings);
        this.trackingSettingMenu.buildTrackingSettingsMenu(getActivity());
        final TrackingSettingsListOnClickListener trackingSettingsListOnClickListener = new TrackingSettingsListOnClickListener(getActivity(), this.trackingSettingMenu);
        this.trackingSettingMenu.setOnItemClickListener(trackingSettingsListOnClickListener);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View rootViewLayout = inflater.inflate(R.layout.fragment_tracking_settings, container, false);
        initializeSettingsMenu(rootViewLayout);
        handleUserPreferences(rootViewLayout, OnSceneUserPreferences.getInstance(getActivity().getApplicationContext()));
        return rootViewLayout;
    }
}
