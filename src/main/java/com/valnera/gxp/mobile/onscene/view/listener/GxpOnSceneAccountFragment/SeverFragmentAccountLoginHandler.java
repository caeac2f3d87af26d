/*
 * A login handler for one entry in the server list that reports its state in a single
 * connection-status TextView. The three status texts are read once from resources when the handler
 * is built. Every status callback, whether it carries an error id or a message, is reduced to one
 * of those texts from its two flags alone. Connection details come from the stored ServerInfo. An
 * exception the parent does not handle opens the account settings for this server.
 */
package com.valnera.gxp.mobile.onscene.view.listener.GxpOnSceneAccountFragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import com.valnera.gxp.mobile.coreui.model.serverinfo.ServerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.router.ActivityRouter;
import com.valnera.gxp.mobile.onscene.view.fragment.ServerManagementFragment;

public class SeverFragmentAccountLoginHandler extends GxpXplorerLoginHandler {
    /**
     * These stay empty strings when the constructor receives a null activity, and are then what
     * the status view shows.
     */
    String mConnectedStr = "";
    String mConnectingStr = "";
    String mNotConnectedStr = "";
    private TextView mConnectionStatusTextView;

    public SeverFragmentAccountLoginHandler(ServerInfo serverInfo, TextView connectionStatusTextView, Activity activityContext ) {
        super(serverInfo, activityContext);
        mConnectionStatusTextView = connectionStatusTextView;
        if( activityContext !=null ) {
            Resources resources = activityContext.getResources();
            mConnectedStr = resources.getString(R.string.account_connected);
            mConnectingStr = resources.getString(R.string.account_connecting);
            mNotConnectedStr = resources.getString(R.string.account_not_connected);
        }
    }

    /**
     * isConnecting matters only when isConnected is true. The pair (true, true) shows the
     * connecting text, (true, false) the connected text, and (false, either) the not-connected
     * text. mConnectionStatusTextView must be non-null.
     */
    private void showStatusMessage(boolean isConnected, boolean isConnecting) {
        if( isConnected ) {
            if( isConnecting ) {
                mConnectionStatusTextView.setText(mConnectingStr);
            } else {
                mConnectionStatusTextView.setText(mConnectedStr);
            }
        } else {
            mConnectionStatusTextView.setText(mNotConnectedStr);
        }
    }

    @Override
    protected void collectServerInfo(ConnectionInfo connectionInfo) {
        // Do nothing
    }

    @Override
    protected ConnectionInfo collectConnectionInfo() throws IllegalStateException {
        // Builds a fresh object on each call from mApiVersion and the record's encrypted password,
        // user name and URL, the same way the main menu handler does.
        mConnectionInfo = new ConnectionInfo();
        mConnectionInfo.setXplorerApiVersion(mApiVersion);
        mConnectionInfo.setXplorerCipherPassWord(mServerInfo.getEncryptedPassword());
        mConnectionInfo.setXplorerUserName(mServerInfo.getUserName());
        mConnectionInfo.setXplorerUrl(mServerInfo.getServerURL());

        return mConnectionInfo;
    }

    @Override
    protected void showStatusMessage(int errorMessageId, boolean isConnected, boolean isConnecting) {
        // The message id is ignored; only the two flags decide the text.
        showStatusMessage(isConnected, isConnecting);
    }

    @Override
    protected void showStatusMessage(String errorMessage, boolean isConnected, boolean isConnecting) {
        // The error text is ignored as well, so a failure shows only the not-connected text when
        // isConnected is false.
        showStatusMessage(isConnected, isConnecting);
    }

    @Override
    public void onExceptionFromGXPXplorer(Exception exception) {
        // Delegates to onException and discards whether the parent handled it.
        onException(exception);
    }

    /**
     * Routes to the account settings when the parent did not handle the exception.
     *
     * @param exception
     */
    public boolean onException(Exception exception) {
        // Routes to account settings in the same way as the main menu handler, but refreshes no
        // menu item.
        boolean errorHandledByParent = super.onException(exception);
        if (!errorHandledByParent) {
            Bundle bundle = new Bundle();
            bundle.putString("FROM", ServerManagementFragment.class.getSimpleName());
            bundle.putString("serverUniqueID", mServerInfo.getUniqueId());
            bundle.putBoolean("addNewServer", false);
            bundle.putString("loginException", exception.getMessage());
            ActivityRouter.routeToAccountSettings(mActivityContext, bundle);
        }

        return errorHandledByParent;
    }

}
