/*
 * Holds a snapshot of one incident's text fields for list display, copied from an IncidentInfo at
 * construction, and can rebuild a fresh IncidentInfo from that snapshot. Equality and hashing
 * delegate to the wrapped incident, so set lookups and adapter removal match rows by incident.
 */
package com.valnera.gxp.mobile.onscene.view.listview;

import android.content.res.Resources;

import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;

import java.text.DateFormat;

public class IncidentListRow 
{
    private static final String LOG_TAG = IncidentListRow.class.getSimpleName();

	    private DateFormat mTimeFormatter;
	    private DateFormat mDateFormatter;

	    public String mName;
	    public String mUniqueId;
	    public String mDateTimeCreated;
	    public String mSpatialCoverage;
	    public String mDescription;
	    public String mCreator;
	    public String mTags;

	    // Reference to the IncidentInfo object whose data this row represents.

	    public IncidentInfo mIncident;
	    public boolean  	selectedRow;

	    /**
	     *
	     * Construct a wrapper for the IncidentInfo object.
	     */
	    public IncidentListRow(Resources resources, IncidentInfo incident)
	    {
	    	mIncident = incident;
	    	
	    	// With a null incident every text field stays null. Search skips such rows, and
	    	// sorting treats them as equal to any other row.
	    	if (incident != null)
	    	{
	        	mName = incident.getName();
		        mUniqueId = incident.getUniqueId();
		        mDateTimeCreated = incident.getDateTimeCreated();
		        mSpatialCoverage = incident.getSpatialCoverage();
		        mDescription = incident.getDescription();
		        mCreator = incident.getCreatorUniqueID();
		        mTags = incident.getTags();
	    	}	    		    	
	    }

	    public IncidentInfo buildIncidentInfo()
	    {
	        // Builds a new object from the copied fields, so edits to the public fields appear
	        // here while later changes to mIncident do not.
	        IncidentInfo retVal = new IncidentInfo();

	        retVal.setName(mName);
	        retVal.setSpatialCoverage(mSpatialCoverage);
	        retVal.setDateTimeCreated(mDateTimeCreated);
	        retVal.setUniqueId(mUniqueId);
	        retVal.setDescription(mDescription);
	        retVal.setCreatorUniqueID(mCreator);
	        retVal.setTags(mTags);

	        return retVal;
	    }

        @Override
        public boolean equals(Object o)
        {
            boolean retVal = false;
            if (o instanceof IncidentListRow)
            {
                IncidentListRow listRow = (IncidentListRow) o;
                IncidentInfo info = listRow.mIncident;
                // Rows are equal when their incidents are equal. hashCode uses the same incident,
                // so HashSet lookups in the adapter stay consistent with equals.
                retVal = mIncident.equals(info);
            }
            return retVal;
        }

        @Override
        public int hashCode()
        {
            return mIncident.hashCode();
        }


}
