package com.valnera.gxp.mobile.gxpxplorer.androidsdk.task;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.HTTPSResponseInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerResetPasswordListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;

/**
 * Implementation of an asynchronous task to send a password-reset request to the GXP Xplorer server.
 * Upon successful completion, the application requesting the process receives notification through
 * {@link GXPXplorerResetPasswordListener} callbacks, which must be added to the associated task.
 */
public class GXPXplorerTaskUserResetPassword extends GXPXplorerTask {

    private String mCurrentPassword;
    private String mUserEmailAddress;

    private static final String URL_PATH_AFTER_VERSION = "user/resetPassword";

    /**
     * Because this is a HashSet, adding the same listener twice notifies it once, and the
     * notification order is not defined.
     */
    protected Set<GXPXplorerResetPasswordListener> mListeners;

    /**
     * GXPXplorerTaskUserResetPassword constructor.
     *
     * @param userEmailAddress The user's email address.
     */
    public GXPXplorerTaskUserResetPassword(String userEmailAddress) {
        mUserEmailAddress = userEmailAddress;
        // The set is created here, so addListener can always add to it.
        mListeners = new HashSet();
    }

    @Override
    protected Map<String, String> buildQueryParams() {
        // Construct parameters
        Map<String, String> queryParams = new HashMap<String, String>();
        queryParams.put("email", mUserEmailAddress);
        return queryParams;
    }

    @Override
    protected Object parseResponse(String response) throws JSONException {
        // No body is parsed. onPostExecute only acts on HTTPSResponseInfo or Exception results.
        return null;
    }

    @Override
    protected String getUrlPathAfterVersion() {
        return URL_PATH_AFTER_VERSION;
    }

    /**
     * Add a listener for password reset events.
     *
     * @param listener The GXPXplorerResetPasswordListener to add.
     */
    public void addListener(GXPXplorerResetPasswordListener listener) {
        mListeners.add(listener);
    }

    @Override
    protected void onPostExecute(Object result) {

        // With no listeners added, the result is dropped. A non-200 code, or a result of any other
        // type, notifies nobody.
        for (GXPXplorerResetPasswordListener listener : mListeners) {
            if (result instanceof HTTPSResponseInfo) {
                // Notify only when the server accepted the request
                if (((HTTPSResponseInfo) result).getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    listener.onPasswordReset();
                }
            } else if (result instanceof Exception) {
                // Broadcast the exception to the listener
                listener.onPasswordResetException((Exception) result);
            }
        }
    }

}
