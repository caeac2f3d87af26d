package com.valnera.gxp.mobile.jobs;

import android.app.Activity;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.valnera.gxp.mobile.standin.StandInHost;
import com.valnera.gxp.mobile.standin.StandInMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J20-J24: map settings, the map screen, markers, measure and GeoPackage layers. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    @Before
    public void setUp() {
        StandInHost.server();
        StandInHost.setUpDevice(38.8895, -77.0353);
    }

    @Test
    public void probe() {
        Activity map = JobRun.logIn("jdoe", "Field2024!");
        StandInHost.idleFor(5000);
        StandInMap m = StandInMap.current();
        System.out.println("PROBE activity " + map + " map " + m);
        if (m == null) return;
        for (Marker mk : m.markers()) System.out.println("PROBE marker " + mk.getTitle() + " " + mk.getSnippet() + " " + mk.getPosition() + " " + mk.isVisible());
        for (Polygon p : m.polygons()) System.out.println("PROBE polygon " + p.getPoints() + " " + p.isVisible() + " tag " + p.getTag());
        System.out.println("PROBE camera " + m.camera() + " type " + m.mapType() + " overlays " + m.tileOverlays().size());
    }
}
