package com.valnera.gxp.mobile.coreui.model.utils;

/**
 * General utility methods for dealing with numbers.
 */
public class NumberUtils {

    /**
     * Returns true if the given doubles are nearly equal.
     *
     * @param double1 a double
     * @param double2 another double
     * @return true if they are the same or nearly the same. False otherwise.
     */
    public static boolean equals(double double1, double double2) {
        // Strict bounds: 1.0 and 1.0000000005 are equal, but values 1e-9 or more apart are not.
        // NaN and infinities never compare equal.
        double tolerance = 0.000000001;

        return (double1 > (double2 - tolerance) && double1 < (double2 + tolerance));
    }
}
