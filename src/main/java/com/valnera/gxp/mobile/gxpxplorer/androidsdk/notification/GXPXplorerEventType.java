package com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification;

/**
 * GXPXplorerEventType - All supportable event types are defined here
 * USAGE:
 * To be able to receive information, the following callback listeners are required in any Activity
 * declarations that require it
 *   - registerReceiver in OnResume();
 *   - unregisterReceiver in OnPause();
 */
public enum GXPXplorerEventType {
  // Listener events related to starting and stopping background services
  GET_LOCATIONS_SETTINGS_CHANGED, // returns the change to GET location request settings
  /**
   * Senders use name() as the intent action, and the receiver matches these names as string
   * literals, so renaming a constant stops its delivery.
   */
  SET_LOCATION_SETTINGS_CHANGED, // returns the change to SET location settings
  LOCATION_ACCURACY_SETTINGS_CHANGED, // returns the change to the location accuracy setting
  TOGGLE_GET_LOCATIONS_SERVICE, // returns a bool - true if background start, false if background stop
  TOGGLE_SET_LOCATION_SERVICE, // returns a bool - true if background start, false if background stop

  // Listener events related to upload transactions
  UPLOAD_COMPLETED,
  /**
   * Carries an Exception extra along with the UploadTask and is delivered as onUploadCompleted
   * with success false.
   */
  UPLOAD_FAILED,
  UPLOAD_QUEUED,
  UPLOAD_STARTED,

  // Listener events related to user inquiries
  USER_INFO_RECEIVED,
  USER_INFO_RECEIVED_FAILED,
  LOGIN_USER_INFO_RECEIVED,
  USER_IMAGE_RECEIVED,
  USER_IMAGE_RECEIVED_FAILED,

  // Listener events related to connection transactions
  XPLORER_CONNECTED,
  XPLORER_DISCONNECTED,
  XPLORER_CONNECTION_EXCEPTION,
  /**
   * Ignored by the receiver when no ConnectionInfo extra is present.
   */
  XPLORER_CONNECTION_INFO_CHANGED,

  // Listener events related to incident transactions
  INCIDENT_PARTICIPANTS_INFO_RECEIVED,
}
