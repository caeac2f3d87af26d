/*
 * Hosts the change password fragment, either for a signed-in user or for a reset opened from a
 * link. On first creation, a VIEW intent whose path starts with resetpassword supplies a token
 * from its second path segment. The same intent gives a server URL built from its scheme and
 * authority, and the fragment is set up for reset with both. The reset button forwards to the
 * fragment. Closing either returns RESULT_CANCELED to the known in-app callers named in the FROM
 * extra or broadcasts a main menu request.
 */
package com.valnera.gxp.mobile.onscene.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiEventType;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.view.fragment.GxpOnSceneAccountChangePasswordFragment;

import java.util.List;

/**
 * The change password activity class.
 */
public class GxpOnSceneAccountChangePasswordActivity extends AppCompatActivity {

    private GxpOnSceneAccountChangePasswordFragment mChangePasswordFragment = null;
    /**
     * Simple class name of the starter taken from the FROM extra; null when the screen was opened
     * without it, as from a link.
     */
    private String mCallingActivity = null;
    /**
     * Request code that GxpOnSceneAccountActivity uses when it starts this screen for a result.
     */
    public static final int CHANGE_PASSWORD_REQUEST_CODE = 1007;

    OnSceneDialogManager mDialogManager;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gxp_onscene_account_change_password);
        // Read on every creation, including after recreation, so the close behaviour survives a
        // restore.
        mCallingActivity = this.getIntent().getStringExtra("FROM");

        // add fragment to container
        if (savedInstanceState == null) {
            // During initial setup, plug in the details fragment.
            mChangePasswordFragment = new GxpOnSceneAccountChangePasswordFragment();

            // check to see that they got here via the deep linking from an email to reset their password.
            Intent requestArgs = getIntent();
            if (requestArgs != null) {
                String action = requestArgs.getAction();
                Uri data = requestArgs.getData();
                if (data != null) {
                    data = Uri.parse(data.toString());
                    if (Intent.ACTION_VIEW.equals(action)) {
                        if (data != null) {
                            List<String> segments = data.getPathSegments();
                            if (segments.size() > 1 && segments.get(0).compareTo("resetpassword") == 0) {
                                String resetPasswordToken = segments.get(1);
                                String scheme = data.getScheme();

                                String host = data.getAuthority();

                                String serverURL = scheme + "://" + host;
                                mChangePasswordFragment.initForPasswordReset(serverURL, resetPasswordToken);
                            }
                        }
                    }
                }
            }
            // The fragment is added whether or not the link matched.
            getFragmentManager().beginTransaction().add(R.id.gxp_xplorer_account_change_password_activity_layout, mChangePasswordFragment).commit();
        } else {
            // After recreation the restored fragment is looked up instead, and the link is not
            // parsed again.
            mChangePasswordFragment = (GxpOnSceneAccountChangePasswordFragment) getFragmentManager()
                    .findFragmentById(R.id.gxp_xplorer_account_change_password_activity_layout);
        }

        setFinishOnTouchOutside(false);

        // add action bar title
        OnSceneActivityHelper.addCutomActionBar("Password Reset",
                GxpOnSceneAccountChangePasswordActivity.this,
                R.layout.action_bar_fragment);
    }

    /**
     * Handler for the reset password button click.
     *
     * @param view defines view
     */
    public void onClickResetPassword(final View view) {

        // Null only if the lookup after recreation found nothing in the container.
        if (mChangePasswordFragment != null) {
            mChangePasswordFragment.changePassword(view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Click listener for closing the activity.
     *
     * @param view clicked view
     */
    public void onClickCloseActivity(final View view) {
        // If calling activity was GxpOnSceneAccountActivity, MainMenuActivity or ServerManagementActivity
        // then don't post the event. Just finish the activity.
        if (mCallingActivity != null && (mCallingActivity.compareTo("GxpOnSceneAccountActivity") == 0
                || mCallingActivity.compareTo("MainMenuActivity") == 0
                || mCallingActivity.compareTo("ServerManagementActivity") == 0)) {
            // Reached only for the three named callers, compared exactly and case-sensitively;
            // GxpOnSceneAccountActivity sends its simple class name, which matches the first.
            Log.d("ChangePasswordActivity", "mCallingActivity is " + mCallingActivity);
            Intent resultIntent = new Intent();
            setResult(Activity.RESULT_CANCELED, resultIntent);
            finish();
        } else {
            Log.d("ChangePasswordActivity", "in the else statement");
            Intent intent = new Intent();
            // With no recognised caller, the screen asks for the main menu through a local
            // broadcast instead of setting a result.
            intent.setAction(CoreUiEventType.REQUEST_MAIN_MENU.name());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            finish();
        }
    }
}
