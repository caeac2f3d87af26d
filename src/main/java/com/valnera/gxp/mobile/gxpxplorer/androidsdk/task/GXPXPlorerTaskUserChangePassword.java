package com.valnera.gxp.mobile.gxpxplorer.androidsdk.task;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.HTTPSResponseInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXPlorerChangePasswordListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.DataSecurityHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;

/**
 * This class is used to do the user change password or reset password task over SSL with the XPlorer API.
 * 
 */
public class GXPXPlorerTaskUserChangePassword extends GXPXplorerTask{
	
	/** tag for logging purposes */
	private static final String LOG_TAG = GXPXPlorerTaskUserChangePassword.class.getSimpleName();
	
	/** the part of the URL path after the version. */
	private static final String URL_PATH_AFTER_VERSION = "user/changePassword";

	/** 
	 * The old password before user changes user password,
	 * note that this is null when executes with password reset token
	*/
	private String mCurrentPassword;
	/**
	 * This is kept in cipher form and decrypted only when the request parameters are built.
	 */
	private String mNewCipherPassword;
	/** The password reset token assigned for password reset */
	private String mPasswordResetToken = null;
	
	/**
	 * This is a HashSet, so a listener added twice is notified once.
	 */
	protected Set<GXPXPlorerChangePasswordListener> mListeners;
	
	/**
	 * 
	 * Constructor for Setup Change Password Task object 
	 *
	 * @param pOldPassword The old password before the user changes the password
	 * @param pNewCipherPassword The new password note that is in cipher form
	 * @param pPasswordResetToken The password reset token assigned for reset password (null if change password)
	 */
	public GXPXPlorerTaskUserChangePassword(String pOldPassword, String pNewCipherPassword, String pPasswordResetToken) {
		mCurrentPassword = pOldPassword;
		mNewCipherPassword = pNewCipherPassword;
		mPasswordResetToken = pPasswordResetToken;
		mListeners = new HashSet<GXPXPlorerChangePasswordListener>();
	}
	
	/**
	 * With no new password the map is empty. Both new-password fields come from the same value, so
	 * they always match.
	 */
	@Override
	protected Map<String, String> buildQueryParams() {
		Map<String, String> params = new HashMap<String,String>();
		if(mNewCipherPassword != null) {
			if(this.mPasswordResetToken == null) { //if passwordResetToken is null, then it is change password in profile page
				// The current password is passed through decrypt, so it must also be held in
				// cipher form.
				params.put("credentials", DataSecurityHelper.getInstance(this.mApplicationContext).decrypt(mCurrentPassword));
				params.put("newCredentials" , DataSecurityHelper.getInstance(this.mApplicationContext).decrypt(mNewCipherPassword));
				params.put("newCredentialsCheck" , DataSecurityHelper.getInstance(this.mApplicationContext).decrypt(mNewCipherPassword));
				params.put("principal", mConnectionInfo.getXplorerUserName());
			} else {
				params.put("newCredentials" , DataSecurityHelper.getInstance(this.mApplicationContext).decrypt(mNewCipherPassword));
				params.put("newCredentialsCheck" , DataSecurityHelper.getInstance(this.mApplicationContext).decrypt(mNewCipherPassword));
				params.put("passwordResetToken", mPasswordResetToken);
			}
		}
		return params;
	}
	
	/**
	 * Get URL path after version part
	 * @return URL path after version part
	 */
	@Override
	protected String getUrlPathAfterVersion() {
		StringBuilder url = new StringBuilder();
		url.append(URL_PATH_AFTER_VERSION);
		return url.toString();
	}
	
	/**
	 * Add listener
	 * @param listener listener to add
	 */
	public void addListener(GXPXPlorerChangePasswordListener listener) {
		mListeners.add(listener);
	}
	
	/**
	 * Only HTTP 200 reports success, and it passes on the cipher password. Other status codes, and
	 * results that are neither a response nor an Exception, notify no listener.
	 */
	@Override
	protected void onPostExecute(Object result) {
		// send the result to the subscribing listeners.
		for (GXPXPlorerChangePasswordListener listener : mListeners){
			if (result instanceof HTTPSResponseInfo){
				HTTPSResponseInfo responseInfo = (HTTPSResponseInfo) result;
				int responseStatusCode = responseInfo.getResponseCode();
				if(responseStatusCode == HttpsURLConnection.HTTP_OK) {
					listener.onPasswordChanged(mNewCipherPassword);
				}
			} else if (result instanceof Exception){
				listener.onPasswordChangeException((Exception) result);
			}
		}
	}

	@Override
	protected Object parseResponse(String pResponseBody) throws JSONException {
		// The body is not parsed, so the outcome rests on the status code alone.
		return null;
	}

}
