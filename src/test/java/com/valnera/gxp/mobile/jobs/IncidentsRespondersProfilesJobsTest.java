package com.valnera.gxp.mobile.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.activity.IncidentsActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.VisualizationActivity;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.IncidentMetadataAccessor;
import com.valnera.gxp.mobile.onscene.view.fragment.VisualizationFragment;
import com.valnera.gxp.mobile.standin.StandInHost;
import com.valnera.gxp.mobile.standin.StandInMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Incidents, responders, another user's profile and my profile, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class IncidentsRespondersProfilesJobsTest {

    @Before
    public void setUp() {
        // Each test has its own sandbox (instrumentedPackages) and server: the app keeps state in statics.
        StandInHost.restartServer();
        StandInHost.setUpDevice(38.8895, -77.0353);
    }

    /** Incidents: incident/search listed, sorted, searched and kept in step; a selected one shown and centred on the map. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.incid1")
    public void incidentsAreListedSearchedAndShownOnTheMap() {
        Activity incidents = openTwoIncidents();
        assertTrue(incidents instanceof IncidentsActivity);
        ListView list = incidents.findViewById(R.id.incidentsList);

        EditText search = incidents.findViewById(R.id.searchIncidentsTextBox);
        search.setText("FIRE");
        assertEquals(Arrays.asList("Warehouse fire"), incidentNames(list));
        search.setText("");
        assertEquals(Arrays.asList("Bridge collapse", "Warehouse fire"), incidentNames(list));

        StandInHost.server().removeIncident("INC-2001");
        StandInHost.idleUntil("the removed incident to go", JobRun.WAIT,
                () -> incidentNames(list).equals(Arrays.asList("Warehouse fire")));
        // stored for offline use as the list shows them
        Set<IncidentInfo> stored = IncidentMetadataAccessor.getIncidents(incidents.getContentResolver());
        assertEquals(1, stored.size());
        assertEquals("INC-1002", stored.iterator().next().getUniqueId());

        row(list, 0).findViewById(R.id.incidentName).performClick();
        Activity shown = StandInHost.launchNext(JobRun.WAIT);
        assertTrue(shown instanceof VisualizationActivity);
        StandInHost.idleUntil("the incident polygon", JobRun.WAIT, () -> polygon(-77.0520, 38.9030) != null);
        StandInHost.idleUntil("the camera on the incident", JobRun.WAIT,
                () -> near(StandInMap.current().camera().target, 38.9050, -77.0495));
    }

    /** A search survives leaving the incident list and coming back, when the list is filled again. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.incid7")
    public void incidentSearchIsKeptWhenTheListComesBack() {
        Activity incidents = openTwoIncidents();
        ListView list = incidents.findViewById(R.id.incidentsList);
        EditText search = incidents.findViewById(R.id.searchIncidentsTextBox);
        search.setText("FIRE");

        // home, then back: the list is filled again from the incidents the app holds
        JobRun.controller(incidents).pause().stop();
        JobRun.controller(incidents).restart().resume();
        StandInHost.idleFor(200);
        assertEquals("FIRE", search.getText().toString());
        assertEquals(Arrays.asList("Warehouse fire"), incidentNames(list));
    }

    /** Responders: others' last locations listed; hidden from and shown on the map; followed; the lifespan filter. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.incid2")
    public void respondersAreListedHiddenShownAndFollowed() {
        Activity map = JobRun.logIn("jdoe", "Field2024!");
        StandInMap drawn = StandInMap.current();
        Activity responders = openResponders(map);
        ListView list = responders.findViewById(R.id.respondersList);
        StandInHost.idleUntil("the responders", JobRun.WAIT,
                () -> responderNames(list).equals(Arrays.asList("asmith", "bwong", "jdoe")));
        assertEquals("3 Responders", ((TextView) responders.findViewById(R.id.responder_count)).getText().toString());
        assertEquals("38.897700, -77.039100",
                ((TextView) row(list, 0).findViewById(R.id.responderLocation)).getText().toString());

        // hidden from the map, then shown again
        drawn.moveCamera(new CameraPosition(new LatLng(38.894, -77.036), 16, 0, 0));
        StandInHost.idleUntil("asmith on the map", JobRun.WAIT, () -> responderMarker(drawn, "asmith") != null);
        row(list, 0).findViewById(R.id.buttonHideResponder).performClick();
        StandInHost.idleUntil("asmith to leave the map", JobRun.WAIT, () -> responderMarker(drawn, "asmith") == null);
        assertFalse(row(list, 0).findViewById(R.id.buttonHideResponder).isActivated());
        row(list, 0).findViewById(R.id.buttonHideResponder).performClick();
        StandInHost.idleUntil("asmith back on the map", JobRun.WAIT, () -> responderMarker(drawn, "asmith") != null);

        // followed: the map selects asmith and centres on him
        row(list, 0).findViewById(R.id.responderName).performClick();
        StandInHost.idleUntil("the camera on asmith", JobRun.WAIT,
                () -> near(drawn.camera().target, 38.8977, -77.0391));
        assertEquals("3f2504e0-4f89-41d3-9a0c-0305e82c3301",
                VisualizationFragment.getInstance().getCurrentlyFollowedUser());
        // follow mode, a long press on centre-me: each idle brings the camera back to asmith, then settles
        View centreMe = map.findViewById(R.id.center_me_button);
        CameraPosition away = new CameraPosition(new LatLng(38.91, -77.05), 16, 0, 0);
        centreMe.performLongClick();
        assertTrue(VisualizationFragment.getInstance().isFollowEnabled());
        drawn.moveCamera(away);
        StandInHost.idleUntil("the camera back on asmith", JobRun.WAIT,
                () -> near(drawn.camera().target, 38.8977, -77.0391));
        // asmith moves: the camera follows him within a polling period
        StandInHost.server().setUserLocation("asmith", -77.0150, 38.8600);
        StandInHost.idleUntil("the camera on asmith's new place", JobRun.WAIT,
                () -> near(drawn.camera().target, 38.8600, -77.0150));
        // off, and on again with nobody selected: the camera follows me, also when I move
        centreMe.performLongClick();
        centreMe.performLongClick();
        drawn.moveCamera(away);
        StandInHost.idleUntil("the camera back on me", JobRun.WAIT, () -> near(drawn.camera().target, 38.8895, -77.0353));
        StandInHost.setDeviceLocation(38.8950, -77.0250);
        StandInHost.idleUntil("the camera on my new place", JobRun.WAIT, () -> near(drawn.camera().target, 38.8950, -77.0250));
        // off: the camera stays where I leave it
        centreMe.performLongClick();
        assertFalse(VisualizationFragment.getInstance().isFollowEnabled());
        drawn.moveCamera(away);
        StandInHost.idleFor(1000);
        assertTrue(near(drawn.camera().target, 38.91, -77.05));

        // a lifespan under 15 minutes drops bwong, last seen 25 minutes ago
        responders.findViewById(R.id.main_menu_button).performClick();
        Activity back = StandInHost.launchNext(JobRun.WAIT);
        JobRun.menuItem(JobRun.openMainMenu(back), "EDIT_TRACKING_SETTINGS").performClick();
        ListView tracking = StandInHost.launchNext(JobRun.WAIT).findViewById(R.id.TrackingSettings);
        // row 6: the second lifespan, "less than 15 minutes" (rows 5-9 hold the lifespans)
        tracking.performItemClick(tracking.getChildAt(6), 6, 6);
        ListView filtered = openResponders(back).findViewById(R.id.respondersList);
        StandInHost.idleUntil("bwong to leave the list", JobRun.WAIT,
                () -> responderNames(filtered).equals(Arrays.asList("asmith", "jdoe")));
        assertTrue(StandInHost.server().getRequestCount("incident/getLocations") > 0);
    }

    /** The user leaves the app with the responder list open and comes back; the list still follows the server. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.incid6")
    public void respondersListKeepsFollowingTheServerAfterTheAppComesBack() {
        Activity responders = openResponders(JobRun.logIn("jdoe", "Field2024!"));
        ListView list = responders.findViewById(R.id.respondersList);
        StandInHost.idleUntil("the responders", JobRun.WAIT, () -> responderNames(list).contains("asmith"));

        // Home, and back to the app a moment later; then asmith moves
        JobRun.controller(responders).pause().stop();
        StandInHost.idleFor(1000);
        JobRun.controller(responders).restart().resume();
        StandInHost.server().setUserLocation("asmith", -77.0150, 38.8600);
        StandInHost.idleUntil("asmith's new place in the list", JobRun.WAIT, () -> "38.860000, -77.015000".equals(
                ((TextView) row(list, responderNames(list).indexOf("asmith")).findViewById(R.id.responderLocation))
                        .getText().toString()));
    }

    /** Another user's profile: the details button shows user/getUser and user/getUserImage; email, SMS and call intents. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.incid3")
    public void anotherUsersProfileIsShownAndReachable() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Activity responders = openResponders(JobRun.logIn("jdoe", "Field2024!"));
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        ListView list = responders.findViewById(R.id.respondersList);
        StandInHost.idleUntil("the responders", JobRun.WAIT, () -> responderNames(list).contains("asmith"));
        row(list, responderNames(list).indexOf("asmith")).findViewById(R.id.buttonResponderDetails).performClick();

        StandInHost.idleUntil("the profile", JobRun.WAIT, () -> {
            TextView name = responders.findViewById(R.id.user_profile_name_value);
            return name != null && "Alan Smith".equals(name.getText().toString());
        });
        assertEquals("alan.smith@example.org", text(responders, R.id.user_profile_email_value));
        assertEquals("+1 202 555 0102", text(responders, R.id.user_profile_phone_value));
        assertEquals("Medic", text(responders, R.id.user_profile_job_title_value));
        assertEquals("Quay flooding", text(responders, R.id.user_profile_incident_value));
        assertEquals("Alpha", text(responders, R.id.user_profile_team_value));
        Drawable photo = ((ImageView) responders.findViewById(R.id.user_profile_photo_value)).getDrawable();
        assertTrue(photo instanceof BitmapDrawable && ((BitmapDrawable) photo).getBitmap() != null);
        assertTrue(StandInHost.server().getRequestCount("user/getUserImage") > 0);

        responders.findViewById(R.id.user_profile_email_value).performClick();
        Intent email = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("alan.smith@example.org", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        responders.findViewById(R.id.user_profile_text_button).performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+1 202 555 0102", sms.getData().toString());

        // the call asks for its permission first and dials once it is granted
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(responders).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        responders.onRequestPermissionsResult(101, new String[] {Manifest.permission.CALL_PHONE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        responders.findViewById(R.id.user_profile_call_button).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+1 202 555 0102", call.getData().toString());
    }

    /** My profile from whoAmI and getUser; edited with user/editUser; a gallery photo uploaded and shown. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.incid4")
    public void myProfileIsShownEditedAndGetsANewPhoto() throws Exception {
        // a portrait in the device's gallery, on shared storage as on a device
        Application app = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "portrait.png");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        Uri portrait = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(48, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File file;
        try (Cursor row = app.getContentResolver().query(portrait, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            row.moveToFirst();
            file = new File(row.getString(0));
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), png.toByteArray());

        Activity map = JobRun.logIn("jdoe", "Field2024!");
        JobRun.menuItem(JobRun.openMainMenu(map), "EDIT_USER_PROFILE").performClick();
        Activity profile = StandInHost.launchNext(JobRun.WAIT);
        StandInHost.idleUntil("the profile", JobRun.WAIT, () -> "Jane Doe".equals(text(profile, R.id.user_profile_name_value))
                && profile.findViewById(R.id.id_edit_name_button).getVisibility() == View.VISIBLE);
        assertEquals("jane.doe@example.org", text(profile, R.id.user_profile_email_value));
        assertEquals("Captain", text(profile, R.id.user_profile_rank_value));
        assertTrue(StandInHost.server().getRequestCount("user/whoAmI") > 1);

        // edited with user/editUser and shown afterwards
        profile.findViewById(R.id.id_edit_name_button).performClick();
        Intent editIntent = shadowOf(profile).getNextStartedActivityForResult().intent;
        Activity editor = StandInHost.launch(editIntent);
        JobRun.type(editor, R.id.first_name_text_input_layout, "Janet");
        JobRun.type(editor, R.id.title_text_input_layout, "Duty officer");
        editor.findViewById(R.id.id_save_profile).performClick();
        StandInHost.idleUntil("the edit to be saved", JobRun.WAIT, editor::isFinishing);
        assertEquals("Janet", StandInHost.server().getUserProfile("jdoe").get("firstname").getAsString());
        assertEquals("Duty officer", StandInHost.server().getUserProfile("jdoe").get("title").getAsString());
        shadowOf(profile).receiveResult(editIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        StandInHost.idleFor(200);
        assertEquals("Janet Doe", text(profile, R.id.user_profile_name_value));
        assertEquals("Duty officer", text(profile, R.id.user_profile_job_title_value));

        // a new photo from the gallery is uploaded and shown
        profile.findViewById(R.id.changeProfilePhotoBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.id_choose_from_library).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(portrait));
        StandInHost.idleUntil("the photo upload", JobRun.WAIT, () -> !StandInHost.server().getUploads().isEmpty());
        assertEquals("user/uploadUserImage", StandInHost.server().getUploads().get(0).path);
        assertArrayEquals(png.toByteArray(), StandInHost.server().getUserImage("jdoe"));
        StandInHost.idleUntil("the new photo", JobRun.WAIT, () -> {
            Drawable shown = ((ImageView) profile.findViewById(R.id.user_profile_photo_value)).getDrawable();
            return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() != null
                    && ((BitmapDrawable) shown).getBitmap().getWidth() == 48;
        });
    }

    /**
     * My profile after a trip away keeps what the server tells it, and takes a camera photo; an
     * upload that fails after I left the profile is dropped.
     */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.incid8")
    public void myProfileComesBackWholeAndIsLeftSafely() throws Exception {
        JobRun.installCamera();
        View item = JobRun.menuItem(JobRun.openMainMenu(JobRun.logIn("jdoe", "Field2024!")), "EDIT_USER_PROFILE");

        // whoAmI answers while the profile is stopped: my rights show once it is back
        List<Runnable> held = JobRun.holdBackgroundWork();
        item.performClick();
        Activity profile = StandInHost.launchNext(JobRun.WAIT);
        ActivityController<?> controller = JobRun.controller(profile);
        controller.pause().stop();
        JobRun.release(held);
        controller.restart().resume();
        StandInHost.idleUntil("the edit buttons", JobRun.WAIT,
                () -> profile.findViewById(R.id.id_edit_name_button).getVisibility() == View.VISIBLE);

        // a camera photo is uploaded as mine
        IntentForResult camera = takePhoto(profile);
        byte[] photo = writePhoto(camera.intent);
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null);
        StandInHost.idleUntil("the photo upload", JobRun.WAIT, () -> !StandInHost.server().getUploads().isEmpty());
        assertArrayEquals(photo, StandInHost.server().getUserImage("jdoe"));

        // I leave while the next upload is under way, and it fails: nothing is shown
        camera = takePhoto(profile);
        writePhoto(camera.intent);
        StandInHost.server().stop();
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null);
        controller.pause().stop().destroy();
        StandInHost.idleFor(2000);
    }

    /** Taps "Change Profile Photo", then the camera; returns the camera request the profile sends. */
    private static IntentForResult takePhoto(Activity profile) {
        profile.findViewById(R.id.changeProfilePhotoBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.id_take_photo).performClick();
        IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        return camera;
    }

    /** The camera app writes a JPEG photo where it is asked to; returns its bytes. */
    private static byte[] writePhoto(Intent camera) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        JobRun.cameraWrites(camera, jpeg.toByteArray());
        return jpeg.toByteArray();
    }

    /** Responders and another user's profile on a server without opsview: user/getLastLocation and user/getUser instead. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.incid5")
    public void withoutOpsviewRespondersAndProfilesComeFromTheUserEndpoints() {
        StandInHost.server().setSupportedServices("catalog", "sync", "publishing", "marker", "upload");
        Activity responders = openResponders(JobRun.logIn("jdoe", "Field2024!"));
        ListView list = responders.findViewById(R.id.respondersList);
        StandInHost.idleUntil("the responders", JobRun.WAIT,
                () -> responderNames(list).equals(Arrays.asList("asmith", "bwong", "jdoe")));
        assertEquals("38.902100, -77.030500",
                ((TextView) row(list, 1).findViewById(R.id.responderLocation)).getText().toString());
        row(list, 1).findViewById(R.id.buttonResponderDetails).performClick();
        StandInHost.idleUntil("the profile", JobRun.WAIT, () -> {
            TextView name = responders.findViewById(R.id.user_profile_name_value);
            return name != null && "Bea Wong".equals(name.getText().toString());
        });
        assertEquals("bea.wong@example.org", text(responders, R.id.user_profile_email_value));
        assertEquals(0, StandInHost.server().getRequestCount("incident/getLocations"));
        assertTrue(StandInHost.server().getRequestCount("user/getLastLocation") > 0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Logs in as jdoe and opens the incident list once it shows "Bridge collapse" and "Warehouse fire":
     * jdoe takes part in no incident once INC-1001 is gone, so every active incident is listed.
     */
    private static Activity openTwoIncidents() {
        StandInHost.server().removeIncident("INC-1001");
        StandInHost.server().addIncident("INC-2001", "Bridge collapse", "ACTIVE",
                "POLYGON ((-77.0600 38.8800, -77.0560 38.8800, -77.0560 38.8830, -77.0600 38.8830, -77.0600 38.8800))");
        Activity incidents = JobRun.openFromMainMenu(JobRun.logIn("jdoe", "Field2024!"), "VIEW_ONSCENE_INCIDENTS");
        ListView list = incidents.findViewById(R.id.incidentsList);
        StandInHost.idleUntil("the incidents", JobRun.WAIT,
                () -> incidentNames(list).equals(Arrays.asList("Bridge collapse", "Warehouse fire")));
        return incidents;
    }

    /** From the map: the tools button, then Resources; returns the responder list. */
    private static Activity openResponders(Activity map) {
        map.findViewById(R.id.map_tools_button).performClick();
        StandInHost.idleFor(200);
        DialogFragment tools = (DialogFragment) ((FragmentActivity) map).getSupportFragmentManager()
                .findFragmentByTag("tools_menu");
        tools.getView().findViewById(R.id.id_resources_btn).performClick();
        return StandInHost.launchNext(JobRun.WAIT);
    }

    private static List<String> responderNames(ListView list) {
        return JobRun.rowTexts(list, R.id.responderName);
    }

    /** The responder marker titled with a user name, or null. */
    private static Marker responderMarker(StandInMap map, String title) {
        for (Marker marker : map.markers()) {
            if (title.equals(marker.getTitle()) && marker.isVisible()) {
                return marker;
            }
        }
        return null;
    }

    private static boolean near(LatLng place, double lat, double lon) {
        return Math.abs(place.latitude - lat) < 0.0005 && Math.abs(place.longitude - lon) < 0.0005;
    }

    /** The drawn polygon with a corner at the given place, or null. */
    private static Polygon polygon(double lon, double lat) {
        for (Polygon polygon : StandInMap.current().polygons()) {
            for (LatLng corner : polygon.getPoints()) {
                if (Math.abs(corner.latitude - lat) < 1e-6 && Math.abs(corner.longitude - lon) < 1e-6) {
                    return polygon;
                }
            }
        }
        return null;
    }

    /** The row view the list shows at a position. */
    private static View row(ListView list, int position) {
        StandInHost.idleFor(100);
        View row = list.getChildAt(position - list.getFirstVisiblePosition() + list.getHeaderViewsCount());
        return row != null ? row : list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }

    private static List<String> incidentNames(ListView list) {
        return JobRun.rowTexts(list, R.id.incidentName);
    }
}
