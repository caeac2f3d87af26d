package com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean;

import android.location.Location;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an Incident.
 *
 */
public class Incident {

    /**
     * String fields start as "", so getters return "" until set. The setters store whatever they
     * are given, null included.
     */
    private String mIncidentId = "";
    private String mName = "";
    private String mDescription = "";
    private String mType = "";
    private String mLocation = "";
    private String mCreatorUUID = "";
    private String mArchiver = "";
    private String mStatus = "";
    private String mResource = "";

    /**
     * Dates stay null until set.
     */
    private Date mCreatedOn = null;
    private Date mArchivedOn = null;

    /**
     * One inner list per polygon. Stays null until setSpatialCoverage is called.
     */
    private List<List<Location>> mSpatialCoverage;

    /**
     * Gets the identifier of this Incident.
     *
     * @return the Identifier
     */
    public String getIncidentId() {
        return mIncidentId;
    }

    /**
     * Sets the identifier of this Incident.
     *
     * @param incidentId
     *            the incidentId to set
     */
    public void setIncidentId(String incidentId) {
        this.mIncidentId = incidentId;
    }

    /**
     * Gets the incident name.
     *
     * @return the incident name
     */
    public String getName() {
        return mName;
    }

    /**
     * Sets the incident name.
     *
     * @param name
     *            the incident name
     */
    public void setName(String name) {
        this.mName = name;
    }

    /**
     * Gets the description.
     *
     * @return the description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Sets the description.
     *
     * @param description
     *            the description to set
     */
    public void setDescription(String description) {
        this.mDescription = description;
    }

    /**
     * Gets the type.
     *
     * @return the type
     */
    public String getType() {
        return mType;
    }

    /**
     * Sets the type.
     *
     * @param type
     *            the type to set
     */
    public void setType(String type) {
        this.mType = type;
    }

    /**
     * Gets the location.
     *
     * @return the location
     */
    public String getLocation() {
        return mLocation;
    }

    /**
     * Sets the location.
     *
     * @param location
     *            the location to set
     */
    public void setLocation(String location) {
        this.mLocation = location;
    }

    /**
     * Gets the Creator UUID.
     *
     * @return the Creator UUID
     */
    public String getCreatorUUID() {
        return mCreatorUUID;
    }

    /**
     * Sets the creator UUID.
     *
     * @param creatorUUID
     *            the creatorUUID
     */
    public void setCreatorUUID(String creatorUUID) {
        this.mCreatorUUID = creatorUUID;
    }

    /**
     * Gets the createdOn Date.
     *
     * @return the createdOn Date
     */
    public Date getCreatedOn() {
        return mCreatedOn;
    }

    /**
     * Sets the createdOn Date.
     *
     * @param createdOn
     *            the createdOn to set
     */
    public void setCreatedOn(Date createdOn) {
        this.mCreatedOn = createdOn;
    }

    /**
     * Gets the Archived On Date of the incident.
     *
     * @return the Archive Date
     */
    public Date getArchivedOn() {
        return mArchivedOn;
    }

    /**
     * Sets the Archived on date of the incident.
     *
     * @param archivedOn
     *            the archivedOn to set
     */
    public void setArchivedOn(Date archivedOn) {
        this.mArchivedOn = archivedOn;
    }

    /**
     * Gets the archiver.
     *
     * @return the archiver of this object
     */
    public String getArchiver() {
        return mArchiver;
    }

    /**
     * Sets the archiver.
     *
     * @param archiverUUID
     *            the archiver to set
     */
    public void setArchiver(String archiverUUID) {
        this.mArchiver = archiverUUID;
    }

    /**
     * Gets the status of the incident.
     *
     * @return the status of the incident
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * Sets the status of the incident.
     *
     * @param status
     *            the status to set
     */
    public void setStatus(String status) {
        this.mStatus = status;
    }

    /**
     * Gets the resource uri.
     *
     * @return the resource uri
     */
    public String getResource() {
        return mResource;
    }

    /**
     * Sets the resource uri.
     *
     * @param resource
     *            the resource to set
     */
    public void setResource(String resource) {
        this.mResource = resource;
    }

    /**
     * Gets the spatial Coverage.
     *
     * @return the spatial coverage
     */
    public List<List<Location>> getSpatialCoverage() {
        // Returns the stored list itself, so caller edits show up in the next
        // getSpatialCoverageJSON() output.
        return mSpatialCoverage;
    }

    /**
     * Gets the spatial coverage as a JSONObject.
     *
     * @return the spatial coverage as a JSONObject
     */
    public JSONObject getSpatialCoverageJSON() throws JSONException {
        // Same output shape as DatasetMetadata: {"geometry": {"coordinates": [[[lon, lat], ...],
        // ...]}}.
        final JSONArray coordArray = new JSONArray();
        final JSONObject geometryObject = new JSONObject();
        final JSONObject securityObject = new JSONObject();

        // The key is present even when there is no coverage: a null list gives "coordinates": [].
        geometryObject.put("coordinates", coordArray);

        if (mSpatialCoverage != null) {
            // Polygon and point order follow the list order, one array per polygon.
            for (List<Location> polygons : mSpatialCoverage) {
                JSONArray coordSubArray = new JSONArray();
                coordArray.put(coordSubArray);

                // A null inner list or a null Location throws NullPointerException.
                for (Location location : polygons) {
                    JSONArray pairsArray = new JSONArray();
                    coordSubArray.put(pairsArray);

                    // Longitude first, then latitude. A point at latitude 10, longitude 20 becomes
                    // [20.0, 10.0].
                    pairsArray.put(location.getLongitude());
                    pairsArray.put(location.getLatitude());
                }
            }
        }

        securityObject.put("geometry", geometryObject);

        return securityObject;
    }

    /**
     * Sets the spatial coverage.
     *
     * @param spatialCoverage
     *            the spatialCoverage to set
     */
    public void setSpatialCoverage(List<List<Location>> spatialCoverage) {
        // Keeps the caller's reference, so later changes to that list appear here.
        this.mSpatialCoverage = spatialCoverage;
    }

}
