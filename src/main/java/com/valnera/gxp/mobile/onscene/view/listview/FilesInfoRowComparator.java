/*
 * Orders FilesInfo rows by creation time with the newest first; if either side is null, the pair
 * compares as equal.
 */
package com.valnera.gxp.mobile.onscene.view.listview;

import com.valnera.gxp.mobile.coreui.model.files.FilesInfo;
import com.valnera.gxp.mobile.onscene.view.enumeration.SortType;

import java.util.Comparator;

public class FilesInfoRowComparator implements Comparator<FilesInfo> {

    private SortType mSortType;

    /**
     * A null sort type is stored as NONE.
     */
    public FilesInfoRowComparator(SortType pSortType) {
        if (pSortType != null) {
            mSortType = pSortType;
        } else {
            mSortType = SortType.NONE;
        }
    }

    @Override
    public int compare(FilesInfo left, FilesInfo right) {
        int lReturnInt = 0;

        if (left != null && right != null) {
            long lLeftLong = left.getDateTimeCreated();
            long lRightLong = right.getDateTimeCreated();

            // A later time on the right returns 1, so the right row sorts first: left 100 and
            // right 200 give 1.
            if (lRightLong > lLeftLong) {
                lReturnInt = 1;
            } else if (lLeftLong == lRightLong) {
                // same.
            } else if (lRightLong < lLeftLong) {
                lReturnInt = -1;
            }
        }

        return lReturnInt;
    }

}
