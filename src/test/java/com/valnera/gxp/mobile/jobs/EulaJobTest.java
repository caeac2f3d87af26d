/*
 * Runs three app starts in a row within one test, each checking the step the next start relies on.
 * The first start declines the EULA: the activity finishes, no other activity starts and
 * acceptance stays false. The second start shows EulaScreenActivity again with its text loaded
 * from the app's packaged assets, and accepting it opens TutorialActivity and stores the
 * acceptance. The third start goes straight to VisualizationActivity because the stored acceptance
 * is kept across starts.
 */
package com.valnera.gxp.mobile.jobs;

import android.app.Activity;
import android.webkit.WebView;

import com.valnera.gxp.mobile.coreui.controller.activity.EulaScreenActivity;
import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.onscene.controller.activity.TutorialActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.VisualizationActivity;
import com.valnera.gxp.mobile.standin.StandInHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First start shows the EULA; decline leaves; accept opens the tutorial; the next start the map. */
@RunWith(RobolectricTestRunner.class)
public class EulaJobTest {

    @Before
    public void setUp() {
        StandInHost.server();
        StandInHost.setUpDevice(38.8895, -77.0353);
    }

    @Test
    public void firstStartShowsEulaDeclineLeavesAcceptOpensTutorialThenMap() {
        Activity declined = StandInHost.startApp();
        declined.findViewById(com.valnera.gxp.mobile.coreui.R.id.eula_decline_button).performClick();
        // Half a second lets any activity start that the decline would trigger take place before
        // the test checks that none did.
        StandInHost.idleFor(500);
        assertTrue(declined.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(CoreUiUserPreferences.getInstance(RuntimeEnvironment.getApplication()).isEulaAccepted());

        Activity eula = StandInHost.startApp();
        assertTrue(eula instanceof EulaScreenActivity);
        WebView text = eula.findViewById(com.valnera.gxp.mobile.coreui.R.id.eula_content);
        String url = shadowOf(text).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///android_asset/"));

        eula.findViewById(com.valnera.gxp.mobile.coreui.R.id.eula_accept_button).performClick();
        // The tutorial is allowed up to 10000 ms to open after the accept click.
        assertTrue(StandInHost.launchNext(10000) instanceof TutorialActivity);
        assertTrue(CoreUiUserPreferences.getInstance(RuntimeEnvironment.getApplication()).isEulaAccepted());

        // The acceptance stored above is what sends this start to the map instead of the EULA.
        assertTrue(StandInHost.startApp() instanceof VisualizationActivity);
    }
}
