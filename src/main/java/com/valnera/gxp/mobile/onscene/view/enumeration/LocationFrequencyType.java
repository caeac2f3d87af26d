package com.valnera.gxp.mobile.onscene.view.enumeration;

import java.util.HashMap;
import java.util.Map;

/**
 * Enumeration of frequency updates. Determine how often location is updated, increasing / decreasing precision.
 */
public enum LocationFrequencyType {

    /**
     * 5 seconds.
     */
    HIGH_FREQUENCY(0),

    /**
     * 10 seconds.
     */
    MEDIUM_FREQUENCY(1),

    /**
     * 20 seconds.
     */
    LOW_FREQUENCY(2);

    /**
     * Value.
     */
    private final int value;

    /**
     * Map between gps frequency types and corresponding seconds.
     */
    private static final Map<LocationFrequencyType, Integer> mTypeToSeconds = new HashMap<LocationFrequencyType, Integer>() {
        {
            // Every constant needs an entry here. A missing key makes getSeconds unbox null and
            // throw NullPointerException.
            put(HIGH_FREQUENCY, 5);
            put(MEDIUM_FREQUENCY, 10);
            put(LOW_FREQUENCY, 20);
        }
    };

    /**
     * Enumeration constructor.
     * @param type the integer value to assign to the enumeration value
     */
    LocationFrequencyType(int type) {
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
     * Convert integer value to enum type.
     * @param input integer value.
     * @return LocationFrequencyType
     */
    public static LocationFrequencyType fromInteger(final int input) {
        // This is the inverse of getValue. Any input outside 0..2 returns null.
        switch (input) {
            case 0:
                return HIGH_FREQUENCY;
            case 1:
                return MEDIUM_FREQUENCY;
            case 2:
                return LOW_FREQUENCY;
            default:
                return null;
        }
    }

    /**
     * Gets the seconds for a frequency type.
     * @return seconds for a given frequency type
     */
    public int getSeconds() {
        // The lookup goes through fromInteger, so the constructor numbers and the case labels must
        // stay in step. Otherwise the key is null and unboxing throws.
        LocationFrequencyType type = LocationFrequencyType.fromInteger(this.value);
        return mTypeToSeconds.get(type);
    }

}
