package com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserInfo;

import java.util.List;

/**
 * GXPXplorerUserEventListener - Used to receive responses from requests coming from on-device users
 * to obtain information about a gather other users in the network of connected devices
 * USAGE:
 * Declaring this listener:
 *   - import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification
 *   - call GXPXplorerBroadcastReceiver.register(GXPXplorerUserEventListener)
 * Using this Listener
 *   - descendants of the Activity instances implement this protocol so that state changes relating
 *     to user information can be obtained
 *   - The current LocalActivity has to register with the GXPXplorerBroadcastReceiver class
 *   - The GXPXplorerBroadcastReceiver class has to be listening for Broadcasts issued for the
 *     user-related events
 *   - To be able to receive information this listener the current LocalActivity, the following
 *     callback listeners are required in the Activity declarations
 *     - registerReceiver in OnResume()
 *     - unregisterReceiver in OnPause()
 */
public interface GXPXplorerUserEventListener {
  /**
   * onUserInfoReceived
   * Called when information about a specific user (eg. profile details) is obtained by the
   * GXPXplorerService from the Server when it is requested
   * @param userInfo - the object containing the updated user profile on the requested user
   * @param isSuccess - true if the transaction with the server is successful
   *                    false if the transaction with the server is not successful
   * @param exception - the exception thrown if the transaction with the server is
   *                    not successful, null otherwise
   */
  void onUserInfoReceived(UserInfo userInfo, boolean isSuccess, Exception exception);

  /**
   * Called for LOGIN_USER_INFO_RECEIVED, separately from onUserInfoReceived. The receiver always
   * passes success true and a null exception, so failures arrive only through onUserInfoReceived
   * with an empty UserInfo. userInfo is null when the intent carries no UserInfo extra.
   */
  void onLoginUserInfoReceived(UserInfo userInfo, boolean isSuccess, Exception exception);

  /**
   * onIncidentParticipantsReceived
   * Called when information about the participants of incident is received from the server
   * @param userInfoList - the object containing a list of the objects containing only the details
   *                     necessary to be shown to the user
   * @param isSuccess - if the receiving from the server was successful
   * @param exception - any exception that may have been raised by the server while trying to receive it
   */
  void onIncidentParticipantsReceived(List<UserInfo> userInfoList, boolean isSuccess, Exception exception);
}
