package com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.UploadTask;

/**
 * GXPXplorerUploadEventListener
 * Used to receive communication about the creation of uploads to be sent and the success status of
 * outgoing uploads
 * USAGE:
 * Declaring this listener:
 *   - import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification
 *   - call GXPXplorerBroadcastReceiver.register(GXPXplorerUploadEventListener)
 * Using this Listener
 *   - descendants of the Activity instances implement this protocol so that state changes relating
 *     to the upload status can be obtained
 *   - The current LocalActivity has to register with the GXPXplorerBroadcastReceiver class
 *   - The GXPXplorerBroadcastReceiver class has to be listening for Broadcasts issued for the
 *     upload-related events
 *   - To be able to receive information this listener the current LocalActivity, the following
 *     callback listeners are required in the Activity declarations
 *     - registerReceiver in OnResume()
 *     - unregisterReceiver in OnPause()
 */
public interface GXPXplorerUploadEventListener {
  /**
   * onUploadCompleted
   * Called when an Upload has finished, successfully or not
   * @param uploadTask - object containing details of the Upload that has been completed
   * @param isSuccess - true if the transaction with the server is successful
   *                    false if the transaction with the server is not successful
   * @param exception - the exception thrown by the Upload if the transaction with the server is
   *                    not successful, null otherwise
   */
  void onUploadCompleted(UploadTask uploadTask, boolean isSuccess, Exception exception);

  /**
   * onUploadQueued
   * Called when a new Upload has been sucessfully initialized and added to the queue
   * @param uploadTask - object containing details of the Upload that has been initiated
   */
  void onUploadQueued(UploadTask uploadTask);

  /**
   * onUploadStarted
   * Called when a new Upload is initiated
   * @param uploadTask - object containing details of the Upload that has been initiated
   */
  void onUploadStarted(UploadTask uploadTask);
}
