package com.valnera.gxp.mobile.coreui.model.incidents;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Describes one incident. Equality and hashing use only the unique id.
 */
public class IncidentInfo implements Serializable {

    /**
     * Changing this makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 100L;

    /**
     * The form of Date.toString(), in which the creation time is stored.
     */
    private static final String STORED_DATE_FORMAT = "EEE MMM dd HH:mm:ss zzz yyyy";

    private static final int STROKE_WIDTH = 3;

    private int mIncidentInfoId;
    private String mName;
    private String mUniqueId;
    private String mDateTimeCreated;
    private String mDescription;
    private String mCreatorUniqueID;
    /**
     * Empty until the creator's user info arrives; never null.
     */
    private String mCreatorName = "";
    private String mTags;
    /**
     * GeoJSON-like text: {"geometry": {"coordinates": [[[lon, lat], ...], ...]}}.
     */
    private String mSpatialCoverage;
    private boolean mIncidentIsSelected;
    private int mNumParticipants;

    /**
     * creates a clone of an IncidentInfo object.
     *
     * @return a new IncidentInfo with the same values as this one
     */
    @SuppressWarnings("CloneDoesntCallSuperClone")
    public IncidentInfo clone() {
        IncidentInfo copy = new IncidentInfo();
        copy.setIncidentInfoId(mIncidentInfoId);
        copy.setName(mName);
        copy.setUniqueId(mUniqueId);
        copy.setDateTimeCreated(mDateTimeCreated);
        copy.setDescription(mDescription);
        copy.setCreatorUniqueID(mCreatorUniqueID);
        copy.setCreatorName(mCreatorName);
        copy.setTags(mTags);
        copy.setSpatialCoverage(mSpatialCoverage);
        copy.mIncidentIsSelected = mIncidentIsSelected;
        copy.setNumParticpants(mNumParticipants);
        return copy;
    }

    /**
     * Two IncidentInfo objects are equal if their unique ids match.
     *
     * @param obj the object that we're comparing this one to
     * @return true if the other object is equal to this one
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof IncidentInfo) && Objects.equals(mUniqueId, ((IncidentInfo) obj).getUniqueId());
    }

    @Override
    public int hashCode() {
        return (mUniqueId == null) ? 0 : mUniqueId.hashCode();
    }

    /**
     * Build the polygon options of the incident's footprint: a red outline around the first ring
     * of its spatial coverage.
     *
     * @param incidentInfo the incident
     * @param fillColor the ARGB fill color; 0 leaves the polygon unfilled
     * @return the polygon options, without points if the spatial coverage does not parse
     */
    public static PolygonOptions createPolygonOptions(IncidentInfo incidentInfo, int fillColor) {
        PolygonOptions polygonOptions = new PolygonOptions();
        polygonOptions.strokeWidth(STROKE_WIDTH);
        polygonOptions.strokeColor(Color.RED);
        polygonOptions.fillColor(fillColor);
        polygonOptions.addAll(getPoints(incidentInfo));
        return polygonOptions;
    }

    /**
     * @param incidentInfo the incident
     * @return the center of the bounding box of the incident's footprint, or null without points
     */
    public static LatLng getCenterPoint(IncidentInfo incidentInfo) {
        LatLngBounds bounds = getBoundingBox(incidentInfo);
        return (bounds == null) ? null : bounds.getCenter();
    }

    /**
     * @param polygonOptions the polygon
     * @return the center of the bounding box of the polygon, or null without points
     */
    public static LatLng getCenterPoint(PolygonOptions polygonOptions) {
        LatLngBounds bounds = getBoundingBox(polygonOptions.getPoints());
        return (bounds == null) ? null : bounds.getCenter();
    }

    /**
     * @param incidentInfo the incident
     * @return the bounding box of the incident's footprint, or null without points
     */
    public static LatLngBounds getBoundingBox(IncidentInfo incidentInfo) {
        return getBoundingBox(getPoints(incidentInfo));
    }

