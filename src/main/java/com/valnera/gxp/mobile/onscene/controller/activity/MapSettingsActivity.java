package com.valnera.gxp.mobile.onscene.controller.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.router.ActivityRouter;
import com.valnera.gxp.mobile.onscene.view.fragment.MapSettingsFragment;

/**
 * Controller for Map settings.
 *
 */
public class MapSettingsActivity extends Activity {
    /**
     * Called when the main menu button is clicked.
     *
     * @param view {@link View}
     */
    public void onClickMainMenuButton(final View view) {
        ActivityRouter.onClickMainMenuButton(this);
    }

    /**
     * Creates the activity and attaches the map settings fragment.
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_settings);

        // Only added on first creation. After recreation the restored fragment is reused, so
        // adding again would duplicate it.
        if (savedInstanceState == null) {
            MapSettingsFragment mapSettingsFragment = new MapSettingsFragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.map_settings_activity_layout, mapSettingsFragment)
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not once in onCreate, so the action bar is set each time the
        // activity returns to the foreground.
        CoreUiActivityHelper.addCustomActionMenu(this, R.layout.action_bar_map_settings);
    }
}
