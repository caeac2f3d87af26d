/*
 * Orders product list rows by one text key for each row: the file name in lower case, then the
 * file size, then the metadata. The sort type is fixed at construction and picks ascending or
 * descending order; any other type makes every pair compare equal. A row that is null, or has no
 * file name, also compares equal to any other row.
 */
package com.valnera.gxp.mobile.onscene.view.listview;

import com.valnera.gxp.mobile.onscene.view.enumeration.SortType;

import java.util.Comparator;

/**
 * Comparator for ProductListRow objects.
 *
 */
public class ProductsListRowComparator implements Comparator<ProductsListRow> {

    /**
     * Sort type for this comparator object.
     */
    private SortType mSortType;

    /**
     * Constructor.
     *
     * @param sortType sort type for this comparator object
     */
    public ProductsListRowComparator(final SortType sortType) {
        if (sortType != null) {
            this.mSortType = sortType;
        } else {
            // Falling back to NONE keeps mSortType non-null, because a switch on a null enum
            // throws NullPointerException.
            this.mSortType = SortType.NONE;
        }
    }

    @Override
    public int compare(final ProductsListRow productsListRow1,
                       final ProductsListRow productsListRow2) {
        int returnValue = 0;

        if (productsListRow1 != null
                && productsListRow2 != null
                && productsListRow1.filename != null
                && productsListRow2.filename != null) {

            // Concatenation turns the size into text, so sizes compare character by character. For
            // example, "map" with size 10 gives "map10…", which sorts before "map9…".
            String product1Filename = productsListRow1.filename.toLowerCase() + productsListRow1.fileSize
                    + productsListRow1.fileMetadata;
            String product2Filename = productsListRow2.filename.toLowerCase() + productsListRow2.fileSize
                    + productsListRow2.fileMetadata;

            switch (mSortType) {
                case ASC:
                    returnValue = product1Filename.compareTo(product2Filename);
                    break;
                case DESC:
                    returnValue = product2Filename.compareTo(product1Filename);
                    break;
                default:
                    // Return 0 if the comparison is not ASC or DESC
                    break;
            }
        }

        return returnValue;
    }
}
