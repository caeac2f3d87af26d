package com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserInfo;

import java.util.List;

/**
 * Receives the user lists of the get user task.
 */
public interface GXPXplorerUserInfoListener {

    /**
     * Called with the users found.
     * @param usersInfo the users
     */
    void onGetUsersInfo(List<UserInfo> usersInfo);
}
