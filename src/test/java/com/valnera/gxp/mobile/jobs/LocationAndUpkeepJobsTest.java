package com.valnera.gxp.mobile.jobs;

import android.app.Activity;
import android.widget.ListView;
import android.widget.Switch;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.SetLocationService;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.activity.LocationSettingsActivity;
import com.valnera.gxp.mobile.onscene.controller.preferences.OnSceneUserPreferences;
import com.valnera.gxp.mobile.standin.StandInHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18 location reporting, J19 tracking settings, J25 background upkeep. */
@RunWith(RobolectricTestRunner.class)
public class LocationAndUpkeepJobsTest {

    @Before
    public void setUp() {
        ShadowLog.stream = System.out;
        StandInHost.server();
        StandInHost.setUpDevice(38.8895, -77.0353);
    }

    @Test
    public void locationReporting() {
        Activity map = JobRun.logIn("jdoe", "Field2024!");
        StandInHost.idleUntil("the first report", JobRun.WAIT, () -> at("jdoe", 38.8895, -77.0353));
        System.out.println("DBG counts " + StandInHost.server().getRequestCounts());
        StandInHost.setDeviceLocation(38.9000, -77.0400);
        StandInHost.idleUntil("the report of the move", JobRun.WAIT, () -> at("jdoe", 38.9000, -77.0400));
        System.out.println("DBG counts " + StandInHost.server().getRequestCounts());
        StandInHost.idleFor(12000);
        System.out.println("DBG counts " + StandInHost.server().getRequestCounts());
    }

    private static boolean at(String user, double lat, double lon) {
        double[] last = StandInHost.server().getLastLocation(user);
        return last != null && Math.abs(last[1] - lat) < 1e-6 && Math.abs(last[0] - lon) < 1e-6;
    }
}
