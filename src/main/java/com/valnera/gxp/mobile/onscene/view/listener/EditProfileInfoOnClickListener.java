/*
 * Starts the profile editor for a result when the name or phone edit button is tapped. The clicked
 * button's id travels in the intent, so the editor can tell which field was chosen. When both user
 * info and identity are present, the user info takes its user id from the identity and is sent
 * along with the formatted roles. setUserInfo swaps the info that later clicks send.
 */
package com.valnera.gxp.mobile.onscene.view.listener;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.activity.EditProfileActivity;

public class EditProfileInfoOnClickListener implements View.OnClickListener {
    private static final String LOG_TAG = EditProfileInfoOnClickListener.class.getSimpleName();
    private Activity            mActivity;
    private UserInfo            mUserInfo;
    private UserWhoAmI          mWhoAmI;

    public EditProfileInfoOnClickListener(final Activity activity, final UserInfo userInfo, final UserWhoAmI whoAmI) {
        mActivity = activity;
        mUserInfo = userInfo;
        mWhoAmI = whoAmI;
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {

            // Other view ids are ignored, as is a null view.
            if (view.getId() == R.id.id_edit_name_button) {
                startEditProfileActivity(R.id.id_edit_name_button);
            } else if (view.getId() == R.id.id_edit_phone_button) {
                startEditProfileActivity(R.id.id_edit_phone_button);
            }
        }
    }

    private void startEditProfileActivity(final int viewId) {
        Intent editInfoIntent = new Intent(mActivity, EditProfileActivity.class);
        editInfoIntent.putExtra("clicked_view", viewId);

        // set userId
        if (mUserInfo != null && mWhoAmI != null) {
            // This writes the user id into the held UserInfo object itself, so the change is
            // visible to anything else holding it.
            mUserInfo.setUserId(mWhoAmI.getUserId());
            editInfoIntent.putExtra("user_info", mUserInfo);
            editInfoIntent.putExtra("roles", mWhoAmI.getFormattedRoles());
        }

        // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing editor instance in the task
        // instead of stacking a new one; the result comes back to the calling activity under
        // request code 202.
        editInfoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mActivity.startActivityForResult(editInfoIntent, 202);
    }

    public void setUserInfo(final UserInfo userInfo) {
        mUserInfo = userInfo;

    }

}
