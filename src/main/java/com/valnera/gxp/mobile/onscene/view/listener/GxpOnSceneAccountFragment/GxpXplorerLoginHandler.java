/*
 * Runs the account screen's actions for a remote Xplorer server: login, saving and forgetting a
 * server record, and the forgot-password link. A login click turns the form into a ConnectionInfo
 * (cleaned URL, encrypted password) and copies it into the shared mServerInfo. It then asks the
 * hosting activity for API info; the activity answers through onGetApiInfo, which requests the
 * connection, and the outcome arrives at onConnectToXplorer or onException. Each stage is reported
 * through showStatusMessage. mConnectionInfo is shared between the click and the later callbacks,
 * so it must be built before the API-info reply is handled.
 */
package com.valnera.gxp.mobile.onscene.view.listener.GxpOnSceneAccountFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.coreui.controller.files.GxpXplorerAccessor;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiEventType;
import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.ConnectionStatus;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.CoreUiGxpXplorerClient;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.RemoteFileDAO;
import com.valnera.gxp.mobile.coreui.model.serverinfo.ServerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ApiInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.client.GXPXplorerClient;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.LockedAccountException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.PasswordResetRequiredException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerEventType;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.DataSecurityHelper;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.HTTPSHelper;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.activity.MainMenuActivity;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.ServerInfoAccessor;
import com.valnera.gxp.mobile.onscene.view.fragment.GxpOnSceneAccountFragment;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.net.SocketException;
import java.util.UUID;

/**
 * Serves both as the click listener for the account views and as the callback object passed to
 * getGxpXplorerApiInfo and connectToXplorer. The view fields it uses (mButton, the text boxes, the
 * status views) are held by the parent listener class.
 */
public class GxpXplorerLoginHandler extends GxpOnSceneAccountFragmentListener implements View.OnClickListener {
    private static final String LOG_TAG                       = GxpXplorerLoginHandler.class.getSimpleName();

    /**
     * Connection details from the most recent click, kept so that onGetApiInfo, which runs later
     * when the reply arrives, can read the URL and credentials.
     */
    protected ConnectionInfo    mConnectionInfo;
    /**
     * Read once from string resources and copied into every ConnectionInfo this handler builds.
     */
    protected String            mApiVersion;

    /**
     * Assigns only the server record, the activity and the API version, and sets no view fields
     * here; the setters near the end of the class can supply some views afterwards.
     */
    public GxpXplorerLoginHandler(final ServerInfo serverInfo, final Activity activityContext) {
        super();
        this.mServerInfo = serverInfo;
        this.mActivityContext = activityContext;
        this.mApiVersion = this.mActivityContext.getResources().getString(R.string.gxp_xplorer_api_version);
    }
    /**
     * Passes all views to the parent, then readies the form for entry: fields enabled, remember
     * switch hidden, save button shown, login button labelled and styled.
     */
    public GxpXplorerLoginHandler(final View rootView,
                                  final TextInputLayout serverNameTextBox,
                                  final TextInputLayout urlTextBox,
                                  final TextInputLayout userNameTextBox,
                                  final TextInputLayout passWordTextBox,
                                  final TextView statusMessageView,
                                  final Button loginLogoutButton,
                                  final ImageView statusIcon,
                                  final Switch rememberCredentialsSwitch,
                                  final ProgressBar progressBar,
                                  final TextView forgotPassword,
                                  final Button saveServerInfoBtn,
                                  final Activity activityContext,
                                  final ServerInfo serverInfo) {
        super(rootView, serverNameTextBox, urlTextBox, userNameTextBox, passWordTextBox, statusMessageView, loginLogoutButton, statusIcon,
                rememberCredentialsSwitch, progressBar, forgotPassword, saveServerInfoBtn, activityContext, serverInfo);
        this.mActivityContext = activityContext;
        final Resources resources = this.mActivityContext.getResources();
        this.mApiVersion = resources.getString(R.string.gxp_xplorer_api_version);

        ServerInfoAccessor.getActiveServer(this.mActivityContext.getContentResolver());
        final CoreUiUserPreferences userPreferences =
                CoreUiUserPreferences.getInstance(activityContext.getApplicationContext());
        // compareTo returning 0 means an exact, case-sensitive match, so any other stored state
        // shows the forgot-password link.
        if (userPreferences.getAccountState().compareTo("LOGGED_IN") == 0) {
            this.mForgotPassword.setVisibility(View.GONE);
        } else {
            this.mForgotPassword.setVisibility(View.VISIBLE);
        }

        this.mServerNameTextBox.setEnabled(true);
        this.mUrlTextBox.setEnabled(true);
        this.mUserNameTextBox.setEnabled(true);
        this.mPassWordTextBox.setEnabled(true);
        this.mRememberCredentialsSwitch.setVisibility(View.GONE);
        mSaveServerInfoBtn.setVisibility(View.VISIBLE);

        final String loginText = resources.getString(R.string.button_login_text);

        this.mButton.setText(loginText);
        this.mButton.setBackgroundResource(R.drawable.button_background);
        // If a valid token already exists, the login button is greyed out and disabled; otherwise
        // it is enabled. A null manager leaves the styling set just above.
        final TokenManager tokenManager = TokenManager.getInstance(activityContext.getApplicationContext());
        if (null != tokenManager) {
            if (tokenManager.validTokenExists()) {
                initSignButton(false);
            } else {
                initSignButton(true);
            }
        }
    }

