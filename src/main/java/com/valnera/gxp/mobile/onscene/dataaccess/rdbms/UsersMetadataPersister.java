/*
 * Keeps the local user table in step with the Xplorer connection. A single instance, created by
 * getInstance and subscribed at that moment through OnSceneSubscriptionHelper, receives connection
 * events. On connect it starts a GXPXplorerTaskGetUser with itself as listener, and on disconnect
 * it deletes all stored users. When users arrive through onGetUsersInfo, the table is emptied and
 * refilled in one batch via UsersInfoMetadataAccessor, and getUserInfo reads names back from that
 * table.
 */
package com.valnera.gxp.mobile.onscene.dataaccess.rdbms;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.CoreUiGxpXplorerClient;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.AbstractGXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerUserInfoListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskGetUser;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;

import java.util.List;

public class UsersMetadataPersister extends AbstractGXPXplorerListener
        implements GXPXplorerConnectionEventListener,GXPXplorerUserInfoListener {

    private static final String TAG = UsersMetadataPersister.class.getSimpleName();
    private Context mApplicationContext;
    private ContentResolver mContentResolver;
    private static UsersMetadataPersister mInstance;

    private UsersMetadataPersister(final Context context) {
        mApplicationContext = context;
        mContentResolver = mApplicationContext.getContentResolver();
    }

    // Singleton
    public synchronized static UsersMetadataPersister getInstance(final Context context) {
        // Synchronized, so the instance is created and subscribed once; the context passed on
        // later calls is ignored.
        if (mInstance == null) {
            mInstance = new UsersMetadataPersister(context);

            OnSceneSubscriptionHelper.subscribe(mInstance);
        }
        return mInstance;
    }

    @Override
    public void onXplorerConnected() {
        GXPXplorerTaskGetUser mTask;
        try {
            CoreUiGxpXplorerClient mGXPClient = (CoreUiGxpXplorerClient) CoreUiGxpXplorerClient.getInstance(mApplicationContext);
            TokenManager tokenManager = TokenManager.getInstance(mApplicationContext);

            mTask = new GXPXplorerTaskGetUser("*");
            // A null token manager only skips adding the token; the task still runs.
            if (tokenManager != null) {
                mTask.addXplorerToken(tokenManager.getToken());
            }
            mTask.setApplicationContext(mApplicationContext);

            mTask.setConnectionInfo(mGXPClient.getConnectionInfo());
            // Registers this instance, a GXPXplorerUserInfoListener, as the task's listener.
            mTask.addListener(this);
            mTask.execute();
        } catch (IllegalStateException e) {
            // A failure while setting up the task is only logged, and no users are fetched for
            // this connection.
            Log.e(TAG + ".getNumParticipants", e.toString());
        }
    }

    @Override
    public void onXplorerDisconnected() {
        // Clears both the table and the accessor's pending queue.
        UsersInfoMetadataAccessor.deleteUsers(mContentResolver);
    }

    @Override
    public void onXplorerConnectionException(Exception exception) {

    }

    @Override
    public void onXplorerConnectionInfoChanged(ConnectionInfo connectionInfo) {

    }

    @Override
    public void onGetUsersInfo(List<UserInfo> usersInfo) {
        // Deleting first also empties the pending queue, so the bulk insert below carries only
        // this batch; a null or empty list leaves the table empty.
        UsersInfoMetadataAccessor.deleteUsers(mContentResolver);
        if ((usersInfo != null) && (usersInfo.size() >0)) {
            for (UserInfo userInfo : usersInfo) {
                receiveUser(userInfo);
            }
            UsersInfoMetadataAccessor.addAllUsers(mContentResolver);
        }
    }


    /**
     * Queues only; nothing reaches the table until addAllUsers runs.
     */
    public void receiveUser(UserInfo userInfo) {
        UsersInfoMetadataAccessor.addUsersToContentValues(userInfo);

    }

    /**
     * Returns null when no row matches, otherwise a UserInfo that holds only the first and last
     * name.
     */
    public UserInfo getUserInfo(String uuid) {
        return UsersInfoMetadataAccessor.getUserInfo(mContentResolver, uuid);
    }

}
