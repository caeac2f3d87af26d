package com.valnera.gxp.mobile.onscene.dataaccess.rdbms;

import android.content.ContentResolver;
import android.content.Context;

import com.valnera.gxp.mobile.coreui.controller.files.IncidentMetadataReceiver;
import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.Incident;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.UserAccountException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.AbstractGXPXplorerListener;
import com.valnera.gxp.mobile.onscene.dataaccess.incidents.IncidentsInfoManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * Stores incident metadata received from GXP Xplorer in the database.
 */
public class IncidentMetadataPersister extends AbstractGXPXplorerListener {
    /**
     * One instance per process holds the resolver. databaseAccessLock serialises the
     * delete-then-insert replacement of the incident table.
     */
    private static final String LOG_TAG = IncidentMetadataPersister.class.getSimpleName();
    private Context mApplicationContext;
    private ContentResolver mContentResolver;
    private static IncidentMetadataPersister mInstance;
    private IncidentMetadataReceiver mSecondaryReceiver;
    private final Object databaseAccessLock = new Object();


    /**
     * The context is stored as given. getInstance is the only caller.
     */
    private IncidentMetadataPersister(Context context) {
        mApplicationContext = context;
        mContentResolver = mApplicationContext.getContentResolver();
    }


    /**
     * Returns the singleton instance of the class.
     * @param context any Android context associated with the application
     * @return the singleton instance of the class
     */
    public synchronized static IncidentMetadataPersister getInstance(Context context) {
        if (mInstance == null) {
            mInstance =
                    new IncidentMetadataPersister(context);
        }
        return mInstance;
    }


    /**
     * Receives an incident and puts it into the database.
     * The incident can be null.
     * @param incident the incident to receive in the database
     */
    public void receiveIncident(IncidentInfo incident) {
        // Does not take databaseAccessLock, so a single insert can land in the middle of a
        // replacement made by receiveIncident(Set).
        IncidentMetadataAccessor.insertIncidentInfo(mContentResolver, incident);
    }


    /**
     * Receives several incidents, replaces the stored incidents with them
     * and passes them on to the secondary receiver.
     * @param incidentInfoList a set of incident infos
     */
    public void receiveIncident(Set<IncidentInfo> incidentInfoList) {
        // The delete and the inserts run under one lock, so two concurrent replacements cannot mix
        // their rows. A null or empty set still clears the table.
        synchronized (databaseAccessLock) {
            IncidentMetadataAccessor.deleteIncidents(mContentResolver);

            if (incidentInfoList != null) {
                if (incidentInfoList.size() > 0) {
                    for (IncidentInfo incidentInfo : incidentInfoList) {
                        receiveIncident(incidentInfo);
                    }
                }
            }
        }

        // Runs outside the lock and also receives a null set unchanged.
        if (mSecondaryReceiver != null) {
            // Pass this information on to the secondary receiver.
            mSecondaryReceiver.receiveIncident(incidentInfoList);
        }
    }


    /**
     * Sets the secondary receiver for incident data from GXP XPlorer,
     * so the information can be used by other recipients instead of just
     * being stored in this device's database.
     * @param secondaryReceiver secondary receiver for incident data
     * from GXP XPlorer
     */
    public void setSecondaryReceiver(IncidentMetadataReceiver secondaryReceiver) {
        mSecondaryReceiver = secondaryReceiver;
    }



    @Override
    public void onConnectToXplorer(SystemInfo systemInfo) {

    }


    /**
     * On a user account exception, deletes the stored incidents and
     * notifies the secondary receiver.
     */
    @Override
    public void onExceptionFromGXPXplorer(Exception e) {
        // Only user account exceptions clear the stored incidents; every other exception is
        // ignored.
        if (e instanceof UserAccountException) {
            IncidentMetadataAccessor.deleteIncidents(mContentResolver);
            // Pass this information on to the secondary receiver.
            ((IncidentsInfoManager)mSecondaryReceiver).onXplorerConnectionException(e);
        }
    }


    @Override
    public void onGetUserLocation(GeolocatedPerson person) {
        mSecondaryReceiver.setUserAssignedIncident(person);
    }


    @Override
    public void onGetIncidents(List<Incident> incidents) {
        // An empty set is still passed on, so a null or empty incident list clears every stored
        // incident.
        Set<IncidentInfo> IncidentInfos = new HashSet<>();
        if (incidents != null) {
            Iterator<Incident> it = incidents.iterator();
            while (it.hasNext()) {
                Incident incident = it.next();
                IncidentInfo incidentInfo = new IncidentInfo();
                incidentInfo.setName(incident.getName());
                incidentInfo.setDateTimeCreated(incident.getCreatedOn().toString());
                incidentInfo.setDescription(incident.getDescription());
                incidentInfo.setCreatorUniqueID(incident.getCreatorUUID());
                incidentInfo.setUniqueId(incident.getIncidentId());
                incidentInfo.setTags(incident.getType());
                try {
                    // If the JSON call throws, spatial coverage stays null, and insertIncidentInfo
                    // then leaves that column out.
                    incidentInfo.setSpatialCoverage(incident.getSpatialCoverageJSON().toString());
                } catch (JSONException jsonEx) {
                    // Let it be null.
                }
                IncidentInfos.add(incidentInfo);
            }
        }

        receiveIncident(IncidentInfos);
    }
}
