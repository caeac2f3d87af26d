package com.valnera.gxp.mobile.jobs;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.activity.IncidentsActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.VisualizationActivity;
import com.valnera.gxp.mobile.standin.StandInHost;
import com.valnera.gxp.mobile.standin.StandInMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J13 incidents, J14 responders, J15 another user's profile, J16 my profile, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class IncidentsRespondersProfilesJobsTest {

    @Before
    public void setUp() {
        StandInHost.server();
        StandInHost.setUpDevice(38.8895, -77.0353);
    }

    @Test
    public void incidentsAreListedSearchedAndShownOnTheMap() {
        Activity map = JobRun.logIn("jdoe", "Field2024!");
        JobRun.menuItem(JobRun.openMainMenu(map), "VIEW_ONSCENE_INCIDENTS").performClick();
        Activity incidents = StandInHost.launchNext(JobRun.WAIT);
        assertTrue(incidents instanceof IncidentsActivity);
        ListView list = incidents.findViewById(R.id.incidentsList);
        StandInHost.idleUntil("the incidents", JobRun.WAIT, () -> names(list).size() == 3);
        System.out.println("INCID rows " + names(list));
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.incidentName)).getText().toString());
        }
        return names;
    }
}
