/*
 * Opens the right settings screen when the connection banner is tapped. If the stored active
 * server has no unique id, it is first filled from the core UI preferences: the Xplorer URL as
 * both name and URL, a fresh random UUID, any stored username and cipher password, and the
 * logged-in state. The server is then marked active and written back. A server with an id leads to
 * account settings; one still without an id leads to server management.
 */
package com.valnera.gxp.mobile.onscene.view.listener;

import android.app.Activity;
import android.view.View;

import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.coreui.model.serverinfo.ServerInfo;
import com.valnera.gxp.mobile.onscene.controller.router.ActivityRouter;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.ServerInfoAccessor;

import java.util.UUID;

public class ConnectionBannerOnClickListener implements View.OnClickListener {

    Activity mCallingActivity;

    public ConnectionBannerOnClickListener(final Activity activity) {
        mCallingActivity = activity;
    }

    @Override
    public void onClick(final View v) {
        ServerInfo mActiveServer = ServerInfoAccessor.getActiveServer(mCallingActivity.getContentResolver());
        // getActiveServer must return a non-null server with a non-null id; an empty id marks a
        // server that still has to be filled in.
        if (mActiveServer.getUniqueId().isEmpty()) {
            CoreUiUserPreferences pref = CoreUiUserPreferences.getInstance(mCallingActivity.getApplicationContext());
            // Without a non-empty Xplorer URL nothing is filled in, the id stays empty and the
            // user is sent to server management.
            if (pref != null && pref.getGxpXplorerUrl() != null && !pref.getGxpXplorerUrl().isEmpty()) {
                mActiveServer.setServerName(pref.getGxpXplorerUrl());
                mActiveServer.setServerURL(pref.getGxpXplorerUrl());
                mActiveServer.setUniqueId(UUID.randomUUID().toString());

                if (pref.getGxpXplorerUsername() != null) {
                    mActiveServer.setUserName(pref.getGxpXplorerUsername());
                }

                if (pref.getGxpXplorerCipherPassword() != null) {
                    mActiveServer.setEncryptedPassword(pref.getGxpXplorerCipherPassword());
                }

                // The server counts as logged in only when the account state equals "LOGGED_IN"
                // exactly; the state must be non-null.
                if (pref.getAccountState().compareTo("LOGGED_IN") == 0) {
                    mActiveServer.setLoggedIn(true);
                } else {
                    mActiveServer.setLoggedIn(false);
                }
                mActiveServer.setActiveServer(true);
                ServerInfoAccessor.updateServerInfo(mCallingActivity.getContentResolver(), mActiveServer);
            }
        }
        // The id is checked again after the fill step, so a server filled just now goes to account
        // settings.
        if (!mActiveServer.getUniqueId().isEmpty()) {
            ActivityRouter.routeToAccountSettings(mCallingActivity, null);
        } else {
            ActivityRouter.routeToServerManagement(mCallingActivity);
        }
    }
}
