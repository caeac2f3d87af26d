package com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;

/**
 * GXPXplorerConnectionEventListener
 * Used to receive the connection status of the GxpXplorer Server this instance communicates with
 * USAGE:
 * Descendant of the Activity instance implements this protocol so that state changes relating to
 * the connection status of the current user can be registered.
 * To register this listener:
 *   - import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification
 *   - call GXPXplorerBroadcastReceiver.register(GXPXplorerConnectionEventListener)
 * To be able to receive information this listener the current LocalActivity, the following
 * callback listeners are required in the Activity declarations
 *   - registerReceiver in OnResume()
 *   - unregisterReceiver in OnPause()
 */
public interface GXPXplorerConnectionEventListener {
  /**
   * onXplorerConnected
   * Called when the GxpXplorerService has an active connection to the GxpXplorer instance it is
   * registered to, and it is able to process GET Locations requests
   */
  void onXplorerConnected();

  /**
   * onXplorerDisconnected
   * Called when the connection broke down between the GxpXplorerService instance and the
   * GxpXplorer it was connected to
   */
  void onXplorerDisconnected();

  /**
   * onXplorerConnectionException
   * Thrown by the GxpXplorerService when a exception occurred while communicating with the
   * connected GxpXplorer.
   * Look into the type of the exception, what message it contains and what the user was doing while
   * the exception occurred
   * @param exception - the exception thrown by the GxpXplorer component
   */
  void onXplorerConnectionException(Exception exception);

  /**
   * onXplorerConnectionInfoChanged
   * Called when the connection information of the GxpXplorer instance the mobile device is
   * connected to changes
   */
  void onXplorerConnectionInfoChanged(ConnectionInfo connectionInfo);
}
