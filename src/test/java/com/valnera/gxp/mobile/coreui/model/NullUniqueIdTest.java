package com.valnera.gxp.mobile.coreui.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valnera.gxp.mobile.coreui.model.files.FilesInfo;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Files and products without a unique id (a server file with no uuid, a local product) go into
 * the same hash sets as the rest: a null id hashes to 0 and compares without throwing.
 */
@RunWith(RobolectricTestRunner.class)
public class NullUniqueIdTest {

    @Test
    public void filesWithoutIdShareASet() {
        final Set<FilesInfo> files = new LinkedHashSet<>();
        final FilesInfo named = new FilesInfo();
        named.setUniqueId("5d3c2a10-0000-0000-0000-000000000001");
        files.add(named);
        files.add(withoutId());
        files.add(withoutId());

        assertEquals(2, files.size());
        assertTrue(files.contains(withoutId()));
    }

    private static FilesInfo withoutId() {
        final FilesInfo file = new FilesInfo();
        file.setUniqueId(null);
        return file;
    }

    @Test
    public void productsWithoutIdShareASet() {
        final Set<ProductInfo> products = new LinkedHashSet<>();
        products.add(new ProductInfo());
        products.add(new ProductInfo());

        assertEquals(1, products.size());
        assertTrue(products.contains(new ProductInfo()));
    }
}
