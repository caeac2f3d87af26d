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

/**
 * Fragment that confirms the reset password email was sent and lets the user send it again.
 */
public class GxpOnSceneAccountEmailSentFragment extends Fragment {

    private static final String LOG_TAG = "GxpOnSceneAccountEmailSentFragment";

    private String mServerUrl = "";
    private String mUserEmailAddress = "";
    private boolean mIsErrorMessage = false;
    private String mStatusMessage = "";

    private TextView mStatusMessageView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gxp_onscene_account_email_sent, container, false);

        TextView emailSentMessageView = (TextView) rootView.findViewById(R.id.email_sent_message);
        emailSentMessageView.setText(getString(R.string.email_sent_message, mUserEmailAddress));
        mStatusMessageView = (TextView) rootView.findViewById(R.id.status_message);

        Button resendButton = (Button) rootView.findViewById(R.id.buttonResendEmail);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                mStatusMessageView.setVisibility(View.GONE);
                ForgotPasswordHandler forgotPasswordHandler = new ForgotPasswordHandler(mServerUrl, mUserEmailAddress,
                        (GxpOnSceneAccountForgotPasswordFragment.ResetPassword) getActivity(),
                        getActivity().getApplicationContext());
                forgotPasswordHandler.requestResetPasswordLink();
            }
        });

        if (mStatusMessage != null && !mStatusMessage.isEmpty()) {
            showStatusMessage(mStatusMessage, mIsErrorMessage);
        }

        return rootView;
    }

    /**
     * Sets the server and the user the email was sent to, and a status message to show. Takes
     * effect only if called before the view is created.
     *
     * @param serverUrl        the GXP Xplorer server URL
     * @param userEmailAddress the user's email address
     * @param isErrorMessage   true if the status message is an error
     * @param statusMessage    the status message, empty for none
     */
    public void initValues(final String serverUrl, final String userEmailAddress,
                           final boolean isErrorMessage, final String statusMessage) {
        mServerUrl = serverUrl;
        mUserEmailAddress = userEmailAddress;
        mIsErrorMessage = isErrorMessage;
        mStatusMessage = statusMessage;
    }

    /**
     * Shows a success message.
     *
     * @param message the message to show
     */
    public void showSuccessMessage(final String message) {
        showStatusMessage(message, false);
    }

    /**
     * Shows an error message.
     *
     * @param errorMessage the message to show
     */
    public void showErrorMessage(final String errorMessage) {
        showStatusMessage(errorMessage, true);
    }

    private void showStatusMessage(final String message, final boolean isError) {
        if (mStatusMessageView != null) {
            mStatusMessageView.setText(message);
            if (isError) {
                mStatusMessageView.setTextColor(Color.RED);
            } else {
                mStatusMessageView.setTextColor(getResources().getColor(R.color.green_christi));
            }
            mStatusMessageView.setVisibility(View.VISIBLE);
        }
    }
}
