package com.valnera.gxp.mobile.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.CoreUiGxpXplorerClient;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.RemoteFileDAO;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.MarkerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.GXPXplorerClientService.RunStatus;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.GetLocationsService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.SetLocationForegroundService;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.preferences.OnSceneUserPreferences;
import com.valnera.gxp.mobile.onscene.dataaccess.incidents.IncidentsInfoManager;
import com.valnera.gxp.mobile.onscene.dataaccess.markers.MarkersInfoManager;
import com.valnera.gxp.mobile.standin.StandInHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Location reporting, tracking settings and background upkeep. */
@RunWith(RobolectricTestRunner.class)
public class LocationAndUpkeepJobsTest {

    private static final String USER = "jdoe";
    private static final String UPDATE = "user/updateLocation";
    private static final String POLL = "incident/getLocations";
    private static final String LOGIN = "token/login";

    /** The screen the user sees, and the one left when the app went to the background. */
    private Activity mShown;
    private Activity mHidden;

    @Before
    public void setUp() {
        StandInHost.server();
        StandInHost.setUpDevice(38.8895, -77.0353);
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Tracker());
    }

    /**
     * The reporting switch, frequency and accuracy are stored and applied; the server follows the device,
     * in the background too.
     */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.locn1")
    public void reportsTheDeviceLocationAsSetAndGoesOnInTheBackground() {
        Activity map = JobRun.logIn(USER, "Field2024!");
        waitUntilAt(38.8895, -77.0353);

        Activity settings = JobRun.openFromMainMenu(map, "EDIT_LOCATION_SETTINGS");
        OnSceneUserPreferences preferences = OnSceneUserPreferences.getInstance(settings);
        Switch reporting = settings.findViewById(R.id.set_location_service_switch);
        assertTrue(reporting.isChecked());
        tap(reporting);
        assertFalse(preferences.getRunSetLocationServiceWhenConnected());
        StandInHost.setDeviceLocation(38.9000, -77.0400);
        StandInHost.idleFor(7000);
        assertTrue(at(38.8895, -77.0353));

        tap(reporting);
        assertTrue(preferences.getRunSetLocationServiceWhenConnected());
        waitUntilAt(38.9000, -77.0400);

        // Inside an incident high accuracy overrides the choice: switched off, the lists unlock.
        // Then medium frequency (every 10 s) and the battery-saving accuracy, stored and applied.
        Switch inIncident = settings.findViewById(R.id.set_location_accuracy_incident_switch);
        assertTrue(inIncident.isChecked());
        tap(inIncident);
        assertFalse(preferences.getUseHighAccuracyInIncident());
        assertTrue(settings.findViewById(R.id.locationFrequencySettings).isEnabled());
        int before = requests(UPDATE);
        ListView frequency = settings.findViewById(R.id.locationFrequencySettings);
        assertEquals("Medium: every 10 seconds",
                ((TextView) frequency.getChildAt(2).findViewById(R.id.textItem1)).getText().toString());
        clickRow(frequency, 2);
        clickRow(settings.findViewById(R.id.batteryOptimizationSettings), 1);
        assertEquals(1, preferences.getLocationFrequency());
        assertEquals(1, preferences.getLocationAccuracy());
        StandInHost.idleUntil("the report of the rebuilt service", JobRun.WAIT, () -> requests(UPDATE) > before);
        int afterRebuild = requests(UPDATE);
        StandInHost.idleFor(7000);
        assertEquals("one report per 10 s period", afterRebuild, requests(UPDATE));

        // Home: the foreground service keeps reporting behind its notification.
        toBackground();
        Intent start = lastStartedService();
        assertEquals(SetLocationForegroundService.ACTION_FOREGROUND, start.getAction());
        ServiceController<SetLocationForegroundService> service =
                Robolectric.buildService(SetLocationForegroundService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Reporting location to server.",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        StandInHost.setDeviceLocation(38.9100, -77.0450);
        waitUntilAt(38.9100, -77.0450);

        // Back: the service leaves the foreground and its notification goes.
        toForeground();
        Intent back = lastStartedService();
        assertEquals(SetLocationForegroundService.ACTION_BACKGROUND, back.getAction());
        service.withIntent(back).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        StandInHost.setDeviceLocation(38.9050, -77.0300);
        waitUntilAt(38.9050, -77.0300);
    }

    /** Location reporting rules: in the background nothing reports without device location, permission or the switch. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.locn4")
    public void backgroundReportingKeepsItsChecks() {
        Activity map = JobRun.logIn(USER, "Field2024!");
        waitUntilAt(38.8895, -77.0353);
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locations = app.getSystemService(LocationManager.class);
        // Opened first: the app logs in again after each return, and a login that ends while the
        // menu is open opens the map.
        Activity settings = JobRun.openFromMainMenu(map, "EDIT_LOCATION_SETTINGS");

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertNoReportingInTheBackground(R.string.notification_msg_enable_device_location);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertNoReportingInTheBackground(R.string.notification_msg_enable_permission);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        tap(settings.findViewById(R.id.set_location_service_switch));
        assertNoReportingInTheBackground(R.string.notification_msg_enable_setting);
    }

    /** Goes to the background and back: no foreground service, and a notification says why. */
    private void assertNoReportingInTheBackground(int reason) {
        Application app = RuntimeEnvironment.getApplication();
        lastStartedService();
        toBackground();
        Intent start = lastStartedService();
        assertTrue(start == null || !SetLocationForegroundService.ACTION_FOREGROUND.equals(start.getAction()));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals(app.getString(reason), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        toForeground();
    }

    /** Tracking settings: the see-others switch pauses and resumes the polling; frequency and lifespan are stored and applied. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.locn2")
    public void trackingSettingsPauseAndTuneTheResponderPolling() {
        Activity map = JobRun.logIn(USER, "Field2024!");
        StandInHost.idleUntil("the responder polling", JobRun.WAIT, () -> requests(POLL) > 0);

        Activity settings = JobRun.openFromMainMenu(map, "EDIT_TRACKING_SETTINGS");
        OnSceneUserPreferences preferences = OnSceneUserPreferences.getInstance(settings);
        Switch seeOthers = settings.findViewById(R.id.get_locations_service_switch);
        assertTrue(seeOthers.isChecked());
        tap(seeOthers);
        assertFalse(preferences.getRunGetLocationsServiceWhenConnected());
        assertEquals(RunStatus.PAUSED, GetLocationsService.getInstance().getRunStatus());
        StandInHost.idleFor(1000);
        int paused = requests(POLL);
        StandInHost.idleFor(6000);
        assertEquals("no polling while paused", paused, requests(POLL));

        tap(seeOthers);
        assertTrue(preferences.getRunGetLocationsServiceWhenConnected());
        StandInHost.idleUntil("the polling to go on", JobRun.WAIT, () -> requests(POLL) > paused);

        // Every 30 s, and only responders seen in the last 15 minutes: Bea Wong's fix is 25 minutes
        // old, Alan Smith's 4.
        ListView list = settings.findViewById(R.id.TrackingSettings);
        clickRow(list, 2);
        clickRow(list, 6);
        assertEquals(1, preferences.getTrackingFrequency());
        assertEquals(1, preferences.getTrackingLifespan());
        StandInHost.idleUntil("the responders of the last 15 minutes", JobRun.WAIT,
                () -> responders().contains("asmith") && !responders().contains("bwong"));
        assertEquals(30000, ((GetLocationsService) GetLocationsService.getInstance()).getSleepTimeMillis());

        clickRow(list, 7);
        assertEquals(2, preferences.getTrackingLifespan());
        StandInHost.idleUntil("the responders of the last hour", JobRun.WAIT,
                () -> responders().contains("asmith") && responders().contains("bwong"));
    }

    /**
     * An expired token is renewed, a lost network and a return from the background reconnect;
     * the pollers follow the server.
     */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.locn3")
    public void reconnectsAndRenewsTheTokenToKeepReporting() {
        Activity map = JobRun.logIn(USER, "Field2024!");
        waitUntilAt(38.8895, -77.0353);
        Application app = RuntimeEnvironment.getApplication();
        RemoteFileDAO client = CoreUiGxpXplorerClient.getInstance(app);

        // The server forgets every token: the next report is answered "could not validate the
        // token", the app logs in once more and the report goes through.
        int logins = requests(LOGIN);
        StandInHost.server().expireAllTokens();
        StandInHost.setDeviceLocation(38.9000, -77.0400);
        waitUntilAt(38.9000, -77.0400);
        assertTrue(requests(LOGIN) > logins);

        // The network goes and comes back: the app disconnects, then logs in again.
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo online = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(client.isConnected(DataSource.GXP_XPLORER));
        int offline = requests(LOGIN);
        network.setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StandInHost.idleUntil("the login after the network returns", JobRun.WAIT,
                () -> requests(LOGIN) > offline && client.isConnected(DataSource.GXP_XPLORER));
        StandInHost.setDeviceLocation(38.9100, -77.0450);
        waitUntilAt(38.9100, -77.0450);

        // Back from the background: a fresh login, and the reports go on.
        toBackground();
        int away = requests(LOGIN);
        toForeground();
        StandInHost.idleUntil("the login on return", JobRun.WAIT,
                () -> requests(LOGIN) > away && client.isConnected(DataSource.GXP_XPLORER));
        StandInHost.setDeviceLocation(38.9050, -77.0300);
        waitUntilAt(38.9050, -77.0300);

        // The incident poller follows the server's incidents.
        StandInHost.server().addIncident("INC-2001", "Bridge collapse", "ACTIVE",
                "POLYGON ((-77.0450 38.8980, -77.0430 38.8980, -77.0430 38.9000, -77.0450 38.9000, -77.0450 38.8980))");
        StandInHost.idleUntil("the new incident", JobRun.WAIT, () -> incidents(app).contains("Bridge collapse"));
        StandInHost.server().removeIncident("INC-2001");
        StandInHost.idleUntil("the incident to go", JobRun.WAIT, () -> !incidents(app).contains("Bridge collapse"));

        // So does the marker poller with the markers another responder places and deletes.
        String marker = StandInHost.server().addMarker("asmith", "FLAG", "Staging area", -77.0360, 38.8940);
        StandInHost.idleUntil("the new marker", JobRun.WAIT, () -> markers(app).contains("Staging area"));
        StandInHost.server().removeMarker(marker);
        StandInHost.idleUntil("the marker to go", JobRun.WAIT, () -> !markers(app).contains("Staging area"));
    }

    private static Set<String> responders() {
        Set<String> names = new HashSet<>();
        List<GeolocatedPerson> persons =
                ((GetLocationsService) GetLocationsService.getInstance()).getGeoLocatedPersons();
        if (persons != null) {
            for (GeolocatedPerson person : new ArrayList<>(persons)) {
                names.add(person.getScreenName());
            }
        }
        return names;
    }

    private static Set<String> incidents(Application app) {
        Set<String> names = new HashSet<>();
        for (IncidentInfo incident : new ArrayList<>(IncidentsInfoManager.getInstance(app).getIncidents())) {
            names.add(incident.getName());
        }
        return names;
    }

    private static Set<String> markers(Application app) {
        Set<String> names = new HashSet<>();
        Set<MarkerInfo> markers = MarkersInfoManager.getInstance(app).getMarkers();
        synchronized (markers) {
            for (MarkerInfo marker : markers) {
                names.add(marker.getName());
            }
        }
        return names;
    }

    /** Taps a view and lets the app handle what that sends. */
    private static void tap(android.view.View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of a settings list. */
    private static void clickRow(ListView list, int position) {
        StandInHost.idleFor(100);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        StandInHost.idleFor(100);
    }

    /** Home: the screen the user sees stops; the process lifecycle follows 700 ms later. */
    private void toBackground() {
        mHidden = mShown;
        JobRun.controller(mHidden).pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** Back to the app: the last screen comes back. */
    private void toForeground() {
        JobRun.controller(mHidden).restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service the app asked for last (the host starts each in turn; only the last counts here). */
    private static Intent lastStartedService() {
        Intent last = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            last = next;
        }
        return last;
    }

    private static int requests(String path) {
        return StandInHost.server().getRequestCount(path);
    }

    private static void waitUntilAt(double lat, double lon) {
        StandInHost.idleUntil("the server to hold " + lat + "," + lon, JobRun.WAIT, () -> at(lat, lon));
    }

    private static boolean at(double lat, double lon) {
        double[] last = StandInHost.server().getLastLocation(USER);
        return last != null && Math.abs(last[1] - lat) < 1e-6 && Math.abs(last[0] - lon) < 1e-6;
    }

    /**
     * Covers the screen shown when the next one opens, as the system does: Robolectric leaves every
     * activity it starts resumed.
     */
    private class Tracker implements Application.ActivityLifecycleCallbacks {
        private final List<Activity> mCovered = new ArrayList<>();

        @Override
        public void onActivityPreCreated(Activity activity, Bundle state) {
            if (mShown != null) {
                Activity covered = mShown;
                mShown = null;
                JobRun.controller(covered).pause();
                mCovered.add(covered);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            mShown = activity;
            for (Activity covered : mCovered) {
                JobRun.controller(covered).stop();
            }
            mCovered.clear();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity == mShown) {
                mShown = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
