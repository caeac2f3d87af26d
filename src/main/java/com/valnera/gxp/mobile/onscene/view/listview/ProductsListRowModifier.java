package com.valnera.gxp.mobile.onscene.view.listview;

import android.app.Activity;

import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.coreui.model.products.ProductLocation;
import com.valnera.gxp.mobile.onscene.view.button.SortButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for editing ProductsListRowAdapter.
 *
 */
public class ProductsListRowModifier {
    /**
     * Add the supplied row to the specified adapter.
     *
     * @param adapter the ProductsListRowAdapter to which the row is to be added
     * @param row the ProductsListRow object to add to the adapter
     * @return true if row is added to adapter
     */
    public static boolean insertRow(final ProductsListRowAdapter adapter, final ProductsListRow row) {
        // The size is read once; this holds because the loop stops right after the one insert.
        final int size = adapter.getCount();
        // Uses the default sort type, not the adapter's current one.
        final ProductsListRowComparator productsListRowComparator =
            new ProductsListRowComparator(SortButton.DEFAULT_SORT_TYPE);

        boolean inserted = false;

        for (int i = 0; i < size; i++) {
            int comparisonResult = productsListRowComparator.compare(row, adapter.getItem(i));
            // The row goes before the first existing row that sorts after it. It returns false
            // when no such row exists or the adapter is empty.
            if (comparisonResult < 0) {
                adapter.insert(row, i);

                inserted = true;

                break;
            }
        }

        return inserted;
    }

    /**
     * Insert a row for the supplied productInfo object into the supplied adapter.
     *
     * @param adapter adapter into which the row is to be inserted
     * @param productInfo ProductInfo object for which a row is to be inserted
     */
    protected static void insertRowForDownloadedProduct(
        final ProductsListRowAdapter adapter, final Activity activity, final ProductInfo productInfo) {
        activity.getResources();
        ProductsListRow row = new ProductsListRow(productInfo);

        // A false result means no existing row sorts after the new one, so it is added at the end.
        if (!insertRow(adapter, row)) {
            adapter.add(row);
        }
    }

    /**
     * Remove the first row matching the supplied product from the specified adapter.
     *
     * @param adapter the ProductsListRowAdapter from which the row is to be removed
     * @param productInfo the ProductInfo whose row is to be removed from the adapter
     */
    protected static void removeRow(final ProductsListRowAdapter adapter, final ProductInfo productInfo) {
        final int size = adapter.getCount();

        for (int i = 0; i < size; i++) {
            ProductsListRow item = adapter.getItem(i);
            // Only the first match is removed; breaking also avoids reading past the end once the
            // removal has shortened the list.
            if (item.matches(productInfo)) {
                adapter.remove(item);

                break;
            }
        }
    }

    /**
     * Remove all rows with the supplied product location from the specified adapter.
     *
     * @param adapter the ProductsListRowAdapter from which the rows are to be removed
     * @param productLocation the ProductLocation of the rows to be removed from the adapter
     */
    protected static void removeRows(final ProductsListRowAdapter adapter, final ProductLocation productLocation) {
        // Matches are collected first, because removing while indexing would skip the row after
        // each removed one.
        List<ProductsListRow> rowsToRemove = new ArrayList<>();

        for (int i = 0; i < adapter.getCount(); i++) {
            ProductsListRow item = adapter.getItem(i);

            if (productLocation == item.productLocation) {
                rowsToRemove.add(item);
            }
        }

        for (ProductsListRow rowToRemove : rowsToRemove) {
            adapter.remove(rowToRemove);
        }
    }
}
