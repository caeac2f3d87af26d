/*
 * Shows location settings by attaching a LocationSettingsFragment under a string-resource tag and
 * installing the location settings action bar on each resume. The main menu button routes back
 * through ActivityRouter.
 */
package com.valnera.gxp.mobile.onscene.controller.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.router.ActivityRouter;
import com.valnera.gxp.mobile.onscene.view.fragment.LocationSettingsFragment;

/**
 * Controller for Location settings activity.
 *
 */
public class LocationSettingsActivity extends Activity {
    /**
     * Called when the main menu button is clicked.
     *
     * @param view {@link View}
     */
    public void onClickMainMenuButton(final View view) {
        ActivityRouter.onClickMainMenuButton(this);
    }

    /**
     * Creates the activity and attaches the location settings fragment.
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A touch outside the window does not finish this activity.
        setFinishOnTouchOutside(false);

        setContentView(R.layout.activity_location_settings);
        // Adding only when there is no saved state stops the restored fragment from being
        // duplicated after re-creation.
        if (savedInstanceState == null) {
            LocationSettingsFragment locationSettingsFragment = new LocationSettingsFragment();
            // The tag read from R.string.location_settings_fragment_tag lets the fragment be
            // looked up by tag later.
            getFragmentManager().beginTransaction()
                    .add(R.id.location_settings_activity_layout, locationSettingsFragment,
                            getString(R.string.location_settings_fragment_tag))
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Installed on every resume, so the action bar is present each time the activity returns
        // to the foreground.
        CoreUiActivityHelper.addCustomActionMenu(this, R.layout.action_bar_location_settings);
    }
}
