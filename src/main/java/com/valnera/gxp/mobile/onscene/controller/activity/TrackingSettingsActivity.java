/*
 * Shows tracking settings in a fragment added under a tag taken from a string resource, so that it
 * can be looked up again by that tag. A custom action bar is applied on each resume, and the main
 * menu button hands off to the router.
 */
package com.valnera.gxp.mobile.onscene.controller.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.router.ActivityRouter;
import com.valnera.gxp.mobile.onscene.view.fragment.TrackingSettingsFragment;

/**
 * Activity displays tracking settings.
 */
public class TrackingSettingsActivity extends Activity {
    /**
     * Utility method to handle onClick event for main menu button.
     *
     * @param view is view.
     */
    public void onClickMainMenuButton(final View view) {
        ActivityRouter.onClickMainMenuButton(this);

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A touch outside the activity's window does not finish it.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_tracking_settings);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the tagged fragment, and adding it again would create a duplicate.
        if (savedInstanceState == null) {
            final TrackingSettingsFragment trackingSettingsFragment = new TrackingSettingsFragment();
            getFragmentManager().beginTransaction().add(R.id.tracking_settings_activity_layout,
                    trackingSettingsFragment, getString(R.string.tracking_settings_fragment_tag)).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    	// Runs on every resume, so the tracking-settings action bar is applied again each time the
    	// screen returns.
    	CoreUiActivityHelper.addCustomActionMenu(this, R.layout.action_bar_tracking_settings);
    }
}
