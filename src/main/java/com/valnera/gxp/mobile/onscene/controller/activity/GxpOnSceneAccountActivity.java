/*
 * Account screen that hosts GxpOnSceneAccountFragment and links it to the GXP Xplorer client and
 * the password screens. The connect and API-info methods share one lazily created client. Each
 * sets the client's connection info, then issues the request with the caller's listener, through
 * which results are delivered. Change password is started for a result, and a RESULT_OK coming
 * back is re-broadcast locally as a login-successful event. Forgot password is started with the
 * server URL and username as extras, and the client's broadcast receiver is unregistered on
 * destroy.
 */
package com.valnera.gxp.mobile.onscene.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.coreui.controller.files.GxpXplorerAccessor;
import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiEventType;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.CoreUiGxpXplorerClient;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.client.GXPXplorerClient;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerBroadcastReceiver;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.router.ActivityRouter;
import com.valnera.gxp.mobile.onscene.view.fragment.GxpOnSceneAccountFragment;

/**
 * The gxp xplorer account activity class.
 */
public class GxpOnSceneAccountActivity extends AppCompatActivity implements GxpXplorerAccessor, GxpOnSceneAccountFragment.ChangePassword,
        GxpOnSceneAccountFragment.ForgotPassword {

    private static final String LOG_TAG = "GxpOnSceneAccountActivity";
    /**
     * Created on first use by any of the three client methods and reused after that; still null in
     * onDestroy if none of them was called.
     */
    private GXPXplorerClient mGXPXplorerClient;

    /**
     * Handler for the main menu button click.
     *
     * @param view the view clicked
     */
    public void onClickMainMenuButton(final View view) {
        // The main menu button on this screen routes to server management.
        ActivityRouter.routeToServerManagement(this);
    }

    @Override
    public void connectToXplorer(final ConnectionInfo connectionInfo, final GXPXplorerListener gxpXplorerListener) {

        Context appContext = getApplicationContext();

        if (mGXPXplorerClient == null) {
            mGXPXplorerClient = CoreUiGxpXplorerClient.initGXPXplorerClient(appContext);
        }

        // The caller's info is passed through initConnectionInfo with the app context, and set on
        // the client before the connect call that follows.
        ConnectionInfo clientConnectionInfo = CoreUiGxpXplorerClient.initConnectionInfo(connectionInfo, appContext);

        mGXPXplorerClient.setConnectionInfo(clientConnectionInfo);
        mGXPXplorerClient.connectToXplorer(gxpXplorerListener);
    }

    /**
     * Method to request for GXP XPlorer API info.
     *
     * @param gxpXplorerListener GXP Xplorer listener.
     */
    @Override
    public void getGxpXplorerApiInfo(@NonNull final GXPXplorerListener gxpXplorerListener) {

        Context appContext = getApplicationContext();

        if (mGXPXplorerClient == null) {
            mGXPXplorerClient = CoreUiGxpXplorerClient.initGXPXplorerClient(appContext);
        }

        // Passes null in place of caller-supplied connection info to initConnectionInfo, then
        // delegates to the two-argument overload below.
        ConnectionInfo clientConnectionInfo = CoreUiGxpXplorerClient.initConnectionInfo(null, appContext);
        getGxpXplorerApiInfo(clientConnectionInfo, gxpXplorerListener);
    }

    @Override
    public void getGxpXplorerApiInfo(final ConnectionInfo connectionInfo, final GXPXplorerListener gxpXplorerListener) {

        Context appContext = getApplicationContext();

        if (mGXPXplorerClient == null) {
            mGXPXplorerClient = CoreUiGxpXplorerClient.initGXPXplorerClient(appContext);
        }

        // Unlike connectToXplorer, this overload sets the info exactly as given, without
        // initConnectionInfo.
        mGXPXplorerClient.setConnectionInfo(connectionInfo);
        mGXPXplorerClient.getApiInfo(gxpXplorerListener);
    }


    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gxp_onscene_account);

        // add fragment to container
        if (savedInstanceState == null) {
            // During initial setup, plug in the details fragment.
            final GxpOnSceneAccountFragment gxpXplorerAccountFragment = new GxpOnSceneAccountFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.gxp_xplorer_account_activity_layout, gxpXplorerAccountFragment)
                    .commit();
        }

        setFinishOnTouchOutside(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistration is tied to the end of this activity, which owns the client.
        GXPXplorerBroadcastReceiver.unregister(mGXPXplorerClient);
    }

    @Override
    public void onResume() {
        super.onResume();
        CoreUiActivityHelper.addCustomActionMenu(this, R.layout.action_bar_gxp_onscene_account);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onNewIntent(final Intent intent) {

        super.onNewIntent(intent);

        // Keeps getIntent returning the newest intent when this activity is reused instead of
        // recreated.
        setIntent(intent);
    }

    /**
     * Method to start change password activity.
     */
    @Override
    public void startChangePasswordActivity() {

        Log.d(LOG_TAG, "startChangePasswordActivity start activity for result");
        Intent intent = new Intent(this, GxpOnSceneAccountChangePasswordActivity.class);
        // GxpOnSceneAccountChangePasswordActivity reads this FROM extra to choose how its close
        // button behaves, and this simple class name is one of the names it checks.
        intent.putExtra("FROM", getClass().getSimpleName());
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing instance of the target
        // in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, GxpOnSceneAccountChangePasswordActivity.CHANGE_PASSWORD_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(LOG_TAG, "onActivityResult");
        // Only the change password result is acted on; a cancel or any other request code does
        // nothing beyond the log line.
        if (requestCode == GxpOnSceneAccountChangePasswordActivity.CHANGE_PASSWORD_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // broadcast login success
                Intent intent = new Intent();
                intent.setAction(CoreUiEventType.LOGIN_SUCCESSFUL.name());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }

    /**
     * Method to start forgot password activity.
     *
     * @param gxpXplorerUrl      xplorer URL.
     * @param gxpXplorerUsername xplorer username.
     */
    @Override
    public void startForgotPassword(final String gxpXplorerUrl, final String gxpXplorerUsername) {
        Log.d(LOG_TAG, "start startForgotPasswordActivity");
        Intent intent = new Intent(this, GxpOnSceneAccountForgotPasswordActivity.class);
        intent.putExtra(GxpOnSceneAccountForgotPasswordActivity.SERVER_URL, gxpXplorerUrl);
        // The keys are the forgot password activity's own constants, which it reads back in its
        // onCreate.
        intent.putExtra(GxpOnSceneAccountForgotPasswordActivity.USER_EMAIL_ADDRESS, gxpXplorerUsername);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
