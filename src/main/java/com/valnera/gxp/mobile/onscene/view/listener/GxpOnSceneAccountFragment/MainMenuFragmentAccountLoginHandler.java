/*
 * A login handler for the main menu that works from the stored ServerInfo alone. It builds the
 * connection details from that record, shows no status message and does not collect server info
 * back from the connection. When the parent does not handle an exception, it opens the account
 * settings for this server with the error message. In every exception case it then asks a
 * MainMenuActivity host to refresh its account settings item.
 */
package com.valnera.gxp.mobile.onscene.view.listener.GxpOnSceneAccountFragment;

import android.app.Activity;
import android.os.Bundle;

import com.valnera.gxp.mobile.coreui.model.serverinfo.ServerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.onscene.controller.activity.MainMenuActivity;
import com.valnera.gxp.mobile.onscene.controller.router.ActivityRouter;
import com.valnera.gxp.mobile.onscene.view.fragment.ServerManagementFragment;

/**
 * @see com.valnera.gxp.mobile.onscene.controller.activity.MainMenuActivity
 */
public class MainMenuFragmentAccountLoginHandler extends GxpXplorerLoginHandler {

    public MainMenuFragmentAccountLoginHandler(ServerInfo serverInfo, Activity context) {
        super(serverInfo, context);
    }

    /**
     * Both status overloads are empty, so status updates from the parent produce nothing visible
     * here.
     */
    protected void showStatusMessage(int errorMessageId, boolean isConnected, boolean isConnecting) {
    }

    @Override
    protected void showStatusMessage(String errorMessage, boolean isConnected, boolean isConnecting) {
    }


    /**
     * A new ConnectionInfo replaces mConnectionInfo on each call. It is filled from mApiVersion
     * and from the record's encrypted password, user name and URL, not from any view.
     */
    protected ConnectionInfo collectConnectionInfo() throws IllegalStateException {
        mConnectionInfo = new ConnectionInfo();
        mConnectionInfo.setXplorerApiVersion(mApiVersion);
        mConnectionInfo.setXplorerCipherPassWord(mServerInfo.getEncryptedPassword());
        mConnectionInfo.setXplorerUserName(mServerInfo.getUserName());
        mConnectionInfo.setXplorerUrl(mServerInfo.getServerURL());

        return mConnectionInfo;
    }

    @Override
    public void onExceptionFromGXPXplorer(Exception exception) {
        // Delegates to onException and discards whether the parent handled it.
        onException(exception);
    }

    @Override
    protected void collectServerInfo(ConnectionInfo connectionInfo) {
        // Do nothing
    }

    /**
     * Routes to the account settings when the parent did not handle the exception.
     *
     * @param exception
     */
    public boolean onException(Exception exception) {
        // The bundle tells account settings which server to open, that it is not a new server, and
        // what the exception message was; getMessage may return null.
        boolean errorHandledByParent = super.onException(exception);
        if (!errorHandledByParent) {
            Bundle bundle = new Bundle();
            bundle.putString("FROM", ServerManagementFragment.class.getSimpleName());
            bundle.putString("serverUniqueID", mServerInfo.getUniqueId());
            bundle.putBoolean("addNewServer", false);
            bundle.putString("loginException", exception.getMessage());
            ActivityRouter.routeToAccountSettings(mActivityContext, bundle);
        }
        // Runs whether or not the parent handled the exception.
        if(mActivityContext instanceof  MainMenuActivity){
            ((MainMenuActivity) mActivityContext).udateMainMenuAccountSettingsItem();
        }
        return errorHandledByParent;
    }


}
