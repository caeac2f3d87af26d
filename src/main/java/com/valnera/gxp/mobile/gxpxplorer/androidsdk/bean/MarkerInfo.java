package com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean;

import android.location.Location;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.beanfactory.MarkerFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

/**
 * Represents a marker placed on the map. Two markers are equal when the fields that the local
 * database stores and reads back are equal; the active flag is not read back, and the icon is
 * chosen after the marker is kept in a set, so neither counts.
 *
 */
public class MarkerInfo {
    /**
     * The marker id.
     */
    private String mMarkerId;

    /**
     * The marker name.
     */
    private String mName;

    /**
     * The marker description.
     */
    private String mDescription;

    /**
     * The marker type, e.g. "FLAG".
     */
    private String mType;

    /**
     * The creation time, formatted for display.
     */
    private String mFormattedDateTime;

    /**
     * The location as "lon lat".
     */
    private String mLocationPoint;

    /**
     * The UUID of the user who created the marker.
     */
    private String mCreatorUUID;

    /**
     * True if the marker is active.
     */
    private boolean mIsActive;

    /**
     * The id of the incident the marker belongs to.
     */
    private String mIncidentId;

    /**
     * The drawable resource id of the marker's icon.
     */
    private Integer mMarkerIconId;

    /**
     * Gets the marker id.
     *
     * @return the marker id
     */
    public String getMarkerId() {
        return mMarkerId;
    }

    /**
     * Sets the marker id.
     *
     * @param markerId
     *            the marker id
     */
    public void setmMarkerId(String markerId) {
        mMarkerId = markerId;
    }

    /**
     * Gets the marker name.
     *
     * @return the name
     */
    public String getName() {
        return mName;
    }

    /**
     * Sets the marker name.
     *
     * @param name
     *            the name
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * Gets the marker description.
     *
     * @return the description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Sets the marker description.
     *
     * @param description
     *            the description
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Gets the marker type.
     *
     * @return the type, e.g. "FLAG"
     */
    public String getType() {
        return mType;
    }

    /**
     * Sets the marker type.
     *
     * @param type
     *            the type
     */
    public void setType(String type) {
        mType = type;
    }

    /**
     * Gets the hash of the marker type, the key of the icon maps.
     *
     * @return the type's String.hashCode, 0 without a type
     */
    public int getMarkerTypeHash() {
        return Objects.hashCode(mType);
    }

    /**
     * Gets the creation time, formatted for display.
     *
     * @return the creation time, e.g. "Mar 05, 2024 at 14:30:00"
     */
    public String getFormattedDateTime() {
        return mFormattedDateTime;
    }

    /**
     * Sets the creation time, already formatted for display.
     *
     * @param formattedDateTime
     *            the formatted creation time
     */
    public void setFormattedDateTime(String formattedDateTime) {
        mFormattedDateTime = formattedDateTime;
    }

    /**
     * Sets the creation time from the server's time stamp. It is kept formatted for display, in
     * the form FilesInfo uses; a time stamp that does not parse is kept as it is.
     *
     * @param createdOn
     *            the time stamp, e.g. "2024-03-05T14:30:00Z"
     */
    public void setCreatedOn(String createdOn) {
        Date date = MarkerFactory.parseDate(createdOn);
        if (date != null) {
            SimpleDateFormat sf_date = new SimpleDateFormat("MMM dd, yyyy");
            SimpleDateFormat sf_time = new SimpleDateFormat("kk:mm:ss");
            mFormattedDateTime = String.format("%s at %s", sf_date.format(date),
                    sf_time.format(date));
        } else {
            mFormattedDateTime = createdOn;
        }
    }

    /**
     * Gets the location.
     *
     * @return the location, or null if the point is missing or does not parse
     */
    public Location getLocationPoint() {
        return MarkerFactory.parsePoint(mLocationPoint);
    }

    /**
     * Gets the location as it is stored.
     *
     * @return the location as "lon lat"
     */
    public String getLocationPointStr() {
        return mLocationPoint;
    }

    /**
     * Sets the location.
     *
     * @param locationPoint
     *            the location as "lon lat"
     */
    public void setLocationPoint(String locationPoint) {
        mLocationPoint = locationPoint;
    }

    /**
     * Gets the UUID of the user who created the marker.
     *
     * @return the creator's UUID
     */
    public String getCreatorUUID() {
        return mCreatorUUID;
    }

    /**
     * Sets the UUID of the user who created the marker.
     *
     * @param creatorUUID
     *            the creator's UUID
     */
    public void setCreatorUUID(String creatorUUID) {
        mCreatorUUID = creatorUUID;
    }

    /**
     * Tells whether the marker is active.
     *
     * @return true if active
     */
    public boolean isActive() {
        return mIsActive;
    }

    /**
     * Sets whether the marker is active.
     *
     * @param isActive
     *            true if active
     */
    public void setIsActive(boolean isActive) {
        mIsActive = isActive;
    }

    /**
     * Gets the id of the incident the marker belongs to.
     *
     * @return the incident id
     */
    public String getIncidentId() {
        return mIncidentId;
    }

    /**
     * Sets the id of the incident the marker belongs to.
     *
     * @param incidentId
     *            the incident id
     */
    public void setIncidentId(String incidentId) {
        mIncidentId = incidentId;
    }

    /**
     * Gets the drawable resource id of the marker's icon.
     *
     * @return the icon's resource id; unboxing throws NullPointerException if none was set
     */
    public int getMarkerIconId() {
        return mMarkerIconId;
    }

    /**
     * Sets the drawable resource id of the marker's icon.
     *
     * @param markerIconId
     *            the icon's resource id, null for a type without an icon
     */
    public void setmMarkerIconId(Integer markerIconId) {
        mMarkerIconId = markerIconId;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof MarkerInfo)) {
            return false;
        }
        MarkerInfo other = (MarkerInfo) object;
        return Objects.equals(mMarkerId, other.mMarkerId)
                && Objects.equals(mName, other.mName)
                && Objects.equals(mDescription, other.mDescription)
                && Objects.equals(mType, other.mType)
                && Objects.equals(mFormattedDateTime, other.mFormattedDateTime)
                && Objects.equals(mLocationPoint, other.mLocationPoint)
                && Objects.equals(mCreatorUUID, other.mCreatorUUID)
                && Objects.equals(mIncidentId, other.mIncidentId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mMarkerId, mName, mDescription, mType, mFormattedDateTime,
                mLocationPoint, mCreatorUUID, mIncidentId);
    }
}
