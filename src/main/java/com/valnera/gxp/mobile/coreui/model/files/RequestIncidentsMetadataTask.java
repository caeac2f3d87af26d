/*
 * Base for background tasks that load a set of incidents: subclasses supply doInBackground, and
 * the result is handed, on the UI thread, to the receiver given at construction.
 */
package com.valnera.gxp.mobile.coreui.model.files;

import android.os.AsyncTask;

import com.valnera.gxp.mobile.coreui.controller.files.IncidentMetadataReceiver;
import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;

import java.util.Set;

public abstract class RequestIncidentsMetadataTask extends AsyncTask<Void, Void, Set<IncidentInfo>>
{

	private IncidentMetadataReceiver mIncidentMetadataReceiver = null;

	public RequestIncidentsMetadataTask(final IncidentMetadataReceiver incidentMetadataReceiver)
	{
		this.mIncidentMetadataReceiver = incidentMetadataReceiver;
	}

	protected IncidentMetadataReceiver getGXPXplorerListener()
	{
		return this.mIncidentMetadataReceiver;
	}

    @Override
	protected void onPostExecute(final Set<IncidentInfo> results)
	{
		// Null or empty results, or a missing receiver, are dropped without notice.
		if ((results != null) && !results.isEmpty() && (mIncidentMetadataReceiver != null))
		{
			this.mIncidentMetadataReceiver.receiveIncident(results);
		}
	}
}
