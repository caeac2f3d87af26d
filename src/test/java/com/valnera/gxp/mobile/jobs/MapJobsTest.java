package com.valnera.gxp.mobile.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.JsonObject;
import com.google.maps.android.SphericalUtil;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.activity.GeoPackageLayerManagerActivity;
import com.valnera.gxp.mobile.onscene.controller.preferences.OnSceneUserPreferences;
import com.valnera.gxp.mobile.onscene.view.dialog.VisualizationSettingsDialog;
import com.valnera.gxp.mobile.onscene.view.fragment.VisualizationFragment;
import com.valnera.gxp.mobile.onscene.view.listview.FootprintsListRow;
import com.valnera.gxp.mobile.standin.StandInHost;
import com.valnera.gxp.mobile.standin.StandInMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Map settings, the map screen, markers, measure and GeoPackage layers. Each job names
 * its own (empty) instrumented package, so it runs in a sandbox of its own: the app's static
 * singletons and the stand-in server start afresh for it, as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    /** The device stands in the harbor district, inside incident INC-1001. */
    private static final LatLng DEVICE = new LatLng(38.8895, -77.0353);

    @Before
    public void setUp() {
        StandInHost.server();
        // This device position is also the place the centre-me job expects the camera to come back
        // to.
        StandInHost.setUpDevice(DEVICE.latitude, DEVICE.longitude);
    }

    /** Map settings and the visibility panel are stored and change what the map shows. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.mapsettings")
    public void mapSettingsAreStoredAndApplied() {
        // Every job starts from a logged-in map screen; StandInMap.current() is the map that
        // screen draws on.
        Activity activity = JobRun.logIn("jdoe", "Field2024!");
        StandInMap map = StandInMap.current();
        OnSceneUserPreferences prefs = OnSceneUserPreferences.getInstance(activity.getApplicationContext());

        // main menu, map settings: whole-product zoom off, measure tips off
        Activity settings = JobRun.openMainMenu(activity);
        JobRun.menuItem(settings, "EDIT_MAP_SETTINGS").performClick();
        // The click goes to the menu activity; launchNext waits up to JobRun.WAIT and returns the
        // settings screen, which replaces the menu in settings.
        settings = StandInHost.launchNext(JobRun.WAIT);
        ((Switch) settings.findViewById(R.id.toggleButtonZoomDisplayWholeProduct)).setChecked(false);
        ((Switch) settings.findViewById(R.id.toggleButtonShowMeasureTips)).setChecked(false);
        assertFalse(prefs.getMapZoomDisplayWholeProduct());
        // The preference is the inverse of the switch: turning measure tips off stores true in
        // NeverShowMeasureHint.
        assertTrue(prefs.getNeverShowMeasureHint());

        // At zoom 16 near the device the markers are in view. The wait needs at least two polygon
        // points on the corner (38.91, -77.02), which the product footprints reach. It also needs
        // two or more GXPMarker markers and exactly one label.
        map.moveCamera(new CameraPosition(new LatLng(38.894, -77.036), 16, 0, 0));
        StandInHost.idleUntil("the map's data", JobRun.WAIT, () -> polygon(map, new LatLng(38.91, -77.02)) >= 2
                && markers(map, "GXPMarker") >= 2 && markers(map, "Label") == 1);
        // Checked before the panel turns the zoom display off, so the GONE state found later comes
        // from the panel.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.id_map_zoom_level).getVisibility());

        // the visibility panel
        tool(activity, R.id.id_visibility_btn);
        // The visibility tool opens the panel as a plain dialog, so the latest dialog is taken
        // from ShadowDialog.
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel instanceof VisualizationSettingsDialog);
        // The satellite choice shows as MAP_TYPE_HYBRID on the map and is stored as map type 1,
        // both checked below.
        panel.findViewById(R.id.mapTypeSatelliteView).performClick();
        ((CheckBox) panel.findViewById(R.id.checkbox_show_product_footprints)).setChecked(false);
        ((CheckBox) panel.findViewById(R.id.checkbox_show_incidents_footprints)).setChecked(false);
        ((CheckBox) panel.findViewById(R.id.checkbox_show_markers)).setChecked(false);
        ((CheckBox) panel.findViewById(R.id.checkbox_show_responder_marker_labels)).setChecked(false);
        ((CheckBox) panel.findViewById(R.id.checkbox_show_map_zoom)).setChecked(false);
        // An empty polygon list means both product and incident footprints are hidden.
        StandInHost.idleUntil("the map to follow the panel", JobRun.WAIT, () -> map.polygons().isEmpty()
                && markers(map, "GXPMarker") == 0 && markers(map, "Incident") == 0);

        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType());
        // Labels may stay on the map as markers, but none may still be visible.
        for (Marker label : map.markers()) {
            assertFalse("Label".equals(label.getSnippet()) && label.isVisible());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.id_map_zoom_level).getVisibility());
        assertEquals(1, prefs.getMapType());
        assertFalse(prefs.getProductFootprintsVisible() || prefs.getIncidentsFootprintsVisible()
                || prefs.getMarkersVisible() || prefs.getMapMarkerLabelsVisible() || prefs.getMapZoomVisibility());

        // measure without its tip
        tool(activity, R.id.id_measure_btn);
        // With tips off, the measure tool opens without the hint view, which the measure job shows
        // as VISIBLE by default.
        assertEquals(View.GONE, activity.findViewById(R.id.id_hint_view).getVisibility());
    }

    /** Map screen: footprints, incident, markers and responders from the server; taps; centre-me. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.mapscreen")
    public void mapShowsTheServersDataAndTapsOpenIt() {
        Activity activity = JobRun.logIn("jdoe", "Field2024!");
        StandInMap map = StandInMap.current();
        // the two products with a footprint (spatial coverage) and incident INC-1001
        StandInHost.idleUntil("the footprints", JobRun.WAIT, () -> polygon(map, new LatLng(38.91, -77.02)) >= 2
                && polygon(map, new LatLng(38.896, -77.03)) == 1);

        // a footprint tap lists what lies under it
        AlertDialog list = footprintList(map);
        assertTrue(list.isShowing());
        // The tap point lies under the two products' footprints; the list must hold exactly three
        // entries there.
        assertEquals(3, list.getListView().getAdapter().getCount());
        list.dismiss();

        // Responder markers carry their position as the snippet, with six decimals, such as
        // "38.897700, -77.039100"; marker() matches that by prefix.
        map.moveCamera(new CameraPosition(new LatLng(38.894, -77.036), 16, 0, 0));
        StandInHost.idleUntil("the markers and responders", JobRun.WAIT, () -> marker(map, "GXPMarker", 38.8931, -77.0352) != null
                && marker(map, "38.897700, -77.039100", 38.8977, -77.0391) != null);
        Marker roadClosed = marker(map, "GXPMarker", 38.8931, -77.0352);
        Marker asmith = marker(map, "38.897700, -77.039100", 38.8977, -77.0391);
        // The responder marker's title is the responder's screen name.
        assertEquals("asmith", asmith.getTitle());

        // a marker opens its sheet
        map.clickMarker(roadClosed);
        // The half-second idle lets the bottom sheet settle in its expanded state before it is
        // read.
        StandInHost.idleFor(500);
        assertEquals("Road closed", ((TextView) activity.findViewById(R.id.marker_name)).getText().toString());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED,
                BottomSheetBehavior.from(activity.findViewById(R.id.marker_bottom_sheet_info)).getState());
        // another user's marker: no delete
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.delete_marker_btn).getVisibility());

        // a responder is selected
        map.clickMarker(asmith);
        StandInHost.idleFor(500);
        // Tapping a responder makes the fragment follow that user, who is identified by the id
        // string rather than the screen name.
        assertEquals("3f2504e0-4f89-41d3-9a0c-0305e82c3301", VisualizationFragment.getInstance().getCurrentlyFollowedUser());
        // its label shows the responder's details
        map.clickMarker(marker(map, "Label", 38.8977, -77.0391));
        StandInHost.idleFor(500);
        assertTrue(marker(map, "38.897700, -77.039100", 38.8977, -77.0391).isInfoWindowShown());

        // centre-me
        activity.findViewById(R.id.center_me_button).performClick();
        // The camera target must come within 1e-6 degrees of DEVICE on both axes.
        StandInHost.idleUntil("the camera on the device", JobRun.WAIT, () -> near(map.camera().target, DEVICE));
    }

    /** Map screen: a downloaded MBTiles product is shown, and its footprint then comes from its tiles' bounds. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.mapmbtiles")
    public void downloadedProductsFootprintComesFromItsTiles() {
        JobRun.logIn("jdoe", "Field2024!");
        StandInMap map = StandInMap.current();
        StandInHost.idleUntil("the footprints", JobRun.WAIT, () -> polygon(map, new LatLng(38.91, -77.02)) >= 2);
        // Opening the product from the footprint list downloads it. The wait ends once one tile
        // overlay is drawn and a green footprint exists.
        chooseFootprint(map, "harbor_district.mbtiles");
        StandInHost.idleUntil("the downloaded product", JobRun.WAIT, () -> map.tileOverlays().size() == 1
                && local(map) != null);
        // the tiles' bounds (-77.06, 38.88, -77.02, 38.91) as a closed ring, in place of the remote one
        List<LatLng> ring = local(map).getPoints();
        // The ring runs south-west, south-east, north-east, north-west and back to south-west, so
        // it holds five points. It is compared through toString, so the order and exact values
        // both count.
        assertEquals(Arrays.asList(new LatLng(38.88, -77.06), new LatLng(38.88, -77.02), new LatLng(38.91, -77.02),
                new LatLng(38.91, -77.06), new LatLng(38.88, -77.06)).toString(), ring.toString());
        // A z-index of 500 draws the local footprint above the remote ones.
        assertEquals(500f, local(map).getZIndex(), 0);
        // The count on the north-east corner stays at 2, so the green ring takes the place of this
        // product's remote footprint instead of being added beside it.
        assertEquals(2, polygon(map, new LatLng(38.91, -77.02)));
    }

    /** Markers: a marker created at the map position is listed, shown, gives directions and is deleted. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.markers")
    public void markerIsCreatedShownAndDeleted() {
        Activity activity = JobRun.logIn("jdoe", "Field2024!");
        StandInMap map = StandInMap.current();
        // At zoom 17 the marker will be created at the camera's position, (38.8920, -77.0330).
        map.moveCamera(new CameraPosition(new LatLng(38.8920, -77.0330), 17, 0, 0));
        StandInHost.idleFor(500);

        tool(activity, R.id.id_create_markers_btn);
        View sheet = activity.findViewById(R.id.marker_create_bottom_sheet);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).getState());
        ((TextView) activity.findViewById(R.id.id_create_marker_name)).setText("Water point");
        activity.findViewById(R.id.marker_spot_btn).performClick();
        // The spot button picks the SPOT type before set_marker_btn sends the marker to the
        // server.
        activity.findViewById(R.id.set_marker_btn).performClick();
        StandInHost.idleUntil("the marker on the server", JobRun.WAIT, () -> serverMarker("Water point") != null);

        // created where the map shows (longitude first in location_wkt), as a spot
        JsonObject created = serverMarker("Water point");
        assertEquals("SPOT", created.get("type").getAsString());
        // The server stores the point as "longitude latitude" separated by a space, so point[0] is
        // the longitude; both values may be off by 0.002 degrees.
        String[] point = created.getAsJsonObject("location").get("point").getAsString().split(" ");
        assertEquals(-77.0330, Double.parseDouble(point[0]), 0.002);
        assertEquals(38.8920, Double.parseDouble(point[1]), 0.002);
        // The position is rebuilt from the server's numbers, so the later lookups with their 1e-6
        // tolerance find the marker the app draws from that answer.
        LatLng at = new LatLng(Double.parseDouble(point[1]), Double.parseDouble(point[0]));
        StandInHost.idleUntil("the sheet to close", JobRun.WAIT,
                () -> BottomSheetBehavior.from(sheet).getState() == BottomSheetBehavior.STATE_HIDDEN);

        // shown from the server's answer, with its sheet
        StandInHost.idleUntil("the new marker on the map", JobRun.WAIT, () -> marker(map, "GXPMarker", at.latitude, at.longitude) != null);
        map.clickMarker(marker(map, "GXPMarker", at.latitude, at.longitude));
        StandInHost.idleFor(500);
        assertEquals("Water point", ((TextView) activity.findViewById(R.id.marker_name)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.delete_marker_btn).getVisibility());

        // directions to it
        activity.findViewById(R.id.directions_btn).performClick();
        // A one-element array lets the lambda keep the intent it took. Each poll takes the next
        // started activity until one with ACTION_VIEW turns up.
        Intent[] directions = new Intent[1];
        StandInHost.idleUntil("the directions", JobRun.WAIT, () -> (directions[0] = shadowOf(activity.getApplication())
                .getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(directions[0].getAction()));
        assertEquals("com.google.android.apps.maps", directions[0].getPackage());
        // The destination text joins the two doubles with Double's own string form, so it has to
        // match how the app formats them.
        assertTrue(directions[0].getDataString(), directions[0].getDataString().contains(
                "destination=" + at.latitude + "," + at.longitude));

        // deleted (marker/delete)
        activity.findViewById(R.id.delete_marker_btn).performClick();
        // The positive button confirms the deletion. The wait then needs the marker gone from both
        // the server and the map.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInHost.idleUntil("the marker to go", JobRun.WAIT, () -> serverMarker("Water point") == null
                && marker(map, "GXPMarker", at.latitude, at.longitude) == null);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN,
                BottomSheetBehavior.from(activity.findViewById(R.id.marker_bottom_sheet_info)).getState());
    }

    /** Measure: pins dropped while panning draw a line with its distance, then a polygon with its area. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.measure")
    public void measureDrawsALineAndAPolygonWithTheirSizes() {
        Activity activity = JobRun.logIn("jdoe", "Field2024!");
        StandInMap map = StandInMap.current();
        tool(activity, R.id.id_measure_btn);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED,
                BottomSheetBehavior.from(activity.findViewById(R.id.id_bottom_sheet_measure)).getState());
        // Without the setting from the map-settings job, the measure hint is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.id_hint_view).getVisibility());
        // Two pins, at (38.8900, -77.0400) and (38.8950, -77.0350), make a line; Done saves it.
        pin(activity, map, 38.8900, -77.0400);
        pin(activity, map, 38.8950, -77.0350);
        activity.findViewById(R.id.id_measure_done_btn).performClick();
        StandInHost.idleUntil("the saved line", JobRun.WAIT, () -> saved(map.polylines()) != null);
        Polyline line = saved(map.polylines());
        List<LatLng> ends = line.getPoints();
        assertEquals(2, ends.size());
        // The saved line keeps its two ends, and the temporary MEASURE_POINT pin markers are
        // removed.
        assertEquals(0, markers(map, "MEASURE_POINT"));

        map.clickPolyline(line);
        StandInHost.idleFor(500);
        Marker distance = label(map, "DistanceMeasurement");
        // SphericalUtil gives metres, and 1.09361 converts them to yards. The shown value may
        // differ from this by 1 percent.
        double yards = SphericalUtil.computeDistanceBetween(ends.get(0), ends.get(1)) * 1.09361;
        assertEquals(yards, Double.parseDouble(distance.getTitle().replace(" yards", "")), yards / 100);

        tool(activity, R.id.id_measure_btn);
        // In polygon mode, three pins are enough for Done to be enabled.
        activity.findViewById(R.id.id_polygon_button).performClick();
        pin(activity, map, 38.8900, -77.0400);
        pin(activity, map, 38.8950, -77.0400);
        pin(activity, map, 38.8950, -77.0350);
        assertTrue(activity.findViewById(R.id.id_measure_done_btn).isEnabled());
        activity.findViewById(R.id.id_measure_done_btn).performClick();
        StandInHost.idleUntil("the saved polygon", JobRun.WAIT, () -> saved(map.polygons()) != null);
        Polygon area = saved(map.polygons());
        // The saved polygon keeps only its three pins; the ring is not closed by repeating the
        // first point.
        assertEquals(3, area.getPoints().size());

        map.clickPolygon(area);
        StandInHost.idleFor(500);
        // The label title has two lines, "Area: ... yd²" and "Perim: ...". The area is checked as
        // square metres times 1.196, again within 1 percent.
        String[] shown = label(map, "AreaPerimMeasurement").getTitle().split("\\n");
        double squareYards = SphericalUtil.computeArea(area.getPoints()) * 1.196;
        assertEquals(squareYards, Double.parseDouble(shown[0].replace("Area: ", "").replace(" yd\u00B2", "")), squareYards / 100);
        assertTrue(shown[1], shown[1].startsWith("Perim: "));
    }

    /** GeoPackage layers: the district GeoPackage is downloaded and imported; its layers are listed and chosen. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.geopackage")
    public void geoPackageLayersAreDrawnAndChosen() {
        Activity activity = JobRun.logIn("jdoe", "Field2024!");
        StandInMap map = StandInMap.current();
        StandInHost.idleUntil("the footprints", JobRun.WAIT, () -> polygon(map, new LatLng(38.91, -77.02)) >= 2);
        chooseFootprint(map, "district_layers.gpkg");

        // imported: the four points of interest as markers, the tiles as an overlay
        LatLng commandPost = new LatLng(38.8977, -77.0365);
        // The GeoPackage's features are drawn as markers without a snippet, which marker() with a
        // null snippet selects.
        StandInHost.idleUntil("the GeoPackage on the map", JobRun.WAIT, () -> map.tileOverlays().size() == 1
                && marker(map, null, commandPost.latitude, commandPost.longitude) != null);
        assertEquals(4, markers(map, null, new LatLng(38.8895, -77.0502), new LatLng(38.8977, -77.0365),
                new LatLng(38.9012, -77.0285), new LatLng(38.9055, -77.0441)));
        // A tile asked of the overlay's provider must come back with bytes, not null or NO_TILE.
        Tile tile = map.tileProvider(map.tileOverlays().get(0)).getTile(4685, 6267, 14);
        assertTrue(tile != null && tile != TileProvider.NO_TILE && tile.data.length > 0);
        // With the GeoPackage open, the map subtitle shows its file name.
        assertEquals("district_layers.gpkg",
                ((TextView) activity.findViewById(R.id.visualization_map_subtitle)).getText().toString());

        // the layer manager lists both tables; the tiles are switched off
        activity.findViewById(R.id.overlay_button).performClick();
        Activity manager = StandInHost.launchNext(JobRun.WAIT);
        assertTrue(manager instanceof GeoPackageLayerManagerActivity);
        RecyclerView layers = manager.findViewById(R.id.id_list_view);
        // The short idle lets the RecyclerView lay out its rows before its children are read.
        StandInHost.idleFor(300);
        List<String> names = new ArrayList<>();
        // Each row adds one name, so names.get(i) is row i's name. Clicking the tiles checkbox
        // turns that layer off.
        for (int i = 0; i < layers.getChildCount(); i++) {
            View row = layers.getChildAt(i);
            names.add(((TextView) row.findViewById(R.id.layer_name)).getText().toString());
            if ("district_tiles".equals(names.get(i))) {
                row.findViewById(R.id.layer_checkbox).performClick();
            }
        }
        assertTrue(names.toString(), names.contains("points_of_interest") && names.contains("district_tiles"));
        ((GeoPackageLayerManagerActivity) manager).onClickCloseActivity(null);
        Intent chosen = shadowOf(manager).getResultIntent();
        assertEquals(Arrays.asList("points_of_interest"), chosen.getStringArrayListExtra("SELECTED_FEATURES"));
        assertTrue(chosen.getStringArrayListExtra("SELECTED_RASTERS").isEmpty());
        // The map activity does not receive the result on its own here; receiveResult passes it on
        // with the manager's code and intent.
        shadowOf(activity).receiveResult(new Intent(activity, GeoPackageLayerManagerActivity.class),
                shadowOf(manager).getResultCode(), chosen);
        // Only the raster goes: the points of interest stay on the map.
        StandInHost.idleUntil("the tiles to go", JobRun.WAIT, () -> map.tileOverlays().isEmpty());
        assertNotNull(marker(map, null, commandPost.latitude, commandPost.longitude));

        // opened again and turned on its side: the tiles are switched back on and closing hands them back
        activity.findViewById(R.id.overlay_button).performClick();
        manager = StandInHost.launchNext(JobRun.WAIT);
        // The landscape qualifier followed by configurationChange recreates the manager, and get()
        // returns the activity after the change, so manager is reassigned.
        RuntimeEnvironment.setQualifiers("+land");
        manager = JobRun.controller(manager).configurationChange().visible().get();
        StandInHost.idleFor(300);
        // JobRun.row finds the row by layer name; clicking it turns the tiles back on.
        JobRun.row((RecyclerView) manager.findViewById(R.id.id_list_view), "district_tiles")
                .findViewById(R.id.layer_checkbox).performClick();
        // This time the close button is used, so both ways of closing hand back the choice.
        manager.findViewById(R.id.close_reset_activity_btn).performClick();
        chosen = shadowOf(manager).getResultIntent();
        assertEquals(Arrays.asList("district_tiles"), chosen.getStringArrayListExtra("SELECTED_RASTERS"));
        shadowOf(activity).receiveResult(new Intent(activity, GeoPackageLayerManagerActivity.class),
                shadowOf(manager).getResultCode(), chosen);
        StandInHost.idleUntil("the tiles to come back", JobRun.WAIT, () -> map.tileOverlays().size() == 1);
    }

    /**
     * Without the server's marker service the tools offer no marker creation, and
     * a self-crossing polygon is refused rather than saved.
     */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.rules")
    public void toolsRefuseWhatTheyCannotDo() {
        // The server advertises only these services, so no marker service is offered.
        StandInHost.server().setSupportedServices("catalog", "sync", "publishing", "opsview", "upload");
        Activity activity = JobRun.logIn("jdoe", "Field2024!");
        StandInMap map = StandInMap.current();
        DialogFragment tools = toolsMenu(activity);
        // The create-marker tool may be GONE or INVISIBLE; only VISIBLE fails.
        assertTrue(tools.getView().findViewById(R.id.id_create_markers_btn).getVisibility() != View.VISIBLE);
        tools.getView().findViewById(R.id.id_measure_btn).performClick();
        StandInHost.idleFor(300);

        // The pins go south-west, north-east, north-west, south-east. The edges south-west to
        // north-east and north-west to south-east cross each other.
        activity.findViewById(R.id.id_polygon_button).performClick();
        pin(activity, map, 38.8900, -77.0400);
        pin(activity, map, 38.8950, -77.0350);
        pin(activity, map, 38.8950, -77.0400);
        pin(activity, map, 38.8900, -77.0350);
        activity.findViewById(R.id.id_measure_done_btn).performClick();
        StandInHost.idleFor(500);
        // The refusal shows the complex-polygon message; nothing is saved and all four pins stay
        // on the map.
        assertEquals(activity.getString(R.string.dialog_save_measurement_complex_polygon),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(saved(map.polygons()));
        assertEquals(4, markers(map, "MEASURE_POINT"));
    }

    /** The footprint drawn for a downloaded product (green, above the remote ones). */
    private static Polygon local(StandInMap map) {
        // The local footprint is told apart only by its green stroke; the first green polygon
        // found is returned.
        for (Polygon p : map.polygons()) {
            if (p.getStrokeColor() == android.graphics.Color.GREEN) {
                return p;
            }
        }
        return null;
    }

    /** Taps the map where the two products' footprints lie; returns the list of them it shows. */
    private static AlertDialog footprintList(StandInMap map) {
        // zoomed in, so that no marker lies within a finger's reach of the tap
        LatLng place = new LatLng(38.885, -77.05);
        map.moveCamera(new CameraPosition(place, 16, 0, 0));
        StandInHost.idleFor(300);
        // The wait needs a dialog with a list view, because a dialog without one is not the
        // footprint list.
        map.clickMap(place);
        StandInHost.idleUntil("the footprint list", JobRun.WAIT, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens the footprint list and taps the product of that name in it. */
    private static void chooseFootprint(StandInMap map, String name) {
        AlertDialog list = footprintList(map);
        for (int i = 0; i < list.getListView().getAdapter().getCount(); i++) {
            // Each row is matched on its mName, and the loop goes on after a match, so every row
            // with that name is clicked.
            if (name.equals(((FootprintsListRow) list.getListView().getAdapter().getItem(i)).mName)) {
                shadowOf(list).clickOnItem(i);
            }
        }
    }

    /** Pans the map so the measure pin lies over a place, then adds a point there. */
    private static void pin(Activity activity, StandInMap map, double lat, double lon) {
        map.moveCamera(new CameraPosition(new LatLng(lat, lon), 17, 0, 0));
        // The idle lets the camera move settle before the point is added at the new centre.
        StandInHost.idleFor(300);
        activity.findViewById(R.id.id_measure_add_point_btn).performClick();
        StandInHost.idleFor(300);
    }

    /** The saved drawing: measurement shapes are tagged with their drawing id. */
    private static <T> T saved(List<T> shapes) {
        for (T shape : shapes) {
            // Lists that are not Polyline are treated as Polygon. Shapes tagged with an Integer
            // count as saved, and the first one is returned.
            Object tag = shape instanceof Polyline ? ((Polyline) shape).getTag() : ((Polygon) shape).getTag();
            if (tag instanceof Integer) {
                return shape;
            }
        }
        return null;
    }

    /** How many markers carry this snippet. */
    private static int markers(StandInMap map, String snippet) {
        int n = 0;
        for (Marker m : map.markers()) {
            // The snippet must match exactly here, unlike marker(), which matches by prefix.
            n += snippet.equals(m.getSnippet()) ? 1 : 0;
        }
        return n;
    }

    /** How many of the places hold a marker with this snippet. */
    private static int markers(StandInMap map, String snippet, LatLng... places) {
        int n = 0;
        for (LatLng place : places) {
            n += marker(map, snippet, place.latitude, place.longitude) != null ? 1 : 0;
        }
        return n;
    }

    /** The measurement label with this snippet whose info window shows. */
    private static Marker label(StandInMap map, String snippet) {
        Marker found = null;
        for (Marker m : map.markers()) {
            // If several labels match, the last one in the map's order wins.
            found = snippet.equals(m.getSnippet()) && m.isInfoWindowShown() ? m : found;
        }
        return found;
    }

    /** Opens the map's tools menu and clicks one of its items. */
    private static void tool(Activity activity, int item) {
        toolsMenu(activity).getView().findViewById(item).performClick();
        StandInHost.idleFor(300);
    }

    /** Opens the map's tools menu. */
    private static DialogFragment toolsMenu(Activity activity) {
        activity.findViewById(R.id.map_tools_button).performClick();
        StandInHost.idleFor(300);
        // The tools dialog is found by its "tools_menu" tag after the button click and the idle.
        return (DialogFragment) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag("tools_menu");
    }

    /** The server's marker of this name, or null. */
    private static JsonObject serverMarker(String name) {
        for (JsonObject marker : StandInHost.server().getMarkers()) {
            // The first server marker with this exact name is returned.
            if (name.equals(marker.get("name").getAsString())) {
                return marker;
            }
        }
        return null;
    }

    /** How many polygon points lie on this corner. */
    private static int polygon(StandInMap map, LatLng corner) {
        int n = 0;
        for (Polygon p : map.polygons()) {
            for (LatLng point : p.getPoints()) {
                // Every vertex within tolerance is counted, across all polygons. A corner shared
                // by two footprints counts twice, and so does a point a ring repeats.
                n += near(point, corner) ? 1 : 0;
            }
        }
        return n;
    }

    /** The marker at a place whose snippet starts so (null: a marker without a snippet). */
    private static Marker marker(StandInMap map, String snippet, double lat, double lon) {
        for (Marker m : map.markers()) {
            // A null snippet selects only markers without one. Otherwise the snippet has to start
            // with the given text.
            boolean snipped = snippet == null ? m.getSnippet() == null
                    : m.getSnippet() != null && m.getSnippet().startsWith(snippet);
            // The first match in the map's marker order is returned.
            if (snipped && near(m.getPosition(), new LatLng(lat, lon))) {
                return m;
            }
        }
        return null;
    }

    private static boolean near(LatLng a, LatLng b) {
        // Both latitude and longitude must agree to within 1e-6 degrees, about a tenth of a metre
        // in latitude.
        return Math.abs(a.latitude - b.latitude) < 1e-6 && Math.abs(a.longitude - b.longitude) < 1e-6;
    }
}
