/*
 * Sends a password-reset request for one email address to one server and reports the result back
 * to the forgot-password screen. The constructor stores the server URL, email, callback and
 * context. requestResetPasswordLink then configures the client's ConnectionInfo and starts a reset
 * task with this object registered as its listener. The task's success and failure callbacks are
 * forwarded to the stored ResetPassword callback, so that callback object has to stay usable until
 * the request completes.
 */
package com.valnera.gxp.mobile.onscene.view.listener;

import android.content.Context;

import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.CoreUiGxpXplorerClient;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerResetPasswordListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskUserResetPassword;
import com.valnera.gxp.mobile.onscene.view.fragment.GxpOnSceneAccountForgotPasswordFragment;

public class ForgotPasswordHandler implements GXPXplorerResetPasswordListener {

    String mServerUrl;
    String mUserEmailAddress;
    GxpOnSceneAccountForgotPasswordFragment.ResetPassword mCallingActivity;
    Context mApplicationContext;

    public ForgotPasswordHandler(String serverUrl, String userEmailAddress, GxpOnSceneAccountForgotPasswordFragment.ResetPassword callingActivity, Context applicationContext) {
        mServerUrl = serverUrl;
        mUserEmailAddress = userEmailAddress;
        mCallingActivity = callingActivity;
        mApplicationContext = applicationContext;
    }

    public void requestResetPasswordLink() {
        CoreUiGxpXplorerClient coreUiGxpXplorerClient = (CoreUiGxpXplorerClient) CoreUiGxpXplorerClient.getInstance(mApplicationContext);
        // If the client instance is null the method returns silently: no task runs and neither
        // callback ever fires, so the caller gets no answer at all.
        if (coreUiGxpXplorerClient != null) {
            ConnectionInfo connectionInfo = coreUiGxpXplorerClient.getConnectionInfo();

            // The URL and both credential fields are written onto the ConnectionInfo returned by
            // the client before it goes to the task; the credential fields get a fixed string
            // rather than anything the user typed.
            connectionInfo.setXplorerUrl(mServerUrl);
            connectionInfo.setXplorerCipherPassWord("place_holder_value");
            connectionInfo.setXplorerUserName("place_holder_value");

            GXPXplorerTaskUserResetPassword gxpXplorerTaskUserResetPassword = new GXPXplorerTaskUserResetPassword(mUserEmailAddress);
            gxpXplorerTaskUserResetPassword.setConnectionInfo(connectionInfo);
            // The listener is registered before execute so the task's completion callbacks reach
            // this handler.
            gxpXplorerTaskUserResetPassword.addListener(this);
            gxpXplorerTaskUserResetPassword.setApplicationContext(mApplicationContext);
            gxpXplorerTaskUserResetPassword.execute();
        }
    }

    @Override
    public void onPasswordReset() {
        // The server URL and email are passed back so the caller knows which server and account
        // the reset was for.
        mCallingActivity.onPasswordReset(mServerUrl, mUserEmailAddress);
    }

    @Override
    public void onPasswordResetException(Exception e) {
        // Only the exception's message is passed on; getMessage can return null, in which case the
        // callback receives null.
        mCallingActivity.onPasswordResetError(e.getMessage());
    }
}
