/*
 * Shows location settings: a switch for the set-location service, a logging frequency list, a
 * battery mode list and a switch to use high accuracy while assigned to an incident. onCreateView
 * builds both lists, checks their items from OnSceneUserPreferences, then applies the incident
 * override. When the incident switch is on and the user has an assigned incident, the override
 * checks fixed items (frequency item 1, battery item 2) and disables both lists. Otherwise
 * revertToSavedSettings restores the saved choices and enables the lists. Between onResume and
 * onPause the fragment listens to IncidentsInfoManager, so a newly assigned incident re-runs that
 * choice.
 */
package com.valnera.gxp.mobile.onscene.view.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.valnera.gxp.mobile.coreui.controller.files.IncidentMetadataReceiver;
import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneServiceHelper;
import com.valnera.gxp.mobile.onscene.controller.preferences.OnSceneUserPreferences;
import com.valnera.gxp.mobile.onscene.dataaccess.incidents.IncidentsInfoManager;
import com.valnera.gxp.mobile.onscene.view.listener.BatterySettingsListOnClickListener;
import com.valnera.gxp.mobile.onscene.view.listener.LocationSettingsListOnClickListener;
import com.valnera.gxp.mobile.onscene.view.listview.BatteryOptimizationSettingsListView;
import com.valnera.gxp.mobile.onscene.view.listview.LocationSettingsListView;

import java.util.Set;

/**
 * Location Settings Fragment contains functionality associated with location based settings.
 */
public class LocationSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, IncidentMetadataReceiver {

    /**
     * Frequency list; the item positions are the saved frequency value plus one.
     */
    private LocationSettingsListView locationSettingsMenu;
    /**
     * Battery mode list; the item positions equal the saved accuracy value.
     */
    private BatteryOptimizationSettingsListView batterySettingsMenu;
    private View mRootView;

