/*
 * Exposes the viewed user's info, image, who-am-I data and an edit-permission flag as lazily
 * created LiveData. The constructor starts fetching only when the viewed responder is the
 * signed-in user: it subscribes itself for user events, requests info and image, and runs a
 * who-am-I task with itself as listener. Results come back through the callbacks, which post to a
 * LiveData only if its getter has already created it. Observers must therefore call the getters
 * before results arrive, or those values are dropped. The owner calls unsubscribe to end the
 * subscription.
 */
package com.valnera.gxp.mobile.onscene.view.viewmodel;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.CoreUiGxpXplorerClient;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ApiInfo;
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
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerUserEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerUserImageEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.SetLocationService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskGetUserWhoAmI;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;

import java.util.List;
import java.util.Set;

/**
 * Of the listener callbacks, only onGetWhoAmI, onUserInfoReceived and onUserImageReceived do any
 * work; the rest have empty bodies to satisfy the interfaces.
 */
public class UserProfileViewModel extends ViewModel implements GXPXplorerListener, GXPXplorerUserEventListener,
                                                               GXPXplorerUserImageEventListener {

    private static final String LOG_TAG = UserProfileViewModel.class.getSimpleName();
    /**
     * Matched by substring containment against each role's permission string in onGetWhoAmI, not
     * by exact equality.
     */
    private static final String EDIT_USER_PERMISSION = "user/editUser";
    private Context mAppContext;
    /**
     * The LiveData fields stay null until their getters run, and each callback checks for null
     * before posting, so a result delivered before any getter call is discarded.
     */
    private MutableLiveData<Boolean> mEnableEditProfile = null;
    private MutableLiveData<UserInfo> mUserInfo = null;
    private MutableLiveData<UserImage> mUserImage = null;
    private MutableLiveData<UserWhoAmI> mWhoAmI = null;
    /**
     * The responder ID is the profile being shown; the user ID is the signed-in user read from
     * preferences, and the two are compared to decide whether to fetch anything.
     */
    private String mResponderUUID = "";
    private String mUserUUID = "";

    public UserProfileViewModel(Context context, String responderUUID) {
        mAppContext = context;
        mResponderUUID = responderUUID;
        // If the preferences return null here, the equals call below returns false and nothing is
        // fetched; a null responderUUID would throw instead.
        mUserUUID = CoreUiUserPreferences.getInstance(mAppContext).getGxpOnSceneUserId();
        //Only retrieve data for own profile
        if (responderUUID.equals(mUserUUID)) {
            //Subscribe to user info and user image events
            OnSceneSubscriptionHelper.subscribe(UserProfileViewModel.this);
            // The subscription is made before these requests, so the listener is already
            // registered when the requests go out; replies reach onUserInfoReceived and
            // onUserImageReceived.
            OnSceneActivityHelper.requestUserInfo(mAppContext, mResponderUUID);
            OnSceneActivityHelper.requestUserImage(mAppContext, mResponderUUID);
            // The who-am-I task is given the current token and connection info, and its result is
            // routed to onGetWhoAmI through addListener.
            TokenManager tokenManager = TokenManager.getInstance(mAppContext);
            GXPXplorerTaskGetUserWhoAmI whoAmITask = new GXPXplorerTaskGetUserWhoAmI();
            whoAmITask.setApplicationContext(context);
            whoAmITask.addXplorerToken(tokenManager.getToken());
            whoAmITask.setConnectionInfo(
                    CoreUiGxpXplorerClient.initConnectionInfo(null, context));
            whoAmITask.addListener(UserProfileViewModel.this);
            whoAmITask.execute();
        }
    }

    /**
     * Getter for profile edit enabled.
     * @return mEnableEditProfile The profile edit enabled flag backed by MutableLiveData.
     */
    public MutableLiveData<Boolean> getEnableEditProfile() {
        // Created on first call and reused afterwards, so every caller observes the same instance
        // the callbacks post to.
        if (mEnableEditProfile == null) {
            mEnableEditProfile = new MutableLiveData<>();
        }
        return mEnableEditProfile;
    }

    /**
     * Getter for userInfo.
     * @return mUserInfo The user info backed by MutableLiveData.
     */
    public MutableLiveData<UserInfo> getUserInfo() {
        if (mUserInfo == null) {
            mUserInfo = new MutableLiveData<>();
        }
        return mUserInfo;
    }

    /**
     * Getter for user image.
     * @return mUserImage The image backed by MutableLiveData.
     */
    public MutableLiveData<UserImage> getUserImage() {
        if (mUserImage == null) {
            mUserImage = new MutableLiveData<>();
        }
        return mUserImage;
    }

    /**
     * Getter for user Whoami.
     * @return mWhoAmI The whoami backed by MutableLiveData.
     */
    public MutableLiveData<UserWhoAmI> getWhoAmI() {
        if (mWhoAmI == null) {
            mWhoAmI = new MutableLiveData<>();
        }
        return mWhoAmI;
    }

    @Override
    public void onGetWhoAmI(UserWhoAmI userWhoAmI) {
        boolean hasPermission = false;
        // Each map value is one role's permission string; the loop stops at the first role
        // containing the edit permission. For example, a role mapped to "user/editUser,user/view"
        // sets hasPermission to true.
        for (String permissionList : userWhoAmI.getRolesToPermissionsMap().values()) {
            if (permissionList.contains(EDIT_USER_PERMISSION)) {
                hasPermission = true;
                break;
            }
        }
        // postValue is used because LiveData's postValue may be called from any thread and
        // delivers the value on the main thread.
        if (mWhoAmI != null) {
            mWhoAmI.postValue(userWhoAmI);
        }
        // An explicit false is posted when no role grants the permission, so observers receive a
        // definite answer instead of no value.
        if (mEnableEditProfile != null) {
            if (hasPermission) {
                mEnableEditProfile.postValue(true);
            } else {
                mEnableEditProfile.postValue(false);
            }
        }
    }

    @Override
    public void onUserInfoReceived(UserInfo userInfo, boolean isRequested, Exception exception) {
        // Only requested results are published; for an unrequested event the user info is ignored
        // and only a non-null exception is logged.
        if (isRequested) {
            if (mUserInfo != null) {
                mUserInfo.postValue(userInfo);
            }
        } else {
            if (exception != null) {
                Log.d(LOG_TAG, "Received exception " + exception.getMessage());
            }
        }
    }

    @Override
    public void onUserImageReceived(UserImage userImage, boolean isRequested, Exception exception) {
        // Same rule as for user info: a requested image is posted, which may be null if the
        // request failed, and an unrequested event only logs its exception.
        if (isRequested) {
            if (mUserImage != null) {
                mUserImage.postValue(userImage);
            }
        } else {
            if (exception != null) {
                Log.d(LOG_TAG, "Received exception " + exception.getMessage());
            }
        }
    }

    /**
     * The class does not override onCleared, so this must be called by the owner to stop receiving
     * user and image events.
     */
    public void unsubscribe() {
        OnSceneSubscriptionHelper.unsubscribe(UserProfileViewModel.this);
    }

    /**
     * The remaining overrides deliberately do nothing; this view model ignores connection,
     * location, incident, file, sync and marker events.
     */
    @Override
    public void onConnectToXplorer(SystemInfo systemInfo) {

    }

    @Override
    public void onExceptionFromGXPXplorer(Exception e) {

    }

    @Override
    public void onGetUserLocation(GeolocatedPerson geolocatedPerson) {

    }

    @Override
    public void onListSystems(SystemInfo systemInfo) {

    }

    @Override
    public void onStartSetLocationService(SetLocationService setLocationService) {

    }

    @Override
    public void onSetLocation(HTTPSResponseInfo httpsResponseInfo) {

    }

    @Override
    public void onEditUser(String userId) {

    }

    @Override
    public void onGetLocations(List<GeolocatedPerson> list) {

    }

    @Override
    public void onGetIncidents(List<Incident> list) {

    }

    @Override
    public void onPublishFileForDownload(PublishFileForDownloadResponse
                                                 publishFileForDownloadResponse) {

    }

    @Override
    public void onGetFiles(List<FilesMetadata> filesMetadata, int hitCount, int nextOffset) {

    }

    @Override
    public void onIncidentParticipantsReceived(List<UserInfo> list, boolean particpantsRetrieved, Exception exception) {

    }

    @Override
    public void onGetDatasetMetadata(DatasetMetadata datasetMetadata) {

    }

    @Override
    public void onLoginUserInfoReceived(UserInfo userInfo, boolean b, Exception e) {

    }

    @Override
    public void onInitializeSync(SyncResponse syncResponse) {

    }

    @Override
    public void onSync(SyncResponse syncResponse) {

    }

    @Override
    public void onGetApiInfo(ApiInfo apiInfo) {

    }

    @Override
    public void onGetMarkers(Set<MarkerInfo> set) {

    }

    @Override
    public void onCreateMarkers(Set<MarkerInfo> set) {

    }

    @Override
    public void onDeleteMarkers(Set<MarkerInfo> set) {

    }
}
