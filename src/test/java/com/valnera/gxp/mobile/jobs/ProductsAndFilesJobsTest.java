/*
 * Robolectric tests that drive the app's product and file screens against a server restarted
 * before each case, checking what the screens show and what the server and local storage end up
 * holding. Each test logs in and reaches Products or Files through the main menu. Asynchronous
 * work is awaited with StandInHost.idleUntil and a described condition, plus one fixed 200 ms idle
 * after a search. productRow and fileRow find list rows by the file name they show. Server data is
 * changed before the screen that reads it is opened, and server request counts confirm which
 * endpoints were called.
 */
package com.valnera.gxp.mobile.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiEventExtraKey;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiEventType;
import com.valnera.gxp.mobile.coreui.model.files.FilesInfo;
import com.valnera.gxp.mobile.imagetiles.controller.TileOverlayManager;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.activity.FilesActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.OverviewActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.ProductsActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.VisualizationActivity;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.OnSceneContentProvider;
import com.valnera.gxp.mobile.standin.StandInHost;
import com.valnera.gxp.mobile.standin.StandInMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import gxpserver.GxpXplorerStandInServer;
import mil.nga.geopackage.GeoPackageFactory;
import mil.nga.geopackage.GeoPackageManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Products, download and delete, product on the map, files, file overview. */
@RunWith(RobolectricTestRunner.class)
public class ProductsAndFilesJobsTest {

    /**
     * Unique ids of products the server already holds. The tests modify, delete and look up
     * products by these ids, and the image and video ids also appear in local file paths.
     */
    private static final String MBTILES_UUID = "5d3c2a10-1111-4a6e-9d2f-0a1b2c3d4e01";
    private static final String IMAGE_UUID = "5d3c2a10-3333-4a6e-9d2f-0a1b2c3d4e03";
    private static final String VIDEO_UUID = "5d3c2a10-4444-4a6e-9d2f-0a1b2c3d4e04";
    private static final String GPKG_UUID = "5d3c2a10-2222-4a6e-9d2f-0a1b2c3d4e02";
    /**
     * Resolved against the working directory; the tests read the server's original files here to
     * compare bytes with what the app downloaded or rendered.
     */
    private static final File SERVER_DATA = new File("stubs/server/gxpserver/data");
    /**
     * A closed WKT ring whose first and last points match, given as longitude then latitude,
     * spanning -77.05 to -77.03 and 38.89 to 38.90.
     */
    private static final String AREA = "POLYGON ((-77.05 38.89, -77.03 38.89, -77.03 38.90, -77.05 38.90, -77.05 38.89))";

    @Before
    public void setUp() {
        // Restarting first means request counts and product changes from an earlier test never
        // carry over.
        StandInHost.restartServer();
        // 38.8895, -77.0353 lies inside the bounds of AREA.
        StandInHost.setUpDevice(38.8895, -77.0353);
    }

