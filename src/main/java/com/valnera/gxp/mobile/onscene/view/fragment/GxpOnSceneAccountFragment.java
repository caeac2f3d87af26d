/*
 * Shows and edits one GXP Xplorer server account (server name, URL, user name, password) and keeps
 * a status line showing whether the app is connected. initFromIntent reads which server to show,
 * or whether a new one is being added, from the activity intent. initializeTextBoxes then fills
 * the four fields and picks the ServerInfo record being edited. initializeButtons wires the
 * buttons to a login or logout handler chosen by getOnClickListener from the token state and the
 * active server. Connectivity and connect/disconnect events arrive through the two broadcast
 * receivers registered in onResume and unregistered in onStop, and each one refreshes the status
 * line. The order intent, then fields, then buttons matters because the handlers capture the
 * current text boxes and mServerInfo when they are built.
 */
package com.valnera.gxp.mobile.onscene.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiBroadcastReceiver;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiConnectionEventListener;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiEventType;
import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.CoreUiGxpXplorerClient;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.RemoteFileDAO;
import com.valnera.gxp.mobile.coreui.model.serverinfo.ServerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.PasswordResetRequiredException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerBroadcastReceiver;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.DataSecurityHelper;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.HTTPSHelper;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.ServerInfoAccessor;
import com.valnera.gxp.mobile.onscene.view.listener.GxpOnSceneAccountFragment.GxpXplorerLoginHandler;
import com.valnera.gxp.mobile.onscene.view.listener.GxpOnSceneAccountFragment.GxpXplorerLogoutHandler;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.net.SocketException;
import java.util.UUID;

/**
 * Fragment for account settings with GXP onScene API.
 */
public class GxpOnSceneAccountFragment extends Fragment implements CoreUiConnectionEventListener, GXPXplorerConnectionEventListener {

    /**
     * Tag for the debug and error log lines written by this fragment.
     */
    private static final String LOG_TAG = "GxpOnSceneAccountFragment";

    /**
     * Record the form edits, replaced on every initializeTextBoxes call: a blank record when
     * adding, the active server, a new record built from preferences, or the stored record for the
     * requested id, which is null when that id is not found. Handlers get the reference current
     * when getOnClickListener builds them.
     */
    private ServerInfo mServerInfo;

    /**
     * Assigned only in initializeButtons, so they are null until the first onResume; the
     * reconnecting branch of showConnectionStatusMessage checks them for null.
     */
    private ImageView mStatusIcon;
    private ProgressBar mBar;

    /**
     * Looked up lazily in initializeTextBoxes and then kept, so the calls from onCreateView and
     * onResume reuse the same views.
     */
    private TextInputLayout mServerNameTextBox;
    private TextInputLayout mUrlTextBox;
    private TextInputLayout mUserNameTextBox;
    private TextInputLayout mPassWordTextBox;
    private TextView mStatusMessageview;
    private Button mLoginLogOutButton;
    private Switch mRememberCredentialsSwitch;
    private TextView mForgotPasswordBtn;
    private ViewGroup mForgetServer;

    /**
     * Kept so initializeFieldsAndButtonIfPasswordResetRequired can remove the previous watchers
     * before attaching new ones on the next resume.
     */
    private TextWatcher mUrlWatcher;
    private TextWatcher mUserNameWatcher;
    private TextWatcher mPassWordWatcher;

    private Button mSaveServerInfoButton;

    /**
     * Unique id of the server to show; empty means the active server is shown. Reset to empty on
     * every initFromIntent call.
     */
    private String mRequestedServerSettingsUniqueId = "";
    /**
     * True when the form should start blank for a server that does not exist yet; set only from
     * the intent extras.
     */
    private boolean mAddNewServer = false;

    /**
     * Login error passed in by the intent; can become null when the extra is missing, which
     * onResume checks for.
     */
    private String mLoginExceptionMessage = "";

    /**
     * Static, so one value is shared by every instance of this fragment; it is passed to
     * initializeTextBoxes on each fill.
     */
    private static ConnectionInfo mConnectionInfo;

