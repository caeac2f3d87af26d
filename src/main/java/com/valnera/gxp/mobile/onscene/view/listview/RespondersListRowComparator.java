/*
 * Orders responder rows by display name for the adapter's sort: the screen name if non-empty,
 * otherwise the full name, compared lower-cased. The direction is fixed at construction, and a
 * null direction becomes NONE.
 */
package com.valnera.gxp.mobile.onscene.view.listview;

import com.valnera.gxp.mobile.onscene.view.enumeration.SortType;

import java.util.Comparator;

/**
 * A helper class used for comparing two objects of the class RespondersListRow.
 */
public class RespondersListRowComparator implements Comparator<RespondersListRow>
{
    private SortType mSortType;

    public RespondersListRowComparator(SortType sortType)
    {
        if (sortType != null) {
            mSortType = sortType;
        } else {
            mSortType = SortType.NONE;
        }
    }

    @Override
    public int compare(RespondersListRow lhs, RespondersListRow rhs)
    {
        // Stays 0 when either row or its full name is null, or when the type is NONE, so those
        // pairs count as equal.
        int returnValue = 0;

        // Use the responder names to compare against each other.
        if (lhs != null && lhs.responderName != null &&
            rhs != null && rhs.responderName != null)
        {
            // Use the screen name if present, otherwise the full name,
            //  to compare the objects...
            String lBase;
            String rBase;

            if (lhs.responderScreenName != null &&
                lhs.responderScreenName.length() > 0)
            {
                lBase = lhs.responderScreenName.toLowerCase();
            }
            else
            {
                lBase = lhs.responderName.toLowerCase();
            }

            if (rhs.responderScreenName != null &&
                rhs.responderScreenName.length() > 0)
            {
                rBase = rhs.responderScreenName.toLowerCase();
            }
            else
            {
                rBase = rhs.responderName.toLowerCase();
            }

            // Example: "bob" and "Alice" become "bob" and "alice"; ASC returns a positive value,
            // so Alice sorts first, while DESC swaps the operands so Bob does.
            switch (mSortType) {
                case ASC:
                    returnValue = lBase.compareTo(rBase);
                    break;
                case DESC:
                    returnValue = rBase.compareTo(lBase);
                default:
                    break;
            }
        }

        return returnValue;
    }
}
