package com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a user's image, saved to a local file.
 *
 */
public class UserImage implements Parcelable {
    /**
     * Creator for Parcelable.
     */
    public static final Parcelable.Creator<UserImage> CREATOR = new Parcelable.Creator<UserImage>() {
        @Override
        public UserImage createFromParcel(Parcel source) {
            return new UserImage(source);
        }

        @Override
        public UserImage[] newArray(int size) {
            return new UserImage[size];
        }
    };

    /**
     * The URL of the image file, null if the image could not be saved.
     */
    private String mImageFileUrl;

    /**
     * Default constructor.
     */
    public UserImage() {
        super();
    }

    /**
     * Creates a UserImage from a Parcel.
     *
     * @param parcel
     *            the Parcel
     */
    public UserImage(Parcel parcel) {
        mImageFileUrl = parcel.readString();
    }

    /**
     * Gets the URL of the image file.
     *
     * @return the file URL, or null if the image could not be saved
     */
    public String getImageFileUrl() {
        return mImageFileUrl;
    }

    /**
     * Sets the URL of the image file.
     *
     * @param imageFileUrl
     *            the file URL
     */
    public void setImageFileUrl(String imageFileUrl) {
        mImageFileUrl = imageFileUrl;
    }

    // Standard Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mImageFileUrl);
    }
}
