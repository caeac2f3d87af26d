package com.valnera.gxp.mobile.onscene.view.enumeration;

/**
 * Data type for On Scene events.
 */
public enum OnSceneEventType {
    /**
     * Map.
     */
    VIEW_ONSCENE_MAP,
    /**
     * Incidents.
     */
    VIEW_ONSCENE_INCIDENTS,
    /**
     * Files.
     */
    VIEW_ONSCENE_FILES,
    /**
     * Products.
     */
    VIEW_ONSCENE_PRODUCTS,
    /**
     * Reports.
     */
    VIEW_ONSCENE_REPORTS,
    /**
     * GXP onscene account.
     */
    EDIT_GXP_ONSCENE_ACCOUNT,
    /**
     * User profile.
     */
    EDIT_USER_PROFILE,
    /**
     * Location settings.
     */
    EDIT_LOCATION_SETTINGS,
    /**
     * Tracking settings.
     */
    EDIT_TRACKING_SETTINGS,
    /**
     * Map settings.
     */
    EDIT_MAP_SETTINGS,
    /**
     * Training.
     */
    VIEW_ONSCENE_TRAINING,
    /**
     * Tutorial.
     */
    VIEW_ONSCENE_TUTORIAL,
    /**
     * About.
     */
    VIEW_ONSCENE_ABOUT,
    /**
     * Frequency high.
     */
    SET_FREQUENCY_HIGH,
    /**
     * Frequency medium.
     */
    SET_FREQUENCY_MEDIUM,
    /**
     * Frequency low.
     */
    SET_FREQUENCY_LOW,
    /**
     * Accuracy navigation.
     */
    SET_ACCURACY_NAVIGATION,
    /**
     * Accuracy best.
     */
    SET_ACCURACY_BEST,
    /**
     * Accuracy within 10 meters.
     */
    SET_ACCURACY_WITHIN_10_METERS,
    /**
     * Accuracy within 100 meters.
     */
    SET_ACCURACY_WITHIN_100_METERS,
    /**
     * Accuracy within about 1 km.
     */
    SET_ACCURACY_NEAREST_KILOMETER,
    /**
     * Accuracy nearest 3 kilometers.
     */
    SET_ACCURACY_NEAREST_3_KILOMETERS,
   /**
    * Battery low consumption.
    */
    SET_BATTERY_LOW ,
    /**
     * Battery medium consumption.
     */
    SET_BATTERY_MEDIUM,
    /**
     * Battery high consumption
     */
    SET_BATTERY_HIGH,

    /**
     * Set frequency of 5 seconds.
     */
    SET_TRACKING_FREQUENCY_EVERY_5_SECONDS,
    /**
     * Set frequency of 30 seconds.
     */
    SET_TRACKING_FREQUENCY_EVERY_30_SECONDS,
    /**
     * Set frequency of 1 minute.
     */
    SET_TRACKING_FREQUENCY_EVERY_1_MINUTE,
    /**
     * Set frequency of 15 minutes.
     */
    SET_TRACKING_FREQUENCY_EVERY_15_MINUTES,
    /**
     * Set tracking marker lifespan to less than 5 minutes.
     */
    SET_TRACKING_LIFESPAN_LESS_THAN_5_MINUTES,
    /**
     * Set tracking marker lifespan less than 15 minutes.
     */
    SET_TRACKING_LIFESPAN_LESS_THAN_15_MINUTES,
    /**
     * Set tracking marker lifespan to less than an hour.
     */
    SET_TRACKING_LIFESPAN_LESS_THAN_1_HOUR,
    /**
     * Set tracking marker lifespan to less than a day.
     */
    SET_TRACKING_LIFESPAN_LESS_THAN_24_HOURS,
    /**
     * Set tracking marker lifespan to never.
     */
    SET_TRACKING_LIFESPAN_NEVER,

    /**
     * Unknown.
     */
    UNKNOWN

}
