package com.valnera.gxp.mobile.gxpxplorer.androidsdk.task;

import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.DataSecurityHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Implementation of an asynchronous task to handle authentication with the GXP Xplorer server.
 */
public class GXPXplorerTaskTokenLogin extends GXPXplorerTask {

    /**
     * The tag is the simple class name, so log lines read "GXPXplorerTaskTokenLogin".
     */
    private static final String LOG_TAG = GXPXplorerTaskTokenLogin.class.getSimpleName();

    /**
     * Must be set through setSecurityResourceId before the task runs. While it is null, no
     * parameters are sent at all.
     */
    private String mSecurityResourceId;

    private static final String URL_PATH_AFTER_VERSION = "token/login";

    /**
     * Overriden from parent.
     */
    @Override
    @SuppressWarnings({"checkstyle:javadocmethod"})
    protected Map<String, String> buildQueryParams() {
        Map<String, String> queryParams = new HashMap<String, String>();
        try {
            // If this check throws IllegalStateException, nothing is added and the catch below
            // returns an empty map.
            ConnectionInfo.readyToConnect(mConnectionInfo);
            // A missing resource id is only logged. The empty map is returned and nothing is
            // thrown.
            if (mSecurityResourceId == null) {
                Log.e(LOG_TAG, "Missing security resource id");
            } else {
                queryParams.put("principal", mConnectionInfo.getXplorerUserName());
                // The password is kept encrypted in ConnectionInfo and is only decrypted while the
                // parameters are built. decrypt returns null for a null cipher text.
                queryParams.put("credentials", DataSecurityHelper.getInstance(mApplicationContext)
                        .decrypt(mConnectionInfo.getXplorerCipherPassWord()));
                queryParams.put("resource", mSecurityResourceId);
            }
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, e.toString());
        }
        return queryParams;
    }

    /**
     * Overriden from parent. Returns the raw response unchanged.
     */
    @Override
    @SuppressWarnings("checkstyle:javadocmethod")
    protected Object parseResponse(String response) throws JSONException {
        return response;
    }

    /**
     * Overriden from parent. Empty implementation.
     */
    @Override
    @SuppressWarnings("checkstyle:javadocmethod")
    public void onGetWhoAmI(@SuppressWarnings("unused") UserWhoAmI response) {
        // Unused in this task.
    }

    /**
     * Set the security resource ID.
     * @param id The fully qualified Id to provide to Xplorer.
     */
    @SuppressWarnings("checkstyle:javadocmethod")
    public void setSecurityResourceId(String id) {
        mSecurityResourceId = id;
    }

    @Override
    protected String getUrlPathAfterVersion() {
        return URL_PATH_AFTER_VERSION;
    }

}
