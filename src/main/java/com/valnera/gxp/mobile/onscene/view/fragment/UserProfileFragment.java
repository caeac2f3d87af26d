/*
 * Shows one responder's profile, either the user passed in the arguments or the signed-in user,
 * and lets the signed-in user replace their own photo. A view model is built from the responder
 * UUID, and it feeds the text fields, the photo and an edit-enabled flag through LiveData
 * observers. These observers are attached in onActivityCreated, removed in onStop and re-attached
 * in onResume. A new photo comes from the camera, the picker or the bundled default, after the
 * runtime permission callback where one is needed. It is rotated into a temp copy if needed and
 * posted as a multipart upload. Connection events grey out or restore the edit buttons and refresh
 * the offline banner.
 */
package com.valnera.gxp.mobile.onscene.view.fragment;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiConnectionEventListener;
import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.coreui.view.toast.MultiMessageToast;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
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
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserImage;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.ExceptionExtractor;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.GxpXplorerApi;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.ServiceGenerator;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.SetLocationService;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.activity.MainMenuActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.OnSceneDialogManager;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;
import com.valnera.gxp.mobile.onscene.view.dialog.ChooseProfilePhotoDialog;
import com.valnera.gxp.mobile.onscene.view.listener.ConnectionBannerOnClickListener;
import com.valnera.gxp.mobile.onscene.view.listener.EditProfileInfoOnClickListener;
import com.valnera.gxp.mobile.onscene.view.viewmodel.UserProfileViewModel;
import com.valnera.gxp.mobile.reporting.model.media.ImageHelper;
import com.valnera.gxp.mobile.reporting.model.media.MediaPathHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserProfileFragment extends Fragment implements
        GXPXplorerListener,
        GXPXplorerConnectionEventListener,
        CoreUiConnectionEventListener,
        ChooseProfilePhotoDialog.ChangeProfilePhotoOptionListener,
        ActivityResultCallback<Map<String,Boolean>>
{
    /**
     * Tag used by every Log call in this class, including the ones inside the upload callbacks.
     */
    private static String LOG_TAG = "UserProfileFragment";

    /**
     * Root of the inflated layout, kept so that observers, connection callbacks and upload
     * callbacks can look up child views after onCreateView has returned.
     */
    protected View mView;
    /**
     * Last image shown. It is non-null after onCreateView only if the arguments carried a "photo",
     * and onResume uses that to decide whether to draw the image again.
     */
    private UserImage mUserImage = null;
    /**
     * Profile currently shown. It is replaced by the view model observer and by updateProfile, and
     * the phone and email click handlers read it.
     */
    private UserInfo mUserInfo;
    /**
     * Only the whoAmI observer fills this. uploadProfilePicture takes the target user UUID from
     * it, so an upload needs that observer to have fired first.
     */
    private UserWhoAmI mWhoAmI;
    /**
     * Created in onActivityCreated, so any code that reads it must run after that callback:
     * onResume, the edit-button helpers and updateProfile.
     */
    private UserProfileViewModel mUserProfileModel;
    // Set in onCreateView()
    private String mResponderUUID = "";
    /**
     * Search text passed in the arguments under "searchText". It is only handed back through
     * getSearchText.
     */
    private String searchText = "";

    /**
     * Destination that createImageFile chooses for the camera app. The result for request code 200
     * reads this file back, so it must survive until the camera returns.
     */
    private File mTakenPhotoFile;
    private TextView mConnectionBanner;

    /**
     * Built when the edit-enabled flag turns true. updateProfile pushes new user info into it.
     */
    private EditProfileInfoOnClickListener mEditProfileOnClickListener;
    /**
     * Registered in onCreate with this fragment as the callback, so every permission result
     * arrives in onActivityResult(Map).
     */
    private ActivityResultLauncher<String[]> mMultiplePermissionLauncher;
    private ActivityResultLauncher<String> mSinglePermissionLauncher;

    // observables

    private Observer<UserInfo>  mUserInfoObserver;
    /**
     * Copies each emitted image into mUserImage and redraws the photo.
     */
    private Observer<UserImage> mUserImageObserver;
    /**
     * Reacts to the view model's edit-enabled flag. Only a true value changes the UI.
     */
    private Observer<Boolean>   mShouldEditProfileObserver;
    /**
     * Keeps a local copy of the view model's whoAmI for the edit listener and for uploads.
     */
    private Observer<UserWhoAmI> mWhoAmIObserver;

    /**
     * Callback for when a fragment is created.
     *
     * @param inflater the inflater
     * @param parent the parent view group
     * @param args the appropriate arguments bundle
     * @return inflated view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle args) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_user_profile, parent, false);
        // Stored before setUserData and setUserImage run, because later lookups and callbacks go
        // through mView rather than the local view.
        mView = view;
        // The application context is used here so the preferences singleton never holds on to this
        // fragment's activity.
        Context context = getContext().getApplicationContext();
        CoreUiUserPreferences userPreferences = CoreUiUserPreferences.getInstance(context);

        // Init the UUID to sign in user
        String signedInUserUUID = userPreferences.getGxpOnSceneUserId();
        // With arguments, the profile shown is the one in "data", and its UUID becomes
        // mResponderUUID. Without arguments, the signed-in user's own profile is shown. Either way
        // mResponderUUID is set here, before onActivityCreated builds the view model from it.
        if (getArguments() != null) {
            mUserInfo = getArguments().getParcelable("data");
            mUserImage = getArguments().getParcelable("photo");
            setUserData(view, mUserInfo);
            setUserImage(view,mUserImage);
            // This reads the UUID from the "data" parcelable, so an arguments bundle without
            // "data" would have no UserInfo to take it from.
            mResponderUUID = mUserInfo.getUserUUID();
            searchText = getArguments().getString("searchText");
        } else {
            mResponderUUID = signedInUserUUID;
        }

        // Mapping onClickListener for "Change Profile Photo" clickable textview
        View changeProfilePhotoBtn = mView.findViewById(R.id.changeProfilePhotoBtn);
        // The dialog is built once per view and reports the chosen option back to onOptionSelected
        // through this fragment.
        ChooseProfilePhotoDialog dialog = new ChooseProfilePhotoDialog(this.getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert, this);

        changeProfilePhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });

        // The photo button only becomes visible here if the system is supported and the profile
        // belongs to the signed-in user.
        initChangeProfilePhotoButton();
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens in onCreate because the Activity Result API requires launchers to
        // be registered before the fragment is started.
        mMultiplePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this);
    }

    /**
     * Callback for when a fragment is resumed.
     */
    @Override
    public void onResume() {
        // Runs after onActivityCreated, so mUserProfileModel and the observer fields are already
        // set by the time they are used below.
        super.onResume();

        // Both casts pick the intended subscribe overload. The matching unsubscribe calls are in
        // onStop.
        OnSceneSubscriptionHelper.subscribe((GXPXplorerConnectionEventListener)this);
        OnSceneSubscriptionHelper.subscribe((CoreUiConnectionEventListener)this);

        mConnectionBanner = (TextView) mView.findViewById(R.id.id_profile_connection_banner);
        ConnectionBannerOnClickListener listener = new ConnectionBannerOnClickListener(getActivity());
        mConnectionBanner.setOnClickListener(listener);

        // fetch Image only if onCreateView didnt already have an image
        if ( mUserImage == null ) {
            setUserImage(mView, mUserImage);
        }

        // since the model persists between view creation and destruction, we need to handle subscriptions manually
        if (! mUserProfileModel.getUserInfo().hasActiveObservers() ) {
            mUserProfileModel.getUserInfo().observe(getViewLifecycleOwner(), mUserInfoObserver);
        }
        if (! mUserProfileModel.getWhoAmI().hasActiveObservers() ) {
            mUserProfileModel.getWhoAmI().observe(getViewLifecycleOwner(), mWhoAmIObserver);
        }
        if (! mUserProfileModel.getEnableEditProfile().hasActiveObservers() ) {
            mUserProfileModel.getEnableEditProfile().observe(getViewLifecycleOwner(), mShouldEditProfileObserver);
        }

        // The banner is refreshed first. When there is no connectivity, the edit buttons are then
        // greyed out on every resume.
        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
        if (!CoreUiActivityHelper.isConnected(getActivity().getApplicationContext())) {
            disableEditButtons();
        }
    }

    /**
     * Initialise the data for this fragment.
     *
     * @param args the saved state bundle
     */
    @Override
    public void onActivityCreated(@Nullable Bundle args) {
        super.onActivityCreated(args);

        // Setup profile user model for observables
        mUserProfileModel = ViewModelProviders.of(this, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {

                // This unchecked cast holds only because UserProfileViewModel is the one class
                // requested from this provider.
                return (T) new UserProfileViewModel(getActivity().getApplicationContext(), mResponderUUID);
            }
        }).get(UserProfileViewModel.class);

        mUserInfoObserver = new Observer<UserInfo>() {
            @Override
            public void onChanged(UserInfo userInfo) {
                mUserInfo = userInfo;
                setUserData(mView, mUserInfo);
            }
        };

        // Each observer is bound to the view lifecycle owner, so LiveData also stops delivering to
        // it when the view is destroyed.
        mUserProfileModel.getUserInfo().observe(getViewLifecycleOwner(), mUserInfoObserver);

        mUserImageObserver = new Observer<UserImage>() {
            @Override
            public void onChanged(UserImage userImage) {
                mUserImage = userImage;
                setUserImage(mView, mUserImage);
            }
        };

        mUserProfileModel.getUserImage().observe(getViewLifecycleOwner(), mUserImageObserver);

        // since only model holds the WHOAMI
        mWhoAmIObserver = new Observer<UserWhoAmI>() {
            @Override
            public void onChanged(UserWhoAmI userWhoAmI) {
                mWhoAmI = userWhoAmI;
            }
        };

        // Update the tracked WHOAMI
        mUserProfileModel.getWhoAmI().observe(getViewLifecycleOwner(), mWhoAmIObserver);

        mShouldEditProfileObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean shouldEdit) {
                // A false value does not hide buttons that are already shown. It only leaves them
                // as they are.
                if ( shouldEdit ) {
                    // The listener captures mUserInfo and mWhoAmI as they are at this moment.
                    // updateProfile keeps the user info current through setUserInfo.
                    mEditProfileOnClickListener = new EditProfileInfoOnClickListener(getActivity(), mUserInfo, mWhoAmI);
                    View viewButton = mView.findViewById(R.id.id_edit_name_button);
                    if ( viewButton != null ) {
                        viewButton.setVisibility(View.VISIBLE);
                        viewButton.setOnClickListener(mEditProfileOnClickListener);
                    }
                    viewButton = mView.findViewById(R.id.id_edit_phone_button);
                    if ( viewButton != null ) {
                        viewButton.setVisibility(View.VISIBLE);
                        viewButton.setOnClickListener(mEditProfileOnClickListener);
                    }
                }
            }
        };

        mUserProfileModel.getEnableEditProfile().observe(getViewLifecycleOwner(), mShouldEditProfileObserver);
    }

    /**
     * This function loads the stored user image file and shows it, or the default image.
     *
     * @param view the UserProfileFragment UI
     * @param userImage the image report of this user.
     */
    private void setUserImage(View view, UserImage userImage) {
        // The image path is opened through openFileInput, so it names a file in this app's private
        // files directory, not an absolute path.
        Context context = getActivity().getApplicationContext();
        TokenManager tokenManager = TokenManager.getInstance(context);
        // This defaults to true, so if no TokenManager instance is available the stored image is
        // still attempted.
        boolean isOpsviewSupported = true;

        ImageView image = (ImageView) view.findViewById(R.id.user_profile_photo_value);

        if (tokenManager != null) {
            isOpsviewSupported = tokenManager.getIsOpsviewSupportedSystem();
        }

        // On a supported system a null image, or a missing ImageView, leaves the view unchanged.
        // The default picture is drawn only on a system that is not supported.
        if (isOpsviewSupported) {
            if (userImage != null && image != null) {
                String imagePath = userImage.getImageFileUrl();
                Bitmap userImageBitmap = null;

                try {
                    FileInputStream in = context.openFileInput(imagePath);
                    // If the file cannot be opened or decoded, the exception is only printed and a
                    // null bitmap is set, which clears the ImageView.
                    userImageBitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                image.setImageBitmap(userImageBitmap);

                // The private file is deleted once it has been shown, so a later call with the
                // same UserImage finds nothing to open.
                context.deleteFile(imagePath);
            }
        } else if (!isOpsviewSupported || userImage == null) {
            // This android.resource URI names a drawable by its numeric resource id inside this
            // package. uploadDefaultProfilePhoto builds the same URI, so the picture shown and the
            // picture uploaded match.
            String defaultPath = "android.resource://" + getActivity().getPackageName() + "/2131230863";

            Bitmap defaultBitmap = null;
            try {
                InputStream in = getActivity().getContentResolver().openInputStream(Uri.parse(defaultPath));
                defaultBitmap = BitmapFactory.decodeStream(in);
                if (image != null) {
                    image.setImageBitmap(defaultBitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Display the selected profile picture on screen.
     *
     * @param view view
     * @param savedImagePath path from where the image was saved
     */
    private void setProfileImageView(View view, String savedImagePath) {
        // Shows the local file that was just uploaded, so the new photo appears without waiting
        // for the view model.
        ImageView image = (ImageView) view.findViewById(R.id.user_profile_photo_value);

        if (savedImagePath != null) {
            Bitmap bmp = null;
            try {
                // decodeFile returns null for an unreadable or non-image file, and the view is
                // then cleared.
                bmp = BitmapFactory.decodeFile(savedImagePath);
            } catch (Exception e) {
                e.printStackTrace();
            }

            image.setImageBitmap(bmp);
        }
    }

    /**
     * This function, set user data strings on screen.
     *
     * @param view view
     * @param userInfo the information of the user in this profile
     */
    private void setUserData(View view, UserInfo userInfo) {
        // The name is always written, even when a part is missing. Every other field below is
        // skipped when the server sent the literal text "null".
        TextView userNameTV = (TextView) view.findViewById(R.id.user_profile_name_value);

        if (userNameTV != null) {
            userNameTV.setText(userInfo.getFirstName() + " " + userInfo.getLastName());
        }

        TextView jobTitleTV = (TextView) view.findViewById(R.id.user_profile_job_title_value);
        // The value is compared with the string "null" rather than with a null reference, so these
        // getters are expected to return non-null strings.
        if ((jobTitleTV != null) && (!userInfo.getTitle().equals("null"))){
            jobTitleTV.setText(userInfo.getTitle());
        }

        TextView rankTV = (TextView) view.findViewById(R.id.user_profile_rank_value);
        if ((rankTV != null) && (!userInfo.getRank().equals("null"))) {
            rankTV.setText(userInfo.getRank());
        }

        TextView screenNameTV = (TextView) view.findViewById(R.id.user_profile_screenname_value);
        if ((screenNameTV != null) && (!userInfo.getScreenName().equals("null"))) {
            screenNameTV.setText(userInfo.getScreenName());
        }
        TextView emailTV = (TextView) view.findViewById(R.id.user_profile_email_value);

        if ((emailTV != null) && (!userInfo.getEmail().equals("null"))) {
            // The email is shown in blue and opens an ACTION_SEND chooser with the address already
            // filled in.
            emailTV.setTextColor(getResources().getColor(R.color.blue));
            emailTV.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent sendEmail = new Intent(Intent.ACTION_SEND);
                    sendEmail.setType("text/plain");
                    sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[] {userInfo.getEmail()});
                    getActivity().startActivity(sendEmail);
                }
            });
            emailTV.setText(userInfo.getEmail());
        }

        TextView phoneTV = (TextView) view.findViewById(R.id.user_profile_phone_value);

        ImageButton callBtn  = (ImageButton) view.findViewById(R.id.user_profile_call_button);

        ImageButton textBtn = (ImageButton) view.findViewById(R.id.user_profile_text_button);

        // Texting is wired whenever a number is present. Calling depends on telephony: with the
        // feature and the call permission, the call links are set. With the feature but no
        // permission, no call handler is set here. Without the feature, both the number and the
        // call button show an error dialog.
        if ((phoneTV != null) && (!userInfo.getPhone().equals("null")))  {
            phoneTV.setTextColor(getResources().getColor(R.color.blue));

            phoneTV.setText(userInfo.getPhone());

            textBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The "smsto:" scheme opens a messaging app addressed to the number without
                    // sending anything.
                    Uri uri = Uri.parse("smsto:" + userInfo.getPhone());
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    getActivity().startActivity(intent);
                }
            });

            Context context = getActivity().getApplicationContext();
            boolean hasPhoneFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

            if (hasPhoneFeature == true) {
                if (OnSceneActivityHelper.checkCallPhonePermission(getActivity())) {
                    startCallPhoneActivity();
                }
            } else {
                callBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String messageString = "Device does not support phone calls.";
                        showDialog(messageString);
                    }
                });

                phoneTV.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String messageString = "Device does not support phone calls.";
                        showDialog(messageString);
                    }
                });
            }
        } else {
            // With no usable number, both buttons explain why in a dialog instead of launching an
            // app.
            callBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String messageString = "Can't place a call to this user. Phone number is not available.";
                    showDialog(messageString);
                }
            });

            textBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String messageString = "Can't text this user. Phone number is not available.";
                    showDialog(messageString);
                }
            });
        }

        TextView incidentTV = (TextView) view.findViewById(R.id.user_profile_incident_value);

        // The incident, team and track designation fields follow the same rule as above: they are
        // set only when present and not "null".
        if ((incidentTV != null) && (!userInfo.getIncidentName().equals("null"))) {
            incidentTV.setText(userInfo.getIncidentName());
        }

        TextView teamTV = (TextView) view.findViewById(R.id.user_profile_team_value);

        if ((teamTV != null) && (!userInfo.getTeamName().equals("null"))) {
            teamTV.setText(userInfo.getTeamName());
        }

        TextView trackDesignationTV = (TextView) view.findViewById(R.id.user_profile_track_designation_value);

        if ((trackDesignationTV != null) && (!userInfo.getTrackDesignation().equals("null"))) {
            trackDesignationTV.setText(userInfo.getTrackDesignation());
        }
    }

    /**
     * Returns the "searchText" argument, or an empty string when the fragment had no arguments.
     */
    public String getSearchText() {
        return this.searchText;
    }

    /**
     * This function, shows an alert dialog with one OK button
     *
     * @param messageString the string to show in the dialog
     */
    public void showDialog(String messageString) {
        // The dialog is used for both of this screen's error messages. Its OK button simply closes
        // it.
        new AlertDialog.Builder(this.getActivity())
                .setTitle("Error")
                .setMessage(messageString)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing to do here
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * This function, launches phone dialer with the appropriate phone number.
     */
    public void startCallPhoneActivity() {
        // Both views dial the number with ACTION_CALL, which places the call directly and needs
        // the CALL_PHONE permission. The number is read from mUserInfo when clicked, so it
        // reflects the latest profile.
        TextView phoneTV = (TextView) mView.findViewById(R.id.user_profile_phone_value);
        ImageButton callBtn  = (ImageButton) mView.findViewById(R.id.user_profile_call_button);

        phoneTV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri = Uri.parse("tel:" + mUserInfo.getPhone());
                Intent intent = new Intent(Intent.ACTION_CALL, uri);
                getActivity().startActivity(intent);
            }
        });

        callBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri = Uri.parse("tel:" + mUserInfo.getPhone());
                Intent intent = new Intent(Intent.ACTION_CALL, uri);
                getActivity().startActivity(intent);
            }
        });
    }

    /**
     * The buttons are greyed to 30% alpha and made unclickable, but they stay visible so the
     * layout does not shift while offline.
     */
    private void disableEditButtons() {
        View viewButton = mView.findViewById(R.id.changeProfilePhotoBtn);

        if ( viewButton != null ) {
            viewButton.setClickable(false);
            viewButton.setAlpha(0.3f);
        }

        viewButton = mView.findViewById(R.id.id_edit_name_button);

        if ( viewButton != null ) {
            viewButton.setClickable(false);
            viewButton.setAlpha(0.3f);
        }

        viewButton = mView.findViewById(R.id.id_edit_phone_button);

        if ( viewButton != null ) {
            viewButton.setClickable(false);
            viewButton.setAlpha(0.3f);
        }
    }

    /**
     * The photo button is restored through the same rules as on creation. The name and phone
     * buttons come back only when the view model's edit flag currently holds TRUE.
     */
    private void enableEditButtons() {
        initChangeProfilePhotoButton();
        if (  mUserProfileModel.getEnableEditProfile() != null &&
                mUserProfileModel.getEnableEditProfile().getValue().equals(Boolean.TRUE)) {
            View viewButton = mView.findViewById(R.id.id_edit_name_button);

            if (viewButton != null) {
                viewButton.setClickable(true);
                viewButton.setAlpha(1.0f);
            }
            viewButton = mView.findViewById(R.id.id_edit_phone_button);

            if (viewButton != null) {
                viewButton.setClickable(true);
                viewButton.setAlpha(1.0f);
            }
        }
    }

    /**
     * A user can change only their own photo, and only on a system that reports support. For
     * anyone else the button keeps its layout visibility.
     */
    private void initChangeProfilePhotoButton(){
        Context context = getContext().getApplicationContext();
        CoreUiUserPreferences userPreferences = CoreUiUserPreferences.getInstance(context);
        String signedInUserUUID = userPreferences.getGxpOnSceneUserId();

        boolean isOpsviewSupported = TokenManager.getInstance(getActivity().getApplicationContext()).getIsOpsviewSupportedSystem();

        if (isOpsviewSupported && mResponderUUID.equals(signedInUserUUID) ) {
            View viewButton = mView.findViewById(R.id.changeProfilePhotoBtn);
            if ( viewButton != null ) {
                viewButton.setVisibility(View.VISIBLE);
                viewButton.setClickable(true);
                viewButton.setAlpha(1.0f);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // This guard covers the case where the fragment stops before onActivityCreated has built
        // the model. In that case no subscriptions were made either.
        if (mUserProfileModel != null) {
            OnSceneSubscriptionHelper.unsubscribe((GXPXplorerConnectionEventListener) this);
            OnSceneSubscriptionHelper.unsubscribe((CoreUiConnectionEventListener) this);
            // The view model drops its own subscriptions and all four observers are removed, so
            // nothing updates this screen while it is stopped. onResume re-attaches three of them.
            mUserProfileModel.unsubscribe();
            if (mUserProfileModel.getUserInfo() != null) {
                mUserProfileModel.getUserInfo().removeObserver(mUserInfoObserver);
            }
            if (mUserProfileModel.getUserImage() != null) {
                mUserProfileModel.getUserImage().removeObserver(mUserImageObserver);
            }
            if (mUserProfileModel.getEnableEditProfile() != null) {
                mUserProfileModel.getEnableEditProfile().removeObserver(mShouldEditProfileObserver);
            }
            if (mUserProfileModel.getWhoAmI() != null) {
                mUserProfileModel.getWhoAmI().removeObserver(mWhoAmIObserver);
            }
        }
    }

    @Override
    public void onInternetConnectivityChanged(boolean conn) {
        // When back online, the banner stays up while readyToConnect is false, for example before
        // the server connection is ready, and is hidden once it is true.
        if (conn) {
            enableEditButtons();
            if (!CoreUiActivityHelper.readyToConnect(getActivity())) {
                CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
            } else {
                mConnectionBanner.setVisibility(View.GONE);
            }
        } else {
            // When offline, the edit buttons are greyed out and the banner switches to the offline
            // text.
            disableEditButtons();
            mConnectionBanner.setVisibility(View.VISIBLE);
            mConnectionBanner.setText(R.string.banner_offline);
        }
    }

    @Override
    public void onXplorerConnected() {
        // Each server connection event refreshes the banner through the shared helper. Only a
        // successful connection turns the edit buttons back on.
        enableEditButtons();
        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
    }

    @Override
    public void onXplorerDisconnected() {
        disableEditButtons();
        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
    }

    @Override
    public void onXplorerConnectionException(Exception e) {
        disableEditButtons();
        CoreUiActivityHelper.setConnectionBanner(mConnectionBanner, getActivity());
    }

    /**
     * Handles the option chosen in the change profile photo dialog.
     *
     * @param selectedOption 3 to choose a photo, 2 to take a picture, 1 to upload the default photo
     */
    @Override
    public void onOptionSelected(int selectedOption) {

        // Choosing a photo needs read storage permission. If it is missing, it is requested, and
        // onActivityResult(Map) opens the picker once it is granted.
        if(selectedOption == 3) {

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                dispatchChoosePhotoIntent();
            } else {
                String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
                mMultiplePermissionLauncher.launch(perms);
            }
        } else if ( selectedOption == 2 ) {
            // Camera is the only permission needed when both the device and the app target are
            // above Android Q. Otherwise, write storage is also required, because the photo goes
            // to the public DCIM folder.
            int androidTarget = getActivity().getApplicationInfo().targetSdkVersion;

            if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && androidTarget > Build.VERSION_CODES.Q ) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED) {
                    dispatchTakePictureIntent();
                } else {
                    String[] perms = {Manifest.permission.CAMERA};
                    mMultiplePermissionLauncher.launch(perms);
                }
            } else {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                                PackageManager.PERMISSION_GRANTED) {
                    dispatchTakePictureIntent();
                } else {
                    // request permission and handle details in onActivityResult callback
                    String[] perms = {Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    mMultiplePermissionLauncher.launch(perms);
                }
            }
        } else if ( selectedOption == 1 ) {
            // The default photo is uploaded at once, with no permission check or picker.
            uploadDefaultProfilePhoto();
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns 0 or -1. An error part-way through is only
     * printed, which can leave a partial file, and both streams are closed either way.
     */
    private void copyInputStreamToFile( InputStream in, File file ) {
        OutputStream out = null;

        try {
            out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            while((len=in.read(buf))>0){
                out.write(buf,0,len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Ensure that both streams are closed even if there's an exception.
            try {
                if ( out != null ) {
                    out.close();
                }

                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param requestCode  the request code
     * @param resultCode   the result code
     * @param data         the returned data as an intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Camera and gallery originals are never deleted after upload. Only rotated temp copies
        // are, through the true flag.
        boolean deleteOriginalImage = false;

        // Request code 200 comes from dispatchTakePictureIntent. The camera has written into
        // mTakenPhotoFile, and the media scan makes the new picture visible to other apps.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            OnSceneActivityHelper.scanMedia(getActivity(), mTakenPhotoFile.getAbsolutePath());
            // get original camera photo rotation
            float rotation = ImageHelper.checkImageRotation(mTakenPhotoFile.getPath());

            // A non-zero rotation means the photo is redrawn upright into a private temp file, and
            // that copy is uploaded and then deleted. For example, a rotation of 90 uploads the
            // rotated copy, while 0 uploads the camera file itself.
            if (rotation != 0.0f) {
                File rotatedFile = createTempFileAndRotate(mTakenPhotoFile, rotation);
                uploadProfilePicture(rotatedFile, true);
            } else {
                uploadProfilePicture(mTakenPhotoFile, deleteOriginalImage);
            }
        } else if (requestCode == 201 && resultCode == RESULT_OK) {
            try {
                String imagePath = getImagePath(data);

                float rotation = ImageHelper.checkImageRotation(imagePath);
                File originalImage = new File(imagePath);

                // check if image needs to be rotated
                File rotatedFile = null;
                if (rotation != 0.0f) {
                    rotatedFile = createTempFileAndRotate(originalImage, rotation);
                    uploadProfilePicture(rotatedFile, true);
                } else {
                    uploadProfilePicture(originalImage, deleteOriginalImage);
                }
            } catch (NullPointerException e) {
                Log.e(LOG_TAG, "Caught NullPointerException " + e.getMessage());
            }
        } else if (requestCode == 202 && resultCode == RESULT_OK) {
            if ( data != null ) {
                UserInfo userInfo = data.getParcelableExtra("user_info");
                updateProfile(userInfo);
            }
        }
    }

    /** This function copies the image into a new temp file, rotated by the given angle.
     *
     * @param rotation the rotation of the image
     * @return file
     */
    private File createTempFileAndRotate(File mTakenPhotoFile, float rotation) {
        // Returns null if the temp file cannot be created or the rotation fails.
        // uploadProfilePicture then logs that the file does not exist.
        File mRotatedPhotoFile = null;

        try {
            mRotatedPhotoFile = createTempFile();
            ImageHelper.rotateImage(mTakenPhotoFile, rotation, mRotatedPhotoFile);
        } catch (IOException e) {
            Log.d(LOG_TAG, "Caught exception: " + e.getStackTrace());
        } catch (Exception e) {
            Log.d(LOG_TAG, "Caught exception: " + e.getStackTrace());
        }

        return mRotatedPhotoFile;
    }

    /** This function uploads the default profile image.
     *
     */
    private void uploadDefaultProfilePhoto() {
        // The bundled drawable is copied into a private temp file because the upload needs a real
        // File to build its multipart body.
        String defaultPath = "android.resource://" + getActivity().getPackageName() + "/2131230863";
        InputStream in;
        File uploadFile = null;

        try {
            uploadFile = createTempFile();
            in = getActivity().getContentResolver().openInputStream(Uri.parse(defaultPath));

            copyInputStreamToFile(in, uploadFile);
            // The temp copy is deleted once the upload finishes, whether it succeeded or failed.
            uploadProfilePicture(uploadFile, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** This function opens the camera application (if exists) to take a photo.
     *
     */
    public void dispatchTakePictureIntent() {
        PackageManager packageManager = getActivity().getApplicationContext().getPackageManager();

        // With no camera hardware, a toast is shown. When a camera exists but no app resolves the
        // capture intent, nothing happens at all.
        if(!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            MultiMessageToast.getInstance(getActivity().getApplicationContext())
                    .showMessage("This device does not have a camera.");
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(packageManager) != null) {
                // Create the File where the photo should go
                try {
                    // The file must exist before the intent starts, because the camera app writes
                    // into it through the FileProvider URI, and the result handler later reads
                    // mTakenPhotoFile.
                    File photoFile = createImageFile();

                    // Set the URI to this photo
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(getActivity().getApplicationContext(),
                                    "com.valnera.gxp.mobile.onscene.provider",
                                    photoFile));

                    // Start activity if running within MainMenuActivity
                    if (getActivity() instanceof MainMenuActivity) {
                        // When the fragment is hosted by MainMenuActivity, the request is started
                        // from the activity, so the result arrives in that activity's
                        // onActivityResult rather than directly here.
                        getActivity().startActivityForResult(takePictureIntent, 200);
                    } else {
                        startActivityForResult(takePictureIntent, 200);
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "There was a problem saving the photo...: " + e.getMessage());
                    MultiMessageToast.getInstance(getActivity().getApplicationContext())
                            .showMessage("There was a problem saving the photo...");
                } catch (SecurityException e) {
                    Log.e(LOG_TAG, "There was a problem opening Camera feature: " + e.getMessage());
                    MultiMessageToast.getInstance(getActivity().getApplicationContext())
                            .showMessage("There was a problem opening Camera feature.");
                }
            }
        }
    }

    /** This function opens the photo picker .
     *
     */
    private void dispatchChoosePhotoIntent() {
        Intent chooseFromGalleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // The intent asks for any type, while EXTRA_MIME_TYPES narrows the picker to images.
        chooseFromGalleryIntent.setType("*/*");
        String[] mimeTypes = {"image/*"};
        chooseFromGalleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        // Start activity if running within MainMenuActivity
        if (getActivity() instanceof MainMenuActivity) {
            getActivity().startActivityForResult(chooseFromGalleryIntent, 201);
        } else {
            startActivityForResult(chooseFromGalleryIntent, 201);
        }
    }

    /** This function creates an image file.
     * @return file
     * @throws IOException IO-Exception
     */
    private File createImageFile() throws IOException, SecurityException {
        // The name is "JPEG_" followed by a yyyyMMdd_HHmmss stamp and "_". createTempFile then
        // adds a unique part and ".jpg", so two photos taken in the same second still get
        // different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        // retrieves the DCIM "Camera" folder
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");

        if (!storageDir.exists()) {
            storageDir.mkdir();
        }

        // The result is stored in the field as well as returned, because the camera result handler
        // has no other way to find the file.
        mTakenPhotoFile = File.createTempFile(imageFileName, ".jpg", storageDir);

        return mTakenPhotoFile;
    }

    /** This function creates a temporary image file in the app's files directory.
     * @return file
     * @throws IOException IO-Exception
     */
    private File createTempFile() throws IOException, SecurityException {
        // This uses the same naming scheme as createImageFile, but with a "JPG_" prefix and the
        // app's private files directory, which other apps cannot read.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPG_" + timeStamp + "_";

        // retrieves the app's files directory
        File storageDir = getActivity().getApplicationContext().getFilesDir();

        if (!storageDir.exists()) {
            storageDir.mkdir();
        }

        File mPhotoFile = File.createTempFile(imageFileName, ".jpg", storageDir);

        return mPhotoFile;
    }

    /**
     * Get image file path.
     *
     * @param data get image file path from intent.
     * @return the file path of dispatch intent.
     */
    private String getImagePath(Intent data) {
        // Both helper variants turn a content URI into a filesystem path. The choice depends only
        // on whether the OS is below KitKat.
        String imagePath;

        // the uri of the media
        Uri contentUri = data.getData();

        // extract file path from uri
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
            imagePath = MediaPathHelper.getImagePath(getActivity(),contentUri);
        } else {
            imagePath = MediaPathHelper.getImagePathAPI19Plus(getActivity(),contentUri);
        }

        return imagePath;
    }

    private void uploadProfilePicture(File imageFile, boolean deleteAfterUpload) {
        // A null or missing file, such as a failed rotation, skips the upload and only logs.
        if ((imageFile != null) && (imageFile.exists())) {
            final String imagePath = imageFile.getAbsolutePath();
            // Final copies let the asynchronous callbacks read the path and the delete flag after
            // this method has returned.
            final boolean deleteImage = deleteAfterUpload;
            final File file         = imageFile;

            // Setup the api call
            TokenManager mTokenManager;
            mTokenManager = TokenManager.getInstance(getActivity().getApplicationContext());
            String gxpToken         = mTokenManager.getToken();
            ConnectionInfo mConnectionInfo;
            mConnectionInfo = mTokenManager.getConnectionInfo();
            Resources mResources    =  getActivity().getApplicationContext().getResources();
            String gxpApiVersion    = mResources.getString(R.string.gxp_xplorer_api_version);
            String xplorerUrl       = mConnectionInfo.getXplorerUrl();
            // A service is built for each upload at the base URL "/api/v" plus the version
            // resource plus "/". For example, a version of 2 gives X/api/v2/ for an Xplorer URL X.
            final GxpXplorerApi mGxpXplorerApiService
                    = ServiceGenerator.createService(
                    GxpXplorerApi.class,
                    xplorerUrl + "/api/v" + gxpApiVersion + "/");

            // The API takes the auth token as a list of header values, so the single token is
            // wrapped in a list.
            List<String> gxpAuthToken = new ArrayList<>();
            gxpAuthToken.add(gxpToken);

            // Create the upload post variable
            RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), imageFile);
            // The file is sent as form field "file" under its own name. The target user comes from
            // mWhoAmI, so a null whoAmI at this point fails before any request is made.
            MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("file", imageFile.getName(), requestBody);

            Call<ResponseBody> uploadCall =
                    mGxpXplorerApiService.uploadUserImage(gxpAuthToken, mWhoAmI.getUserUUID(), fileToUpload);

            // enqueue runs the request off the main thread. Retrofit on Android delivers both
            // callbacks on the main thread, so they may touch views.
            uploadCall.enqueue(
                    new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // On success the local file is shown right away. The response body is
                            // closed so the connection can be reused.
                            if (response.isSuccessful()) {
                                Log.d(LOG_TAG, "Profile image upload: successful");
                                if (response != null) {
                                    setProfileImageView(mView, imagePath);
                                    if ( response.body() != null ) {
                                        response.body().close();
                                    }
                                }
                            }
                            else {
                                if ( response != null) {
                                    int statusCode = response.code();
                                    // The error body is handed to ExceptionExtractor before the
                                    // status code is logged.
                                    ExceptionExtractor.extract(response.errorBody());
                                    Log.e(LOG_TAG, "Upload failed with status code " + statusCode);
                                    if ( response.body() != null ) {
                                        response.body().close();
                                    }
                                }
                                // No dialog once the user has left the profile screen.
                                if (isAdded()) {
                                    OnSceneDialogManager dialog = new OnSceneDialogManager(getActivity());

                                    String title = getString(R.string.profile_photo);
                                    String body = getString(R.string.profile_photo_update_error);

                                    if ( response != null ) {
                                        // The HTTP status code is appended to the error text, so
                                        // the user can see, for example, a 413 or 500.
                                        body = body + " " + getString(R.string.status_code) + ": " + response.code();
                                    }
                                    dialog.showDialog(title,body);
                                }
                            }

                            // Deletion runs after the image has been decoded for display, on both
                            // the success and the error path.
                            if ( deleteImage ) {
                                file.delete();
                            }
                        }


                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            // The temp file is deleted before the isAdded check, so it is removed
                            // even when no dialog can be shown.
                            if ( deleteImage ) {
                                file.delete();
                            }
                            if (!isAdded()) {
                                return;
                            }
                            OnSceneDialogManager dialog = new OnSceneDialogManager(getActivity());

                            String title = getString(R.string.profile_photo);
                            String body = getString(R.string.profile_photo_update_connectivity_error);


                            dialog.showDialog(title, body);
                            // t.getMessage() carries the network error text here, not an HTTP
                            // code.
                            Log.e(LOG_TAG, "Upload failed with status code " + t.getMessage());
                        }
                    });
        } else {
            Log.e(LOG_TAG, "File doesn't exist ");
        }
    }

    @Override
    public void onActivityResult(Map<String, Boolean> permissions) {
        if(permissions != null) {
            // One entry means a single request was made, either camera only or read storage only.
            // The granted permission opens the matching flow, and a denial does nothing.
            if (permissions.size() == 1) {
                // a single permission was requested
                if (permissions.containsKey(Manifest.permission.CAMERA)) {
                    if (permissions.get(Manifest.permission.CAMERA)) {
                        dispatchTakePictureIntent();
                    }
                } else if (permissions.containsKey(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (permissions.get(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        dispatchChoosePhotoIntent();
                    }
                }
            } else if (permissions.size() == 2) {
                // camera case
                if(!permissions.containsValue(new Boolean(false))){
                    dispatchTakePictureIntent();
                }
            }
        }
    }

    /**
     * This precondition depends on the edit flag having turned true first: the edit listener is
     * created then, and it must exist before setUserInfo is called on it. The model is updated so
     * observers see the same data, and the fields are redrawn directly.
     */
    public void updateProfile(UserInfo info) {
        mUserInfo = info;

        mUserProfileModel.onUserInfoReceived(mUserInfo, true, null);

        mEditProfileOnClickListener.setUserInfo(mUserInfo);
        setUserData(mView, mUserInfo);
    }

    /**
     * The data callbacks from here to the end are empty. This screen gets its data from the view
     * model observers and reacts only to the connection events above.
     */
    @Override
    public void onConnectToXplorer(SystemInfo mSystemInfo) {

    }

    @Override
    public void onXplorerConnectionInfoChanged(ConnectionInfo mConnectionInfo) {

    }

    @Override
    public void onListSystems(SystemInfo mSystemInfo) {

    }

    @Override
    public void onGetFiles(List<FilesMetadata> filesMetadata, int hitCount, int nextOffset) {

    }

    @Override
    public void onGetLocations(List<GeolocatedPerson> locations) {

    }

    @Override
    public void onGetUserLocation(GeolocatedPerson location) {

    }

    @Override
    public void onEditUser(String sessionId) {

    }

    @Override
    public void onSetLocation(HTTPSResponseInfo mHTTPSResponseInfo) {

    }

    @Override
    public void onExceptionFromGXPXplorer(Exception e) {

    }

    @Override
    public void onInitializeSync(SyncResponse mSyncResponse) {

    }

    @Override
    public void onGetApiInfo(ApiInfo mApiInfo) {

    }

    @Override
    public void onGetWhoAmI(UserWhoAmI mUserWhoAmI) {

    }

    @Override
    public void onSync(SyncResponse mSyncResponse) {

    }

    @Override
    public void onGetIncidents(List<Incident> listOfIncidents) {

    }

    @Override
    public void onCreateMarkers(Set<MarkerInfo> markers) {

    }

    @Override
    public void onDeleteMarkers(Set<MarkerInfo> markers) {

    }

    @Override
    public void onGetMarkers(Set<MarkerInfo> markers) {

    }

    @Override
    public void onGetDatasetMetadata(DatasetMetadata mDatasetMetadata) {

    }

    @Override
    public void onPublishFileForDownload(PublishFileForDownloadResponse publishFileResponse) {

    }

    @Override
    public void onStartSetLocationService(SetLocationService mSetLocationService) {

    }

}