    /**
     * Inflated in onCreateView; every view lookup in this class goes through it.
     */
    private View mRootView;

    /**
     * Fallback URL placed in the URL box when the stored URL is still empty after qualification.
     * It only applies if initHostURL runs before the fields are filled.
     */
    private String mHostURL = "";

    /**
     * Gets all required UI elements.
     */
    private void initializeButtons() {
        // Status views and buttons are assigned here and nowhere else, so code that runs before
        // onResume cannot rely on them.
        mStatusMessageview = (TextView) mRootView.findViewById(R.id.status_message);
        mStatusIcon = (ImageView) mRootView.findViewById(R.id.status_icon);
        mBar = (ProgressBar) mRootView.findViewById(R.id.progress_bar_account_login);

        mLoginLogOutButton = (Button) mRootView.findViewById(R.id.buttonLoginLogout);
        mRememberCredentialsSwitch = (Switch) mRootView.findViewById(R.id.rememberCredentialsSwitch);
        mForgotPasswordBtn = (TextView) mRootView.findViewById(R.id.forgotPasswordBtn);
        mForgetServer = (ViewGroup) mRootView.findViewById(R.id.id_forget_server);
        mSaveServerInfoButton = (Button) mRootView.findViewById(R.id.buttonSaveAccountInfo);
        // The forget-server image button is not kept in a field; onXplorerDisconnected looks it up
        // again to rewire it.
        ImageButton deleteServerButton = (ImageButton) mRootView.findViewById(R.id.id_forget_server_button);

        // Built after the views above are assigned, because the handlers receive these fields. It
        // is null when TokenManager.getInstance returns null, and then no button gets a listener.
        final View.OnClickListener onClickListener = getOnClickListener();

        if (onClickListener != null) {
            mLoginLogOutButton.setOnClickListener(onClickListener);
            mForgotPasswordBtn.setOnClickListener(onClickListener);
            mForgetServer.setOnClickListener(onClickListener);
            mSaveServerInfoButton.setOnClickListener(onClickListener);
            deleteServerButton.setOnClickListener(onClickListener);
        }
    }

