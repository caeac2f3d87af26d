package com.valnera.gxp.mobile.coreui.controller.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.coreui.R;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiEventType;
import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.CoreUiGxpXplorerClient;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.RemoteFileDAO;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.LockedAccountException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.PasswordResetRequiredException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.HTTPSHelper;

import java.net.SocketException;

/**
 * Activity helpers shared by the apps: custom action bars, the connection banner, the connection
 * state and the About screen actions.
 */
public class CoreUiActivityHelper {

    private static final String LOG_TAG = CoreUiActivityHelper.class.getSimpleName();

    /**
     * The company's website, opened from the About screen.
     */
    private static final String COMPANY_WEBSITE_URL = "http://www.company.example";

    /**
     * The support address the About screen's email composer writes to.
     */
    private static final String SUPPORT_EMAIL_ADDRESS = "support@company.example";

    /**
     * Load an XML layout document and assign it as the custom view of the activity's action bar.
     * Only the custom view is displayed, so the default title and home are hidden.
     *
     * @param activity the activity whose action bar gets the view
     * @param layoutId the layout resource (i.e. R.layout.id etc)
     * @return the inflated view, also when the activity has no action bar
     */
    public static View addCustomActionMenu(Activity activity, int layoutId) {
        // Inflating with a null root drops the root's layout params.
        View view = activity.getLayoutInflater().inflate(layoutId, null);

        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setCustomView(view);
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            }
        } else {
            android.app.ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setCustomView(view);
                actionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
            }
        }
        return view;
    }

    /**
     * Show or hide the activity's action bar. An activity without an action bar is left alone.
     *
     * @param activity the activity
     * @param visible  true to show the action bar, false to hide it
     */
    public static void setActionBarVisibility(Activity activity, boolean visible) {
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                if (visible) {
                    actionBar.show();
                } else {
                    actionBar.hide();
                }
            }
        } else {
            android.app.ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                if (visible) {
                    actionBar.show();
                } else {
                    actionBar.hide();
                }
            }
        }
    }

    /**
     * Show the state of the GXP Xplorer connection in a banner: hidden while connected, otherwise
     * the reason (offline, locked account, reset required, reconnecting, not logged in).
     *
     * @param connectionBanner the banner view
     * @param activity         the activity showing the banner; nothing is done without one
     */
    public static void setConnectionBanner(TextView connectionBanner, Activity activity) {
        if (connectionBanner == null || activity == null) {
            return;
        }

        Context context = activity.getApplicationContext();
        try {
            HTTPSHelper.validateInternetConnectivity(context);

            RemoteFileDAO client = CoreUiGxpXplorerClient.getInstance(context);
            if (client.isConnected(DataSource.GXP_XPLORER)) {
                connectionBanner.setVisibility(View.GONE);
            } else {
                Exception connectionException = client.getConnectionException(DataSource.GXP_XPLORER);
                if (connectionException instanceof LockedAccountException) {
                    connectionBanner.setText(R.string.banner_account_locked);
                } else if (connectionException instanceof PasswordResetRequiredException) {
                    connectionBanner.setText(R.string.banner_account_reset);
                } else if (readyToConnect(context)) {
                    connectionBanner.setText(R.string.banner_connecting);
                } else {
                    connectionBanner.setText(R.string.banner_login);
                }
                connectionBanner.setVisibility(View.VISIBLE);
            }
        } catch (SocketException socketException) {
            connectionBanner.setText(R.string.banner_offline);
            connectionBanner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Check whether the stored user preferences hold what a GXP Xplorer connection needs.
     *
     * @param context the context
     * @return true if a connection to GXP Xplorer can be attempted
     */
    public static boolean readyToConnect(Context context) {
        return CoreUiUserPreferences.readyToConnect(CoreUiUserPreferences.getInstance(context), DataSource.GXP_XPLORER);
    }

    /**
     * Check whether the device is online and connected to GXP Xplorer.
     *
     * @param context the context
     * @return true if connected, false when offline or not connected
     */
    public static boolean isConnected(Context context) {
        boolean connected = false;
        try {
            HTTPSHelper.validateInternetConnectivity(context);
            connected = CoreUiGxpXplorerClient.getInstance(context).isConnected(DataSource.GXP_XPLORER);
        } catch (SocketException socketException) {
            // No internet connectivity: report as not connected
        }
        return connected;
    }

    /**
     * Show the company's website in a web browser.
     *
     * @param activity the calling activity
     */
    public static void showCompanyWebsite(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(COMPANY_WEBSITE_URL));
        startActivity(activity, intent);
    }

    /**
     * Show an email composer addressed to support.
     *
     * @param activity the calling activity
     */
    public static void showEmailComposer(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL_ADDRESS));
        startActivity(activity, intent);
    }

    /**
     * Ask for the EULA to be shown read only. The app's receiver of VIEW_READONLY_EULA opens it.
     *
     * @param activity the calling activity
     */
    public static void showLicense(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(CoreUiEventType.VIEW_READONLY_EULA.name());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Start an activity for the intent; a device without an app for it only logs.
     */
    private static void startActivity(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(LOG_TAG, e.toString());
        }
    }
}
