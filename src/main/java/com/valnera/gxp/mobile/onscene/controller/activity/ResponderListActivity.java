package com.valnera.gxp.mobile.onscene.controller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.valnera.gxp.mobile.coreui.controller.files.UserProfileRequester;
import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserImage;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerUserEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerUserImageEventListener;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneFragmentHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;
import com.valnera.gxp.mobile.onscene.controller.router.ActivityRouter;
import com.valnera.gxp.mobile.onscene.view.fragment.RespondersFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.UserProfileFragment;
import com.valnera.gxp.mobile.onscene.view.fragment.ViewHelper;

import java.util.List;

/**
 * Activity for container of responders fragment and user profile fragment.
 */
public class ResponderListActivity extends FragmentActivity
        implements GXPXplorerUserEventListener, GXPXplorerUserImageEventListener, UserProfileRequester {
    /**
     * Tracks which fragment occupies responder_list_layout. It is set on a fresh create and on
     * every loadSecondFragment, and is restored from the fragment manager on a recreated activity.
     */
    private Object mCurrentFragment;
    private OnSceneDialogManager mDialogManager;
    // User info kept until the user's image has been received.
    private static UserInfo mUserInfo;

    public void onClickMainMenuButton(final View view) {
        // On the profile screen the button acts as a back step to a new responders list. Anywhere
        // else it opens the map and finishes this activity.
        if (mCurrentFragment instanceof UserProfileFragment) {
            loadSecondFragment(new RespondersFragment());
        }
        else {
            ActivityRouter.onClickVisualizationButton(this);
            // The search-clear flag is set on the responders fragment before the activity
            // finishes.
            if (mCurrentFragment instanceof RespondersFragment) {
                ((RespondersFragment) mCurrentFragment).setShouldClearSearchText();
            }
            finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_responder_list);

        // The fragment is added only on a fresh start, because the framework restores it after
        // recreation.
        if (savedInstanceState == null) {
            // Create a new Fragment for the responders.
            final RespondersFragment respondersFragment = new RespondersFragment();
            final FragmentManager fragmentMgr = getFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentMgr.beginTransaction();
            fragmentTransaction.add(R.id.responder_list_layout, respondersFragment);
            fragmentTransaction.commit();
            mCurrentFragment = respondersFragment;
        }
        else {
            // The profile is in the support manager and the list in the native one, where a
            // replaced list is only detached.
            final androidx.fragment.app.Fragment profileFragment =
                    getSupportFragmentManager().findFragmentById(R.id.responder_list_layout);
            mCurrentFragment = (profileFragment != null && !profileFragment.isDetached())
                    ? profileFragment : getFragmentManager().findFragmentById(R.id.responder_list_layout);
        }
        OnSceneSubscriptionHelper.subscribe(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        CoreUiActivityHelper.addCustomActionMenu(this, R.layout.action_bar_responders_list);
        // Every resume sets the back-to-map icon, then the icon and title of the current fragment.
        ViewHelper.setMainMenuIcon(this, R.id.main_menu_button, R.drawable.ic_back_to_map);
        updateActionBarForFragment(mCurrentFragment);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OnSceneSubscriptionHelper.unsubscribe(this);
    }

    @Override
    public void displayUserProfileView(final String userId) {
        final CoreUiUserPreferences preferences = CoreUiUserPreferences.getInstance(getApplicationContext());
        // The user's own ID opens their own profile screen. Any other ID starts a user info
        // request, which answers in onUserInfoReceived.
        if (preferences.getGxpOnSceneUserId().equals(userId)) {
            ActivityRouter.onClickMyProfile(this);
        }
        else {
            OnSceneActivityHelper.requestUserInfo(this, userId);
        }
    }

    @Override
    public void onUserInfoReceived(final UserInfo userInfoRetrieved, final boolean isSucceed, final Exception exception) {
        if (isSucceed) {
            final String photoId = userInfoRetrieved.getUserUUID();
            // An empty UUID means there is no image to fetch, so the profile is shown at once with
            // only the "data" argument.
            if (photoId.length() == 0) {
                final UserProfileFragment userProfileFragment = new UserProfileFragment();
                final Bundle bundle = new Bundle();
                bundle.putParcelable("data", userInfoRetrieved);
                userProfileFragment.setArguments(bundle);
                loadSecondFragment(userProfileFragment);
            }
            else {
                // The info is held in a static field until onUserImageReceived pairs it with the
                // image.
                mUserInfo = userInfoRetrieved;
                OnSceneActivityHelper.requestUserImage(getApplicationContext(), photoId);
            }
        }
        else {
            if (mDialogManager == null) {
                mDialogManager = new OnSceneDialogManager(this);
            }
            mDialogManager.showDialogOnUserInfoRequestFailed(exception.getMessage());
        }
    }

    @Override
    public void onUserImageReceived(final UserImage userImageRetrieved, final boolean isSucceed, final Exception exception) {
        // Both outcomes open the profile with the same "photo" and "data" keys. On failure,
        // "photo" carries whatever the callback passed.
        if (isSucceed) {
            // a photo has been found for this user, LOAD USER PROFILE FRAGMENT with a user photo argument.
            UserProfileFragment userProfileFragment = new UserProfileFragment();
            final Bundle bundle = new Bundle();
            bundle.putParcelable("photo", userImageRetrieved);
            bundle.putParcelable("data", mUserInfo);
            userProfileFragment.setArguments(bundle);
            loadSecondFragment(userProfileFragment);
        }
        else {
            // no user photo has been found for this user, or retrieval failed.
            UserProfileFragment userProfileFragment = new UserProfileFragment();
            final Bundle bundle = new Bundle();
            bundle.putParcelable("photo", userImageRetrieved);
            bundle.putParcelable("data", mUserInfo);
            userProfileFragment.setArguments(bundle);
            loadSecondFragment(userProfileFragment);
        }
    }

    /**
     * Replace the current fragment with another. It will also change the action bar menu image button and text according to the newly loaded fragment.
     *
     * @param fragmentNew the new fragment to be replaced.
     */
    protected void loadSecondFragment(final Object fragmentNew) {
        // replaceFragment needs the outgoing fragment, so mCurrentFragment is updated last.
        OnSceneFragmentHelper.replaceFragment(this, mCurrentFragment, fragmentNew, R.id.responder_list_layout);
        updateActionBarForFragment(fragmentNew);
        mCurrentFragment = fragmentNew;
    }

    /**
     * Change the action bar menu image button and text according to the newly loaded fragment.
     *
     * @param fragmentNew the new fragment to be replaced.
     */
    protected void updateActionBarForFragment(final Object fragmentNew) {

        // A null fragment leaves the action bar unchanged.
        if (fragmentNew == null) {
            return;
        }

        if (fragmentNew instanceof RespondersFragment) {
            ViewHelper.setMainMenuIcon(this, R.id.main_menu_button, R.drawable.ic_back_to_map);
            ViewHelper.setTextViewText(this, R.id.responder_list_title, R.string.responder_list_title);
        }
        else if (fragmentNew instanceof UserProfileFragment) {
            ViewHelper.setMainMenuIcon(this, R.id.main_menu_button, R.drawable.ic_back_to_responders);
            ViewHelper.setTextViewText(this, R.id.responder_list_title, R.string.user_profile_title);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        // Request code 101: call phone permission.
        if (requestCode == 101) {
            // The call starts only if the profile is still on screen. A grant that arrives after
            // navigating back does nothing. Request codes other than 101 are ignored and not
            // passed to super.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mCurrentFragment instanceof UserProfileFragment) {
                    ((UserProfileFragment) mCurrentFragment).startCallPhoneActivity();
                }
            }
            else {
                OnSceneActivityHelper.showToast(this, getString(R.string.call_phone_permission_denied));
            }
        }
    }

    @Override
    public void onIncidentParticipantsReceived(List<UserInfo> participants, boolean isSucceed, Exception exception) {
        // Do nothing
    }

    @Override
    public void onLoginUserInfoReceived(final UserInfo userInfo, final boolean isSucceed, final Exception exception) {
        // Do nothing
    }
}
