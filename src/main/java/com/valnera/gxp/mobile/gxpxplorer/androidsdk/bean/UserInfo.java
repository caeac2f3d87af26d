package com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a user's details and, with Opsview, the incident and team the user takes part in.
 * Every field is a string that starts empty.
 *
 */
public class UserInfo implements Parcelable {
    /**
     * Creator for Parcelable.
     */
    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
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
     * The middle name.
     */
    private String mMiddleName = "";

    /**
     * The last name.
     */
    private String mLastName = "";

    /**
     * The title (job title).
     */
    private String mTitle = "";

    /**
     * The rank.
     */
    private String mRank = "";

    /**
     * The email address.
     */
    private String mEmail = "";

    /**
     * The phone number.
     */
    private String mPhone = "";

    /**
     * The id of the incident the user takes part in.
     */
    private String mIncidentId = "";

    /**
     * The name of the incident the user takes part in.
     */
    private String mIncidentName = "";

    /**
     * The name of the user's team.
     */
    private String mTeamName = "";

    /**
     * The track designation.
     */
    private String mTrackDesignation = "";

    /**
     * The source of the user's account; no response fills it, so edits send it empty.
     */
    private String mSource = "";

    /**
     * The state of the user's account; no response fills it, so edits send it empty.
     */
    private String mState = "";

    /**
     * Default constructor.
     */
    public UserInfo() {
        super();
    }

    /**
     * Creates a UserInfo from a Parcel.
     *
     * @param parcel
     *            the Parcel
     */
    public UserInfo(Parcel parcel) {
        // Reads the fields in the order writeToParcel writes them.
        mUserId = parcel.readString();
        mUserUUID = parcel.readString();
        mScreenName = parcel.readString();
        mFirstName = parcel.readString();
        mMiddleName = parcel.readString();
        mLastName = parcel.readString();
        mTitle = parcel.readString();
        mRank = parcel.readString();
        mEmail = parcel.readString();
        mPhone = parcel.readString();
        mIncidentId = parcel.readString();
        mIncidentName = parcel.readString();
        mTeamName = parcel.readString();
        mTrackDesignation = parcel.readString();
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
     * Gets the middle name.
     *
     * @return the middle name
     */
    public String getMiddleName() {
        return mMiddleName;
    }

    /**
     * Sets the middle name.
     *
     * @param middleName
     *            the middle name
     */
    public void setMiddleName(String middleName) {
        mMiddleName = middleName;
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
     * Gets the title (job title).
     *
     * @return the title (job title)
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Sets the title (job title).
     *
     * @param title
     *            the title (job title)
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Gets the rank.
     *
     * @return the rank
     */
    public String getRank() {
        return mRank;
    }

    /**
     * Sets the rank.
     *
     * @param rank
     *            the rank
     */
    public void setRank(String rank) {
        mRank = rank;
    }

    /**
     * Gets the email address.
     *
     * @return the email address
     */
    public String getEmail() {
        return mEmail;
    }

    /**
     * Sets the email address.
     *
     * @param email
     *            the email address
     */
    public void setEmail(String email) {
        mEmail = email;
    }

    /**
     * Gets the phone number.
     *
     * @return the phone number
     */
    public String getPhone() {
        return mPhone;
    }

    /**
     * Sets the phone number.
     *
     * @param phone
     *            the phone number
     */
    public void setPhone(String phone) {
        mPhone = phone;
    }

    /**
     * Gets the id of the incident the user takes part in.
     *
     * @return the id of the incident the user takes part in
     */
    public String getIncidentId() {
        return mIncidentId;
    }

    /**
     * Sets the id of the incident the user takes part in.
     *
     * @param incidentId
     *            the id of the incident the user takes part in
     */
    public void setIncidentId(String incidentId) {
        mIncidentId = incidentId;
    }

    /**
     * Gets the name of the incident the user takes part in.
     *
     * @return the name of the incident the user takes part in
     */
    public String getIncidentName() {
        return mIncidentName;
    }

    /**
     * Sets the name of the incident the user takes part in.
     *
     * @param incidentName
     *            the name of the incident the user takes part in
     */
    public void setIncidentName(String incidentName) {
        mIncidentName = incidentName;
    }

    /**
     * Gets the name of the user's team.
     *
     * @return the name of the user's team
     */
    public String getTeamName() {
        return mTeamName;
    }

    /**
     * Sets the name of the user's team.
     *
     * @param teamName
     *            the name of the user's team
     */
    public void setTeamName(String teamName) {
        mTeamName = teamName;
    }

    /**
     * Gets the track designation.
     *
     * @return the track designation
     */
    public String getTrackDesignation() {
        return mTrackDesignation;
    }

    /**
     * Sets the track designation.
     *
     * @param trackDesignation
     *            the track designation
     */
    public void setTrackDesignation(String trackDesignation) {
        mTrackDesignation = trackDesignation;
    }

    /**
     * Gets the source of the user's account.
     *
     * @return the source, empty unless known
     */
    public String getSource() {
        return mSource;
    }

    /**
     * Gets the state of the user's account.
     *
     * @return the state, empty unless known
     */
    public String getState() {
        return mState;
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
        dest.writeString(mMiddleName);
        dest.writeString(mLastName);
        dest.writeString(mTitle);
        dest.writeString(mRank);
        dest.writeString(mEmail);
        dest.writeString(mPhone);
        dest.writeString(mIncidentId);
        dest.writeString(mIncidentName);
        dest.writeString(mTeamName);
        dest.writeString(mTrackDesignation);
    }
}
