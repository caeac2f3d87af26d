/*
 * Switches location reporting between foreground and background modes and keeps one status
 * notification in step with connection events. launchService is the entry point. Going to
 * background stops the fetch services and checks the EULA, device location, location permission
 * and the report-location preference in that order; it then sends ACTION_FOREGROUND, with a
 * notification text and tap intent, to SetLocationForegroundService. Coming to foreground sends
 * ACTION_BACKGROUND, clears the notification, reconnects and restarts the services. Connection
 * callbacks read mAppRunningInBackground, which launchService sets, and post only while it is
 * true. Every notification uses id 1, so each replaces the last.
 */
package com.valnera.gxp.mobile.onscene.controller.AppLifeCycle;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiBroadcastReceiver;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiConnectionEventListener;
import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.LockedAccountException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.PasswordResetRequiredException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerBroadcastReceiver;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.GXPXplorerClientService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.GetIncidentsService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.GetLocationsService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.GetMarkersService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.SetLocationForegroundService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.HTTPSHelper;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.activity.OnSceneDialogManager;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneConnectionHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneServiceHelper;
import com.valnera.gxp.mobile.onscene.controller.preferences.OnSceneUserPreferences;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.UsersMetadataPersister;

import java.net.SocketException;
import java.util.List;

/**
 * SetLocationServiceController handles stop and start of different location services
 */