    /** The products are synced and listed by name; a search filters them; the next sync applies changes. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.products1")
    public void productsAreSyncedListedSearchedAndChangesApplied() {
        GxpXplorerStandInServer server = StandInHost.server();
        Activity map = JobRun.logIn("jdoe", "Field2024!");
        Activity products = openProducts(map);
        waitForRows(products, "harbor_district.mbtiles", "district_layers.gpkg");
        assertEquals(List.of("district_layers.gpkg", "harbor_district.mbtiles"), productNames(products));
        // At least one call, since more than one sync may have run by the time the rows appear.
        assertTrue(server.getRequestCount("sync/initializeSync") >= 1);

        JobRun.type(products, R.id.searchProductsTextBox, "harbor");
        // Gives the filter time to apply before the names are read.
        StandInHost.idleFor(200);
        assertEquals(List.of("harbor_district.mbtiles"), productNames(products));
        // Clearing the box restores the full list, so the later assertions see unfiltered rows.
        JobRun.type(products, R.id.searchProductsTextBox, "");

        // The returned id is used below to check the content provider row for the new product.
        String added = server.addProduct("coastline.mbtiles", "MBTiles", "mbtiles", new byte[] {1, 2, 3}, AREA);
        server.modifyProduct(GPKG_UUID, "identifier", "district_layers_v2.gpkg");
        server.deleteProduct(MBTILES_UUID);
        // Reopening Products is what picks up the three server changes, confirmed below by the
        // sync/sync request count.
        Activity reopened = openProducts(products);
        waitForRows(reopened, "coastline.mbtiles", "district_layers_v2.gpkg");
        // waitForRows only checks that the new names are present, so a separate wait is needed for
        // the deleted row to disappear.
        StandInHost.idleUntil("the deleted product to leave the list", JobRun.WAIT,
                () -> !productNames(reopened).contains("harbor_district.mbtiles"));
        assertEquals(List.of("coastline.mbtiles", "district_layers_v2.gpkg"), productNames(reopened));
        assertTrue(server.getRequestCount("sync/sync") >= 1);

        // The rename reaches the stored filename, the added product gets one row, and the deleted
        // product ends with an empty list.
        assertEquals(List.of("district_layers_v2.gpkg"), storedFileNames(GPKG_UUID));
        assertEquals(List.of("coastline.mbtiles"), storedFileNames(added));
        assertEquals(List.of(), storedFileNames(MBTILES_UUID));
    }

    /** Download and delete: a product is published, downloaded into app storage with progress, then deleted. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.products2")
    public void productIsDownloadedThenDeleted() throws Exception {
        GxpXplorerStandInServer server = StandInHost.server();
        Activity products = openProducts(JobRun.logIn("jdoe", "Field2024!"));
        waitForRows(products, "harbor_district.mbtiles");
        // Recording starts before the click so that the STARTED event is captured as the first
        // entry.
        List<String> events = recordDownloadEvents();

        View download = productRow(products, "harbor_district.mbtiles").findViewById(R.id.buttonFileAction);
        // The row's action button shows the download icon while the product is not local and the
        // delete icon once it is; drawableOf compares resource ids.
        assertEquals(R.drawable.ic_file_download_black_36dp, drawableOf(download));
        download.performClick();
        // Only the COMPLETE event carrying the LOCAL_PRODUCT extra ends the wait, because
        // recordDownloadEvents appends " local" to it.
        StandInHost.idleUntil("the download to complete", JobRun.WAIT,
                () -> events.contains(CoreUiEventType.PRODUCT_DOWNLOAD_COMPLETE.name() + " local"));
        File file = new File(products.getFilesDir(),
                "downloads/GXP_XPLORER/ds-harbor-mbtiles/harbor_district.mbtiles");
        assertArrayEquals(Files.readAllBytes(new File(SERVER_DATA, "harbor_district.mbtiles").toPath()),
                Files.readAllBytes(file.toPath()));
        // Exactly one publish request per download.
        assertEquals(1, server.getRequestCount("publishing/publish/http"));
        assertEquals(CoreUiEventType.PRODUCT_DOWNLOAD_STARTED.name(), events.get(0));
        assertTrue(events.contains(CoreUiEventType.PRODUCT_DOWNLOAD_STATUS_UPDATE.name()));

        View delete = productRow(products, "harbor_district.mbtiles").findViewById(R.id.buttonFileAction);
        assertEquals(R.drawable.ic_delete_black_36dp, drawableOf(delete));
        delete.performClick();
        // Deletion only proceeds after the confirmation dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInHost.idleUntil("the file to be deleted", JobRun.WAIT, () -> !file.exists());
        // After the file is gone, the same row must switch back to the download icon.
        StandInHost.idleUntil("the download action to come back", JobRun.WAIT, () -> drawableOf(
                productRow(products, "harbor_district.mbtiles").findViewById(R.id.buttonFileAction))
                == R.drawable.ic_file_download_black_36dp);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("harbor_district.mbtiles"));
    }

    /** Product on the map: a downloaded .mbtiles becomes a tile overlay with the file's tiles; a .gpkg is imported. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.products3")
    public void downloadedProductsGoOnTheMap() {
        Activity products = openProducts(JobRun.logIn("jdoe", "Field2024!"));
        waitForRows(products, "harbor_district.mbtiles", "district_layers.gpkg");
        productRow(products, "harbor_district.mbtiles").findViewById(R.id.productFileName).performClick();
        // Confirming the dialog is what leads to the map screen returned by launchNext.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity map = StandInHost.launchNext(JobRun.WAIT);
        assertTrue(map instanceof VisualizationActivity);
        StandInMap renderer = StandInMap.current();
        StandInHost.idleUntil("the product overlay", JobRun.WAIT, () -> !renderer.tileOverlays().isEmpty());
        TileProvider tiles = renderer.tileProvider(renderer.tileOverlays().get(0));
        // zoom 14 tile over the harbor district (-77.04, 38.895): x 4685, y 6267 (TMS row 10116)
        Tile tile = tiles.getTile(4685, 6267, 14);
        // TMS rows count from the bottom, so at zoom 14 the stored row is 2^14 - 1 - 6267 = 16383
        // - 6267 = 10116; the provider must make this flip itself.
        assertArrayEquals(storedTile(new File(SERVER_DATA, "harbor_district.mbtiles"), 14, 4685, 10116), tile.data);
        // Tile 0,0 at zoom 14 lies far outside the file's area and must yield NO_TILE rather than
        // empty data.
        assertEquals(TileProvider.NO_TILE, tiles.getTile(0, 0, 14));

        Activity products2 = openProducts(map);
        waitForRows(products2, "district_layers.gpkg");
        productRow(products2, "district_layers.gpkg").findViewById(R.id.productFileName).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(StandInHost.launchNext(JobRun.WAIT) instanceof VisualizationActivity);
        GeoPackageManager geoPackages = GeoPackageFactory.getManager(map);
        // The GeoPackage is registered under the product's unique id, not under its file name.
        StandInHost.idleUntil("the GeoPackage import", JobRun.WAIT, () -> geoPackages.exists(GPKG_UUID));
        // The overlay manager's layer must point at the downloaded file in app storage.
        assertEquals(new File(map.getFilesDir(), "downloads/GXP_XPLORER/ds-district-gpkg/district_layers.gpkg"),
                TileOverlayManager.getInstance().getGeoPackageLayer().getGeoPackageFile());
    }

    /** Files paged from catalog/search with thumbnails; type toggles and search; jump to map. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.products4")
    public void filesAreListedFilteredAndShownOnTheMap() {
        GxpXplorerStandInServer server = StandInHost.server();
        // a change on the server after the import: the list still shows when the file came in
        server.modifyProduct(IMAGE_UUID, "description", "North bridge pier, crack widened");
        Activity files = openFiles(JobRun.logIn("jdoe", "Field2024!"));
        // Waiting for exactly three rows means all pages have arrived before their order is
        // checked.
        StandInHost.idleUntil("the file rows", JobRun.WAIT, () -> fileNames(files).size() == 3);
        assertEquals(List.of("evacuation_plan.pdf", "flood_survey.ts", "bridge_inspection.png"), fileNames(files));
        assertTrue(server.getRequestCount("catalog/search") >= 1);
        View bridge = fileRow(files, "bridge_inspection.png");
        // The description shows the modified server value.
        assertEquals("North bridge pier, crack widened", textOf(bridge, R.id.fileDescription));
        // 3 * 86400000 ms is three days, so the expected created date is three days before now in
        // the "MMM dd, yyyy" format.
        String imported = new SimpleDateFormat("MMM dd, yyyy").format(new Date(System.currentTimeMillis() - 3 * 86400000L));
        assertTrue(textOf(bridge, R.id.fileDateTimeCreated).startsWith("Created " + imported));
        // Each of the three rows must end with a BitmapDrawable thumbnail in its type image.
        StandInHost.idleUntil("the thumbnails", JobRun.WAIT, () -> fileNames(files).stream().filter(
                name -> ((ImageView) fileRow(files, name).findViewById(R.id.fileTypeImageView)).getDrawable()
                        instanceof BitmapDrawable).count() == 3);

        // Images shows only the png; Documents then shows only the pdf, so the second toggle
        // replaces the first; tapping Documents again restores all three.
        files.findViewById(R.id.images_toggle_btn).performClick();
        assertEquals(List.of("bridge_inspection.png"), fileNames(files));
        files.findViewById(R.id.documents_toggle_btn).performClick();
        assertEquals(List.of("evacuation_plan.pdf"), fileNames(files));
        files.findViewById(R.id.documents_toggle_btn).performClick();
        assertEquals(3, fileNames(files).size());
        JobRun.type(files, R.id.searchFilesTextBox, "flood");
        assertEquals(List.of("flood_survey.ts"), fileNames(files));
        JobRun.type(files, R.id.searchFilesTextBox, "");

        fileRow(files, "bridge_inspection.png").findViewById(R.id.jumpToMapButton).performClick();
        Activity map = StandInHost.launchNext(JobRun.WAIT);
        assertTrue(map instanceof VisualizationActivity);
        StandInMap renderer = StandInMap.current();
        // Only markers tagged with a FilesInfo count, which separates the file's marker from any
        // others on the map.
        StandInHost.idleUntil("the file marker", JobRun.WAIT, () -> renderer.markers().stream()
                .anyMatch(marker -> marker.getTag() instanceof FilesInfo));
        Marker marker = renderer.markers().stream().filter(m -> m.getTag() instanceof FilesInfo).findFirst().get();
        assertEquals("bridge_inspection.png", ((FilesInfo) marker.getTag()).getName());
        // The marker position is compared to within 1e-6 degrees.
        assertEquals(38.8990, marker.getPosition().latitude, 1e-6);
        assertEquals(-77.0450, marker.getPosition().longitude, 1e-6);
    }

    /** File overview: a file's overview image is shown; download writes the file; it opens through the FileProvider. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.products5")
    public void fileOverviewDownloadAndOpen() throws Exception {
        Activity overview = openOverview("bridge_inspection.png");
        ImageView image = overview.findViewById(R.id.id_files_overview_image);
        StandInHost.idleUntil("the overview image", JobRun.WAIT, () -> image.getDrawable() instanceof BitmapDrawable);
        // 320 is the pixel width of the overview bitmap that is shown.
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, image.getVisibility());

        JobRun.passOverStartedScreens();
        overview.findViewById(R.id.downloadFileButton).performClick();
        // The download goes to public DCIM storage, with the file's unique id inserted before the
        // extension.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "GxpOnScene/bridge_inspection_" + IMAGE_UUID + ".png");
        // A one-element array lets the lambda store the started intent, since a lambda can only
        // capture effectively final locals.
        Intent[] opened = new Intent[1];
        StandInHost.idleUntil("the downloaded file to open", JobRun.WAIT,
                () -> (opened[0] = shadowOf(overview).getNextStartedActivity()) != null);
        assertArrayEquals(Files.readAllBytes(new File(SERVER_DATA, "bridge_inspection.png").toPath()),
                Files.readAllBytes(file.toPath()));
        assertEquals(Intent.ACTION_QUICK_VIEW, opened[0].getAction());
        assertEquals("image/png", opened[0].getType());
        // The intent's data must be the FileProvider content URI for that file under this
        // authority, not a file URI.
        assertEquals(FileProvider.getUriForFile(overview, "com.valnera.gxp.mobile.onscene.provider", file),
                opened[0].getData());
    }

    /** File overview: a video's overview plays through the HLS manifest the server publishes for it. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.products6")
    public void videoOverviewPlaysItsHlsManifest() throws Exception {
        Activity overview = openOverview("flood_survey.ts");
        PlayerView video = overview.findViewById(R.id.id_files_hls_overview_video);
        StandInHost.idleUntil("the HLS video", JobRun.WAIT, () -> video.getVisibility() == View.VISIBLE
                && video.getPlayer() != null && video.getPlayer().getCurrentMediaItem() != null);
        File manifest = new File(overview.getCacheDir(), "downloads/GXP_XPLORER/" + VIDEO_UUID + "/overview/manifest.m3u8");
        // The player's URI is compared with the canonical path, so the cache path is resolved
        // first.
        assertEquals(Uri.fromFile(manifest.getCanonicalFile()),
                video.getPlayer().getCurrentMediaItem().playbackProperties.uri);
        // Every HLS playlist begins with the #EXTM3U tag.
        assertTrue(new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8).startsWith("#EXTM3U"));
        assertEquals(1, StandInHost.server().getRequestCount("publishing/publish/hls"));
        // The still image is hidden while the video player is shown.
        assertEquals(View.GONE, overview.findViewById(R.id.id_files_overview_image).getVisibility());
    }

    /**
     * File overview: a stream published with nothing to play shows the video placeholder, and an
     * overview that arrives or fails after the user left its screen is dropped.
     */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.products7")
    public void overviewsThatEndEmptyOrLateAreHandled() {
        Activity files = openFiles(JobRun.logIn("jdoe", "Field2024!"));
        StandInHost.idleUntil("the file rows", JobRun.WAIT, () -> fileNames(files).size() == 3);

        // the video is left before its manifest arrives
        leaveVideoOverviewBeforeItsDownloadEnds(files);
        // Leaving early still issues one HLS publish request.
        assertEquals(1, StandInHost.server().getRequestCount("publishing/publish/hls"));

        // the server publishes the stream with no primary file
        StandInHost.server().publishHlsWithoutPrimaries(true);
        Activity empty = clickAndOpen(fileRow(files, "flood_survey.ts").findViewById(R.id.fileName));
        ImageView image = empty.findViewById(R.id.id_files_overview_image);
        // With nothing to play, the image view gets the placeholder bitmap and the player stays
        // hidden.
        StandInHost.idleUntil("the video placeholder", JobRun.WAIT, () -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.id_files_hls_overview_video).getVisibility());
        // The error toast's text is matched against the app's error_downloading_overview string.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(empty.getString(R.string.error_downloading_overview)));

