/*
 * Shows the signed-in user's profile by hosting a UserProfileFragment and fitting the action bar
 * to the screen that opened it. onResume reads the "FROM" intent extra into mCalledFrom. If that
 * extra names ResponderListActivity, a responders-style bar with a back icon is installed;
 * otherwise a titled main-menu bar is added. onClickMainMenuButton uses the same stored value to
 * choose where to route. onActivityResult forwards a returned UserInfo to the fragment created in
 * onCreate.
 */
package com.valnera.gxp.mobile.onscene.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserInfo;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.router.ActivityRouter;
import com.valnera.gxp.mobile.onscene.view.fragment.UserProfileFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.ViewHelper;

/**
 * Presents profile for log in user.
 *
 */
public class GxpOnSceneUserProfileActivity extends AppCompatActivity {
    /**
     * Tag for logging.
     */
    private static final String LOG_TAG = GxpOnSceneUserProfileActivity.class.getSimpleName();

    /**
     * User profile fragment.
     */
    private UserProfileFragment mFragment;
    /**
     * Name of activity.
     */
    private String mCalledFrom;

    /**
     * Create activity.
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gxp_onscene_edit_profile);
        /* attached fragment */
        mFragment = new UserProfileFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Uses replace rather than add, so any fragment already in the container is swapped for
        // the new one. mFragment keeps the reference that onActivityResult later updates.
        ft.replace(R.id.gxp_xplorer_user_profile_activity, mFragment);
        ft.commit();
        // A touch outside the activity window does not close it.
        setFinishOnTouchOutside(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts false, so the default title bar is added when there is no intent, no "FROM"
        // extra, or a different caller.
        boolean isResponderListActivity = false;

        Intent intent = getIntent();
        if (intent != null) {
            String from = intent.getStringExtra("FROM");

            if (from != null) {
                mCalledFrom = from;

                // Compared with the simple class name, so the caller must put
                // ResponderListActivity.class.getSimpleName() into "FROM" to get the responders
                // bar.
                if (from.equals(ResponderListActivity.class.getSimpleName())) {
                    isResponderListActivity = true;
                    CoreUiActivityHelper.addCustomActionMenu(this, R.layout.action_bar_responders_list);
                    ViewHelper.setMainMenuIcon(this, R.id.main_menu_button, R.drawable.ic_back_to_responders);
                    ViewHelper.setTextViewText(this, R.id.responder_list_title, R.string.user_profile_title);
                }
            }
        }

        //Else would set title on action bar twice
        if (!isResponderListActivity) {
            OnSceneActivityHelper.addTitleBarWithMainMenuButton(
                    getResources().getString(R.string.main_menu_my_profile_subheader),
                    this,
                    R.layout.action_bar_map_settings
            );
        }
    }

    /**
     * Called when the main menu button is clicked.
     *
     * @param view {@link View}
     */
    public void onClickMainMenuButton(final View view) {
        // The constant-first equals is false when mCalledFrom is null, so a screen opened without
        // a "FROM" extra routes to the main menu.
        if (ResponderListActivity.class.getSimpleName().equals(mCalledFrom)) {
            ActivityRouter.onClickResponderListButton(this);
        } else {
            ActivityRouter.onClickMainMenuButton(this);
        }
        // Finishes after routing, so this profile screen does not stay on the back stack.
        finish();
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 202 that came back RESULT_OK with a data intent are
        // handled; the superclass still sees every result first.
        if (requestCode == 202) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Parcelable parcelable = data
                            .getParcelableExtra("user_info");
                    // The "user_info" extra is cast to UserInfo; if the extra is absent,
                    // getParcelableExtra yields null and null is passed on.
                    mFragment.updateProfile((UserInfo) parcelable);
                }
            }
        }
    }
}