    private static LatLngBounds getBoundingBox(List<LatLng> points) {
        if (points == null || points.isEmpty()) {
            return null;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : points) {
            builder.include(point);
        }
        return builder.build();
    }

    /**
     * Read the first ring of the spatial coverage the way FootprintManager reads a product's:
     * coordinates are stored longitude first. Unreadable JSON gives the points read so far.
     */
    private static List<LatLng> getPoints(IncidentInfo incidentInfo) {
        List<LatLng> points = new ArrayList<>();
        if (incidentInfo == null || incidentInfo.getSpatialCoverage() == null) {
            return points;
        }
        try {
            JSONArray coordinates = new JSONObject(incidentInfo.getSpatialCoverage())
                    .getJSONObject("geometry").getJSONArray("coordinates");
            if (coordinates.length() > 0) {
                JSONArray element = coordinates.getJSONArray(0);
                for (int i = 0; i < element.length(); i++) {
                    JSONArray point = element.getJSONArray(i);
                    points.add(new LatLng(point.getDouble(1), point.getDouble(0)));
                }
            }
        } catch (Exception e) {
            // Keep the points read so far.
        }
        return points;
    }

    public int getIncidentInfoId() {
        return mIncidentInfoId;
    }

    public void setIncidentInfoId(int incidentInfoId) {
        mIncidentInfoId = incidentInfoId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    public void setUniqueId(String uniqueId) {
        mUniqueId = uniqueId;
    }

    /**
     * @return the creation time as stored, in the form of Date.toString()
     */
    public String getDateTimeCreated() {
        return mDateTimeCreated;
    }

    public void setDateTimeCreated(String dateTimeCreated) {
        mDateTimeCreated = dateTimeCreated;
    }

    /**
     * The creation time in the form FilesInfo uses, "MMM dd, yyyy at kk:mm:ss". A time that does
     * not parse is returned as stored, and a missing one as "".
     *
     * @return the formatted creation time
     */
    public String getFormattedDateTime() {
        if (mDateTimeCreated == null) {
            return "";
        }
        try {
            Date date = new SimpleDateFormat(STORED_DATE_FORMAT, Locale.US).parse(mDateTimeCreated);
            SimpleDateFormat sf_date = new SimpleDateFormat("MMM dd, yyyy");
            SimpleDateFormat sf_time = new SimpleDateFormat("kk:mm:ss");
            return String.format("%s at %s", sf_date.format(date), sf_time.format(date));
        } catch (ParseException e) {
            return mDateTimeCreated;
        }
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getCreatorUniqueID() {
        return mCreatorUniqueID;
    }

    public void setCreatorUniqueID(String creatorUniqueID) {
        mCreatorUniqueID = creatorUniqueID;
    }

    /**
     * @return the creator's name, or "" while unknown
     */
    public String getCreatorName() {
        return mCreatorName;
    }

    public void setCreatorName(String creatorName) {
        mCreatorName = (creatorName == null) ? "" : creatorName;
    }

    /**
     * @return the incident type
     */
    public String getTags() {
        return mTags;
    }

    public void setTags(String tags) {
        mTags = tags;
    }

    /**
     * The incident type for display: underscores become spaces and each word is capitalized, so
     * "WILD_FIRE" reads "Wild Fire". A missing type gives "".
     *
     * @return the formatted type
     */
    public String getFormattedTag() {
        if (mTags == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String word : mTags.replace('_', ' ').trim().toLowerCase(Locale.US).split("\\s+")) {
            if (!word.isEmpty()) {
                if (builder.length() > 0) {
                    builder.append(' ');
                }
                builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return builder.toString();
    }

    public String getSpatialCoverage() {
        return mSpatialCoverage;
    }

    public void setSpatialCoverage(String spatialCoverage) {
        mSpatialCoverage = spatialCoverage;
    }

    public boolean getIncidentIsSelected() {
        return mIncidentIsSelected;
    }

    public int getNumParticipants() {
        return mNumParticipants;
    }

    public void setNumParticpants(int numParticipants) {
        mNumParticipants = numParticipants;
    }
}
