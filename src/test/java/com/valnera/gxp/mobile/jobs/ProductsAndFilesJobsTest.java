package com.valnera.gxp.mobile.jobs;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.activity.ProductsActivity;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.OnSceneContentProvider;
import com.valnera.gxp.mobile.standin.StandInHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import gxpserver.GxpXplorerStandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J8-J12: products, download and delete, product on the map, files, file overview. */
@RunWith(RobolectricTestRunner.class)
public class ProductsAndFilesJobsTest {

    private static final String MBTILES_UUID = "5d3c2a10-1111-4a6e-9d2f-0a1b2c3d4e01";
    private static final String GPKG_UUID = "5d3c2a10-2222-4a6e-9d2f-0a1b2c3d4e02";
    private static final String AREA = "POLYGON ((-77.05 38.89, -77.03 38.89, -77.03 38.90, -77.05 38.90, -77.05 38.89))";

    @Before
    public void setUp() {
        StandInHost.server();
        StandInHost.setUpDevice(38.8895, -77.0353);
    }

    /** J8: the products are synced and listed; a search filters them; the next sync applies changes. */
    @Test
    public void productsAreSyncedListedSearchedAndChangesApplied() {
        GxpXplorerStandInServer server = StandInHost.server();
        Activity map = JobRun.logIn("jdoe", "Field2024!");
        Activity products = openProducts(map);
        waitForRows(products, "harbor_district.mbtiles", "district_layers.gpkg");
        assertEquals(2, productNames(products).size());
        assertTrue(server.getRequestCount("sync/initializeSync") >= 1);

        JobRun.type(products, R.id.searchProductsTextBox, "harbor");
        StandInHost.idleFor(200);
        assertEquals(List.of("harbor_district.mbtiles"), productNames(products));
        JobRun.type(products, R.id.searchProductsTextBox, "");

        String added = server.addProduct("coastline.mbtiles", "MBTiles", "mbtiles", new byte[] {1, 2, 3}, AREA);
        server.modifyProduct(GPKG_UUID, "identifier", "district_layers_v2.gpkg");
        server.deleteProduct(MBTILES_UUID);
        Activity reopened = openProducts(products);
        waitForRows(reopened, "coastline.mbtiles", "district_layers_v2.gpkg");
        StandInHost.idleUntil("the deleted product to leave the list", JobRun.WAIT,
                () -> !productNames(reopened).contains("harbor_district.mbtiles"));
        assertEquals(2, productNames(reopened).size());
        assertTrue(server.getRequestCount("sync/sync") >= 1);

        assertEquals(List.of("district_layers_v2.gpkg"), storedFileNames(GPKG_UUID));
        assertEquals(List.of("coastline.mbtiles"), storedFileNames(added));
        assertEquals(List.of(), storedFileNames(MBTILES_UUID));
    }

    // ------------------------------------------------------------------ what the user does and sees

    /** From any screen with the main menu button: main menu, then Products. */
    private static Activity openProducts(Activity screen) {
        Activity menu = JobRun.openMainMenu(screen);
        JobRun.menuItem(menu, "VIEW_ONSCENE_PRODUCTS").performClick();
        Activity products = StandInHost.launchNext(JobRun.WAIT);
        assertTrue(products instanceof ProductsActivity);
        return products;
    }

    /** The file names the product rows show, top to bottom. */
    private static List<String> productNames(Activity products) {
        ListView list = products.findViewById(R.id.productsList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.productFileName)).getText().toString());
        }
        return names;
    }

    private static void waitForRows(Activity products, String... names) {
        StandInHost.idleUntil("the product rows " + List.of(names), JobRun.WAIT,
                () -> productNames(products).containsAll(List.of(names)));
    }

    /** The file names the content provider holds for a product's unique id. */
    private static List<String> storedFileNames(String uniqueId) {
        List<String> names = new ArrayList<>();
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