        // and that failure comes after the user left
        leaveVideoOverviewBeforeItsDownloadEnds(files);
        // Three requests: one from the first early exit, one from the empty stream, and one from
        // this second exit.
        assertEquals(3, StandInHost.server().getRequestCount("publishing/publish/hls"));
    }

    // ------------------------------------------------------------------ what the user does and sees

    /** From any screen with the main menu button: main menu, then Products. */
    private static Activity openProducts(Activity screen) {
        // The main menu entry is picked by the name it is registered under.
        Activity products = JobRun.openFromMainMenu(screen, "VIEW_ONSCENE_PRODUCTS");
        assertTrue(products instanceof ProductsActivity);
        return products;
    }

    /** The file names the product rows show, top to bottom. */
    private static List<String> productNames(Activity products) {
        return JobRun.rowTexts(products.findViewById(R.id.productsList), R.id.productFileName);
    }

    /**
     * containsAll only checks presence: row order is not tested and extra rows are allowed, so
     * callers assert the exact list separately.
     */
    private static void waitForRows(Activity products, String... names) {
        StandInHost.idleUntil("the product rows " + List.of(names), JobRun.WAIT,
                () -> productNames(products).containsAll(List.of(names)));
    }

    /** Logs in, opens Files and taps a file's name: returns the overview screen it opens. */
    private static Activity openOverview(String fileName) {
        // Exactly three rows must be present before the tap, so the row lookup cannot miss a
        // late-arriving page.
        Activity files = openFiles(JobRun.logIn("jdoe", "Field2024!"));
        StandInHost.idleUntil("the file rows", JobRun.WAIT, () -> fileNames(files).size() == 3);
        Activity overview = clickAndOpen(fileRow(files, fileName).findViewById(R.id.fileName));
        assertTrue(overview instanceof OverviewActivity);
        return overview;
    }

    /** Opens the video's overview and leaves it; only then does its download run and end. */
    private static void leaveVideoOverviewBeforeItsDownloadEnds(Activity files) {
        // Work held back here cannot finish while the overview screen is still alive.
        List<Runnable> held = JobRun.holdBackgroundWork();
        Activity overview = clickAndOpen(fileRow(files, "flood_survey.ts").findViewById(R.id.fileName));
        // The screen is paused, stopped and destroyed in lifecycle order before the held work is
        // released, so its download ends only after the screen is gone.
        JobRun.controller(overview).pause().stop().destroy();
        JobRun.release(held);
    }

    /** Clicks a view and returns the screen it opens. */
    private static Activity clickAndOpen(View view) {
        // Called before the click, and launchNext then returns the screen the click starts.
        JobRun.passOverStartedScreens();
        view.performClick();
        return StandInHost.launchNext(JobRun.WAIT);
    }

    /** From any screen with the main menu button: main menu, then Files. */
    private static Activity openFiles(Activity screen) {
        Activity files = JobRun.openFromMainMenu(screen, "VIEW_ONSCENE_FILES");
        assertTrue(files instanceof FilesActivity);
        return files;
    }

    /** The file names the files list shows, top to bottom. */
    private static List<String> fileNames(Activity files) {
        return JobRun.rowTexts(files.findViewById(R.id.id_files_list), R.id.fileName);
    }

    /** The row view the files list shows for a file name. */
    private static View fileRow(Activity files, String name) {
        return JobRun.row(files.findViewById(R.id.id_files_list), R.id.fileName, name);
    }

    private static String textOf(View parent, int id) {
        // Assumes the view under that id is a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The row view the products list shows for a file name. */
    private static View productRow(Activity products, String name) {
        return JobRun.row(products.findViewById(R.id.productsList), R.id.productFileName, name);
    }

    private static int drawableOf(View imageButton) {
        // Robolectric's shadow records the resource id a drawable was created from, which lets
        // tests compare icons by R.drawable id.
        return shadowOf(((ImageView) imageButton).getDrawable()).getCreatedFromResId();
    }

    /** Records the download broadcasts the app sends ("... local" when a local product came back). */
    private static List<String> recordDownloadEvents() {
        List<String> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addAction(CoreUiEventType.PRODUCT_DOWNLOAD_STARTED.name());
        filter.addAction(CoreUiEventType.PRODUCT_DOWNLOAD_STATUS_UPDATE.name());
        filter.addAction(CoreUiEventType.PRODUCT_DOWNLOAD_COMPLETE.name());
        // The receiver is registered on the application's LocalBroadcastManager with all three
        // download actions.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Events are stored in arrival order as the action name, with " local" appended
                // when the LOCAL_PRODUCT extra is present.
                events.add(intent.getAction()
                        + (intent.hasExtra(CoreUiEventExtraKey.LOCAL_PRODUCT.name()) ? " local" : ""));
            }
        }, filter);
        return events;
    }

    /** A tile as the MBTiles file stores it (rows counted from the bottom). */
    private static byte[] storedTile(File mbtiles, int zoom, int column, int row) {
        // The file is opened read-only, and the try-with-resources closes both cursor and
        // database; row must already be in TMS form.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(mbtiles.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("select tile_data from tiles where zoom_level = ? and tile_column = ? and tile_row = ?",
                     new String[] {String.valueOf(zoom), String.valueOf(column), String.valueOf(row)})) {
            // A missing tile fails this assertion instead of raising an error on getBlob.
            assertTrue(cursor.moveToFirst());
            return cursor.getBlob(0);
        }
    }

    /** The file names the content provider holds for a product's unique id. */
    private static List<String> storedFileNames(String uniqueId) {
        List<String> names = new ArrayList<>();
        // Asks the content provider for the filename column of every row with this uniqueId; one
        // name is added per row, and no rows gives an empty list.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                OnSceneContentProvider.PRODUCT_INFO_URI, new String[] {"filename"}, "uniqueId = ?",
                new String[] {uniqueId}, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }
}
