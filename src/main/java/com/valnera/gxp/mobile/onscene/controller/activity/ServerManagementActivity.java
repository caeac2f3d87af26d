/*
 * Hosts a server-management fragment and answers the GxpXplorerAccessor calls by driving a single
 * GXP Xplorer client. Each accessor method creates that client on first use with the application
 * context, sets the connection info on it and then starts a connect or API-info request, whose
 * result goes to the caller's listener. The activity can also start the change-password screen.
 * When that screen returns RESULT_OK, the activity sends a local LOGIN_SUCCESSFUL broadcast so
 * that receivers in this process can react to it.
 */
package com.valnera.gxp.mobile.onscene.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.coreui.controller.files.GxpXplorerAccessor;
import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiEventType;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.CoreUiGxpXplorerClient;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.client.GXPXplorerClient;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.router.ActivityRouter;
import com.valnera.gxp.mobile.onscene.view.fragment.GxpOnSceneAccountFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.ServerManagementFragment;

/**
 * ServerManagementActivity activity.
 *
 */
public class ServerManagementActivity extends AppCompatActivity implements GxpXplorerAccessor, GxpOnSceneAccountFragment.ChangePassword {
    private static final String LOG_TAG = ServerManagementActivity.class.getSimpleName();
    private static final int CHANGE_PASSWORD_REQUEST_CODE = 1007;
    /**
     * Whichever accessor method runs first creates this client, and later calls reuse it. Each
     * call overwrites the connection info set on it, so the client always holds the info of the
     * most recent request.
     */
    private GXPXplorerClient mGXPXplorerClient;
    /**
     * Assigned only when onCreate adds a new fragment. After the activity is recreated from saved
     * state, this field stays null even though the fragment manager restores the fragment.
     */
    ServerManagementFragment mFragment;

    @Override
    public void connectToXplorer(final ConnectionInfo connectionInfo, final GXPXplorerListener gxpXplorerListener) {
        // The application context outlives this activity, so the client built from it is not tied
        // to one activity instance.
        Context context = getApplicationContext();

        if (mGXPXplorerClient == null) {
            mGXPXplorerClient = CoreUiGxpXplorerClient.initGXPXplorerClient(context);
        }

        // Unlike the two-argument getGxpXplorerApiInfo, which uses its info as given, this method
        // first passes the caller's info through initConnectionInfo.
        ConnectionInfo connInfo = CoreUiGxpXplorerClient.initConnectionInfo(connectionInfo, context);
        mGXPXplorerClient.setConnectionInfo(connInfo);
        mGXPXplorerClient.connectToXplorer(gxpXplorerListener);
    }

    @Override
    public void getGxpXplorerApiInfo(final GXPXplorerListener gxpXplorerListener) {
        Context context = getApplicationContext();
        if (mGXPXplorerClient == null) {
            mGXPXplorerClient = CoreUiGxpXplorerClient.initGXPXplorerClient(context);
        }
        // Null is passed in place of caller-supplied info, so initConnectionInfo builds the info
        // from the context alone. The result goes to the two-argument overload, which checks the
        // client again and then requests the API info.
        ConnectionInfo connInfo = CoreUiGxpXplorerClient.initConnectionInfo(null, context);
        getGxpXplorerApiInfo(connInfo, gxpXplorerListener);
    }

    @Override
    public void getGxpXplorerApiInfo(final ConnectionInfo connectionInfo,
            final GXPXplorerListener gxpXplorerListener) {
        Context context = getApplicationContext();
        if (mGXPXplorerClient == null) {
            mGXPXplorerClient = CoreUiGxpXplorerClient.initGXPXplorerClient(context);
        }
        mGXPXplorerClient.setConnectionInfo(connectionInfo);
        mGXPXplorerClient.getApiInfo(gxpXplorerListener);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_management_activity);
        // The fragment is added only on first creation. On recreation the fragment manager
        // restores the earlier fragment, and adding another one would stack a second copy in the
        // container.
        if (savedInstanceState == null) {
            mFragment = new ServerManagementFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.id_gxp_xplorer_server_manager_activity, mFragment).commit();
        }
    }

    /**
     * Utility method to handle onClick event for main menu button.
     *
     * @param view is view.
     */
    public void onClickMainMenuButton(final View view) {
        ActivityRouter.onClickMainMenuButton(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the custom action bar is applied again each time the screen
        // returns to the foreground.
        CoreUiActivityHelper.addCustomActionMenu(this, R.layout.action_bar_server_management);
    }

    @Override
    public void startChangePasswordActivity() {
        Log.d(LOG_TAG, "startChangePasswordActivity start activity for result");
        Intent changePasswordIntent = new Intent(this, GxpOnSceneAccountChangePasswordActivity.class);
        // The "FROM" extra carries this class's simple name, "ServerManagementActivity", which
        // tells the password screen where it was started from.
        changePasswordIntent.putExtra("FROM", getClass().getSimpleName());
        changePasswordIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code 1007 is the value onActivityResult compares against to recognise this
        // screen's result.
        startActivityForResult(changePasswordIntent, CHANGE_PASSWORD_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(LOG_TAG, "onActivityResult");
        // Results with other request codes, and any result other than RESULT_OK (such as a
        // cancel), send no broadcast.
        if (requestCode == CHANGE_PASSWORD_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Intent broadcastIntent = new Intent();
                // The action string is the enum constant's name, "LOGIN_SUCCESSFUL". Only
                // receivers registered for that action with LocalBroadcastManager in this process
                // get it.
                broadcastIntent.setAction(CoreUiEventType.LOGIN_SUCCESSFUL.name());
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            }
        }
    }
}
