package com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserImage;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.client.GXPXplorerClient;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.UploadTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * GXPXplorerBroadcastReceiver
 * An instance of this receiver must be registered to listen to all the GXPXplorerService LocalBroadcast events
 */
public class GXPXplorerBroadcastReceiver extends BroadcastReceiver
    implements GXPXplorerConnectionEventListener, GXPXplorerServiceEventListener,
    GXPXplorerSettingsEventListener, GXPXplorerUploadEventListener,
    GXPXplorerUserEventListener, GXPXplorerUserImageEventListener {

  // Callback listeners
  private static CopyOnWriteArrayList<GXPXplorerConnectionEventListener> mConnectionEventListeners
      = new CopyOnWriteArrayList<>();
  /**
   * Like the connection list above, every listener list is static, so registrations are shared by
   * all receiver instances and stay in place when the receiver itself is unregistered.
   * Copy-on-write lists let a listener register or unregister from inside a callback without
   * disturbing the loop already in progress.
   */
  private static CopyOnWriteArrayList<GXPXplorerServiceEventListener> mServiceEventListeners
      = new CopyOnWriteArrayList<>();
  private static CopyOnWriteArrayList<GXPXplorerSettingsEventListener> mSettingsEventListeners
      = new CopyOnWriteArrayList<>();
  private static CopyOnWriteArrayList<GXPXplorerUploadEventListener> mUploadEventListeners
      = new CopyOnWriteArrayList<>();
  private static CopyOnWriteArrayList<GXPXplorerUserEventListener> mUserEventListeners
      = new CopyOnWriteArrayList<>();
  private static CopyOnWriteArrayList<GXPXplorerUserImageEventListener> mUserImageEventListeners
      = new CopyOnWriteArrayList<>();

  /**
   * Returns null when there are no extras or no entry under the simple class name
   * "ConnectionInfo".
   */
  public static ConnectionInfo getConnectionInfo(Bundle intentData) {
    return (intentData == null || !intentData.containsKey(ConnectionInfo.class.getSimpleName())
            ? null
            : (ConnectionInfo) intentData.getSerializable(ConnectionInfo.class.getSimpleName()));
  }

  /**
   * onGetLocationsSettingsChanged - Implements GXPXplorerSettingsEventListener
   * Rebroadcasts to all listeners changes in the GET locations settings, and also notifies them of
   * a GET incidents settings change using the same polling frequency
   *
   * @param connectionInfo - the connection information of the GxpXplorer Server for which the
   *                       settings changed
   * @param pollingFrequency-               the polling frequency at which the GxpService will
   *                                        pull the latest locations of the user
   * @param maxLocationAge-                 the max delay, in seconds, of the locations being retrieved by the GxpService
   */
  @Override
  public void onGetLocationsSettingsChanged(ConnectionInfo connectionInfo, int pollingFrequency,
                                            int maxLocationAge) {
    // Each settings listener gets two calls per event, GET locations and then GET incidents, both
    // with the same polling frequency. The pair completes for one listener before the next
    // listener is called.
    for (GXPXplorerSettingsEventListener eventListener : mSettingsEventListeners) {
      eventListener.onGetLocationsSettingsChanged(connectionInfo, pollingFrequency,
              maxLocationAge);
      eventListener.onGetIncidentsSettingsChanged(connectionInfo, pollingFrequency);
    }
  }

  /**
   * onReceive - the abstract BroadcastReceiver method
   * @param context - the application context
   * @param intent - the intent to be broadcasted
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    // A null context, a null intent or an intent without an action is ignored without any log.
    if (context != null) {
      if (intent != null && intent.getAction() != null) {
        String action = intent.getAction();
        Bundle intentData = intent.getExtras();
        List<UserInfo> userInfoList = new ArrayList<>();
        ConnectionInfo connectionInfo = getConnectionInfo(intentData);
        // Actions are matched against the literal names of GXPXplorerEventType constants, so
        // renaming a constant also requires changing the matching case here. Unknown actions fall
        // through and do nothing.
        switch (action) {
          case "TOGGLE_GET_LOCATIONS_SERVICE":
            // When the "serviceOn" extra is missing, the toggle is dropped rather than reported as
            // off.
            if (intentData != null
                    && intentData.containsKey("serviceOn")) {
              onToggleGetLocationsService(intentData.getBoolean("serviceOn"));
            }
            break;
          case "TOGGLE_SET_LOCATION_SERVICE":
            if (intentData != null
                    && intentData.containsKey("serviceOn")) {
              onToggleSetLocationService(intentData.getBoolean("serviceOn"));
            }
            break;
          case "GET_LOCATIONS_SETTINGS_CHANGED":
            // Settings events are dispatched only when a ConnectionInfo extra is present. A
            // missing integer extra reads as 0 through Bundle.getInt.
            if (connectionInfo != null) {
              onGetLocationsSettingsChanged(connectionInfo,
                      intentData.getInt(GXPXplorerEventExtraKey.GET_LOCATIONS_POLLING_FREQUENCY
                              .name()),
                      intentData.getInt(GXPXplorerEventExtraKey.GET_LOCATIONS_MAX_LOCATION_AGE
                              .name()));
            }
            break;
          case "SET_LOCATION_SETTINGS_CHANGED":
            if (connectionInfo != null) {
              onSetLocationSettingsChanged(connectionInfo,
                      intentData.getInt(GXPXplorerEventExtraKey.SET_LOCATION_MIN_TIME
                              .name()));
            }
            break;
          case "LOCATION_ACCURACY_SETTINGS_CHANGED":
            if (connectionInfo != null) {
              onSetLocationAccuracySettingsChanged(connectionInfo,
                      intentData.getInt(GXPXplorerEventExtraKey.LOCATION_ACCURACY_SETTING
                              .name()));
            }
            break;
          case "XPLORER_CONNECTED":
            onXplorerConnected();
            break;
          case "XPLORER_DISCONNECTED":
            onXplorerDisconnected();
            break;
          case "XPLORER_CONNECTION_EXCEPTION":
            // The exception is read from the "Exception" key that GXPXplorerBroadcastExceptionTask
            // writes.
            onXplorerConnectionException((Exception)intentData.getSerializable(
                    Exception.class.getSimpleName()));
            break;
          case "XPLORER_CONNECTION_INFO_CHANGED":
            if (connectionInfo != null) {
              onXplorerConnectionInfoChanged(connectionInfo);
            }
            break;
          case "UPLOAD_STARTED":
            // The UploadTask is looked up under the simple class name "UploadTask".
            onUploadStarted((UploadTask)intentData.getSerializable(
                    UploadTask.class.getSimpleName()));
            break;
          case "UPLOAD_COMPLETED":
            // A completed upload is always reported as a success with a null exception.
            // UPLOAD_FAILED reuses onUploadCompleted with success false and the broadcast
            // exception.
            onUploadCompleted((UploadTask)intentData.getSerializable(
                    UploadTask.class.getSimpleName()), true, null);
            break;
          case "UPLOAD_FAILED":
            onUploadCompleted((UploadTask)intentData.getSerializable(
                    UploadTask.class.getSimpleName()), false,
                    (Exception)intentData.getSerializable(
                            Exception.class.getSimpleName()));
            break;
          case "UPLOAD_QUEUED":
            onUploadQueued((UploadTask)intentData.getSerializable(
                    UploadTask.class.getSimpleName()));
            break;
          case "USER_INFO_RECEIVED":
            // User info and user images are read as Parcelables, while uploads and exceptions are
            // read as Serializables.
            onUserInfoReceived((UserInfo)intentData.getParcelable(
                    UserInfo.class.getSimpleName()), true, null);
            break;
          case "LOGIN_USER_INFO_RECEIVED":
            onLoginUserInfoReceived((UserInfo)intentData.getParcelable(
                    UserInfo.class.getSimpleName()), true, null);
            break;
          case "USER_INFO_RECEIVED_FAILED":
            // On failure, listeners receive a newly built empty UserInfo rather than null,
            // together with the exception.
            onUserInfoReceived(new UserInfo(), false,
                    (Exception)intentData.getSerializable(
                            Exception.class.getSimpleName()));
            break;
          case "USER_IMAGE_RECEIVED":
            onUserImageReceived((UserImage)intentData.getParcelable(
                    UserImage.class.getSimpleName()), true, null);
            break;
          case "USER_IMAGE_RECEIVED_FAILED":
            // On failure, listeners receive a newly built empty UserImage rather than null,
            // together with the exception.
            onUserImageReceived(new UserImage(), false,
                    (Exception)intentData.getSerializable(
                            Exception.class.getSimpleName()));
            break;
          case "INCIDENT_PARTICIPANTS_INFO_RECEIVED":
            // Participants are read from the intent's "participants" extra and are always reported
            // as successful with no exception.
            onIncidentParticipantsReceived(intent.getParcelableArrayListExtra("participants"), true, null);
        }
      }
    }
  }

  /**
   * No action in onReceive maps here. Incidents settings reach listeners only through
   * onGetLocationsSettingsChanged.
   */
  @Override
  public void onGetIncidentsSettingsChanged(ConnectionInfo mConnectionInfo, int i) {

  }

  /**
   * onSetLocationSettingsChanged - Implements the GXPXplorerSettingsEventListener
   * Rebroadcasts to all listeners changes in the GxpXplorerService "minTime" setting for the
   * original SET request
   * @param connectionInfo - the connection information of the GxpXplorer Server for which the
   *                       settings changed
   * @param minTime - the increment in time, in seconds, at which the GxpService will order the
   *                sending of new locations
   */
  @Override
  public void onSetLocationSettingsChanged(ConnectionInfo connectionInfo, int minTime) {
    for (GXPXplorerSettingsEventListener eventListener : mSettingsEventListeners) {
      eventListener.onSetLocationSettingsChanged(connectionInfo, minTime);
    }
  }

  /**
   * onSetLocationAccuracySettingsChanged - Implements the GXPXplorerSettingsEventListener
   * Rebroadcasts to all listeners changes in the GxpXplorerService "LocationAccuracy" setting for
   * the original SET request
   * @param connectionInfo - the connection information of the GxpXplorer Server for which the
   *                       settings changed
   * @param accuracy - the level of accuracy of the locations retrieved
   */
  @Override
  public void onSetLocationAccuracySettingsChanged(ConnectionInfo connectionInfo,
                                                   int accuracy) {
    for (GXPXplorerSettingsEventListener eventListener : mSettingsEventListeners) {
      eventListener.onSetLocationAccuracySettingsChanged(connectionInfo, accuracy);
    }
  }

  /**
   * onToggleGetLocationsService - Implements the GXPXplorerServiceEventListener
   * Rebroadcasts internally broadcast changes to the locations polling service
   * @param getLocationsTrackerServiceOn -
   *        true if the re-broadcast polling service's starting status is ON
   *        false if the re-broadcast polling service's starting status is OFF
   */
  @Override
  public void onToggleGetLocationsService(boolean getLocationsTrackerServiceOn) {
    // Listeners are called in registration order. A listener that throws stops the remaining
    // listeners from being called for this event.
    for (GXPXplorerServiceEventListener eventListener : mServiceEventListeners) {
      eventListener.onToggleGetLocationsService(getLocationsTrackerServiceOn);
    }
  }

  /**
   * onToggleSetLocationService - Implements the GXPXplorerServiceEventListener
   * Rebroadcasts internally broadcast changes to the location sending service
   * @param setLocationServiceOn -
   *        true if the re-broadcast sending service's starting status is ON
   *        false if the re-broadcast sending service's starting status is OFF
   */
  @Override
  public void onToggleSetLocationService(boolean setLocationServiceOn) {
    for (GXPXplorerServiceEventListener eventListener : mServiceEventListeners) {
      eventListener.onToggleSetLocationService(setLocationServiceOn);
    }
  }

  /**
   * onUploadCompleted - Implements the GXPXplorerUploadEventListener
   * Rebroadcasts to all listeners the changes in the new status of a specific Upload, be it
   * successful or not
   * @param uploadTask - the object containing the UPLOAD details with which this Upload was initially created
   * @param success - true if the Upload was successful, false if not
   * @param exception - the exception thrown by the Upload if not successful, null otherwise
   */
  @Override
  public void onUploadCompleted(UploadTask uploadTask, boolean success, Exception exception) {
    // The same callback serves both UPLOAD_COMPLETED and UPLOAD_FAILED, and success tells them
    // apart.
    for (GXPXplorerUploadEventListener eventListener : mUploadEventListeners) {
      eventListener.onUploadCompleted(uploadTask, success, exception);
    }
  }

  @Override
  public void onUploadQueued(UploadTask uploadTask) {
    for (GXPXplorerUploadEventListener eventListener : mUploadEventListeners) {
      eventListener.onUploadQueued(uploadTask);
    }
  }

  /**
   * onUploadStarted - Implements the GXPXplorerUploadEventListener
   * Rebroadcasts to all listeners the creation of a new Upload
   * @param uploadTask - the object containing the UPLOAD details with which this Upload was initially created
   */
  @Override
  public void onUploadStarted(UploadTask uploadTask) {
    for (GXPXplorerUploadEventListener eventListener : mUploadEventListeners) {
      eventListener.onUploadStarted(uploadTask);
    }
  }

  /**
   * onXplorerConnected - Implements the GXPXplorerConnectionEventListener
   * Rebroadcasts to all listeners the sending of new locations connection - the GxpXplorerService
   * is able to contact the GxpXplorer Server
   */
  @Override
  public void onXplorerConnected() {
    for (GXPXplorerConnectionEventListener eventListener : mConnectionEventListeners) {
      eventListener.onXplorerConnected();
    }
  }
  /**
   * onXplorerDisconnected - Implements the GXPXplorerConnectionEventListener
   * Rebroadcasts to all listeners the pooling connection broken - the GxpXplorerService is unable
   * to contact the GxpXplorer Server
   */
  @Override
  public void onXplorerDisconnected() {
    for (GXPXplorerConnectionEventListener eventListener : mConnectionEventListeners) {
      eventListener.onXplorerDisconnected();
    }
  }

  /**
   * onUserInfoReceived - Implements the GXPXplorerUserEventListener
   * Rebroadcasts to all listeners when information about a specific user has been obtained either
   * successfully - success with userInfo null or not, or unsuccessfully - failure with an exception
   * @param userInfo - the object containing information about a user retrieved from the server
   * @param success - true if the call to request information about a user was successful
   *                false if the call to request information about a user threw an exception
   * @param exception - the exception thrown by the call to request information about a user
   */
  @Override
  public void onUserInfoReceived(UserInfo userInfo, boolean success, Exception exception) {
    for (GXPXplorerUserEventListener eventListener : mUserEventListeners) {
      eventListener.onUserInfoReceived(userInfo, success, exception);
    }
  }

  /**
   * Login user info goes to the same user listeners as onUserInfoReceived. From onReceive it is
   * only ever reported as a success.
   */
  @Override
  public void onLoginUserInfoReceived(UserInfo loginUser, boolean success, Exception exception) {
    for (GXPXplorerUserEventListener eventListener : mUserEventListeners) {
      eventListener.onLoginUserInfoReceived(loginUser, success, exception);
    }
  }

  /**
   * onIncidentParticipantsReceived - Implements the GXPXplorerUserEventListener
   * Rebroadcasts to all listeners when information about the participant in a specific incident
   * has been obtained either successfully - success with userInfo null or not,
   * or unsuccessfully - failure with an exception
   * @param userInfoList - the list of the objects containing information about a participant in
   *                     a specific incident retrieved from the server
   * @param success - true if the call to request information about a user was successful
   *                false if the call to request information about a user threw an exception
   * @param exception - the exception thrown by the call to request information about a user
   */
  @Override
  public void onIncidentParticipantsReceived(List<UserInfo> userInfoList, boolean success, Exception exception) {
    // The list comes straight from the intent and is passed on without copying, so every listener
    // sees the same list instance.
    for (GXPXplorerUserEventListener eventListener : mUserEventListeners) {
      eventListener.onIncidentParticipantsReceived(userInfoList, success, exception);
    }
  }

  /**
   * onUserImageReceived - Implements the GXPXplorerUserImageEventListener
   * Rebroadcasts to all listeners when information about a specific user image has been obtained
   * either successfully - success with userImage null or not,
   * or unsuccessfully - failure with an exception
   * @param userImage - the object containing the user image retrieved from the server
   * @param success - true if the call to request information about a user was successful
   *                false if the call to request information about a user threw an exception
   * @param exception - the exception thrown by the call to request information about a user
   */
  @Override
  public void onUserImageReceived(UserImage userImage, boolean success, Exception exception) {
    for (GXPXplorerUserImageEventListener eventListener : mUserImageEventListeners) {
      eventListener.onUserImageReceived(userImage, success, exception);
    }
  }

  /**
   * onXplorerConnectionException - Implements the GXPXplorerConnectionEventListener
   * Rebroadcasts to all listeners the thrown exception
   * @param exception - the exception thrown by the GxpXplorer component
   */
  @Override
  public void onXplorerConnectionException(Exception exception) {
    for (GXPXplorerConnectionEventListener eventListener : mConnectionEventListeners) {
      eventListener.onXplorerConnectionException(exception);
    }
  }

  /**
   * onXplorerConnectionInfoChanged - Implements the GXPXplorerConnectionEventListener
   * Rebroadcasts to all listeners the change in connection information of the GxpXplorer instance
   * the mobile device is connected to
   * @param connectionInfo - the new connection information of the GxpXplorer Server
   */
  @Override
  public void onXplorerConnectionInfoChanged(ConnectionInfo connectionInfo) {
    for (GXPXplorerConnectionEventListener eventListener : mConnectionEventListeners) {
      eventListener.onXplorerConnectionInfoChanged(connectionInfo);
    }
  }

  /**
   * Null listeners and listeners already present by equals are ignored, so registering twice never
   * doubles the callbacks.
   */
  public static void register(GXPXplorerConnectionEventListener eventListener) {
    if (eventListener != null && !mConnectionEventListeners.contains(eventListener)) {
      mConnectionEventListeners.add(eventListener);
    }
  }

  /**
   * A client hears both the connection and the settings events.
   */
  public static void register(GXPXplorerClient client) {
    register((GXPXplorerConnectionEventListener) client);
    register((GXPXplorerSettingsEventListener) client);
  }

  public static void register(GXPXplorerServiceEventListener eventListener) {
    if (eventListener != null && !mServiceEventListeners.contains(eventListener)) {
      mServiceEventListeners.add(eventListener);
    }
  }

  public static void register(GXPXplorerSettingsEventListener eventListener) {
    if (eventListener != null && !mSettingsEventListeners.contains(eventListener)) {
      mSettingsEventListeners.add(eventListener);
    }
  }

  public static void register(GXPXplorerUploadEventListener eventListener) {
    if (eventListener != null && !mUploadEventListeners.contains(eventListener)) {
      mUploadEventListeners.add(eventListener);
    }
  }

  public static void register(GXPXplorerUserEventListener eventListener) {
    if (eventListener != null && !mUserEventListeners.contains(eventListener)) {
      mUserEventListeners.add(eventListener);
    }
  }

  public static void register(GXPXplorerUserImageEventListener eventListener) {
    if (eventListener != null && !mUserImageEventListeners.contains(eventListener)) {
      mUserImageEventListeners.add(eventListener);
    }
  }

  /**
   * Removes one listener matched by equals. An unknown or null listener is a no-op.
   */
  public static void unregister(GXPXplorerConnectionEventListener eventListener) {
    if (eventListener != null) {
      mConnectionEventListeners.remove(eventListener);
    }
  }

  public static void unregister(GXPXplorerClient client) {
    unregister((GXPXplorerConnectionEventListener) client);
    unregister((GXPXplorerSettingsEventListener) client);
  }

  public static void unregister(GXPXplorerSettingsEventListener eventListener) {
    if (eventListener != null) {
      mSettingsEventListeners.remove(eventListener);
    }
  }

  public static void unregister(GXPXplorerServiceEventListener eventListener) {
    if (eventListener != null) {
      mServiceEventListeners.remove(eventListener);
    }
  }

  public static void unregister(GXPXplorerUploadEventListener eventListener) {
    if (eventListener != null) {
      mUploadEventListeners.remove(eventListener);
    }
  }

  public static void unregister(GXPXplorerUserEventListener eventListener) {
    if (eventListener != null) {
      mUserEventListeners.remove(eventListener);
    }
  }

  public static void unregister(GXPXplorerUserImageEventListener eventListener) {
    if (eventListener != null) {
      mUserImageEventListeners.remove(eventListener);
    }
  }

  // Removes every registered listener of the same class as the given one
  public static void unregisterByType(GXPXplorerConnectionEventListener eventListener) {
    if (eventListener != null) {
      Class<?> eventListenerKlass = eventListener.getClass();
      List<GXPXplorerConnectionEventListener> elementsToRemove =
          new ArrayList<>();

      for (GXPXplorerConnectionEventListener element : mConnectionEventListeners) {
        // This is an exact class match, so instances of subclasses stay registered. The given
        // listener does not itself need to be registered.
        if (eventListenerKlass.equals(element.getClass())) {
          elementsToRemove.add(element);
        }
      }

      // Matches are collected first and removed with a single removeAll, so the backing array is
      // copied once rather than once per match.
      mConnectionEventListeners.removeAll(elementsToRemove);
    }
  }

  // Removes every registered listener of the same class as the given one
  public static void unregisterByType(GXPXplorerServiceEventListener eventListener) {
    if (eventListener != null) {
      Class<?> eventListenerKlass = eventListener.getClass();
      List<GXPXplorerServiceEventListener> elementsToRemove =
          new ArrayList<>();

      for (GXPXplorerServiceEventListener element : mServiceEventListeners) {
        if (eventListenerKlass.equals(element.getClass())) {
          elementsToRemove.add(element);
        }
      }

      mServiceEventListeners.removeAll(elementsToRemove);
    }
  }

  // Removes every registered listener of the same class as the given one
  public static void unregisterByType(GXPXplorerUploadEventListener eventListener) {
    if (eventListener != null) {
      Class<?> eventListenerKlass = eventListener.getClass();
      List<GXPXplorerUploadEventListener> elementsToRemove =
          new ArrayList<>();

      for (GXPXplorerUploadEventListener element : mUploadEventListeners) {
        if (eventListenerKlass.equals(element.getClass())) {
          elementsToRemove.add(element);
        }
      }

      mUploadEventListeners.removeAll(elementsToRemove);
    }
  }
}
