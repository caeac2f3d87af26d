package com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification;

/**
 * Constant names are used as Bundle keys through name(), so renaming one changes its key.
 */
public enum GXPXplorerEventExtraKey {
  // Keys related to the type of setting to a new value
  GET_LOCATIONS_MAX_LOCATION_AGE,
  GET_LOCATIONS_POLLING_FREQUENCY,
  SET_LOCATION_MIN_TIME,
  LOCATION_ACCURACY_SETTING,
}