    protected ConnectionInfo collectConnectionInfo() {
        final String cipherString = getCipherString();

        final String userName = this.mUserNameTextBox.getEditText().getText().toString().trim();
        final String urlStringOld = this.mUrlTextBox.getEditText().getText().toString().trim();
        final String urlString = leadingProtocolToLowerCase(urlStringOld);

        final String cleanUserNameString = GxpXplorerLoginHandler.replaceBlankSpaces(userName);
        final String cleanUrlString = GxpXplorerLoginHandler.removeTrailingSlashes(
                GxpXplorerLoginHandler.replaceBlankSpaces(urlString));

        // The cleaned values are written back before makeFullyQualifiedURL runs, because that call
        // may overwrite the URL box again with the prefix removed. Code that reads the user name
        // box later gets the space-free name.
        this.mUserNameTextBox.getEditText().setText(cleanUserNameString);
        this.mUrlTextBox.getEditText().setText(cleanUrlString);

        final String xplorerUrlString = GxpXplorerLoginHandler.makeFullyQualifiedURL(this.mUrlTextBox,
                cleanUrlString);

        this.mConnectionInfo = new ConnectionInfo();
        this.mConnectionInfo.setXplorerApiVersion(this.mApiVersion);
        this.mConnectionInfo.setXplorerCipherPassWord(cipherString);
        this.mConnectionInfo.setXplorerUserName(cleanUserNameString);
        this.mConnectionInfo.setXplorerUrl(xplorerUrlString);

        return this.mConnectionInfo;
    }

    /**
     * Copies the connection into mServerInfo, but only when a record exists and the URL is
     * non-empty. A blank server name falls back to the URL. The record is marked active, and it
     * gets a random UUID when it has none, so the later update calls have an id to store under.
     * getUniqueId must not return null.
     */
    protected void collectServerInfo(final ConnectionInfo connectionInfo) {

        if ((this.mServerInfo != null) && (!connectionInfo.getXplorerUrl().isEmpty())) {
            // Save onserver info
            this.mServerInfo.setServerName(this.mServerNameTextBox.getEditText().getText().toString());
            if (mServerInfo.getServerName().isEmpty()) {
                this.mServerNameTextBox.getEditText().setText(connectionInfo.getXplorerUrl());
                this.mServerInfo.setServerName(connectionInfo.getXplorerUrl());
            }
            this.mServerInfo.setServerURL(connectionInfo.getXplorerUrl());
            this.mServerInfo.setUserName(connectionInfo.getXplorerUserName());
            this.mServerInfo.setEncryptedPassword(connectionInfo.getXplorerCipherPassWord());
            this.mServerInfo.setActiveServer(true);
            if (this.mServerInfo.getUniqueId().isEmpty()) {
                this.mServerInfo.setUniqueId(UUID.randomUUID().toString());
            }
        }
    }

