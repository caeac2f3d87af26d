/*
 * Shows two map switches, one to zoom so a whole product is displayed and one to show measure
 * tips. Each switch is loaded from OnSceneUserPreferences and, when changed, handed to an
 * OnSceneActivityHelper toggle. The switches are set up in onResume rather than onCreateView, so
 * they are reloaded from saved preferences each time the fragment resumes.
 */
package com.valnera.gxp.mobile.onscene.view.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.preferences.OnSceneUserPreferences;

/**
 * Map settings fragment
 */
public class MapSettingsFragment extends Fragment {
    private static final String LOG_TAG = "MapSettingsFragment";
    private View mRootView;

    /**
     * Initialize switches.
     */
    private void initButtons(View rootView) {
        Switch zoomToggle = (Switch) rootView.findViewById(R.id.toggleButtonZoomDisplayWholeProduct);
        // A missing switch is logged and skipped, so the other switch is still set up.
        if (zoomToggle != null) {
            // set the switch state from the saved value
	        OnSceneUserPreferences userPreferences = OnSceneUserPreferences.getInstance(getActivity().getApplicationContext());
	        boolean holdOpen = userPreferences.getMapZoomDisplayWholeProduct();
            // setChecked runs before this resume's listener is attached. A listener from an
            // earlier resume is still in place at that point, and it fires only if the saved value
            // differs from the switch's state.
            zoomToggle.setChecked(holdOpen);
            zoomToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    OnSceneActivityHelper.toggleZoomDisplayWholeProduct(getActivity(), buttonView);
                }
            });
        } else {
            Log.e(LOG_TAG, "Failed to find Switch with id toggleButtonZoomDisplayWholeProduct");
        }

        Switch showTipsToggle = (Switch) rootView.findViewById(R.id.toggleButtonShowMeasureTips);
        if (showTipsToggle != null) {
            // set the switch state from the saved value
            OnSceneUserPreferences userPreferences = OnSceneUserPreferences.getInstance(getActivity().getApplicationContext());
            // The switch means "show tips", so it holds the negation of the never-show preference:
            // never-show true gives an unchecked switch.
            boolean holdOpen = !userPreferences.getNeverShowMeasureHint();
            showTipsToggle.setChecked(holdOpen);
            showTipsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    OnSceneActivityHelper.toggleShowMeasureTips(getActivity(), buttonView);
                }
            });
        } else {
            Log.e(LOG_TAG, "Failed to find Switch with id toggleButtonShowMeasureTips");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_map_settings, container, false);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, re-reading preferences and replacing both listeners.
        initButtons(mRootView);
    }
}
