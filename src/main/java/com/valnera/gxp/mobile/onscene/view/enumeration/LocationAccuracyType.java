package com.valnera.gxp.mobile.onscene.view.enumeration;

import com.google.android.gms.location.LocationRequest;

/**
 * Enumeration of methods to compute gps with required accuracy.
 * This defines whether the device's GPS or network providers, or both, are used to compute locations.
 */
public enum LocationAccuracyType {

    /**
     * Use network and GPS providers to compute location.
     */
    LOW_ACCURACY(1),

    /**
     * Use GPS providers for only high accuracy computation.
     */
    HIGH_ACCURACY(2);

    /**
     * Value.
     */
    private final int value;

    /**
     * Enumeration constructor.
     * @param type the integer value to assign to the enumeration value
     */
    LocationAccuracyType(int type) {
        // This number is not used by convertToLocationPriority.
        this.value = type;
    }

    /**
     * Get the value of the enumeration.
     * @return the enumerated value
     */
    public int getValue() {
        return value;
    }

    /**
     * Converts from this type to the Location Request Priority for similar meaning.
     * @param type The LocationAccuracyType type to be converted to LocationRequestPriority
     * @return corresponding LocationRequestPriority
     */
    public int convertToLocationPriority(LocationAccuracyType type) {
        // The result depends only on the argument, not on the constant this is called on. A null
        // argument falls through to high accuracy.
        if (type == LOW_ACCURACY) {
            return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        } else if (type == HIGH_ACCURACY) {
            return LocationRequest.PRIORITY_HIGH_ACCURACY;
        }
        return LocationRequest.PRIORITY_HIGH_ACCURACY;
    }

}
