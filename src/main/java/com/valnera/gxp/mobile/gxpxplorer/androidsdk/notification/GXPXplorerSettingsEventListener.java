package com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;

/**
 * GXPXplorerSettingsEventListener
 * Used to receive intra-component communication within an instance of the GxpXplorerService
 * USAGE:
 * Descendant of the Activity instance implements this protocol so that state changes relating to
 * the responsive status of the BackgroundService can be obtained.
 * To register this listener:
 *   - import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification
 *   - call GXPXplorerBroadcastReceiver.register(GXPXplorerSettingsEventListener)
 * To be able to receive information this listener the current LocalActivity, the following
 * callback listeners are required in the Activity declarations
 *   - registerReceiver in OnResume()
 *   - unregisterReceiver in OnPause()
 */
public interface GXPXplorerSettingsEventListener {
  /**
   * onSetLocationSettingsChanged
   * Called when the SET Locations frequency setting changes
   * @param connectionInfo - the connection information for which this setting change applies
   * @param minTime - time, in seconds between sending multiple locations to the connected Xplorer
   */
  void onSetLocationSettingsChanged(ConnectionInfo connectionInfo, int minTime);

  /**
   * onSetLocationAccuracySettingsChanged
   * Called when the SET Location accuracy setting (GPS High etc..) changes
   * @param connectionInfo - the connection information for which this setting change applies
   * @param locationAccuracySetting - the accuracy setting
   */
  void onSetLocationAccuracySettingsChanged(ConnectionInfo connectionInfo, int locationAccuracySetting);

  /**
   * onGetLocationsSettingsChanged
   * Called when the GET Locations settings (polling frequency and max age) changes
   * @param connectionInfo - the connection information for which this setting change applies
   * @param pollingFrequency -  the polling frequency of the GET Locations requests
   * @param maxLocationAge -    the max age of the locations retrieved
   */
  void onGetLocationsSettingsChanged(ConnectionInfo connectionInfo, int pollingFrequency, int maxLocationAge);

  /**
   * onGetIncidentsSettingsChanged
   * Called when the GET Incidents settings (polling frequency) changes
   * @param connectionInfo - the connection information for which this setting change applies
   * @param pollingFrequency -  the polling frequency of the GET Incidents requests
   */
  void onGetIncidentsSettingsChanged(ConnectionInfo connectionInfo, int pollingFrequency);
}
