/*
 * Lets the user edit the first name, last name, title, rank and phone of a profile passed in the
 * hosting activity's intent, sends the change to the server, and hands the result back to the
 * caller. onCreateView fills the fields from "user_info" and focuses the field named by
 * "clicked_view". onResume subscribes to connection events and wires the action bar save and
 * cancel views, and onStop unsubscribes. Save copies the text back into the shared UserInfo and
 * runs an edit-user task with this fragment as listener. onEditUser returns the updated info with
 * RESULT_OK, an exception shows an error dialog, and connection callbacks enable or dim the save
 * view and refresh the banner.
 */
package com.valnera.gxp.mobile.onscene.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiConnectionEventListener;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.CoreUiGxpXplorerClient;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ApiInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.DatasetMetadata;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.FilesMetadata;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.HTTPSResponseInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.Incident;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.MarkerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.PublishFileForDownloadResponse;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SyncResponse;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.SetLocationService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskUserEditUser;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.activity.OnSceneDialogManager;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;
import com.valnera.gxp.mobile.onscene.view.listener.ConnectionBannerOnClickListener;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;
import java.util.Set;

/**
 * Represents fragment for editing the user profile.
 */
public class EditProfileFragment extends Fragment implements View.OnClickListener,
        GXPXplorerConnectionEventListener, CoreUiConnectionEventListener, GXPXplorerListener {

    private static final String LOG_TAG = "EditProfileFragment";

    /**
     * Represents view object of fragment.
     */
    View mRootView;

    /**
     * Represents text input layout view for first name.
     */
    private TextInputLayout mTextInputLayoutFirstName = null;

    /**
     * Represents text input layout view for last name.
     */
    private TextInputLayout mTextInpuLayoutLastName = null;

    /**
     * Represents text input layout view for profile title.
     */
    private TextInputLayout mTextInputLayoutTitle = null;

    /**
     * Represents text input layout view for rank.
     */
    private TextInputLayout mTextInputLayoutRank = null;

    /**
     * Represents text input layout view for phone number.
     */
    private TextInputLayout mTextInputLayoutPhone = null;

    /**
     * Represents the user information.
     */
    private UserInfo mUserInfo = null;

    /**
     * Represents the user roles associated with user.
     */
    private String mRoles = null;

    /**
     * Represents the view associated with save button on the actionbar.
     */
    private View mViewActionBarSave = null;

    /**
     * Represents the view associated with cancel button on the actionbar.
     */
    private View mViewActionBarCancel = null;

    /**
     * Represents the connection banner view.
     */
    private TextView mConnectionBanner;

    /**
     * Inflates the layout and fills the fields from the user info passed in the intent.
     * @param layoutInflater the layout inflater.
     * @param viewGroup the view group.
     * @param savedInstanceState the bundle.
     * @return the view for this fragment.
     */
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup,
            final Bundle savedInstanceState) {
        // Inflates with an inflater taken from the activity instead of the one passed in;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_edit_profile, viewGroup, false);
        mTextInputLayoutFirstName = (TextInputLayout)
                mRootView.findViewById(R.id.first_name_text_input_layout);
        mTextInpuLayoutLastName = (TextInputLayout)
                mRootView.findViewById(R.id.last_name_text_input_layout);
        mTextInputLayoutTitle = (TextInputLayout)
                mRootView.findViewById(R.id.title_text_input_layout);
        mTextInputLayoutRank = (TextInputLayout)
                mRootView.findViewById(R.id.rank_text_input_layout);
        mTextInputLayoutPhone = (TextInputLayout)
                mRootView.findViewById(R.id.phone_text_input_layout);
        // Extras come from the hosting activity's intent rather than fragment arguments, so the
        // activity must be started with "user_info" and "roles", and optionally "clicked_view".
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            mUserInfo = intent.getParcelableExtra("user_info");
            if (mUserInfo != null) {
                // A field is filled only when its value is neither null nor the literal text
                // "null", so a missing value leaves the field empty instead of showing that word;
                // the same test repeats for the four fields below.
                if (mUserInfo.getFirstName() != null && !mUserInfo.getFirstName().equals("null")) {
                    mTextInputLayoutFirstName.getEditText().setText(mUserInfo.getFirstName());
                }
                if (mUserInfo.getLastName() != null && !mUserInfo.getLastName().equals("null")) {
                    mTextInpuLayoutLastName.getEditText().setText(mUserInfo.getLastName());
                }
                if (mUserInfo.getTitle() != null && !mUserInfo.getTitle().equals("null")) {
                    mTextInputLayoutTitle.getEditText().setText(mUserInfo.getTitle());
                }
                if (mUserInfo.getRank() != null && !mUserInfo.getRank().equals("null")) {
                    mTextInputLayoutRank.getEditText().setText(mUserInfo.getRank());
                }
                if (mUserInfo.getPhone() != null && !mUserInfo.getPhone().equals("null")) {
                    mTextInputLayoutPhone.getEditText().setText(mUserInfo.getPhone());
                }
            }
            // The roles string is kept unchanged and is only passed on to the edit task when
            // saving.
            mRoles = intent.getStringExtra("roles");

            // Without a "clicked_view" extra the default is the name button, so first name gets
            // focus; an id other than the name or phone button leaves focus where the layout puts
            // it.
            int editNameViewId = intent.getIntExtra("clicked_view", R.id.id_edit_name_button);
            if (editNameViewId == R.id.id_edit_name_button) {
                mTextInputLayoutFirstName.setFocusable(true);
                mTextInputLayoutFirstName.requestFocus();
            } else if (editNameViewId == R.id.id_edit_phone_button) {
                mTextInputLayoutPhone.setFocusable(true);
                mTextInputLayoutPhone.requestFocus();
            }
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscription happens on every resume and is undone in onStop, so connection events reach
        // this fragment only between those two calls.
        OnSceneSubscriptionHelper.subscribe((GXPXplorerConnectionEventListener) this);
        OnSceneSubscriptionHelper.subscribe((CoreUiConnectionEventListener) this);

        // Setup mConnectionBanner.
        mConnectionBanner = (TextView) mRootView.findViewById(R.id.id_edit_profile_connection_banner);
        // Banner taps are handled by ConnectionBannerOnClickListener, which is given the hosting
        // activity.
        ConnectionBannerOnClickListener listener = new ConnectionBannerOnClickListener(getActivity());
        mConnectionBanner.setOnClickListener(listener);
        // The helper sets the banner's first state from the current connection; later changes
        // arrive through the callbacks below.
        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());

        // initialise the action bar cancel and save button.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The save and cancel views belong to the action bar's custom view, which the activity
        // supplies; with no action bar or custom view both fields stay null and
        // enableActionBarButtons and disableActionBarButtons do nothing.
        if (actionBar != null) {
            View customView = actionBar.getCustomView();
            if (customView != null) {
                mViewActionBarSave = customView.findViewById(R.id.id_save_profile);
                if (mViewActionBarSave != null) {
                    mViewActionBarSave.setOnClickListener(this);
                }

                mViewActionBarCancel = customView.findViewById(R.id.id_cancel_edit_profile);
                if (mViewActionBarCancel != null) {
                    mViewActionBarCancel.setOnClickListener(this);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        OnSceneSubscriptionHelper.unsubscribe((GXPXplorerConnectionEventListener) this);
        OnSceneSubscriptionHelper.unsubscribe((CoreUiConnectionEventListener) this);
    }

    /**
     * Enable action bar buttons.
     */
    private void enableActionBarButtons() {
        // Only the save view is toggled; cancel is never disabled, so the screen can still be left
        // while offline.
        if (mViewActionBarSave != null) {
            mViewActionBarSave.setClickable(true);
            mViewActionBarSave.setAlpha(1);
        }
    }

    /**
     * Disable action bar buttons.
     */
    private void disableActionBarButtons() {
        if (mViewActionBarSave != null) {
            mViewActionBarSave.setClickable(false);
            // Dims the save view to 30% opacity as well as blocking clicks, so the disabled state
            // is visible.
            mViewActionBarSave.setAlpha(0.3f);
        }
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            if (view.getId() == R.id.id_save_profile) {
                // Copies all five fields, with empty ones as empty strings, into the same
                // mUserInfo object that came from the intent; onEditUser later returns this object
                // to the caller.
                mUserInfo.setFirstName(mTextInputLayoutFirstName.getEditText().getText().toString());
                mUserInfo.setLastName(mTextInpuLayoutLastName.getEditText().getText().toString());
                mUserInfo.setTitle(mTextInputLayoutTitle.getEditText().getText().toString());
                mUserInfo.setRank(mTextInputLayoutRank.getEditText().getText().toString());
                mUserInfo.setPhone(mTextInputLayoutPhone.getEditText().getText().toString());

                // Builds the edit request from the updated info and the roles from the intent,
                // with connection info made from the application context; adding this fragment as
                // listener routes the outcome to onEditUser or onExceptionFromGXPXplorer.
                GXPXplorerTaskUserEditUser task = new GXPXplorerTaskUserEditUser(mUserInfo, mRoles);
                task.setConnectionInfo(CoreUiGxpXplorerClient.initConnectionInfo(null,
                        getActivity().getApplicationContext()));
                task.addListener(this);
                task.execute();
            } else if (view.getId() == R.id.id_cancel_edit_profile) {
                // Cancel finishes the activity without calling setResult here, so no updated
                // profile is handed back.
                getActivity().finish();
            }
        }
    }

    @Override
    public void onInternetConnectivityChanged(final boolean isConnected) {
        //update the connection banner text
        if (isConnected) {
            // When online, save is re-enabled; if the client is not ready to connect, the helper
            // sets the banner text, otherwise the banner is hidden.
            enableActionBarButtons();
            if (!CoreUiActivityHelper.readyToConnect(getActivity())) {
                CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
            } else {
                mConnectionBanner.setVisibility(View.GONE);
            }
        } else {
            // When offline, save is dimmed and the banner is forced visible with the offline text.
            disableActionBarButtons();
            mConnectionBanner.setVisibility(View.VISIBLE);
            mConnectionBanner.setText(R.string.banner_offline);
        }
    }

    @Override
    public void onConnectToXplorer(final SystemInfo systemInfo) {
        // no implementation
    }

    @Override
    public void onXplorerConnected() {
        // Each connection state change refreshes the banner through the helper; connecting enables
        // save, while a disconnect or a connection exception below disables it.
        enableActionBarButtons();
        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
    }

    @Override
    public void onXplorerDisconnected() {
        disableActionBarButtons();
        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
    }

    @Override
    public void onXplorerConnectionInfoChanged(final ConnectionInfo connectionInfo) {
        // no implementation.
    }

    @Override
    public void onXplorerConnectionException(final Exception exception) {
        disableActionBarButtons();
        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
    }

    @Override
    public void onListSystems(final SystemInfo systemInfo) {
        // no implementation
    }

    @Override
    public void onEditUser(final String s) {
        // Only a reply carrying the edited user's id counts as success: the updated mUserInfo goes
        // back under "user_info" with RESULT_OK and the activity closes. Any other id is ignored
        // and the screen stays open.
        if (s.equals(mUserInfo.getUserId())) {
            Log.d(LOG_TAG, "Successfully updated profile");
            Intent intent = new Intent();
            intent.putExtra("user_info", mUserInfo);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    /**
     * This and the other empty callbacks answer requests this fragment never makes; it sends only
     * the edit-user task, whose outcomes reach onEditUser and onExceptionFromGXPXplorer.
     */
    @Override
    public void onGetWhoAmI(final UserWhoAmI userWhoAmI) {
        // no implementation
    }

    @Override
    public void onGetUserLocation(final GeolocatedPerson geolocatedPerson) {
        // no implementation
    }

    @Override
    public void onGetLocations(final List<GeolocatedPerson> list) {
        // no implementation
    }

    @Override
    public void onSetLocation(final HTTPSResponseInfo httpsResponseInfo) {
        // no implementation
    }

    @Override
    public void onStartSetLocationService(final SetLocationService setLocationService) {
        // no implementation
    }

    @Override
    public void onGetApiInfo(final ApiInfo apiInfo) {
        // no implementation
    }

    @Override
    public void onGetMarkers(final Set<MarkerInfo> set) {
        // no implementation
    }

    @Override
    public void onCreateMarkers(final Set<MarkerInfo> set) {
        // no implementation
    }

    @Override
    public void onDeleteMarkers(final Set<MarkerInfo> set) {
        // no implementation
    }

    @Override
    public void onGetDatasetMetadata(final DatasetMetadata datasetMetadata) {
        // no implementation
    }

    @Override
    public void onGetIncidents(final List<Incident> list) {
        // no implementation
    }

    @Override
    public void onPublishFileForDownload(final PublishFileForDownloadResponse publishFileForDownloadResponse) {
        // no implementation
    }

    @Override
    public void onGetFiles(final List<FilesMetadata> list, final int i, final int i1) {
        // no implementation
    }

    @Override
    public void onInitializeSync(final SyncResponse syncResponse) {
        // no implementation
    }

    @Override
    public void onSync(final SyncResponse syncResponse) {
        // no implementation
    }

    @Override
    public void onExceptionFromGXPXplorer(final Exception exception) {
        // show error dialog
        final String dialogTitle = getString(R.string.profile_photo);
        // Any failure from the server task shows one generic error dialog; the activity stays open
        // and the typed values remain in the fields, so save can be pressed again.
        final String dialogMessage = getString(R.string.profile_edit_save_error);
        new OnSceneDialogManager(getActivity()).showDialog(dialogTitle, dialogMessage);
    }
}