    /**
     * Initialize associations to user preferences
     * 
     * @param fragment the fragment
     * @param userPreferences the user preferences
     */
    public void handleUserPreferences(final View fragment, final OnSceneUserPreferences userPreferences) {
        // Set location sharing switch
        Switch locationSwitch = (Switch) fragment.findViewById(R.id.set_location_service_switch);
        boolean isEnabled = userPreferences.getRunSetLocationServiceWhenConnected();

        // Checked before the listener is attached, so loading the saved value does not toggle the
        // service.
        locationSwitch.setChecked(isEnabled);
        // This switch goes straight to OnSceneServiceHelper; onCheckedChanged below handles only
        // the incident switch.
        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                OnSceneServiceHelper.toggleSetLocationService(getActivity(), buttonView);
            }
        });

        // Set logging frequency selection
        int selectedIndex = userPreferences.getLocationFrequency();

        // menu indices start at 1 so need to add 1
        selectedIndex++;
        // For example, a saved frequency of 0 checks item 1, the same item the in-incident
        // override uses.
        locationSettingsMenu.setItemChecked(selectedIndex, true);

        // Battery mode selection
        selectedIndex = userPreferences.getLocationAccuracy();

        // no need to add one as menu indices for this menu starts at zero
        batterySettingsMenu.setItemChecked(selectedIndex, true);

        Switch locationIncidentSwitch = (Switch) fragment.findViewById(R.id.set_location_accuracy_incident_switch);
        boolean isIncidentEnabled = userPreferences.getUseHighAccuracyInIncident();

        locationIncidentSwitch.setChecked(isIncidentEnabled);
        // The listener is attached after setChecked, so restoring the saved state does not fire
        // onCheckedChanged and save the value again.
        locationIncidentSwitch.setOnCheckedChangeListener(this);

    }

    /**
     * Chooses between the override and the saved settings. It reads the switch's current checked
     * state rather than the stored preference, so it reflects a toggle that has just happened.
     */
    private void handleHighAccuracyIfAssignedToIncident(View fragment, final OnSceneUserPreferences userPreferences) {
        IncidentsInfoManager incidentsInfoManager = IncidentsInfoManager.getInstance(getActivity().getApplicationContext());

        IncidentInfo incident = null;
        // A null manager counts as no assigned incident and leads to revertToSavedSettings.
        if (incidentsInfoManager != null) {
            incident = incidentsInfoManager.getUserAssignedIncident();
        }

        Switch locationIncidentSwitch = (Switch) fragment.findViewById(R.id.set_location_accuracy_incident_switch);
        boolean isIncidentEnabled = locationIncidentSwitch.isChecked();

        if (incident != null && isIncidentEnabled) {
            // If there is an incident and highAccuracy enabled, update views to
            // reflect this.
            int selectedIndex = userPreferences.getLocationFrequency();
            selectedIndex++;
            // Saved items are unchecked before the fixed ones are checked. For example, saved
            // frequency 2 and accuracy 0 unchecks frequency item 3 and battery item 0, then checks
            // frequency item 1 and battery item 2.
            locationSettingsMenu.setItemChecked(selectedIndex, false);
            locationSettingsMenu.setItemChecked(1, true);
            selectedIndex = userPreferences.getLocationAccuracy();
            batterySettingsMenu.setItemChecked(selectedIndex, false);
            batterySettingsMenu.setItemChecked(2, true);
            // Disabled lists stop the user from changing choices while the override holds;
            // revertToSavedSettings enables them again.
            locationSettingsMenu.setEnabled(false);
            batterySettingsMenu.setEnabled(false);
        } else {
            revertToSavedSettings();
        }
    }

    /**
     * Initialize the settings menu.
     *
     * @param fragment the fragment
     */
    private void initializeSettingsMenu(View fragment) {

        locationSettingsMenu = (LocationSettingsListView) fragment.findViewById(R.id.locationFrequencySettings);

        // Construct content of settings menu
        locationSettingsMenu.buildSettingsMenu(getActivity());

        // Set on click listener for each menu item
        LocationSettingsListOnClickListener onClickListener = new LocationSettingsListOnClickListener(getActivity(), locationSettingsMenu);
        // Each list gets its own click listener, built from the activity and the list itself.
        locationSettingsMenu.setOnItemClickListener(onClickListener);
    }

    private void initializeBatteryMenu(View view) {
        batterySettingsMenu = (BatteryOptimizationSettingsListView) view.findViewById(R.id.batteryOptimizationSettings);

        // Construct content of settings menu
        batterySettingsMenu.buildSettingsMenu(getActivity());

        // Set on click listener for each menu item
        BatterySettingsListOnClickListener onClickListener = new BatterySettingsListOnClickListener(getActivity(), batterySettingsMenu);
        batterySettingsMenu.setOnItemClickListener(onClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_location_settings, container, false);
        // Both lists must exist before handleUserPreferences, which checks items in them.
        initializeSettingsMenu(mRootView);
        initializeBatteryMenu(mRootView);

        // Check the button from saved user preferences
        OnSceneUserPreferences userPreferences = OnSceneUserPreferences.getInstance(getActivity().getApplicationContext());
        handleUserPreferences(mRootView, userPreferences);
        // Runs after the saved selections are applied, so an override, when there is one, replaces
        // them.
        handleHighAccuracyIfAssignedToIncident(mRootView, userPreferences);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        IncidentsInfoManager incidentsInfoManager = IncidentsInfoManager.getInstance(getActivity().getApplicationContext());
        // The subscription lasts only while the fragment is resumed; onPause removes it.
        incidentsInfoManager.subscribe(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        IncidentsInfoManager incidentsInfoManager = IncidentsInfoManager.getInstance(getActivity().getApplicationContext());
        incidentsInfoManager.unsubscribe(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        OnSceneUserPreferences userPreferences = OnSceneUserPreferences.getInstance(getActivity().getApplicationContext());

        // Only the incident switch is routed here; any other id is ignored.
        switch (buttonView.getId()) {
            case R.id.set_location_accuracy_incident_switch:

                userPreferences.setUseHighAccuracyInIncident(isChecked);
                // The preference is saved before the views change, so the stored value matches the
                // switch.
                userPreferences.save();
                handleToggleHighAccuracy(isChecked);
                break;

            default:
                break;
        }
    }

    /**
     * Turning the switch off always reverts. Turning it on applies the override only if an
     * incident is assigned, and otherwise also reverts.
     */
    private void handleToggleHighAccuracy(final boolean isChecked) {
        OnSceneUserPreferences userPreferences = OnSceneUserPreferences.getInstance(getActivity().getApplicationContext());

        if (isChecked) {
            // IF there is an incident - switch to high accuracy.
            handleHighAccuracyIfAssignedToIncident(mRootView, userPreferences);
        } else {
            revertToSavedSettings();
        }
    }

    /**
     * Unchecks the fixed override items (frequency 1, battery 2), re-checks the saved ones, then
     * re-enables both lists. It runs even when no override was applied; with a saved frequency of
     * 0, item 1 is unchecked and then checked again.
     */
    private void revertToSavedSettings() {

        OnSceneUserPreferences userPreferences = OnSceneUserPreferences.getInstance(getActivity().getApplicationContext());

        // Clear the in-incident selections and restore the saved settings
        locationSettingsMenu.setItemChecked(1, false);
        batterySettingsMenu.setItemChecked(2, false);
        int selectedIndex = userPreferences.getLocationFrequency();
        selectedIndex++;
        locationSettingsMenu.setItemChecked(selectedIndex, true);
        locationSettingsMenu.setEnabled(true);

        // Battery mode selection
        selectedIndex = userPreferences.getLocationAccuracy();
        batterySettingsMenu.setItemChecked(selectedIndex, true);
        batterySettingsMenu.setEnabled(true);
    }

    @Override
    public void receiveUserAssignedIncident(IncidentInfo incidentInfoData) {
        OnSceneUserPreferences.getInstance(getActivity().getApplicationContext());
        Switch locationIncidentSwitch = (Switch) mRootView.findViewById(R.id.set_location_accuracy_incident_switch);

        boolean isIncidentEnabled = locationIncidentSwitch.isChecked();
        // Re-applies the switch's current state against the newly assigned incident.
        handleToggleHighAccuracy(isIncidentEnabled);
    }

    @Override
    public void setUserAssignedIncident(GeolocatedPerson person) {
        // intentionally blank
    }

    @Override
    public void receiveIncident(IncidentInfo incidentInfoData) {
        // intentionally blank
    }

    @Override
    public void receiveIncident(Set<IncidentInfo> incidentInfoList) {
        // intentionally blank
    }

    @Override
    public void receiveIncident(Set<IncidentInfo> addedIncidents, Set<IncidentInfo> removedIncidents) {
        // intentionally blank
    }
}
