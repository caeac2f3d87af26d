package com.valnera.gxp.mobile.onscene.view.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.view.listener.ForgotPasswordHandler;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Fragment that asks GXP Xplorer to email a reset password link to the user.
 */
public class GxpOnSceneAccountForgotPasswordFragment extends Fragment {

    private static final String LOG_TAG = "GxpOnSceneAccountForgotPasswordFragment";

    private String mServerUrl = "";
    private String mUserEmailAddress = "";

    private View mRootView;
    private TextInputLayout mEmailTextBox;
    private TextView mStatusMessageView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_gxp_onscene_account_forgot_password, container, false);

        mEmailTextBox = (TextInputLayout) mRootView.findViewById(R.id.forgotPasswordEmailTextBox);
        mEmailTextBox.getEditText().setText(mUserEmailAddress);
        mStatusMessageView = (TextView) mRootView.findViewById(R.id.status_message);

        Button sendButton = (Button) mRootView.findViewById(R.id.buttonSendResetPasswordEmail);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                requestResetPasswordLink();
            }
        });

        return mRootView;
    }

    /**
     * Sends the reset password request for the typed email address. The outcome reaches the
     * activity through {@link ResetPassword}.
     */
    private void requestResetPasswordLink() {
        String email = mEmailTextBox.getEditText().getText().toString().trim();
        if (email.isEmpty()) {
            showErrorMessage(getString(R.string.forgot_password_missing_email));
        } else {
            mUserEmailAddress = email;
            mStatusMessageView.setVisibility(View.GONE);
            ForgotPasswordHandler forgotPasswordHandler = new ForgotPasswordHandler(mServerUrl, email,
                    (ResetPassword) getActivity(), getActivity().getApplicationContext());
            forgotPasswordHandler.requestResetPasswordLink();
        }
    }

    /**
     * Sets the server and the email address to fill in. Takes effect only if called before the
     * view is created.
     *
     * @param serverUrl        the GXP Xplorer server URL
     * @param userEmailAddress the user's email address
     */
    public void initValues(final String serverUrl, final String userEmailAddress) {
        mServerUrl = serverUrl;
        mUserEmailAddress = userEmailAddress;
    }

    /**
     * Shows an error message below the email address.
     *
     * @param errorMessage the message to show
     */
    public void showErrorMessage(final String errorMessage) {
        if (mStatusMessageView != null) {
            mStatusMessageView.setText(errorMessage);
            mStatusMessageView.setTextColor(Color.RED);
            mStatusMessageView.setVisibility(View.VISIBLE);
        }
    }

    /** Interface to report the outcome of a reset password request. */
    public interface ResetPassword {
        /**
         * The reset password email has been sent.
         *
         * @param gxpXplorerServerURL the server URL
         * @param gxpXplorerUsername  the user name (email address)
         */
        void onPasswordReset(String gxpXplorerServerURL, String gxpXplorerUsername);

        /**
         * The reset password request failed.
         *
         * @param errorMessage the error message
         */
        void onPasswordResetError(String errorMessage);
    }
}
