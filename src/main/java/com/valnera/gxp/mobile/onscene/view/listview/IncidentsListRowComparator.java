/*
 * Orders incident rows by lowercased name, ascending or descending according to the sort type,
 * with a null type treated as NONE. Null rows, null names and any type other than ASC or DESC
 * compare as equal and return 0.
 */
package com.valnera.gxp.mobile.onscene.view.listview;

import com.valnera.gxp.mobile.onscene.view.enumeration.SortType;

import java.util.Comparator;

public class IncidentsListRowComparator implements Comparator<IncidentListRow>
{
	private SortType mSortType;

	public IncidentsListRowComparator(SortType pSortType)
	{
		if (pSortType != null)
		{
			mSortType = pSortType;
		}
		else
		{
			mSortType = SortType.NONE;
		}
	}

	@Override
	public int compare(IncidentListRow pLhs, IncidentListRow pRhs)
	{
		int retval = 0;

		if ((pLhs != null) && (pRhs != null))
		{
			if ((pLhs.mName != null) && (pRhs.mName != null))
			{
				String o1Name = pLhs.mName.toLowerCase();
				String o2Name = pRhs.mName.toLowerCase();

				switch (mSortType)
				{
					case ASC:
						// Example: "apple" and "Banana" become "apple" and "banana", so ASC
						// returns a negative value and puts apple first.
						retval = o1Name.compareTo(o2Name);
						break;
					case DESC:
						retval = o2Name.compareTo(o1Name);
						break;
				}
			}
		}

		return retval;
	}
}
