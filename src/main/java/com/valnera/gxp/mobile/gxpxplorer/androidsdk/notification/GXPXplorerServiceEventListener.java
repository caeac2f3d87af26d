package com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification;

/**
 * GXPXplorerServiceEventListener
 * Used to receive intra-component communication within an instance of the GxpXplorerService
 * USAGE:
 * Descendant of the Activity instance implements this protocol so that state changes relating to
 * the responsive status of the BackgroundService can be obtained.
 * To register this listener:
 *   - import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification
 *   - call GXPXplorerBroadcastReceiver.register(GXPXplorerServiceEventListener)
 * To be able to receive information this listener the current LocalActivity, the following
 * callback listeners are required in the Activity declarations
 *   - registerReceiver in OnResume()
 *   - unregisterReceiver in OnPause()
 */
public interface GXPXplorerServiceEventListener {
  /**
   * onToggleGetLocationsService
   * Called when the background locations polling service is toggled on/off
   * @param isLocationServiceOn could be:
   *   true - if the polling service has been turned ON
   *   false - if the polling service has been turned OFF
   */
  void onToggleGetLocationsService(boolean isLocationServiceOn);

  /**
   * onToggleSetLocationService
   * Called when the background location sending service is toggled on/off
   * @param isServiceOn could be:
   *   true - if the service has been turned ON
   *   false - if the service has been turned OFF
   */
  void onToggleSetLocationService(boolean isServiceOn);
}
