package com.valnera.gxp.mobile.onscene.view.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.CoreUiGxpXplorerClient;
import com.valnera.gxp.mobile.coreui.model.serverinfo.ServerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXPlorerChangePasswordListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXPlorerTaskUserChangePassword;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.DataSecurityHelper;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.ServerInfoAccessor;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

/**
 * Fragment to change the user's password: either the current password of the stored account
 * (when the server requires a reset) or, with a reset token from the reset password email, the
 * password of the account the token belongs to.
 */
public class GxpOnSceneAccountChangePasswordFragment extends Fragment implements GXPXPlorerChangePasswordListener {

    private static final String LOG_TAG = "GxpOnSceneAccountChangePasswordFragment";

    /**
     * The task needs a user name and a password to run; with a reset token the server ignores them.
     */
    private static final String PLACE_HOLDER_VALUE = "place_holder_value";

    private static final String STATE_SERVER_URL = "state_server_url";
    private static final String STATE_PASSWORD_RESET_TOKEN = "state_password_reset_token";

    private String mServerUrl = null;

    /**
     * Null when changing the stored account's password.
     */
    private String mPasswordResetToken = null;

    private TextInputLayout mCurrentPasswordTextBox;
    private TextInputLayout mNewPasswordTextBox;
    private TextInputLayout mConfirmPasswordTextBox;
    private TextView mStatusMessageView;
    private ProgressBar mBar;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mServerUrl = savedInstanceState.getString(STATE_SERVER_URL);
            mPasswordResetToken = savedInstanceState.getString(STATE_PASSWORD_RESET_TOKEN);
        }
        View rootView = inflater.inflate(R.layout.fragment_gxp_onscene_account_change_password, container, false);

        mCurrentPasswordTextBox = (TextInputLayout) rootView.findViewById(R.id.currentPasswordTextBox);
        mNewPasswordTextBox = (TextInputLayout) rootView.findViewById(R.id.newPasswordTextBox);
        mConfirmPasswordTextBox = (TextInputLayout) rootView.findViewById(R.id.confirmPasswordTextBox);
        mStatusMessageView = (TextView) rootView.findViewById(R.id.status_message);
        mBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_change_password);

        // The reset token stands in for the current password.
        if (mPasswordResetToken != null) {
            mCurrentPasswordTextBox.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_SERVER_URL, mServerUrl);
        outState.putString(STATE_PASSWORD_RESET_TOKEN, mPasswordResetToken);
    }

    /**
     * Sets the server and the reset token from the reset password link. Takes effect only if
     * called before the view is created.
     *
     * @param serverUrl          the GXP Xplorer server URL
     * @param passwordResetToken the reset token
     */
    public void initForPasswordReset(final String serverUrl, final String passwordResetToken) {
        mServerUrl = serverUrl;
        mPasswordResetToken = passwordResetToken;
    }

    /**
     * Checks the typed passwords and sends the change password request.
     *
     * @param view the clicked view
     */
    public void changePassword(final View view) {
        final Context appContext = getActivity().getApplicationContext();
        final DataSecurityHelper dataSecurityHelper = DataSecurityHelper.getInstance(appContext);

        final String currentPassword = mCurrentPasswordTextBox.getEditText().getText().toString();
        final String newPassword = mNewPasswordTextBox.getEditText().getText().toString();
        final String confirmPassword = mConfirmPasswordTextBox.getEditText().getText().toString();

        if (mPasswordResetToken == null && currentPassword.isEmpty()) {
            showStatusMessage(getString(R.string.change_password_missing_current_password), false);
        } else if (newPassword.isEmpty()) {
            showStatusMessage(getString(R.string.change_password_missing_new_password), false);
        } else if (!newPassword.equals(confirmPassword)) {
            showStatusMessage(getString(R.string.change_password_mismatch), false);
        } else {
            // The stored account's connection info, or the reset link's server
            final ConnectionInfo connectionInfo = CoreUiGxpXplorerClient.initConnectionInfo(null, appContext);
            String currentCipherPassword = null;
            if (mPasswordResetToken != null) {
                connectionInfo.setXplorerUrl(mServerUrl);
                connectionInfo.setXplorerUserName(PLACE_HOLDER_VALUE);
                connectionInfo.setXplorerCipherPassWord(PLACE_HOLDER_VALUE);
            } else {
                currentCipherPassword = dataSecurityHelper.encrypt(currentPassword);
            }

            GXPXPlorerTaskUserChangePassword changePasswordTask = new GXPXPlorerTaskUserChangePassword(
                    currentCipherPassword, dataSecurityHelper.encrypt(newPassword), mPasswordResetToken);
            changePasswordTask.setConnectionInfo(connectionInfo);
            changePasswordTask.addListener(this);
            changePasswordTask.setApplicationContext(appContext);

            mStatusMessageView.setVisibility(View.GONE);
            mBar.setVisibility(View.VISIBLE);
            changePasswordTask.execute();
        }
    }

    /**
     * Stores the new password of the stored account and reconnects with it, then reports
     * RESULT_OK. After a reset by link the user logs in with the new password.
     */
    @Override
    public void onPasswordChanged(final String newCipherPassword) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        mBar.setVisibility(View.GONE);

        activity.setResult(Activity.RESULT_OK);
        if (mPasswordResetToken == null) {
            final Context appContext = activity.getApplicationContext();
            final CoreUiUserPreferences coreUiUserPreferences = CoreUiUserPreferences.getInstance(appContext);
            coreUiUserPreferences.setGxpXplorerCipherPassword(newCipherPassword);
            coreUiUserPreferences.save();

            final ContentResolver contentResolver = activity.getContentResolver();
            final ServerInfo activeServer = ServerInfoAccessor.getActiveServer(contentResolver);
            if (!activeServer.getUniqueId().isEmpty()) {
                activeServer.setEncryptedPassword(newCipherPassword);
                ServerInfoAccessor.updateServerInfo(contentResolver, activeServer);
            }

            // A login refused for the reset leaves the account state logged out, which connect()
            // honours; the token manager logs in with the new password as a login does.
            TokenManager.getInstance(appContext).generateNewToken(
                    CoreUiGxpXplorerClient.initConnectionInfo(null, appContext), new ArrayList<GXPXplorerListener>());
            activity.finish();
        } else {
            showStatusMessage(getString(R.string.change_password_success), true);
        }
    }

    @Override
    public void onPasswordChangeException(final Exception exception) {
        if (getActivity() == null) {
            return;
        }
        mBar.setVisibility(View.GONE);

        String message = exception.getMessage();
        if (message == null) {
            message = exception.getClass().getSimpleName();
        }
        showStatusMessage(getString(R.string.gxp_xplorer_error_message_prefix) + " " + message, false);
    }

    private void showStatusMessage(final String message, final boolean success) {
        mStatusMessageView.setText(message);
        if (success) {
            mStatusMessageView.setTextColor(getResources().getColor(R.color.green_christi));
        } else {
            mStatusMessageView.setTextColor(Color.RED);
        }
        mStatusMessageView.setVisibility(View.VISIBLE);
    }
}
