package com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a Person, augmented with geolocation related information.
 *
 */
public class GeolocatedPerson extends Person implements Parcelable {
    /**
     * Creator for Parcelable.
     */
    public static final Parcelable.Creator<GeolocatedPerson> CREATOR = new Parcelable.Creator<GeolocatedPerson>() {
                                                                         @Override
                                                                         public GeolocatedPerson createFromParcel(Parcel source) {
                                                                             // Delegates to the Parcel constructor, which reads
                                                                             // fields in the same order writeToParcel writes
                                                                             // them.
                                                                             return new GeolocatedPerson(source);
                                                                         }

                                                                         @Override
                                                                         public GeolocatedPerson[] newArray(int size) {
                                                                             return new GeolocatedPerson[size];
                                                                         }
                                                                     };

    /**
     * A collection of geographic coordinates.
     */
    private List<Location> mLocations;

    /**
     * Default constructor.
     */
    public GeolocatedPerson() {
        super();

        // Starts with an empty list so addLocation works on a new object.
        mLocations = new ArrayList<Location>();
    }

    /**
     * Appends a location to the collection.
     *
     * @param location
     *            a location
     */
    public void addLocation(Location location) {
        // Throws NullPointerException if setLocations(null) was called earlier.
        mLocations.add(location);
    }

    /**
     * Gets a collection of geographic coordinates.
     *
     * @return a collection of locations
     */
    public List<Location> getLocations() {
        return mLocations;
    }

    /**
     * Sets the collection of geographic coordinates.
     *
     * @param locations
     *            a collection of geographic coordinates
     */
    public void setLocations(List<Location> locations) {
        // Stores the caller's list itself, so later changes to it show up here.
        mLocations = locations;
    }

    // Standard Parcelable
    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    /**
     * Creates a GeolocatedPerson from a Parcel.
     *
     * @param parcel
     *            the Parcel
     */
    public GeolocatedPerson(Parcel parcel) {
        super(parcel);

        // Must come after super(parcel), matching writeToParcel, which writes the Person fields
        // before the list. A null list written by writeList reads back as null.
        mLocations = parcel.readArrayList(null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Person fields go first, and the Parcel constructor reads them back in the same order.
        super.writeToParcel(dest, flags);

        dest.writeList(mLocations);
    }
}
