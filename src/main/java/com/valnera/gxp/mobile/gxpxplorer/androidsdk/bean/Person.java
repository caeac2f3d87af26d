package com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a Person: a user and the incident and team the user works on. Every field is a
 * string; all start empty except the show on map flag, which starts as "true".
 *
 */
public class Person implements Parcelable {
    /**
     * Creator for Parcelable.
     */
    public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
        @Override
        public Person createFromParcel(Parcel source) {
            return new Person(source);
        }

        @Override
        public Person[] newArray(int size) {
            return new Person[size];
        }
    };

    /**
     * The user id.
     */
    private String mUserId = "";

    /**
     * The user UUID.
     */
    private String mUserUUID = "";

    /**
     * The screen name.
     */
    private String mScreenName = "";

    /**
     * The first name.
     */
    private String mFirstName = "";

    /**
     * The last name.
     */
    private String mLastName = "";

    /**
     * The job title.
     */
    private String mJobTitle = "";

    /**
     * The organization name.
     */
    private String mOrganizationName = "";

    /**
     * The responder type, e.g. "fire".
     */
    private String mResponderType = "";

    /**
     * The id of the incident the person works on.
     */
    private String mIncidentId = "";

    /**
     * The name of the incident the person works on.
     */
    private String mIncidentName = "";

    /**
     * The team id.
     */
    private String mTeamId = "";

    /**
     * The team name.
     */
    private String mTeamName = "";

    /**
     * The team color.
     */
    private String mTeamColor = "";

    /**
     * "true" if the person is shown on the map, else "false".
     */
    private String mShowOnMap = "true";

    /**
     * Default constructor.
     */
    public Person() {
        super();
    }

    /**
     * Creates a Person from a Parcel.
     *
     * @param parcel
     *            the Parcel
     */
    public Person(Parcel parcel) {
        // Reads the fields in the order writeToParcel writes them.
        mUserId = parcel.readString();
        mUserUUID = parcel.readString();
        mScreenName = parcel.readString();
        mFirstName = parcel.readString();
        mLastName = parcel.readString();
        mJobTitle = parcel.readString();
        mOrganizationName = parcel.readString();
        mResponderType = parcel.readString();
        mIncidentId = parcel.readString();
        mIncidentName = parcel.readString();
        mTeamId = parcel.readString();
        mTeamName = parcel.readString();
        mTeamColor = parcel.readString();
        mShowOnMap = parcel.readString();
    }

    /**
     * Gets the user id.
     *
     * @return the user id
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * Sets the user id.
     *
     * @param userId
     *            the user id
     */
    public void setUserId(String userId) {
        mUserId = userId;
    }

    /**
     * Gets the user UUID.
     *
     * @return the user UUID
     */
    public String getUserUUID() {
        return mUserUUID;
    }

    /**
     * Sets the user UUID.
     *
     * @param userUUID
     *            the user UUID
     */
    public void setUserUUID(String userUUID) {
        mUserUUID = userUUID;
    }

    /**
     * Gets the screen name.
     *
     * @return the screen name
     */
    public String getScreenName() {
        return mScreenName;
    }

    /**
     * Sets the screen name.
     *
     * @param screenName
     *            the screen name
     */
    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /**
     * Gets the first name.
     *
     * @return the first name
     */
    public String getFirstName() {
        return mFirstName;
    }

    /**
     * Sets the first name.
     *
     * @param firstName
     *            the first name
     */
    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    /**
     * Gets the last name.
     *
     * @return the last name
     */
    public String getLastName() {
        return mLastName;
    }

    /**
     * Sets the last name.
     *
     * @param lastName
     *            the last name
     */
    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    /**
     * Gets the job title.
     *
     * @return the job title
     */
    public String getJobTitle() {
        return mJobTitle;
    }

    /**
     * Sets the job title.
     *
     * @param jobTitle
     *            the job title
     */
    public void setJobTitle(String jobTitle) {
        mJobTitle = jobTitle;
    }

    /**
     * Gets the organization name.
     *
     * @return the organization name
     */
    public String getOrganizationName() {
        return mOrganizationName;
    }

    /**
     * Sets the organization name.
     *
     * @param organizationName
     *            the organization name
     */
    public void setOrganizationName(String organizationName) {
        mOrganizationName = organizationName;
    }

    /**
     * Gets the responder type, e.g. "fire".
     *
     * @return the responder type, e.g. "fire"
     */
    public String getResponderType() {
        return mResponderType;
    }

    /**
     * Sets the responder type, e.g. "fire".
     *
     * @param responderType
     *            the responder type, e.g. "fire"
     */
    public void setResponderType(String responderType) {
        mResponderType = responderType;
    }

    /**
     * Gets the id of the incident the person works on.
     *
     * @return the id of the incident the person works on
     */
    public String getIncidentId() {
        return mIncidentId;
    }

    /**
     * Sets the id of the incident the person works on.
     *
     * @param incidentId
     *            the id of the incident the person works on
     */
    public void setIncidentId(String incidentId) {
        mIncidentId = incidentId;
    }

    /**
     * Gets the name of the incident the person works on.
     *
     * @return the name of the incident the person works on
     */
    public String getIncidentName() {
        return mIncidentName;
    }

    /**
     * Sets the name of the incident the person works on.
     *
     * @param incidentName
     *            the name of the incident the person works on
     */
    public void setIncidentName(String incidentName) {
        mIncidentName = incidentName;
    }

    /**
     * Sets the team id.
     *
     * @param teamId
     *            the team id
     */
    public void setTeamId(String teamId) {
        mTeamId = teamId;
    }

    /**
     * Gets the team name.
     *
     * @return the team name
     */
    public String getTeamName() {
        return mTeamName;
    }

    /**
     * Sets the team name.
     *
     * @param teamName
     *            the team name
     */
    public void setTeamName(String teamName) {
        mTeamName = teamName;
    }

    /**
     * Sets the team color.
     *
     * @param teamColor
     *            the team color
     */
    public void setTeamColor(String teamColor) {
        mTeamColor = teamColor;
    }

    /**
     * Gets "true" if the person is shown on the map, else "false".
     *
     * @return "true" if the person is shown on the map, else "false"
     */
    public String getShowOnMap() {
        return mShowOnMap;
    }

    /**
     * Sets "true" if the person is shown on the map, else "false".
     *
     * @param showOnMap
     *            "true" if the person is shown on the map, else "false"
     */
    public void setShowOnMap(String showOnMap) {
        mShowOnMap = showOnMap;
    }

    // Standard Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUserId);
        dest.writeString(mUserUUID);
        dest.writeString(mScreenName);
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeString(mJobTitle);
        dest.writeString(mOrganizationName);
        dest.writeString(mResponderType);
        dest.writeString(mIncidentId);
        dest.writeString(mIncidentName);
        dest.writeString(mTeamId);
        dest.writeString(mTeamName);
        dest.writeString(mTeamColor);
        dest.writeString(mShowOnMap);
    }
}
