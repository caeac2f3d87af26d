/*
 * Drives the app on Robolectric from the first launch to the main menu, then through every menu
 * entry, About and its links. The licence is accepted on the first start; a second start then
 * reaches the menu through JobRun.openMainMenu. Each menu key is clicked on that one menu
 * activity, and StandInHost.launchNext hands back the activity it opened. The About screen reached
 * last opens the read-only licence and raises the website and email intents.
 */
package com.valnera.gxp.mobile.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valnera.gxp.mobile.coreui.controller.activity.AboutActivity;
import com.valnera.gxp.mobile.coreui.controller.activity.EulaScreenActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.MainMenuActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.TutorialActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.VisualizationActivity;
import com.valnera.gxp.mobile.standin.StandInHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main menu opens each screen; About shows the version, the licence, website and email. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuJobTest {

    @Before
    public void setUp() {
        StandInHost.server();
        StandInHost.setUpDevice(38.8895, -77.0353);
    }

    @Test
    public void mainMenuOpensEachScreenAndAboutShowsVersionAndLicence() {
        // On the first start the licence screen comes up; accepting it lets launchNext wait, up to
        // the 10000 limit, for the screen that follows.
        StandInHost.startApp().findViewById(com.valnera.gxp.mobile.coreui.R.id.eula_accept_button).performClick();
        StandInHost.launchNext(10000);
        MainMenuActivity menu = (MainMenuActivity) JobRun.openMainMenu(StandInHost.startApp());

        // Pairs of menu key and the simple class name the key must open. About has to stay last,
        // because the loop keeps only the last opened activity.
        String[][] items = {
            {"VIEW_ONSCENE_PRODUCTS", "ProductsActivity"}, {"VIEW_ONSCENE_FILES", "FilesActivity"},
            {"VIEW_ONSCENE_INCIDENTS", "IncidentsActivity"}, {"VIEW_ONSCENE_REPORTS", "ReportingListActivity"},
            {"EDIT_LOCATION_SETTINGS", "LocationSettingsActivity"},
            {"EDIT_TRACKING_SETTINGS", "TrackingSettingsActivity"}, {"EDIT_MAP_SETTINGS", "MapSettingsActivity"},
            {"EDIT_GXP_ONSCENE_ACCOUNT", "ServerManagementActivity"}, {"VIEW_ONSCENE_TUTORIAL", "TutorialActivity"},
            {"VIEW_ONSCENE_MAP", "VisualizationActivity"}, {"VIEW_ONSCENE_ABOUT", "AboutActivity"}};
        Activity about = null;
        for (String[] item : items) {
            JobRun.menuItem(menu, item[0]).performClick();
            Activity opened = StandInHost.launchNext(10000);
            // The menu key is the failure message, so a wrong screen names the entry that opened
            // it.
            assertEquals(item[0], item[1], opened.getClass().getSimpleName());
            about = opened;
        }

        assertTrue(about instanceof AboutActivity);
        String version = ((TextView) about.findViewById(com.valnera.gxp.mobile.coreui.R.id.about_build_version_value))
                .getText().toString();
        assertTrue(version, version.contains("1.0"));
        JobRun.click(about, "Licence");
        Activity licence = StandInHost.launchNext(10000);
        assertTrue(licence instanceof EulaScreenActivity);
        // Opened from About, the licence comes up read-only: the READ_ONLY extra is true and the
        // accept button is GONE.
        assertTrue(licence.getIntent().getBooleanExtra("READ_ONLY", false));
        assertEquals(View.GONE, licence.findViewById(com.valnera.gxp.mobile.coreui.R.id.eula_accept_button).getVisibility());

        JobRun.click(about, "Website");
        // Website and Email hand off to other apps, so their intents are taken from the
        // application's queue of started activities.
        Intent website = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        JobRun.click(about, "Email");
        Intent email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("mailto", email.getData().getScheme());
        // The training entry also leaves the app, with an ACTION_VIEW intent.
        JobRun.menuItem(menu, "VIEW_ONSCENE_TRAINING").performClick();
        Intent training = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, training.getAction());
    }
}
