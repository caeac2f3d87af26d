/*
 * Runs the forgot password flow in one container: first the request form, seeded from the server
 * URL and email extras, then an email-sent confirmation once the fragment reports a reset.
 * mCurrentFragment tracks which of the two is showing, so later callbacks reach the right one. A
 * repeated success on the confirmation shows a message there, and errors go to whichever fragment
 * is current. The action bar title switches from password reset to email sent along with the
 * fragment. Closing routes to account settings before finishing.
 */
package com.valnera.gxp.mobile.onscene.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.router.ActivityRouter;
import com.valnera.gxp.mobile.onscene.view.fragment.GxpOnSceneAccountEmailSentFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.GxpOnSceneAccountForgotPasswordFragment;

/**
 * The forgot password activity class.
 */
public class GxpOnSceneAccountForgotPasswordActivity extends AppCompatActivity implements GxpOnSceneAccountForgotPasswordFragment.ResetPassword {

    private static final String LOG_TAG = "GxpOnSceneAccountForgotPasswordActivity";
    /**
     * Intent extra keys that GxpOnSceneAccountActivity.startForgotPassword fills with the server
     * URL and username.
     */
    public static final String SERVER_URL = "server_url";
    public static final String USER_EMAIL_ADDRESS = "user_email";
    /**
     * Holds the form or the confirmation; after recreation it is re-read from the container, so it
     * follows whichever fragment was last committed there.
     */
    private Fragment mCurrentFragment = null;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);

        // add fragment to container
        if (savedInstanceState == null) {
            // During initial setup, plug in the details fragment.
            final GxpOnSceneAccountForgotPasswordFragment gxpXplorerForgotPasswordFragment = new GxpOnSceneAccountForgotPasswordFragment();
            // commit only schedules the add, so initValues below still runs before the fragment is
            // created and attached.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.gxp_xplorer_forgot_password_activity, gxpXplorerForgotPasswordFragment)
                    .commit();
            // pass arguments to the fragment...
            Intent requestArgs = getIntent();
            if (requestArgs != null) {
                String serverUrl = requestArgs.getStringExtra(SERVER_URL);
                String userEmail = requestArgs.getStringExtra(USER_EMAIL_ADDRESS);
                // Missing extras come back as null and are passed on unchanged.
                gxpXplorerForgotPasswordFragment.initValues(serverUrl, userEmail);
            }

            mCurrentFragment = gxpXplorerForgotPasswordFragment;
        } else {
            mCurrentFragment = getSupportFragmentManager().findFragmentById(R.id.gxp_xplorer_forgot_password_activity);
        }

        setFinishOnTouchOutside(false);

        // add action bar title
        OnSceneActivityHelper.addCutomActionBar(getResources().getString(R.string.password_reset),
                GxpOnSceneAccountForgotPasswordActivity.this,
                R.layout.action_bar_fragment);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Swaps the form for the confirmation with replace, which removes the form, so later errors
     * reach the confirmation's showErrorMessage; it also switches the title to email sent.
     */
    private void showEmailSentConfirmationFragment(final String gxpXplorerServerURL, final String gxpXplorerUsername) {
        Fragment emailSentFragment = new GxpOnSceneAccountEmailSentFragment();
        ((GxpOnSceneAccountEmailSentFragment) emailSentFragment).initValues(gxpXplorerServerURL, gxpXplorerUsername, false, "");
        mCurrentFragment = emailSentFragment;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.gxp_xplorer_forgot_password_activity, emailSentFragment);
        fragmentTransaction.commit();

        // Set action bar title
        OnSceneActivityHelper.addCutomActionBar(getResources().getString(R.string.email_sent),
                GxpOnSceneAccountForgotPasswordActivity.this,
                R.layout.action_bar_fragment);
    }

    /**
     * Click listener for closing the activity.
     *
     * @param view clicked view
     */
    public void onClickCloseActivity(final View view) {
        // Routes to account settings with null as the second argument, then finishes so this
        // screen leaves the back stack.
        ActivityRouter.routeToAccountSettings(this, null);
        finish();
    }

    @Override
    public void onPasswordReset(final String gxpXplorerServerURL, final String gxpXplorerUsername) {

        // A second reset reported while the confirmation is showing displays a message in place
        // rather than replacing the fragment again.
        if (mCurrentFragment instanceof GxpOnSceneAccountEmailSentFragment) {
            ((GxpOnSceneAccountEmailSentFragment) mCurrentFragment).showSuccessMessage("Email sent.");
        } else {
            showEmailSentConfirmationFragment(gxpXplorerServerURL, gxpXplorerUsername);
        }
    }

    @Override
    public void onPasswordResetError(final String errorMessage) {
        // If no fragment is tracked, or it is of another type, the error is dropped without being
        // shown.
        if (mCurrentFragment != null) {
            if (mCurrentFragment instanceof GxpOnSceneAccountForgotPasswordFragment) {
                ((GxpOnSceneAccountForgotPasswordFragment) mCurrentFragment).showErrorMessage(errorMessage);
            } else if (mCurrentFragment instanceof GxpOnSceneAccountEmailSentFragment) {
                ((GxpOnSceneAccountEmailSentFragment) mCurrentFragment).showErrorMessage(errorMessage);
            }
        }
    }
}