public class SetLocationServiceController implements
        GXPXplorerConnectionEventListener, CoreUiConnectionEventListener {

    private static final String LOG_TAG = SetLocationServiceController.class.getSimpleName();
    private Context mApplicationContext = null;
    /**
     * Last mode passed to launchService. It starts false, so callbacks that arrive before the
     * first launchService call post nothing.
     */
    private boolean mAppRunningInBackground = false;
    private TokenManager mTokenManager = null;
    private static SetLocationServiceController mInstance;
    private String mApplicationName;
    /**
     * Read once in the constructor and reused by launchService and by the connectivity callback as
     * the sign-in prompt text.
     */
    private String mNotificationMessageLogin;
    /**
     * Shown both when the connectivity check throws SocketException and when the connectivity
     * callback reports the network lost.
     */
    private String mNotificationMessageNoNetworkConnectivity;

    /**
     * Registration happens here, before launchService has run, so connection callbacks can fire
     * while mAppRunningInBackground is still false and are then ignored.
     */
    public SetLocationServiceController(Context applicationContext) {
        mApplicationContext = applicationContext;
        GXPXplorerBroadcastReceiver.register(this);
        CoreUiBroadcastReceiver.register(this);
        mApplicationName = mApplicationContext.getString(R.string.app_name);
        mNotificationMessageLogin = mApplicationContext.getString(R.string.notification_msg_login);
        mNotificationMessageNoNetworkConnectivity = mApplicationContext.getString(R.string.notification_msg_check_network);
        mTokenManager = TokenManager.getInstance(mApplicationContext);
    }

    /**
     * Launchservice when user is on two states Background and Foreground
     *
     * @param appRunningInBackground true if app is running on background
     */
    public void launchService(boolean appRunningInBackground) {
        // The mode is stored before anything else, so callbacks fired by the steps below already
        // see the new value.
        mAppRunningInBackground = appRunningInBackground;
        Bundle extras = new Bundle();

        UsersMetadataPersister.getInstance(mApplicationContext);
        if (mAppRunningInBackground) {
            // The fetch services stop before any gate is checked, so they stay stopped even when a
            // gate below returns early.
            stopServices();

            OnSceneDialogManager.reset();

            CoreUiUserPreferences userPreferences = CoreUiUserPreferences.getInstance(mApplicationContext);

            // The gates run in a fixed order and the first failure ends the method without
            // starting the service. A missing or unaccepted EULA returns silently. Each of the
            // three later gates posts its own id 1 notification before returning, so only that
            // gate's message is visible.
            if (userPreferences == null || !userPreferences.isEulaAccepted()) {
                return;
            }

            // Check whether "Set device location" is enabled or not
            if(!isDeviceLocationSettingsEnabled()){
                return;
            }

            // Check whether GXP OnScene has required Permission
            if (!isLocationPermissionGranted()) {
                return;
            }

            // Check whether "Report my location" setting is enabled or not
            if (!isSetLocationServiceEnabled()) {
                return;
            }
            try {
                // The "contentText" extra is filled only when something is wrong. If the check
                // throws SocketException, the catch below supplies the no-network text. If the
                // helper reports not connected, the connection exception picks the text: locked
                // account, password reset, reconnecting when readyToConnect allows it, and
                // otherwise the sign-in prompt. When connected, no text is put.
                HTTPSHelper.validateInternetConnectivity(mApplicationContext);
                if (!OnSceneConnectionHelper.isConnected(mApplicationContext, DataSource.GXP_XPLORER)) {
                    //show notification
                    Exception connectionException = OnSceneConnectionHelper.getConnectionException(mApplicationContext, DataSource.GXP_XPLORER);
                    if (connectionException instanceof LockedAccountException) {
                        extras.putString("contentText", mApplicationContext.getString(R.string.notification_msg_account_locked));
                    } else if (connectionException instanceof PasswordResetRequiredException) {
                        extras.putString("contentText", mApplicationContext.getString(R.string.notification_msg_account_reset));
                    } else if (CoreUiActivityHelper.readyToConnect(mApplicationContext)) {
                        extras.putString("contentText", mApplicationContext.getString(R.string.gxp_xplorer_account_settings_status_reconnecting));
                    } else {
                        extras.putString("contentText", mNotificationMessageLogin);
                    }
                }
            } catch (IllegalStateException e) {
            } catch (SocketException socketException) {
                // A fresh bundle replaces whatever was put before the throw, so the service
                // receives only the no-network text.
                extras = new Bundle();
                extras.putString("contentText", mNotificationMessageNoNetworkConnectivity);
            }

            // The service is started whether or not a text was chosen, and also after an
            // IllegalStateException, which leaves the extras as they were. The PendingIntent extra
            // is added only when createPendingIntent finds a top activity to reopen.
            Intent service = new Intent();
            service.setAction("ACTION_FOREGROUND");
            service.setClass(mApplicationContext, SetLocationForegroundService.class);
            PendingIntent pendingIntent = createPendingIntent();
            if (pendingIntent != null) {
                extras.putParcelable("PendingIntent", pendingIntent);
            }
            service.putExtras(extras);
            mApplicationContext.startService(service);
        } else {
            Intent service = new Intent();
            service.setAction("ACTION_BACKGROUND");
            service.setClass(mApplicationContext, SetLocationForegroundService.class);
            mApplicationContext.startService(service);

            NotificationManager notificationManager = (NotificationManager) mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes whichever status notification a background path left, because every path in
            // this class posts with id 1.
            notificationManager.cancel(1);
            //generate new token
            generateNewLoginToken();
            // The services are initialised only after the disconnect and connect pair has been
            // requested.
            startServices();
        }
    }

    @Override
    public void onXplorerConnected() {
        // Posts only in background and only when the report-location preference is on; in
        // foreground, a connect event changes nothing visible.
        if (mAppRunningInBackground) {
            if (!OnSceneUserPreferences.getInstance(mApplicationContext).getRunSetLocationServiceWhenConnected()) {
                return;
            }
            String notificationMessage = mApplicationContext.getString(R.string.notification_msg_reporting_location);

            // When no top activity can be resolved, the same notification is built without a
            // content intent, so tapping it opens nothing.
            PendingIntent pendingIntent = createPendingIntent();
            if (pendingIntent != null) {
                Notification notification = new NotificationCompat.Builder(mApplicationContext, "Report Location")
                        .setContentTitle(mApplicationName)
                        .setContentText(notificationMessage)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setStyle(new NotificationCompat.BigTextStyle())
                        .build();
                setActionNotificationUpdate(notification);
            } else {
                Notification notification = new NotificationCompat.Builder(mApplicationContext, "Report Location")
                        .setContentTitle(mApplicationName)
                        .setContentText(notificationMessage)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setStyle(new NotificationCompat.BigTextStyle())
                        .build();
                setActionNotificationUpdate(notification);
            }
        }
    }


    @Override
    public void onXplorerConnectionInfoChanged(ConnectionInfo connectionInfo) {
        // Nothing to do in this application
    }

    @Override
    public void onXplorerConnectionException(Exception connectionException) {
        // Unlike onXplorerConnected, this does not check the report-location preference. Any
        // background connection failure replaces the notification. A locked account gets its own
        // text. Every other exception, a password reset included, is shown as "Can't report
        // location. " plus its message; for example, a message "timeout" gives "Can't report
        // location. timeout".
        if (mAppRunningInBackground) {

            String notificationMessage;
            if (connectionException instanceof LockedAccountException) {
                notificationMessage = mApplicationContext.getString(R.string.notification_msg_account_locked);
            } else {
                notificationMessage = "Can't report location. " + connectionException.getMessage();
            }
            PendingIntent pendingIntent = createPendingIntent();
            if (pendingIntent != null) {
                Notification notification = new NotificationCompat.Builder(mApplicationContext, "Report Location")
                        .setContentTitle(mApplicationName)
                        .setContentText(notificationMessage)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setStyle(new NotificationCompat.BigTextStyle())
                        .build();
                setActionNotificationUpdate(notification);
            } else {
                Notification notification = new NotificationCompat.Builder(mApplicationContext, "Report Location")
                        .setContentTitle(mApplicationName)
                        .setContentText(notificationMessage)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setStyle(new NotificationCompat.BigTextStyle())
                        .build();
                setActionNotificationUpdate(notification);
            }
        }
    }

    @Override
    public void onXplorerDisconnected() {
        // Nothing to do in this application
    }

    /**
     * Notify to user for status of service when user in background
     *
     * @param notification contains the notification message
     */
    public void setActionNotificationUpdate(Notification notification) {
        // Fixed id 1 means this replaces the current status notification instead of adding a
        // second one.
        NotificationManagerCompat notificationManagerCompat= NotificationManagerCompat.from(mApplicationContext);
        notificationManagerCompat.notify(1, notification);

    }

    /**
     * @param connected true if network is connected
     */
    @Override
    public void onInternetConnectivityChanged(boolean connected) {
        // The preference gate applies in both modes. When the preference is off, nothing is posted
        // even in background.
        if (!OnSceneUserPreferences.getInstance(mApplicationContext).getRunSetLocationServiceWhenConnected()) {
            return;
        }
        // Four outcomes in background. The network is back and the session is connected, giving
        // reporting-location. The network is back, with no session, but readyToConnect allows it,
        // giving reconnecting. The network is back and neither holds, giving the sign-in prompt.
        // The network is lost, giving the no-network text. In foreground, neither branch runs.
        if (connected && mAppRunningInBackground) {
            //check is connected or not
            String notificationMessage;
            PendingIntent pendingIntent = createPendingIntent();
            if (OnSceneConnectionHelper.isConnected(mApplicationContext, DataSource.GXP_XPLORER)) {
                notificationMessage = mApplicationContext.getString(R.string.notification_msg_reporting_location);
                if (pendingIntent != null) {
                    Notification notification = new NotificationCompat.Builder(mApplicationContext, "Report Location")
                            .setContentTitle(mApplicationName)
                            .setContentText(notificationMessage)
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setStyle(new NotificationCompat.BigTextStyle())
                            .build();
                    setActionNotificationUpdate(notification);
                } else {
                    Notification notification = new NotificationCompat.Builder(mApplicationContext, "Report Location")
                            .setContentTitle(mApplicationName)
                            .setContentText(notificationMessage)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setStyle(new NotificationCompat.BigTextStyle())
                            .build();
                    setActionNotificationUpdate(notification);
                }
            } else if (CoreUiActivityHelper.readyToConnect(mApplicationContext)) {
                notificationMessage = mApplicationContext.getString(R.string.notification_msg_reconnecting);
                if (pendingIntent != null) {
                    Notification notification = new NotificationCompat.Builder(mApplicationContext, "Report Location")
                            .setContentTitle(mApplicationName)
                            .setContentText(notificationMessage)
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setStyle(new NotificationCompat.BigTextStyle())
                            .build();
                    setActionNotificationUpdate(notification);
                } else {
                    Notification notification = new NotificationCompat.Builder(mApplicationContext, "Report Location")
                            .setContentTitle(mApplicationName)
                            .setContentText(notificationMessage)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setStyle(new NotificationCompat.BigTextStyle())
                            .build();
                    setActionNotificationUpdate(notification);
                }
            } else {
                if (pendingIntent != null) {
                    Notification notification = new NotificationCompat.Builder(mApplicationContext, "Report Location")
                            .setContentTitle(mApplicationName)
                            .setContentText(mNotificationMessageLogin)
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setStyle(new NotificationCompat.BigTextStyle())
                            .build();
                    setActionNotificationUpdate(notification);
                } else {
                    Notification notification = new NotificationCompat.Builder(mApplicationContext, "Report Location")
                            .setContentTitle(mApplicationName)
                            .setContentText(mNotificationMessageLogin)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setStyle(new NotificationCompat.BigTextStyle())
                            .build();
                    setActionNotificationUpdate(notification);
                }
            }
        } else if (!connected && mAppRunningInBackground) {
            PendingIntent pendingIntent = createPendingIntent();
            if (pendingIntent != null) {
                Notification notification = new NotificationCompat.Builder(mApplicationContext, "Report Location")
                        .setContentTitle(mApplicationName)
                        .setContentText(mNotificationMessageNoNetworkConnectivity)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setStyle(new NotificationCompat.BigTextStyle())
                        .build();
                setActionNotificationUpdate(notification);
            } else {
                Notification notification = new NotificationCompat.Builder(mApplicationContext, "Report Location")
                        .setContentTitle(mApplicationName)
                        .setContentText(mNotificationMessageNoNetworkConnectivity)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setStyle(new NotificationCompat.BigTextStyle())
                        .build();
                setActionNotificationUpdate(notification);
            }
        }
    }


    /**
     * Check required permission is granted or not
     *
     */
    private boolean isLocationPermissionGranted() {
        // Only ACCESS_FINE_LOCATION is checked, so a coarse-only grant counts as denied.
        int permissionLocation = ContextCompat.checkSelfPermission(mApplicationContext, android.Manifest.permission.ACCESS_FINE_LOCATION);
        //if permission is not granted
        if (permissionLocation != PackageManager.PERMISSION_GRANTED) {

            // The tap target is this package's system app-details page, where the permission can
            // be granted; the two flags start it in a new, cleared task, as needed when starting
            // from outside an activity.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Uri uri = Uri.fromParts("package", mApplicationContext.getPackageName(), null);
            intent.setData(uri);
            // Request code 0 and flags 0, as in the device-location gate, so the two gates share
            // one PendingIntent slot for activity intents.
            PendingIntent pendingIntent = PendingIntent.getActivity(mApplicationContext, 0, intent, 0);

            String notificationMessage = mApplicationContext.getString(R.string.notification_msg_enable_permission);
            if (pendingIntent != null) {
                Notification notification = new NotificationCompat.Builder(mApplicationContext, "Report Location")
                        .setContentTitle(mApplicationName)
                        .setContentText(notificationMessage)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setStyle(new NotificationCompat.BigTextStyle())
                        .build();
                // Unlike the other two gate notifications, this one is not auto-cancelled on tap,
                // so it stays until replaced or cleared.
                setActionNotificationUpdate(notification);
            } else {
                Notification notification = new NotificationCompat.Builder(mApplicationContext, "Report Location")
                        .setContentTitle(mApplicationName)
                        .setContentText(notificationMessage)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setStyle(new NotificationCompat.BigTextStyle())
                        .build();
                setActionNotificationUpdate(notification);
            }
            return false;
        }
        return true;
    }

    /**
     * Check report my location is enable or not
     *
     */
    private boolean isSetLocationServiceEnabled() {
        // The same preference also gates the connectivity and connected callbacks, so turning it
        // off silences those too.
        boolean runSetLocationServiceWhenUserConnected = OnSceneUserPreferences.getInstance(mApplicationContext).getRunSetLocationServiceWhenConnected();
        if (!runSetLocationServiceWhenUserConnected) {
            String notificationMessage = mApplicationContext.getString(R.string.notification_msg_enable_setting);
            // Tapping reopens the app's current top activity, where the setting can be switched
            // on, and setAutoCancel removes the notification on tap.
            PendingIntent pendingIntent = createPendingIntent();
            if (pendingIntent != null) {
                Notification notification = new NotificationCompat.Builder(mApplicationContext, "Report Location")
                        .setContentTitle(mApplicationName)
                        .setContentText(notificationMessage)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setStyle(new NotificationCompat.BigTextStyle())
                        .build();
                // Posted through NotificationManager instead of setActionNotificationUpdate, but
                // with the same id 1, so it still replaces any earlier status notification.
                NotificationManager myNotificationManager = (NotificationManager) mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // finally build notification
                myNotificationManager.notify(1, notification);
            } else {
                Notification notification = new NotificationCompat.Builder(mApplicationContext, "Report Location")
                        .setContentTitle(mApplicationName)
                        .setContentText(notificationMessage)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setStyle(new NotificationCompat.BigTextStyle())
                        .build();
                NotificationManager myNotificationManager = (NotificationManager) mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // finally build notification
                myNotificationManager.notify(1, notification);
            }
            return false;
        }
        return true;
    }


    /**
     * Check whether "Set device location" is enabled or not
     *
     */
    private boolean isDeviceLocationSettingsEnabled() {
        // Only the GPS provider counts; a device with only network location enabled fails this
        // gate.
        LocationManager locationManager = (LocationManager)mApplicationContext.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSProviderEnabled = false;
        try {
            // Any exception here, including a null LocationManager, leaves the flag false and is
            // treated as location being off.
            isGPSProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        if (!isGPSProviderEnabled) {
            String notificationMessage = mApplicationContext.getString(R.string.notification_msg_enable_device_location);
            // The tap target is the system location settings screen, started in a new, cleared
            // task.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(mApplicationContext, 0, intent, 0);
            if (pendingIntent != null) {
                Notification notification = new NotificationCompat.Builder(mApplicationContext, "Report Location")
                        .setContentTitle(mApplicationName)
                        .setContentText(notificationMessage)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setStyle(new NotificationCompat.BigTextStyle())
                        .build();
                NotificationManager myNotificationManager = (NotificationManager) mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
                myNotificationManager.notify(1, notification);
            } else {
                Notification notification = new NotificationCompat.Builder(mApplicationContext, "Report Location")
                        .setContentTitle(mApplicationName)
                        .setContentText(notificationMessage)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setStyle(new NotificationCompat.BigTextStyle())
                        .build();
                NotificationManager myNotificationManager = (NotificationManager) mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
                myNotificationManager.notify(1, notification);
            }
            return false;
        }
        return true;
    }


    /**
     * Stop all the services running in application
     */
    private void stopServices() {
        // Each getInstance may return null when that service was never started, and those are
        // skipped. Only the three fetch services are stopped here; SetLocationForegroundService is
        // instead driven by the ACTION_FOREGROUND intent in launchService.
        GXPXplorerClientService getLocationsService = GetLocationsService.getInstance();
        if (getLocationsService != null) {
            getLocationsService.stopService();
        }
        GXPXplorerClientService getIncidentsService = GetIncidentsService.getInstance();
        if (getIncidentsService != null) {
            getIncidentsService.stopService();
        }
        GXPXplorerClientService getMarkersService = GetMarkersService.getInstance();
        if (getMarkersService != null) {
            getMarkersService.stopService();
        }
    }

    /**
     * Start all the services require in application
     */
    private void startServices() {
        // Initialises four services, including set-location, while stopServices stops only the
        // three fetch services.
        OnSceneServiceHelper.initGetLocationsService(mApplicationContext);
        OnSceneServiceHelper.initSetLocationService(mApplicationContext);
        OnSceneServiceHelper.initGetIncidentsService(mApplicationContext);
        OnSceneServiceHelper.initGetMarkersService(mApplicationContext);
    }

    /**
     * Generate new token for login
     */
    private void generateNewLoginToken() {
        // Disconnecting first forces the connect call to open a new session and so obtain a new
        // token, rather than keep an existing one.
        OnSceneConnectionHelper.disconnect(mApplicationContext, DataSource.GXP_XPLORER);
        OnSceneConnectionHelper.connect(mApplicationContext, DataSource.GXP_XPLORER);
    }

    /**
     * Creating notification pending intent
     *
     * @return pending intent
     */
    private PendingIntent createPendingIntent() {
        // Finds the activity to reopen on tap. getAppTasks needs API 21 and TaskInfo.topActivity
        // needs API 23, so on older devices the result is always null. Otherwise the first app
        // task's top activity class is loaded by name. For example, a top activity named
        // com.example.MapActivity gives an intent for that class with
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT. No task, no top activity or ClassNotFoundException gives
        // null, and callers then build the notification without a content intent.
        PendingIntent pendingIntent = null;
        final ActivityManager activityManager = (ActivityManager) mApplicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.AppTask> appTasks = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                appTasks = activityManager.getAppTasks();
            }
            Class activityClass = null;
            //Check appTasks is not null and it has minimum of one entry
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && appTasks != null && !appTasks.isEmpty()) {
                // Open the activity currently on top of the app task
                final ComponentName componentName = appTasks.get(0).getTaskInfo().topActivity;
                if (componentName != null) {
                    try {
                        activityClass = Class.forName(componentName.getClassName());
                    } catch (ClassNotFoundException error) {
                        activityClass = null;
                    }
                }
            }
            if (activityClass != null) {
                final Intent notificationIntent = new Intent(mApplicationContext, activityClass);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                // Request code 0 with flags 0 means a matching PendingIntent already held by the
                // system is returned as it is, instead of a new one.
                pendingIntent = PendingIntent.getActivity(mApplicationContext, 0,
                        notificationIntent, 0);
            }
        }
        return pendingIntent;
    }

}
