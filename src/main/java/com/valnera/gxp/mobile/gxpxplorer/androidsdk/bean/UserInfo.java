package com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a user's details and, with Opsview, the incident and team the user takes part in:
 * a Person with contact details. Every field of its own is a string that starts empty.
 *
 */
public class UserInfo extends Person {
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
     * The middle name.
     */
    private String mMiddleName = "";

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
        super(parcel);
        mMiddleName = parcel.readString();
        mTitle = parcel.readString();
        mRank = parcel.readString();
        mEmail = parcel.readString();
        mPhone = parcel.readString();
        mTrackDesignation = parcel.readString();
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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mMiddleName);
        dest.writeString(mTitle);
        dest.writeString(mRank);
        dest.writeString(mEmail);
        dest.writeString(mPhone);
        dest.writeString(mTrackDesignation);
    }
}