    /**
     * Initializes text boxes with values for user credentials.
     * Fetches stored values or sets new values.
     * @param connectionInfo details of server from last connections
     */
    private void initializeTextBoxes(final ConnectionInfo connectionInfo) {
        // The application context is used for the decryption helper, so a stored cipher password
        // is decrypted only for display.
        final Context appContext = getActivity().getApplicationContext();

        // Each box is found once; on later calls the existing reference is reused.
        if (mServerNameTextBox == null) {
            mServerNameTextBox = (TextInputLayout) mRootView.findViewById(R.id.serverNameTextBox);
        }

        if (mUrlTextBox == null) {
            mUrlTextBox = (TextInputLayout) mRootView.findViewById(R.id.gxpXplorerUrlTextBox);
        }

        if (mUserNameTextBox == null) {
            mUserNameTextBox = (TextInputLayout) mRootView.findViewById(R.id.gxpXplorerUserNameTextBox);
        }

        if (mPassWordTextBox == null) {
            mPassWordTextBox = (TextInputLayout) mRootView.findViewById(R.id.gxpXplorerPassWordTextBox);
        }

        // Fill the text boxes with predefined values if required

        if (mAddNewServer) {
            // Adding a new server clears all four boxes and starts a blank, inactive record. The
            // early return skips every stored lookup, so nothing stale is shown.
            mServerNameTextBox.getEditText().setText("");
            mUrlTextBox.getEditText().setText("");
            mUserNameTextBox.getEditText().setText("");
            mPassWordTextBox.getEditText().setText("");
            mServerInfo = new ServerInfo();
            mServerInfo.setActiveServer(false);
            return;
        }

        // An empty or null requested id means the form shows the active server, or falls back to
        // preferences when there is none.
        if (mRequestedServerSettingsUniqueId == null || mRequestedServerSettingsUniqueId.isEmpty()) {
            ServerInfo activeServer = ServerInfoAccessor.getActiveServer(getActivity().getContentResolver());
            // The active server is used only if it exists and has a non-empty unique id; otherwise
            // the preferences branch runs.
            if (activeServer != null && !activeServer.getUniqueId().isEmpty()) {
                mServerInfo = activeServer;
                mServerNameTextBox.getEditText().setText(mServerInfo.getServerName());
                mUrlTextBox.getEditText().setText(mServerInfo.getServerURL());
                // The box and its current text go to the login handler's URL helper. If the box is
                // still empty afterwards, mHostURL fills it; the other two branches repeat this.
                GxpXplorerLoginHandler.makeFullyQualifiedURL(mUrlTextBox, mUrlTextBox.getEditText().getText().toString());
                if (mUrlTextBox.getEditText().getText().toString().isEmpty()) {
                    mUrlTextBox.getEditText().setText(mHostURL);
                }
                mUserNameTextBox.getEditText().setText(mServerInfo.getUserName());
                // Passwords are stored encrypted and decrypted here only to fill the box.
                mPassWordTextBox.getEditText().setText(DataSecurityHelper.getInstance(appContext).decrypt(mServerInfo.getEncryptedPassword()));
            } else {
                // With no active server, the URL, user name and password come from the stored user
                // preferences.
                CoreUiUserPreferences coreUiUserPreferences = CoreUiUserPreferences.getInstance(appContext);
                mUrlTextBox.getEditText().setText(coreUiUserPreferences.getGxpXplorerUrl());
                GxpXplorerLoginHandler.makeFullyQualifiedURL(mUrlTextBox, mUrlTextBox.getEditText().getText().toString());
                if (mUrlTextBox.getEditText().getText().toString().isEmpty()) {
                    mUrlTextBox.getEditText().setText(mHostURL);
                }
                mUserNameTextBox.getEditText().setText(coreUiUserPreferences.getGxpXplorerUsername());
                mPassWordTextBox.getEditText().setText(DataSecurityHelper.getInstance(appContext).decrypt(coreUiUserPreferences.getGxpXplorerCipherPassword()));

                // A fresh record gets a random UUID. The URL is taken from the box after
                // qualification and fallback, and the user name and cipher password are copied
                // unchanged, so the password stays encrypted. The record is not saved here and has
                // no server name set.
                mServerInfo = new ServerInfo();
                mServerInfo.setUniqueId(UUID.randomUUID().toString());
                mServerInfo.setServerURL(mUrlTextBox.getEditText().getText().toString());
                mServerInfo.setUserName(coreUiUserPreferences.getGxpXplorerUsername());
                mServerInfo.setEncryptedPassword(coreUiUserPreferences.getGxpXplorerCipherPassword());
            }
        } else {
            // Looks up the requested server. If none matches, mServerInfo becomes null and the
            // boxes keep whatever text they already had.
            mServerInfo = ServerInfoAccessor.getServerByUniqueId(getActivity().getContentResolver(), mRequestedServerSettingsUniqueId);
            if (mServerInfo != null) {
                mServerNameTextBox.getEditText().setText(mServerInfo.getServerName());
                mUrlTextBox.getEditText().setText(mServerInfo.getServerURL());
                GxpXplorerLoginHandler.makeFullyQualifiedURL(mUrlTextBox, mUrlTextBox.getEditText().getText().toString());
                if (mUrlTextBox.getEditText().getText().toString().isEmpty()) {
                    mUrlTextBox.getEditText().setText(mHostURL);
                }
                mUserNameTextBox.getEditText().setText(mServerInfo.getUserName());
                mPassWordTextBox.getEditText().setText(DataSecurityHelper.getInstance(appContext).decrypt(mServerInfo.getEncryptedPassword()));
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        //creating view
        mRootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_gxp_onscene_account, container, false);

        // The intent must be read before the fields are filled, because initializeTextBoxes
        // branches on mAddNewServer and the requested id.
        initFromIntent();

        //Filling the fields
        initializeTextBoxes(mConnectionInfo);

        // The first status is shown right away. The status views are looked up through mRootView,
        // so this works before initializeButtons assigns the fields.
        showConnectionStatusMessage();
        return mRootView;
    }

    @Override
    public void onInternetConnectivityChanged(final boolean online) {
        // Called by the core UI receiver when connectivity changes; it only re-evaluates the
        // status line.
        showConnectionStatusMessage();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard when the fragment leaves the foreground.
        OnSceneActivityHelper.hideSoftKeyboard(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both receivers are registered on every resume and unregistered in onStop, not onPause.
        CoreUiBroadcastReceiver.register(this);
        GXPXplorerBroadcastReceiver.register(this);
        // The intent is re-read and the fields refilled on every resume, so text edited before a
        // pause is replaced by stored values.
        initFromIntent();

        //Filling the fields
        initializeTextBoxes(mConnectionInfo);

        // Buttons are wired after the boxes are filled, since the handlers capture the boxes and
        // mServerInfo.
        initializeButtons();

        // Runs after initializeTextBoxes because it uses the URL, user name and password boxes.
        initializeFieldsAndButtonIfPasswordResetRequired();

        // Check if the active server is logged in
        ServerInfo activeServer = ServerInfoAccessor.getActiveServer(getActivity().getContentResolver());
        // Status priority works like this. If the active server is logged in while this form shows
        // a new or different server, a warning appears and login is disabled. If the logged-in
        // server is the one shown, the normal status appears. Otherwise a login error from the
        // intent wins over the plain connection status. Example: active id "A" is logged in and
        // the intent asks for "B", so the warning names server A.
        if (activeServer.isLoggedIn()) {
            if (mAddNewServer || (!mRequestedServerSettingsUniqueId.isEmpty() && !activeServer.getUniqueId().equals(mRequestedServerSettingsUniqueId))) {
                // Another server than the one shown here is logged in.
                // Show the correct message to the user
                String message = String.format(getResources().getString(R.string.warning_msg_account_settings), activeServer.getServerName());
                showWarningMessage(message);
                mLoginLogOutButton.setEnabled(false);
                // The disabled look is set by hand with a gray background and semi-transparent
                // white text.
                mLoginLogOutButton.setBackgroundColor(getActivity().getResources().getColor(R.color.lightGray));
                mLoginLogOutButton.setTextColor(getActivity().getResources().getColor(R.color.white_60_percent_transparency));
            } else {
                // Re-enables the button in case an earlier resume disabled it for another server.
                mLoginLogOutButton.setEnabled(true);
                showConnectionStatusMessage();
            }
        } else if (mLoginExceptionMessage != null && !mLoginExceptionMessage.isEmpty()) {
            // A login exception occurred trying to log in from somewhere else, fetch and show the exception
            showStatusMessage(mLoginExceptionMessage, false);
        } else {
            // Show the connection state
            showConnectionStatusMessage();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops receiving connectivity and Xplorer events once the fragment is no longer visible.
        CoreUiBroadcastReceiver.unregister(this);
        GXPXplorerBroadcastReceiver.unregister(this);
    }

    @Override
    public void onXplorerConnected() {
        // After a login, the status is refreshed and the login and forgot-password listeners are
        // rebuilt, because getOnClickListener may now choose the logout handler.
        Log.d(LOG_TAG, "in onXplorerConnected");
        showConnectionStatusMessage();
        final View.OnClickListener onClickListener = getOnClickListener();

        if (onClickListener != null) {
            mLoginLogOutButton.setOnClickListener(onClickListener);
            mForgotPasswordBtn.setOnClickListener(onClickListener);
        }
        // Announces the login to local receivers with the LOGIN_SUCCESSFUL action name.
        final Intent intent = new Intent();
        intent.setAction(CoreUiEventType.LOGIN_SUCCESSFUL.name());
        try {
            // Blocks the calling thread for 250 ms before the broadcast. An interruption is only
            // logged, and the broadcast is still sent.
            Thread.sleep(250);
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, e.toString());
        }
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public void onXplorerDisconnected() {
        // Rewires the same buttons as initializeButtons so they get a login handler again, and
        // shows the forgot-password control.
        showConnectionStatusMessage();
        final View.OnClickListener onClickListener = getOnClickListener();

        if (onClickListener != null) {
            mLoginLogOutButton.setOnClickListener(onClickListener);
            mForgotPasswordBtn.setVisibility(View.VISIBLE);
            mForgotPasswordBtn.setOnClickListener(onClickListener);
            mForgetServer.setOnClickListener(onClickListener);
            mSaveServerInfoButton.setOnClickListener(onClickListener);
            ImageButton deleteServerButton = (ImageButton) mRootView.findViewById(R.id.id_forget_server_button);
            deleteServerButton.setOnClickListener(onClickListener);
        }

        final Resources resources = getActivity().getResources();
        String signedOutMessage = resources.getString(R.string.gxp_xplorer_account_signed_out);
        // A long snackbar anchored on the login button shows the signed-out text; its Close action
        // dismisses it.
        Snackbar snackbar = Snackbar.make(mLoginLogOutButton, signedOutMessage, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        snackbar.setAction("Close", new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The snackbar local is effectively final, so the anonymous listener can capture
                // it.
                snackbar.dismiss();
            }
        });
        snackbarView.setMinimumHeight(70);
        snackbar.setActionTextColor(getResources().getColor(R.color.white));
        snackbarView.setBackgroundColor(Color.parseColor("#009933"));
        snackbar.show();
    }

    @Override
    public void onXplorerConnectionException(final Exception exception) {
        //nothing to do in this case
    }

    @Override
    public void onXplorerConnectionInfoChanged(final ConnectionInfo connectionInfo) {
        //nothing to do in this case
    }

    /**
     * Shows status of connection on remote server.
     */
    private void showConnectionStatusMessage() {
        // Order of checks: no internet gives a SocketException, which is shown by class name and
        // message. Connected shows a green check. A token refresh in progress shows the spinner
        // and a reconnecting text. Otherwise the screen shows not connected, with the stored
        // connection error appended when the form shows the active server.
        try {
            // Throws SocketException when the device has no connectivity; the catch below turns it
            // into the status text.
            HTTPSHelper.validateInternetConnectivity(getActivity());

            final Context appContext = getActivity().getApplicationContext();
            final RemoteFileDAO remoteFileDAO = CoreUiGxpXplorerClient.getInstance(appContext);

            final DataSource dataSource = DataSource.GXP_XPLORER;
            if (remoteFileDAO.isConnected(dataSource)) {
                showStatusMessage(R.string.gxp_xplorer_account_settings_status_connected, true);
            } else {
                if (TokenManager.getInstance(getActivity().getApplicationContext()).isAcquiringNewTokenInProgress()) {
                    // These fields are null until initializeButtons runs, for example when this is
                    // called from onCreateView.
                    if (mBar != null) {
                        mBar.setVisibility(View.VISIBLE);
                    }
                    if (mStatusIcon != null) {
                        mStatusIcon.setVisibility(View.GONE);
                    }
                    if (mStatusMessageview != null) {
                        mStatusMessageview.setText(R.string.gxp_xplorer_account_settings_status_reconnecting);
                        mStatusMessageview.setTextColor(getResources().getColor(R.color.black));
                    }
                } else {
                    final Exception exception = remoteFileDAO.getConnectionException(dataSource);
                    ServerInfo activeServer = ServerInfoAccessor.getActiveServer(getActivity().getContentResolver());
                    // The stored error is appended only when this form shows the active server, so
                    // another server's failure is not shown against this one.
                    if (!mAddNewServer && !activeServer.getUniqueId().isEmpty() && mServerInfo != null && activeServer.getUniqueId().equals(mServerInfo.getUniqueId())
                            && exception != null) {
                        // The not-connected text and the exception's localized message are joined
                        // on two lines.
                        String exceptionText = getActivity().getResources().getString(R.string.gxp_xplorer_account_settings_status_not_connected)
                                + "\n" + exception.getLocalizedMessage();
                        showStatusMessage(exceptionText, false);
                    } else {
                        showStatusMessage(R.string.gxp_xplorer_account_settings_status_not_connected, false);
                    }
                }
            }
        } catch (SocketException socketException) {
            showStatusMessage(socketException);
        }
    }

    /**
     * Shows message from resource identifier.
     *
     * @param resourceId identifier of the message text in resource file
     * @param connected  true if there is connection, false otherwise
     */
    private void showStatusMessage(final int resourceId, final boolean connected) {
        // Any NullPointerException is swallowed, including one thrown inside the string overload,
        // for example once getActivity returns null. The screen is then left unchanged.
        try {
            final String statusMessage = this.getActivity().getResources().getString(resourceId);
            showStatusMessage(statusMessage, connected);
        } catch (NullPointerException nullPointerException) {
            //the activity may already be gone, nothing to show then
        }
    }

    /**
     * Shows message from class name.
     *
     * @param exception exception with message
     */
    private void showStatusMessage(final Exception exception) {
        // Example: a SocketException with message "Network is unreachable" gives "SocketException:
        // Network is unreachable"; with a null message only "SocketException" is shown.
        final String simpleExceptionClassName = exception.getClass().getSimpleName();
        String statusMessage;
        if (exception.getMessage() != null) {
            statusMessage = simpleExceptionClassName + ": " + exception.getMessage();
        } else {
            statusMessage = simpleExceptionClassName;
        }
        showStatusMessage(statusMessage, false);
    }

    /**
     * Shows warning message.
     *
     * @param message message to show
     */
    private void showWarningMessage(final String message) {
        // Views are looked up through mRootView instead of the fields, so this works even before
        // initializeButtons has run.
        TextView statusMessageview = (TextView) mRootView.findViewById(R.id.status_message);
        statusMessageview.setText(message);
        ImageView statusIcon = (ImageView) mRootView.findViewById(R.id.status_icon);
        ProgressBar bar = (ProgressBar) mRootView.findViewById(R.id.progress_bar_account_login);
        bar.setVisibility(View.GONE);

        statusIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_warning_black_24dp));
        // mutate() stops the orange tint from spreading to other drawables that share this one's
        // state.
        statusIcon.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.orange), PorterDuff.Mode.SRC_ATOP);
        statusIcon.setVisibility(View.VISIBLE);
        statusMessageview.setTextColor(getResources().getColor(R.color.orange));
    }

    /**
     * Shows message.
     *
     * @param message   status message to show
     * @param connected true if there is connection, false otherwise
     */
    private void showStatusMessage(final String message, final boolean connected) {

        // Hides the progress bar and shows either a green check or a red close icon, with the text
        // tinted to match.
        TextView statusMessageview = (TextView) mRootView.findViewById(R.id.status_message);
        statusMessageview.setText(message);
        ImageView statusIcon = (ImageView) mRootView.findViewById(R.id.status_icon);
        ProgressBar bar = (ProgressBar) mRootView.findViewById(R.id.progress_bar_account_login);

        if (connected) {
            bar.setVisibility(View.GONE);
            statusIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_black_36dp));
            // mutate() confines the tint to this icon instance; the same applies to the red
            // branch.
            statusIcon.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.green_christi), PorterDuff.Mode.SRC_ATOP);
            statusIcon.setVisibility(View.VISIBLE);
            statusMessageview.setTextColor(getResources().getColor(R.color.green_christi));
        } else {
            bar.setVisibility(View.GONE);
            statusIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_close_black_36dp));
            statusIcon.getDrawable().mutate().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
            statusIcon.setVisibility(View.VISIBLE);
            statusMessageview.setTextColor(Color.RED);
        }
    }

    /**
     * Sets text of login button.
     *
     * @param message text to show in button
     */
    private void setButtonText(final String message) {

        // The button is looked up afresh from the root view, so the text can be set whether or not
        // initializeButtons has assigned the field.
        Button mLoginLogOutButton = (Button) mRootView.findViewById(R.id.buttonLoginLogout);
        mLoginLogOutButton.setText(message);
    }

    /**
     * Gets action handler for click listener.
     *
     * @return login or logout click listener, or null without a token manager
     */
    private View.OnClickListener getOnClickListener() {

        // Picks the handler from three cases. A valid token with the active server logged in,
        // while a different non-empty id is shown, gives a login handler. A valid token with the
        // active id equal to the requested id, or a logged-in active server while not adding,
        // gives a logout handler. Everything else gives a login handler.
        final ServerInfo activeServer = ServerInfoAccessor.getActiveServer(getActivity().getContentResolver());
        View.OnClickListener onClickLogInOutListener = null;
        // With no token manager, no handler is built and null is returned.
        final TokenManager tokenManager = TokenManager.getInstance(getActivity().getApplicationContext());

        if (tokenManager != null) {
            boolean validTokenExists = tokenManager.validTokenExists();
            // Example: valid token, active "A" logged in, form shows "B", so the user may log in
            // to B and the forget-server option is shown.
            if (validTokenExists && activeServer.isLoggedIn() && !mRequestedServerSettingsUniqueId.isEmpty() && !activeServer.getUniqueId().equals(mRequestedServerSettingsUniqueId)) {
                // Another server is logged in, so the server shown here gets a login rather than a logout
                onClickLogInOutListener = new GxpXplorerLoginHandler(mRootView, mServerNameTextBox, mUrlTextBox, mUserNameTextBox, mPassWordTextBox, mStatusMessageview,
                        mLoginLogOutButton,
                        mStatusIcon, mRememberCredentialsSwitch, mBar, mForgotPasswordBtn, mSaveServerInfoButton, getActivity(), mServerInfo);
                if (!mAddNewServer) {
                    mForgetServer.setVisibility(View.VISIBLE);
                }
            } else if (validTokenExists && activeServer.getUniqueId().equals(mRequestedServerSettingsUniqueId) || (activeServer.isLoggedIn() && !mAddNewServer)) {
                // The logout handler takes the same views in a different argument order than the
                // login handler.
                onClickLogInOutListener = new GxpXplorerLogoutHandler(mRootView, mServerNameTextBox, mUrlTextBox, mUserNameTextBox, mPassWordTextBox, mLoginLogOutButton,
                        mStatusMessageview,
                        mStatusIcon, mBar, mRememberCredentialsSwitch, mForgotPasswordBtn, mSaveServerInfoButton, getActivity(), mServerInfo);
                // Forgetting a server is hidden while the logout handler is in place.
                mForgetServer.setVisibility(View.INVISIBLE);
            } else {
                // Covers, for example, a valid token with requested id "" and an active server
                // that is not logged in.
                onClickLogInOutListener = new GxpXplorerLoginHandler(mRootView, mServerNameTextBox, mUrlTextBox, mUserNameTextBox, mPassWordTextBox, mStatusMessageview,
                        mLoginLogOutButton,
                        mStatusIcon, mRememberCredentialsSwitch, mBar, mForgotPasswordBtn, mSaveServerInfoButton, getActivity(), mServerInfo);
                // A form for a server not yet added never offers the forget-server option.
                if (!mAddNewServer) {
                    mForgetServer.setVisibility(View.VISIBLE);
                }
            }
        }

        return onClickLogInOutListener;
    }

    /**
     * If a password reset is required, shows the change password text on the button and watches the fields for changes.
     */
    private void initializeFieldsAndButtonIfPasswordResetRequired() {
        final Context appContext = getActivity().getApplicationContext();
        final CoreUiUserPreferences coreUiUserPreferences = CoreUiUserPreferences.getInstance(appContext);
        final RemoteFileDAO remoteFileDAO = CoreUiGxpXplorerClient.getInstance(appContext);
        final DataSource dataSource = DataSource.GXP_XPLORER;

        final Resources resources = getActivity().getResources();
        final String loginButtonText = resources.getString(R.string.button_login_text);
        final String changePasswordButtonText = resources.getString(R.string.button_login_text_change_password);

        // Previous watchers are removed first, so repeated resumes do not stack several copies on
        // each box.
        mUrlTextBox.getEditText().removeTextChangedListener(mUrlWatcher);
        mUserNameTextBox.getEditText().removeTextChangedListener(mUserNameWatcher);
        mPassWordTextBox.getEditText().removeTextChangedListener(mPassWordWatcher);
        // Runs only when disconnected and the last connection error was
        // PasswordResetRequiredException. The button then reads as change password until a field
        // is edited.
        if (!remoteFileDAO.isConnected(dataSource) && remoteFileDAO.getConnectionException(dataSource) instanceof PasswordResetRequiredException) {
            setButtonText(changePasswordButtonText);
            mUrlTextBox.getEditText().addTextChangedListener(mUrlWatcher = new TextWatcher() {
                @Override
                public void afterTextChanged(final Editable editable) {
                    // Compares with the URL stored in preferences, not with mServerInfo. Any
                    // difference reverts the button to the login text and shows not connected.
                    // Typing the old value back does not restore the change-password text.
                    if (mUrlTextBox.getEditText().getText().toString().compareTo(coreUiUserPreferences.getGxpXplorerUrl()) != 0) {
                        setButtonText(loginButtonText);
                        showStatusMessage(R.string.gxp_xplorer_account_settings_status_not_connected, false);
                    }
                }

                @Override
                public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
                }

                @Override
                public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
                }
            });

            mUserNameTextBox.getEditText().addTextChangedListener(mUserNameWatcher = new TextWatcher() {
                @Override
                public void afterTextChanged(final Editable editable) {
                    // Example: stored user name "u1", typing "u12" differs, so the button becomes
                    // a login button again.
                    if (mUserNameTextBox.getEditText().getText().toString().compareTo(coreUiUserPreferences.getGxpXplorerUsername()) != 0) {
                        setButtonText(loginButtonText);
                        showStatusMessage(R.string.gxp_xplorer_account_settings_status_not_connected, false);
                    }
                }

                @Override
                public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
                }

                @Override
                public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
                }
            });

            mPassWordTextBox.getEditText().addTextChangedListener(mPassWordWatcher = new TextWatcher() {
                @Override
                public void afterTextChanged(final Editable editable) {
                    // The stored cipher password is decrypted on every edit and compared with the
                    // box as plain text.
                    if (mPassWordTextBox.getEditText().getText().toString().compareTo(
                            DataSecurityHelper.getInstance(getActivity().getApplicationContext()).decrypt(coreUiUserPreferences.getGxpXplorerCipherPassword())) != 0) {
                        setButtonText(loginButtonText);
                        showStatusMessage(R.string.gxp_xplorer_account_settings_status_not_connected, false);
                    }
                }

                @Override
                public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
                }

                @Override
                public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
                }
            });
        }
    }

    /**
     * Reads the request from {@link ServerManagementFragment} out of the activity intent:
     * the unique id of the server, whether a new server is added and a login exception message.
     */
    private void initFromIntent() {
        Intent intent = getActivity().getIntent();

        // Defaults are reset first, so only values from the current intent take effect.
        mRequestedServerSettingsUniqueId = "";
        mAddNewServer = false;
        mLoginExceptionMessage = "";

        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String from = extras.getString("FROM");
                // Extras count only when "FROM" equals ServerManagementFragment's simple class
                // name; other callers leave the defaults.
                if (from != null && from.equals(ServerManagementFragment.class.getSimpleName())) {
                    String serverUniqueId = extras.getString("serverUniqueID");
                    if (serverUniqueId != null) {
                        mRequestedServerSettingsUniqueId = serverUniqueId;
                    }
                    // getBoolean yields false when the extra is absent.
                    mAddNewServer = extras.getBoolean("addNewServer");
                    // getString yields null when absent, which onResume guards against.
                    mLoginExceptionMessage = extras.getString("loginException");
                }
            }
        }
    }

    /**
     * Sets the Host URL.
     *
     * @param hostURL HostURL
     */
    public void initHostURL(final String hostURL) {
        // Stored for initializeTextBoxes, which uses it only when the URL box is empty after
        // qualification.
        this.mHostURL = hostURL;
    }

    /** Interface to change password. */
    public interface ChangePassword {
        /**
         * Change the user's password.
         */
        void startChangePasswordActivity();
    }

    /** Interface to handle forgot password. */
    public interface ForgotPassword {
        /**
         * Start user forget his password process.
         *
         * @param hostURL URL address
         * @param clientName client name
         */
        void startForgotPassword(String hostURL, String clientName);
    }
}