    /**
     * Returns the encrypted password, or "" when the box is empty. The emptiness check uses the
     * untrimmed text but the trimmed text is encrypted, so a password of only spaces is encrypted
     * as an empty string.
     */
    private String getCipherString() {
        return !this.mPassWordTextBox.getEditText().getText().toString().isEmpty()
                ? DataSecurityHelper.getInstance(
                this.mActivityContext).encrypt(this.mPassWordTextBox.getEditText().getText().toString().trim()) : "";
    }

    private static String leadingProtocolToLowerCase(final String urlString) {

        String newUrlString = urlString;
        if ((newUrlString != null) && (newUrlString.contains(":"))) {
            final String[] tokens = newUrlString.split(":");
            String newToken = tokens[0].toLowerCase();
            for (int i = 1; i < tokens.length; i++) {
                newToken += ":" + tokens[i];
            }

            newUrlString = newToken;
        }
        return newUrlString;
    }

    /**
     * Dispatches on the clicked view's id. The forgot-password check is a separate if, so after it
     * runs the later chain is still evaluated, and none of its ids match.
     */
    @Override
    public void onClick(final View view) {
        // Without a URL, shows a red snackbar with a Close action. Otherwise it deactivates the
        // stored active server, saves the current form as the new active record and, if the
        // activity implements ForgotPassword, passes the URL and user name and finishes the
        // activity. The URL passed is the trimmed box text read before cleaning.
        if (view.getId() == R.id.forgotPasswordBtn) {
            final String url = mUrlTextBox.getEditText().getText().toString().trim();
            if (url.isEmpty()) {
                OnSceneActivityHelper.hideSoftKeyboard(mActivityContext);
                final Resources resources = mActivityContext.getResources();
                final String error = resources.getString(
                        R.string.gxp_xplorer_login_missing_server_url);
                final Snackbar snackbar = Snackbar.make(this.mButton, error, Snackbar.LENGTH_LONG);
                final View view1 = snackbar.getView();
                snackbar.setAction("Close", new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        snackbar.dismiss();
                    }
                });
                view1.setMinimumHeight(70);
                snackbar.setActionTextColor(resources.getColor(R.color.white));
                view1.setBackgroundColor(resources.getColor(R.color.red));
                snackbar.show();
            } else {
                final ServerInfo oldActiveServer = ServerInfoAccessor.getActiveServer(
                        this.mActivityContext.getContentResolver());
                // An empty unique id is treated as "no active server stored", so nothing is
                // deactivated.
                if (!oldActiveServer.getUniqueId().isEmpty()) {
                    oldActiveServer.setActiveServer(false);
                    ServerInfoAccessor.updateServerInfo(this.mActivityContext.getContentResolver(),
                            oldActiveServer);
                }
                // collectServerInfo marks mServerInfo active, so once the old record has been
                // cleared this is the only active record.
                collectServerInfo(collectConnectionInfo());
                ServerInfoAccessor.updateServerInfo(this.mActivityContext.getContentResolver(),
                        mServerInfo);
                if(mActivityContext instanceof GxpOnSceneAccountFragment.ForgotPassword) {
                    final String userName =
                            this.mUserNameTextBox.getEditText().getText().toString().trim();
                    ((GxpOnSceneAccountFragment.ForgotPassword) this.mActivityContext).startForgotPassword(url, userName);
                    this.mActivityContext.finish();
                }
            }
        }
        // Login: shows progress, builds the connection and server info, resets the stored token to
        // "", then starts the API-info request. The reply comes back later through onGetApiInfo or
        // onExceptionFromGXPXplorer.
        if (view.getId() == R.id.buttonLoginLogout || view.getId() == R.id.id_active_server_switch) {

            showStatusMessage(R.string.gxp_xplorer_login_starting, true, true);
            final ConnectionInfo connectionInfo = collectConnectionInfo();
            collectServerInfo(connectionInfo);
            try {
                CoreUiUserPreferences.getInstance(
                        this.mActivityContext.getApplicationContext()).setGxpXplorerToken("");
                // Only an activity implementing GxpXplorerAccessor can make the request. If
                // validateConnectionInfo throws, the request is skipped and the catch below
                // reports the error.
                if (this.mActivityContext instanceof GxpXplorerAccessor) {
                    showStatusMessage(R.string.gxp_xplorer_login_getting_api_info, true, true);
                    OnSceneActivityHelper.validateConnectionInfo(connectionInfo, this.mActivityContext);
                    ((GxpXplorerAccessor) this.mActivityContext).getGxpXplorerApiInfo(connectionInfo, this);
                } else {
                    final String message = "Unknown Activity type " + this.mActivityContext.getClass().getSimpleName();
                    Log.e(GxpXplorerLoginHandler.LOG_TAG, message);
                    showStatusMessage("ERROR: " + message, false, false);
                }

            } catch (final Exception e) {
                // Any failure while starting the request, including failed validation, is shown to
                // the user through onException.
                onException(e);
            } finally {
                // Runs whether the request started or failed. It saves the credentials to
                // preferences, replaces the active server record with mServerInfo, and broadcasts
                // the new connection unless the connectivity check throws SocketException.
                savePreferences(connectionInfo);
                if (!this.mServerInfo.getServerURL().isEmpty()) {
                    final ServerInfo oldActiveServer = ServerInfoAccessor.getActiveServer(
                            this.mActivityContext.getContentResolver());
                    if (!oldActiveServer.getUniqueId().isEmpty()) {
                        oldActiveServer.setActiveServer(false);
                        ServerInfoAccessor.updateServerInfo(this.mActivityContext.getContentResolver(),
                                oldActiveServer);
                    }
                    // The record is written only when it has both an id and a name;
                    // collectServerInfo fills both whenever the URL is non-empty.
                    if (!this.mServerInfo.getUniqueId().isEmpty()
                            && !this.mServerInfo.getServerName().isEmpty()) {
                        ServerInfoAccessor.updateServerInfo(
                                this.mActivityContext.getContentResolver(), this.mServerInfo);
                    }
                }

                try {
                    HTTPSHelper.validateInternetConnectivity(this.mActivityContext);
                    final Intent intent = new Intent();
                    intent.setAction(GXPXplorerEventType.XPLORER_CONNECTION_INFO_CHANGED.name());
                    // The extra's key is ConnectionInfo's simple class name, so receivers must
                    // read it with that same key.
                    intent.putExtra(ConnectionInfo.class.getSimpleName(), connectionInfo);
                    LocalBroadcastManager.getInstance(this.mActivityContext).sendBroadcast(intent);
                } catch (final SocketException ex) {
                    // No connectivity: the change is not broadcast
                }
            }
        } else if (view.getId() == R.id.buttonSaveAccountInfo) {
            hideSoftKeyboard();

            // Save: copies the form into mServerInfo like collectServerInfo does, but does not
            // mark it active or assign an id. saveServerInfo decides whether the record is stored,
            // and the forget-server control is shown only when it returns true.
            final ConnectionInfo connectionInfo = collectConnectionInfo();
            if (this.mServerInfo != null) {
                this.mServerInfo.setServerName(this.mServerNameTextBox.getEditText().getText().toString());
                if (mServerInfo.getServerName().isEmpty()) {
                    this.mServerNameTextBox.getEditText().setText(connectionInfo.getXplorerUrl());
                    this.mServerInfo.setServerName(connectionInfo.getXplorerUrl());
                }
                this.mServerInfo.setServerURL(connectionInfo.getXplorerUrl());
                this.mServerInfo.setUserName(connectionInfo.getXplorerUserName());
                this.mServerInfo.setEncryptedPassword(connectionInfo.getXplorerCipherPassWord());
            }
            final boolean savedServerInfo = saveServerInfo();
            if (null != this.mRootView && savedServerInfo) {
                this.mRootView.findViewById(R.id.id_forget_server).setVisibility(View.VISIBLE);
            }
        } else {
            // Forget: if the record being forgotten is the active one, the user is logged out
            // (preferences cleared, state "LOGGED_OUT") before the record is deleted. Deletion
            // uses the unique id before clearInfo runs, because clearing first would lose the id.
            // Other records are simply deleted.
            if (view.getId() == R.id.id_forget_server || view.getId() == R.id.id_forget_server_button) {
                final ServerInfo activeServer = ServerInfoAccessor.getActiveServer(
                        this.mActivityContext.getContentResolver());

                if (activeServer.getUniqueId().equals(this.mServerInfo.getUniqueId())) {
                    // If current server is active, logout
                    final CoreUiUserPreferences coreUiUserPreferences = CoreUiUserPreferences.getInstance(
                            this.mActivityContext.getApplicationContext());
                    coreUiUserPreferences.clearPreferences(true);
                    coreUiUserPreferences.setAccountState("LOGGED_OUT");
                    coreUiUserPreferences.save();
                    ServerInfoAccessor.deleteServer(this.mActivityContext.getContentResolver(),
                            this.mServerInfo.getUniqueId());
                    this.mServerInfo.clearInfo();
                    if(this.mActivityContext instanceof MainMenuActivity) {
                        ((MainMenuActivity)this.mActivityContext).udateMainMenuAccountSettingsItem();
                    }
                } else {
                    // Just delete the server
                    ServerInfoAccessor.deleteServer(this.mActivityContext.getContentResolver(), this.mServerInfo.getUniqueId());
                }


                // Empties and unfocuses all four fields, so the form shows no trace of the deleted
                // server.
                this.mServerNameTextBox.getEditText().setText("");
                this.mServerNameTextBox.clearFocus();
                this.mUrlTextBox.getEditText().setText("");
                this.mUrlTextBox.clearFocus();
                this.mUserNameTextBox.getEditText().setText("");
                this.mUserNameTextBox.clearFocus();
                this.mPassWordTextBox.getEditText().setText("");
                this.mPassWordTextBox.clearFocus();
                if (null != this.mRootView) {
                    this.mRootView.findViewById(R.id.id_forget_server).setVisibility(View.GONE);
                    showStatusMessage(R.string.gxp_xplorer_account_settings_status_not_connected, false, false);
                }
            } else if (view.getId() == R.id.id_active_server_switch) {
                if (this.mServerInfo != null) {
                    this.mConnectionInfo = new ConnectionInfo();
                    this.mConnectionInfo.setXplorerApiVersion(this.mApiVersion);
                    this.mConnectionInfo.setXplorerCipherPassWord(this.mServerInfo.getEncryptedPassword());
                    this.mConnectionInfo.setXplorerUserName(this.mServerInfo.getUserName());
                    this.mConnectionInfo.setXplorerUrl(this.mServerInfo.getServerURL());
                }
                try {
                    CoreUiUserPreferences.getInstance(
                            this.mActivityContext.getApplicationContext()).setGxpXplorerToken("");
                    OnSceneActivityHelper.validateConnectionInfo(this.mConnectionInfo, this.mActivityContext);
                    ((GxpXplorerAccessor) this.mActivityContext).getGxpXplorerApiInfo(this.mConnectionInfo, this);
                } catch (final IllegalStateException e) {
                    return;
                } catch (final Exception e) {
                    // Errors are ignored; the connection info is still saved below
                } finally {
                    savePreferences(this.mConnectionInfo);
                    final ServerInfo oldActiveServer = ServerInfoAccessor.getActiveServer(
                            this.mActivityContext.getContentResolver());
                    if (!oldActiveServer.getUniqueId().isEmpty()) {
                        oldActiveServer.setActiveServer(false);
                        ServerInfoAccessor.updateServerInfo(this.mActivityContext.getContentResolver(),
                                oldActiveServer);
                    }
                    if (!this.mServerInfo.getUniqueId().isEmpty()
                            && !this.mServerInfo.getServerName().isEmpty()) {
                        ServerInfoAccessor.updateServerInfo(
                                this.mActivityContext.getContentResolver(), this.mServerInfo);
                    }
                    try {
                        HTTPSHelper.validateInternetConnectivity(this.mActivityContext);
                        final Intent intent = new Intent();
                        intent.setAction(GXPXplorerEventType.XPLORER_CONNECTION_INFO_CHANGED.name());
                        intent.putExtra(ConnectionInfo.class.getSimpleName(), this.mConnectionInfo);
                        LocalBroadcastManager.getInstance(
                                this.mActivityContext).sendBroadcast(intent);
                    } catch (final SocketException ex) {
                        // No connectivity: the change is not broadcast
                    }
                }
            }
        }
    }

    /**
     * Called after the connection attempt. A missing SystemInfo or a missing token becomes an
     * error message. errorResourceId stays 0 when there is no error; the check relies on real
     * resource ids being positive.
     */
    @Override
    public void onConnectToXplorer(final SystemInfo systemInfo) {

        int errorResourceId = 0;
        if (systemInfo == null) {
            errorResourceId = R.string.gxp_xplorer_login_missing_system_info;
        } else if (systemInfo.getXplorerToken() == null) {
            errorResourceId = R.string.gxp_xplorer_login_missing_xplorer_token;
        }

        if (errorResourceId > 0) {
            final String errorText = this.mActivityContext.getResources().getString(errorResourceId);
            onException(new Exception(errorText));
        } else {

            // Success: shows the green status, marks the record logged in and stores it. If
            // Opsview is supported, it builds a client from the stored connection settings and
            // requests the current user's info using the returned token.
            final Context appContext = this.mActivityContext.getApplicationContext();
            showStatusMessage(R.string.gxp_xplorer_login_success, true, false);
            this.mServerInfo.setLoggedIn(true);
            ServerInfoAccessor.updateServerInfo(
                    this.mActivityContext.getContentResolver(), this.mServerInfo);
            CoreUiUserPreferences.getInstance(appContext);
            if (SystemInfo.isOpsviewSupported()) {
                CoreUiUserPreferences.getInstance(appContext);
                final GXPXplorerClient xplorerClient = CoreUiGxpXplorerClient.initGXPXplorerClient(appContext);
                xplorerClient.setApplicationContext(appContext);
                final ConnectionInfo connectionInfo =
                        CoreUiGxpXplorerClient.initConnectionInfo(null, appContext);
                xplorerClient.setConnectionInfo(connectionInfo);
                final String personalizationToken = systemInfo.getXplorerToken();
                xplorerClient.getUserInfo(personalizationToken, SystemInfo.getOnSceneWhoAmIUserId(), true);
            }
        }
    }

    /**
     * Marks the DAO disconnected and shows a red status of the error prefix plus the message. An
     * exception without a message shows its class name instead, for example the prefix followed by
     * "NullPointerException". It returns true only for a locked account or a required password
     * reset. Every error is also logged and passed on to the shared client's onException.
     */
    public boolean onException(final Exception e) {
        setDaoConnectionStatus(ConnectionStatus.DISCONNNECTED_BY_REQUEST);
        final String errorPrefix =
                this.mActivityContext.getResources().getString(R.string.gxp_xplorer_error_message_prefix);
        final boolean handled;
        String exceptionMessage;
        if (e.getMessage() != null) {
            exceptionMessage = errorPrefix + " " + e.getMessage();
        } else {
            exceptionMessage = errorPrefix + " " + e.getClass().getSimpleName();
        }

        if (e instanceof LockedAccountException) {
            handled = true;
            // The dialog is shown only when the activity is not finishing; see showDialog.
            showDialog("Account locked", this.mActivityContext.getResources().getString(R.string.gxp_xplorer_account_locked));
        } else if (e instanceof PasswordResetRequiredException) {
            handled = true;
            // An activity implementing ChangePassword opens its change-password screen directly;
            // otherwise an ACCOUNT_RESET_REQUIRED local broadcast is sent.
            if (this.mActivityContext instanceof GxpOnSceneAccountFragment.ChangePassword) {
                ((GxpOnSceneAccountFragment.ChangePassword) this.mActivityContext).startChangePasswordActivity();
            } else {
                final Intent intent = new Intent();
                intent.setAction(CoreUiEventType.ACCOUNT_RESET_REQUIRED.name());
                LocalBroadcastManager.getInstance(this.mActivityContext).sendBroadcast(intent);
            }
        } else if (e instanceof IllegalStateException) {
            handled = false;
            // An IllegalStateException also clears the saved token, so the next attempt does not
            // start with it.
            TokenManager.getInstance(this.mActivityContext).clearToken();
        } else {
            handled = false;
        }
        showStatusMessage(exceptionMessage, false, false);

        Log.e(GxpXplorerLoginHandler.LOG_TAG, e.toString());
        CoreUiGxpXplorerClient.getInstance(
                this.mActivityContext.getApplicationContext()).onException(e);
        return handled;
    }

    @Override
    public void onExceptionFromGXPXplorer(final Exception ex) {
        // Errors reported by the Xplorer SDK take the same path as local errors; the handled flag
        // is discarded here.
        onException(ex);
    }

    /**
     * Second step of login. It checks the returned API info against the URL in mConnectionInfo,
     * shows the authenticating status, validates the connection again and asks the activity to
     * connect. The result arrives at onConnectToXplorer. A failed check or any other exception
     * goes to onException.
     */
    @Override
    public void onGetApiInfo(final ApiInfo apiInfo) {
        final RemoteFileDAO xplorerManager =
                CoreUiGxpXplorerClient.getInstance(this.mActivityContext.getApplicationContext());
        try {
            xplorerManager.verifyApiInfo(apiInfo, this.mConnectionInfo.getXplorerUrl());
            showStatusMessage(R.string.gxp_xplorer_login_authenticating, true, true);
            if (this.mConnectionInfo != null) {
                OnSceneActivityHelper.validateConnectionInfo(this.mConnectionInfo, this.mActivityContext);
                if (this.mActivityContext instanceof GxpXplorerAccessor) {
                    ((GxpXplorerAccessor) this.mActivityContext).connectToXplorer(
                            this.mConnectionInfo, this);
                }
            }
        } catch (final Exception e) {
            onException(e);
        }
    }

    private static String removeTrailingSlashes(final String urlString) {
        String newTrimmedString = urlString;
        if (newTrimmedString != null) {
            while (newTrimmedString.endsWith("/")) {
                newTrimmedString = newTrimmedString.substring(0, newTrimmedString.length() - 1);
            }
        }
        return newTrimmedString;
    }

    /**
     * Removes every space character; tabs and other whitespace are kept. replace removes all
     * spaces in one pass, so the loop body runs at most once. Null is returned as is.
     */
    private static String replaceBlankSpaces(final String urlString) {
        String newTrimmedString = urlString;
        if (newTrimmedString != null) {
            while (newTrimmedString.contains(" ")) {
                newTrimmedString = newTrimmedString.replace(" ", "");
            }
        }
        return newTrimmedString;
    }

    public static String makeFullyQualifiedURL(final TextInputLayout urlTextBox, final String xplorerUrlString) {
        String urlString = xplorerUrlString;
        if (urlString != null && !urlString.isEmpty()) {
            if (!urlString.startsWith("https://")) {
                urlString = "https://"
                        + urlString.substring(0, urlString.length());
            } else {
                // The text box shows the URL without the protocol prefix
                urlTextBox.getEditText().setText(
                        urlString.substring(8, urlString.length()));
            }
        }
        return urlString;
    }

    /**
     * Stores the URL, user name and encrypted password, then saves. A null connection leaves
     * preferences unchanged, but the instance is still returned.
     */
    private CoreUiUserPreferences savePreferences(final ConnectionInfo connectionInfo) {
        final CoreUiUserPreferences coreUiUserPreferences =
                CoreUiUserPreferences.getInstance(this.mActivityContext.getApplicationContext());

        if (connectionInfo != null) {
            coreUiUserPreferences.setGxpXplorerUrl(connectionInfo.getXplorerUrl());
            coreUiUserPreferences.setGxpXplorerUsername(connectionInfo.getXplorerUserName());
            coreUiUserPreferences.setGxpXplorerCipherPassword(connectionInfo.getXplorerCipherPassWord());
            coreUiUserPreferences.save();
        }
        return coreUiUserPreferences;
    }

    /**
     * Sets the connection status on the shared client singleton, so every user of that client sees
     * the same state.
     */
    protected void setDaoConnectionStatus(final ConnectionStatus connectionStatus) {
        CoreUiGxpXplorerClient.getInstance(
                this.mActivityContext.getApplicationContext()).setConnectionStatus(connectionStatus);
    }

    /**
     * Resolves the string resource and delegates to the text overload.
     */
    protected void showStatusMessage(final int statusMessageId, final boolean loggedIn, final boolean inProgress) {
        showStatusMessage(this.mActivityContext.getResources().getString(statusMessageId), loggedIn, inProgress);
    }

    /**
     * Three display states: logged in and in progress shows the spinner with black text; logged in
     * and done shows a green check; not logged in shows a red cross and red text and ignores
     * inProgress. The soft keyboard is hidden every time. mutate() keeps the tint from reaching
     * other users of the same drawable.
     */
    protected void showStatusMessage(final String statusMessage, final boolean loggedIn, final boolean inProgress) {
        this.mStatusMessageView.setText(statusMessage);
        hideSoftKeyboard();
        if (loggedIn) {
            if (inProgress) {
                this.mProgressBar.setVisibility(View.VISIBLE);
                this.mStatusIcon.setVisibility(View.GONE);
                this.mStatusMessageView.setText(statusMessage);
                this.mStatusMessageView.setTextColor(this.mActivityContext.getResources().getColor(R.color.black));
            } else {
                this.mProgressBar.setVisibility(View.GONE);
                this.mStatusIcon.setVisibility(View.VISIBLE);
                this.mStatusIcon.setImageBitmap(BitmapFactory.decodeResource(this.mActivityContext.getResources(),
                        R.drawable.ic_check_black_36dp));
                this.mStatusIcon
                .getDrawable().mutate().setColorFilter(
                        this.mActivityContext.getResources().getColor(R.color.green_christi), PorterDuff.Mode.SRC_ATOP);
                this.mStatusMessageView.setText(statusMessage);
                this.mStatusMessageView.setTextColor(this.mActivityContext.getResources().getColor(R.color.green_christi));
            }
        } else {
            this.mProgressBar.setVisibility(View.GONE);
            this.mStatusIcon.setVisibility(View.VISIBLE);
            this.mStatusIcon.setImageBitmap(BitmapFactory.decodeResource(this.mActivityContext.getResources(), R.drawable.ic_close_black_36dp));
            this.mStatusIcon.getDrawable().mutate().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
            this.mStatusMessageView.setText(statusMessage);
            this.mStatusMessageView.setTextColor(Color.RED);
        }
    }

    /**
     * These setters let a handler built with the short constructor receive the views that
     * collectConnectionInfo and showStatusMessage use.
     */
    public void setPassWordTextBox(final TextInputLayout passWordTextBox) {
        this.mPassWordTextBox = passWordTextBox;
    }

    public void setStatusMessageView(final TextView statusMessageView) {
        this.mStatusMessageView = statusMessageView;
    }

    public void setUrlTextBox(final TextInputLayout urlTextBox) {
        this.mUrlTextBox = urlTextBox;
    }

    public void setUserNameTextBox(final TextInputLayout userNameTextBox) {
        this.mUserNameTextBox = userNameTextBox;
    }

    public void setStatusIcon(final ImageView statusIcon) {
        this.mStatusIcon = statusIcon;
    }

    public void setProgressBar(final ProgressBar progressBar) {
        this.mProgressBar = progressBar;
    }

    /**
     * Enabled shows the normal button look with white text; disabled shows a light gray background
     * with translucent text. setError(null) clears any error marker first. A null button is left
     * alone.
     */
    private void initSignButton(final boolean isEnabled) {
        if (this.mButton != null) {
            if (isEnabled) {
                this.mButton.setEnabled(true);
                this.mButton.setBackground(this.mActivityContext.getResources().getDrawable(R.drawable.button_background));
                this.mButton.setTextColor(this.mActivityContext.getResources().getColor(R.color.white));
            } else {
                this.mButton.setError(null);
                this.mButton.setEnabled(false);
                this.mButton.setBackgroundColor(this.mActivityContext.getResources().getColor(R.color.lightGray));
                this.mButton.setTextColor(this.mActivityContext.getResources().getColor(R.color.white_60_percent_transparency));
            }
        }
    }

    /**
     * Shows an alert with a single Ok button that simply closes it. The dialog is skipped while
     * the activity is finishing, so it is never attached to a closing window.
     */
    private void showDialog(final String title, final String message) {
        if (this.mActivityContext instanceof Activity
                && !((Activity) this.mActivityContext).isFinishing()) {
            new AlertDialog.Builder(this.mActivityContext).setTitle(title).setMessage(message)
            .setPositiveButton("Ok", null).setIcon(
                    android.R.drawable.ic_dialog_alert).show();
        }
    }

}
