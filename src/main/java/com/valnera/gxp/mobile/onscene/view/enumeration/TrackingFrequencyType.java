package com.valnera.gxp.mobile.onscene.view.enumeration;

import java.util.HashMap;
import java.util.Map;

/**
 * Enumeration of tracking marker frequency. Determines how often tracking markers are created.
 */
public enum TrackingFrequencyType {

    /**
     * 5 seconds.
     */
    EVERY_5_SECONDS(0),

    /**
     * 30 seconds.
     */
    EVERY_30_SECONDS(1),

    /**
     * 1 minute.
     */
    EVERY_1_MINUTE(2),

    /**
     * 15 minutes.
     */
    EVERY_15_MINUTES(3);

    /**
     * Value.
     */
    private final int value;

    /**
     * Map between tracking frequency types and corresponding seconds.
     */
    private static final Map<TrackingFrequencyType, Integer> mTypeToSeconds = new HashMap<TrackingFrequencyType, Integer>() {
        {
            // Values are in seconds, e.g. 15*60 = 900 for EVERY_15_MINUTES.
            put(EVERY_5_SECONDS, 5);
            put(EVERY_30_SECONDS, 30);
            put(EVERY_1_MINUTE, 60);
            put(EVERY_15_MINUTES, 15*60);
        }
    };

    /**
     * Enumeration constructor.
     * @param type the integer value to assign to the enumeration value
     */
    TrackingFrequencyType(int type) {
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
     * @return TrackingFrequencyType
     */
    public static TrackingFrequencyType fromInteger(final int input) {
        // This is the inverse of getValue. Any input outside 0..3 returns null.
        switch (input) {
            case 0:
                return EVERY_5_SECONDS;
            case 1:
                return EVERY_30_SECONDS;
            case 2:
                return EVERY_1_MINUTE;
            case 3:
                return EVERY_15_MINUTES;
            default:
                return null;
        }
    }

    /**
     * Gets the seconds for a frequency type.
     * @return seconds for a given frequency type
     */
    public int getSeconds() {
        // Goes through fromInteger and the map. Both must cover every constant, or unboxing a null
        // result throws NullPointerException.
        TrackingFrequencyType type = TrackingFrequencyType.fromInteger(this.value);
        return mTypeToSeconds.get(type);
        }
}
