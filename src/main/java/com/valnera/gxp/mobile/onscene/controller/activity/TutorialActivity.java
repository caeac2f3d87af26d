package com.valnera.gxp.mobile.onscene.controller.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.router.ActivityRouter;
import com.valnera.gxp.mobile.onscene.view.fragment.TutorialFragment;

/**
 * Activity displays tutorial information.
 *
 */
public class TutorialActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hidden for the tutorial, shown again in onStop and hidden again in onRestart. Any other exit path must restore it.
        CoreUiActivityHelper.setActionBarVisibility(this, false);
        setContentView(R.layout.activity_tutorial);

        if (savedInstanceState == null) {
            // fragments in the place holder.
            final TutorialFragment tutorialFragment = new TutorialFragment();
            getFragmentManager().beginTransaction().add(R.id.tutorial_activity_layout, tutorialFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        final int id = item.getItemId();

        // Forward onOptionsItemSelected to super
        if (id == R.id.action_settings) {
            // Settings and products items are consumed here with no action.
            return true;
        } else if (id == R.id.action_products) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, back also opens the visualization view. null is passed
        // because no view was clicked.
        super.onBackPressed();
        closeTutorialPages(null);
    }

    /**
     * Close the tutorial pages and go to the visualization view.
     */
    public void closeTutorialPages(final View view) {
        ActivityRouter.onClickVisualizationButton(this);
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Restore the default view (with the action bar being visible).
        CoreUiActivityHelper.setActionBarVisibility(this, true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Hide the action bar again when returning to the tutorial.
        CoreUiActivityHelper.setActionBarVisibility(this, false);
    }

    /**
     * Check if running on a wide screen.
     *
     * @return true if running on a wide screen.
     */
    public boolean isWideScreen() {
        return OnSceneActivityHelper.isWideScreen(this);
    }
}
