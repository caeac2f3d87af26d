/*
 * Shows the edit profile screen: the layout's container gets one EditProfileFragment on first
 * creation, and a custom action bar menu is applied on each resume.
 */
package com.valnera.gxp.mobile.onscene.controller.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.view.fragment.EditProfileFragment;

/**
 * The edit profile screen.
 */
public class EditProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_profile);

        // Only on a fresh start, because after recreation the fragment manager restores the
        // fragment already added, and adding again would stack a second copy in the container.
        if (savedInstanceState == null) {
            // During initial setup, plug in the details fragment.
            final EditProfileFragment editProfileFragment = new EditProfileFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.edit_profile_activity_layout, editProfileFragment)
                    .commit();
        }

        setFinishOnTouchOutside(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        CoreUiActivityHelper.addCustomActionMenu(this, R.layout.action_bar_edit_profile);
    }
}
