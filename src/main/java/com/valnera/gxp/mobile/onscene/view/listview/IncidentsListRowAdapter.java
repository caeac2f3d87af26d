/*
 * Backs the incidents list. Each row shows the incident name and creation time, greyed out while a
 * product download is pending, plus a tinted check mark on the user's assigned incident. A name
 * search moves non-matching rows out of the adapter into a hidden list and moves matching hidden
 * rows back, re-sorting in the default order whenever rows return. Text clicks go to a listener
 * that gets the incident through the view tags. Removal and set membership rely on IncidentListRow
 * equality, which compares wrapped incidents.
 */
package com.valnera.gxp.mobile.onscene.view.listview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.remotefiles.OnSceneDownloadManager;
import com.valnera.gxp.mobile.onscene.dataaccess.incidents.IncidentsInfoManager;
import com.valnera.gxp.mobile.onscene.view.button.SortButton;
import com.valnera.gxp.mobile.onscene.view.enumeration.SortType;
import com.valnera.gxp.mobile.onscene.view.listener.IncidentTextOnClickListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IncidentsListRowAdapter extends ArrayAdapter<IncidentListRow>
{
	private static final String LOG_TAG = IncidentsListRowAdapter.class.getSimpleName();

	/**
	 * Holds rows removed by the current search until a later search matches them or the search is
	 * cleared.
	 */
	private List<IncidentListRow> mHiddenRows;

	private Activity mActivity = null;

	private EditText mEditTextToClearFocus;

	private IncidentInfo mIncidentSelectedForMap;

	private SortType mSortType;

	public IncidentsListRowAdapter(Activity activity, List<IncidentListRow> rows)
	{
		super(activity, R.layout.list_row_incidents, rows);
		mActivity = activity;
		mHiddenRows = new ArrayList<IncidentListRow>();
	}

	public boolean contains(IncidentInfo otherIncident)
	{
		boolean retVal = false;
		// Only visible rows are copied into the set and matched by unique id, so hidden rows never
		// count as contained.
		Set<IncidentListRow> rows = new HashSet<IncidentListRow>();

		for (int i = 0; i < getCount(); i++)
		{
			rows.add(getItem(i));
		}

		IncidentListRow incident = IncidentsInfoManager.findByUniqueId(rows, otherIncident);
		if (incident != null)
		{
			retVal = true;
		}

		return retVal;
	}

	private static List<IncidentListRow> findRowsToHide(final String pInputSearchString, ArrayAdapter<IncidentListRow> arrayAdapter)
	{
		List<IncidentListRow> retVal = new ArrayList<IncidentListRow>();

    	// Expects the search string already lowercased. A row is hidden when its lowercased name
    	// lacks it as a substring: "fire" hides "Flood North" but keeps "Brush Fire". Rows with no
    	// incident or name are never hidden.
    	for (int i = 0; i < arrayAdapter.getCount(); i++)
    	{
    		final IncidentListRow currentListRow = arrayAdapter.getItem(i);
            
    		// Handle accidental null row :/
    		if ((currentListRow != null) && (currentListRow.mIncident != null))
    		{
    				if (currentListRow.mIncident.getName() != null)
    				{    			
    	    			final String currentName = currentListRow.mIncident.getName().toLowerCase();
    	    			// If does not contain, leave row out of set to show:
    	    			if (!currentName.contains(pInputSearchString))
    	    		    {
    	    		    	retVal.add(currentListRow);
    	    		    }
    				}
    		}
    	}
		return retVal;
	}

	private static List<IncidentListRow> findRowsToUnHide(final String pInputSearchString, List<IncidentListRow> pRowsToSearch)
	{
		List<IncidentListRow> retVal = new ArrayList<IncidentListRow>();

    	// Uses the same lowercase substring rule as findRowsToHide, but collects the rows that
    	// match.
    	for (IncidentListRow currentListRow:pRowsToSearch)
    	{
    		if ((currentListRow != null) && (currentListRow.mIncident != null))
    		{
    				if (currentListRow.mIncident.getName() != null)
    				{
    			          final String incidentName = currentListRow.mIncident.getName();
    			          final String lcaseIncidentName = incidentName.toLowerCase();
    			          if (lcaseIncidentName.contains(pInputSearchString))
    			          {
    			        	  retVal.add(currentListRow);
    			          }
    				}
    		}
    	}

		return retVal;
	}
	
	protected List<IncidentListRow> getHiddenRows()
	{
		return mHiddenRows;
	}

	public IncidentInfo getIncidentSelectedForMap()
	{
		return mIncidentSelectedForMap;
	}

	@Override
	public View getView(int position, View reuseThis, ViewGroup viewGroup)
	{
		View listViewRow = reuseThis;

		if (listViewRow == null)
		{
			listViewRow = LayoutInflater
					.from(getContext())
						.inflate(R.layout.list_row_incidents, null);
		}
		if (listViewRow == null)
		{
			Log.e(LOG_TAG, "Failed to inflate view with id R.layout.list_row_incidents");
		}
		else
		{
			// The download state is read once per bind and decides the text colour below.
			boolean isProductDownloadRequestOutstanding = OnSceneDownloadManager.getInstance(mActivity.getApplicationContext()).isProductDownloadRequestOutstanding();

			initializeTextViews(position, listViewRow, isProductDownloadRequestOutstanding);

			if (!(listViewRow instanceof ViewGroup))
			{
				Log.e(LOG_TAG, "Expected ViewGroup not " + listViewRow.getClass().getSimpleName());
			}
			else
			{
				IncidentListRow listRow = getItem(position);
			}
		}

		return listViewRow;
	}
	
    private void initializeTextViews(int position, View listViewRow, boolean areInactive)
    {
        IncidentListRow row = (IncidentListRow) getItem(position);
        // Text comes from an IncidentInfo rebuilt from the row's copied fields, not from the
        // wrapped incident.
        IncidentInfo d = row.buildIncidentInfo();
        TextView nameTextView = (TextView) listViewRow.findViewById(R.id.incidentName);

        nameTextView.setText(d.getName());

        TextView dateCreated = (TextView) listViewRow.findViewById(R.id.dateTimeCreated);
        		 dateCreated.setText("Created " + d.getFormattedDateTime());
        		 
    	// A new listener is made on each bind and given the current focus field; both text views
    	// share it.
    	IncidentTextOnClickListener listener = new IncidentTextOnClickListener(mActivity);

        listener.setEditTextToClearFocus(mEditTextToClearFocus);

    	nameTextView.setOnClickListener(listener);
    	dateCreated.setOnClickListener(listener);

        // Both tags carry the rebuilt incident, so the shared listener gets the same data
        // whichever text is tapped.
        nameTextView.setTag(d);
        dateCreated.setTag(d);

        int textColorRef = (areInactive ? R.color.icon_filter_for_inactive_capability : R.color.text_default_color);
        final int customDiscoverableColor = mActivity.getResources().getColor(textColorRef);
        nameTextView.setTextColor(customDiscoverableColor);
        dateCreated.setTextColor(customDiscoverableColor);
        
        // Set icon on selected Incident
        Bitmap bm = BitmapFactory.decodeResource(listViewRow.getResources(), R.drawable.ic_check_black_36dp);
        
        // Make mutable copy of image
        Bitmap mutableBitmap = bm.copy(bm.getConfig(), true);
        boolean isM = mutableBitmap.isMutable();
        
        Paint paint = new Paint();
        Canvas canvas = new Canvas(mutableBitmap);
        canvas.drawBitmap(mutableBitmap, 0, 0, paint);
        // SRC_ATOP paints the colour only where the icon already has pixels, tinting the check
        // shape and leaving transparent areas clear.
        canvas.drawColor(listViewRow.getResources().getColor(R.color.christi), PorterDuff.Mode.SRC_ATOP);
        
        ImageView checkImage = (ImageView) listViewRow.findViewById(R.id.checkMarkImageID);
        checkImage.setImageBitmap(mutableBitmap);

        // Show the check mark only on the assigned incident's row
        Object assignedIncident = IncidentsInfoManager.getInstance(getContext()).getUserAssignedIncident();
        // The check mark shows only on the assigned incident's row. Other rows set it GONE,
        // because recycled views may still show it from an earlier bind.
        if(assignedIncident != null && assignedIncident.equals(row.mIncident))
        {
            checkImage.setVisibility(View.VISIBLE);
        }
        else
        {
            checkImage.setVisibility(View.GONE);
        }
    }

	private void removeRows(List<IncidentListRow> pRowsToRemove)
	{
		if (pRowsToRemove != null)
		{
	       for (IncidentListRow row:pRowsToRemove)
	       {
	          remove(row);
	       }
		}
	}

	private void removeRows(Set<IncidentListRow> pRowsToRemove)
	{
		if (pRowsToRemove != null)
		{
	       for (IncidentListRow row:pRowsToRemove)
	       {
	          remove(row);
	       }
		}
	}

	public void removeAllRows()
	{
		// Clears visible rows only; mHiddenRows keeps any rows hidden by a search.
		this.clear();
	}

	public void removeRow(IncidentInfo incidentInfo)
	{
	}

	private void showAllHiddenRows()
	{
		// Hidden rows are appended at the end, so callers re-sort afterwards.
		this.addAll(mHiddenRows);
		mHiddenRows.clear();
	}

	public void updateRowsForSearch(String pInputSearchString)
	{
		boolean sortNeeded = false;

    	// A null or empty search means no filter.
    	if ((pInputSearchString != null) && (!pInputSearchString.isEmpty()))
    	{
            String inputSearchString = pInputSearchString.toLowerCase();
    	    List<IncidentListRow> rowsToHide = findRowsToHide(inputSearchString, this);

    	    // We are emptying the current array of rows and moving them into the hidden array.
    	    // However we must wait to call this method until after the findRowsToHide has complete iterating that array.

    	    if (!rowsToHide.isEmpty())
    	    {
    	       removeRows(rowsToHide);
    	       mHiddenRows.addAll(rowsToHide);
    	    }

			// Runs after hiding, over the enlarged hidden list. Rows just hidden cannot match, so
			// only rows hidden by earlier searches come back.
			List<IncidentListRow> rowsToUnhide = findRowsToUnHide(inputSearchString, mHiddenRows);

			if (!rowsToUnhide.isEmpty())
			{
				// Returned rows are appended at the adapter's end, so the list is re-sorted below.
				sortNeeded = true;
				// Move the matching rows back into the adapter and keep the rest hidden.
				addAll(rowsToUnhide);
				mHiddenRows.removeAll(rowsToUnhide);
			}
    	}
    	else if (!mHiddenRows.isEmpty())
    	{
    		sortNeeded = true;
    	    showAllHiddenRows(); // Show all hidden rows
    	}

    	if (sortNeeded)
    	{
    		// The re-sort uses SortButton.DEFAULT_SORT_TYPE, not the stored mSortType.
    		sortIncidents(SortButton.DEFAULT_SORT_TYPE);
    	}
	}

	public void setEditTextToClearFocus(EditText editTextToClearFocus)
	{
		mEditTextToClearFocus = editTextToClearFocus;
	}
	
	public void sortIncidents(SortType pSortType)
	{
		// A null type keeps the previous order, defaulting to NONE, and neither sorts nor
		// notifies.
		if (pSortType == null)
		{
			if (mSortType == null)
			{
				mSortType = SortType.NONE;
			}
		}
		else
		{
		    mSortType = pSortType;

		    // Sorts the visible rows only; hidden rows are sorted when a later search brings them
		    // back.
		    this.sort(new IncidentsListRowComparator(pSortType));

		    notifyDataSetChanged();
		}
	}
	
	public void selectIncidentForMap(IncidentInfo pIncidentInfo)
	{
		// Hands the incident to a fresh listener carrying the current focus field, the same path a
		// text tap takes.
		IncidentTextOnClickListener listener = new IncidentTextOnClickListener(mActivity);
		listener.setEditTextToClearFocus(mEditTextToClearFocus);
		
		listener.onIncidentSelectedForMap(pIncidentInfo);
	}
	
}
