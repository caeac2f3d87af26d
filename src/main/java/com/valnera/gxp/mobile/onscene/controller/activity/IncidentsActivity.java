/*
 * Hosts the incidents list in an IncidentsFragment and routes the user to the map visualization
 * when an incident is chosen. The activity registers with OnSceneSubscriptionHelper in onCreate
 * and unregisters in onDestroy, so it gets list events for its whole lifetime. onResume installs
 * the incidents action bar and marks the activity visible, and onPause clears that mark. onStop
 * closes dialogs through OnSceneDialogManager.
 */
package com.valnera.gxp.mobile.onscene.controller.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;
import com.valnera.gxp.mobile.onscene.controller.localfiles.IncidentSelectionListener;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneIncidentsListEventListener;
import com.valnera.gxp.mobile.onscene.controller.router.ActivityRouter;
import com.valnera.gxp.mobile.onscene.view.fragment.IncidentsFragment;

/**
 * Activity controller for incidents.
 *
 */
public class IncidentsActivity extends FragmentActivity implements
        OnSceneIncidentsListEventListener,
        IncidentSelectionListener {
    /**
     * Tag for logging.
     */
    private static final String LOG_TAG = IncidentsActivity.class.getSimpleName();

    /**
     * Indicate whether the current activity is in foreground.
     */
    private boolean mIsActivityVisible;

    /**
     * Dialog manager for this activity.
     */
    private OnSceneDialogManager mDialogManager;

    /**
     * Called when the main menu button is clicked.
     *
     * @param view {@link View}
     */
    public void onClickMainMenuButton(final View view) {
        ActivityRouter.onClickMainMenuButton(this);
    }

    /**
     * Called when the cancel search button is clicked.
     *
     * @param view {@link View}
     */
    public void cancelSearch(final View view) {
        OnSceneActivityHelper.cancelSearch(this, view);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_incidents);

        // On re-creation the framework restores the fragment already attached, so adding only on
        // first creation avoids a second copy in the container.
        if (savedInstanceState == null) {
            IncidentsFragment incidentsFragment = new IncidentsFragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.incidents_activity_layout, incidentsFragment)
                    .commit();
        }

        // Must stay paired with the unsubscribe in onDestroy so the registration lasts exactly as
        // long as the activity.
        OnSceneSubscriptionHelper.subscribe(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener that onCreate registered.
        OnSceneSubscriptionHelper.unsubscribe(this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                // The settings item is consumed with no further action; every other item goes to
                // the superclass.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mIsActivityVisible = true;

        // Redone on every resume, so the custom incidents action bar is present whenever the
        // activity returns to the foreground.
        CoreUiActivityHelper.addCustomActionMenu(this, R.layout.action_bar_incidents);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The static close does nothing when the manager is null, and otherwise dismisses and
        // forgets its tracked dialogs.
        OnSceneDialogManager.close(mDialogManager);
    }

    @Override
    public void onPause() {
        super.onPause();

        mIsActivityVisible = false;
    }

    /**
     * Neither refresh-panel callback does anything in this activity.
     */
    @Override
    public void onIncidentsListRefreshPanelShown() {

    }

    @Override
    public void onIncidentsListRefreshPanelHidden() {

    }

    @Override
    public void onIncidentSelectedForMap(final IncidentInfo incidentInfo) {
        // The chosen incident is not passed along; only the route to the visualization screen is
        // triggered.
        ActivityRouter.onClickVisualizationButton(this);
    }
}
