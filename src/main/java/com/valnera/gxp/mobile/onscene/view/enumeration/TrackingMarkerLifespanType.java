package com.valnera.gxp.mobile.onscene.view.enumeration;

import java.util.HashMap;
import java.util.Map;

/**
 * Enumeration of tracking marker lifespan. Determines how long tracking markers live.
 */
public enum TrackingMarkerLifespanType {

    /**
     * 5 minutes.
     */
    LESS_THAN_5_MINUTES(0),

    /**
     * 15 minutes.
     */
    LESS_THAN_15_MINUTES(1),

    /**
     * 1 hour.
     */
    LESS_THAN_1_HOUR(2),

    /**
     * 1 day.
     */
    LESS_THAN_24_HOURS(3),

    /**
     * Never expires.
     */
    NEVER(4);

    /**
     * Value.
     */
    private final int value;

    /**
     * Map between lifespan types and corresponding maximum age in seconds.
     */
    private static final Map<TrackingMarkerLifespanType, Integer> mTypeToSeconds = new HashMap<TrackingMarkerLifespanType, Integer>() {
        {
            // Maximum ages in seconds: 300, 900, 3600 and 86400. NEVER is stored as -1, so callers
            // must check for a negative value before comparing it with an age.
            put(LESS_THAN_5_MINUTES, 5*60);
            put(LESS_THAN_15_MINUTES, 15*60);
            put(LESS_THAN_1_HOUR, 60*60);
            put(LESS_THAN_24_HOURS, 24*60*60);
            put(NEVER, -1);
        }
    };

    /**
     * Enumeration constructor.
     * @param type the integer value to assign to the enumeration value
     */
    TrackingMarkerLifespanType(int type) {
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
     * @return TrackingMarkerLifespanType
     */
    public static TrackingMarkerLifespanType fromInteger(final int input) {
    // This is the inverse of getValue. Any input outside 0..4 returns null.
    switch (input) {
        case 0:
            return LESS_THAN_5_MINUTES;
        case 1:
            return LESS_THAN_15_MINUTES;
        case 2:
            return LESS_THAN_1_HOUR;
        case 3:
            return LESS_THAN_24_HOURS;
        case 4:
            return NEVER;
        default:
            return null;
        }
    }

    /**
     * Gets the maximum age of a marker in seconds.
     * @return maximum age of marker in seconds (-1 if unlimited age)
     */
    public int getMaxMarkerAgeSeconds() {
        // Goes through fromInteger and the map. Both must cover every constant, or unboxing a null
        // result throws. NEVER yields -1.
        TrackingMarkerLifespanType type = TrackingMarkerLifespanType.fromInteger(this.value);
        return mTypeToSeconds.get(type);
    }
}
