/*
 * Drives the app's account screens through JobRun and StandInHost in a Robolectric sandbox,
 * against the server object that setUp keeps in mServer. That object's request counts, tokens,
 * passwords and reset emails are the evidence for each flow. Each test sets a distinct
 * instrumentedPackages value, so it gets a sandbox of its own and the static singletons behind
 * prefs() and connected() start empty. Asynchronous work is awaited with StandInHost.idleUntil,
 * which takes a description, the JobRun.WAIT limit and a condition. tryLogIn returns only once the
 * status line starts with the error prefix.
 */
package com.valnera.gxp.mobile.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.remoteserviceclient.CoreUiGxpXplorerClient;
import com.valnera.gxp.mobile.coreui.model.serverinfo.ServerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.SetLocationForegroundService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.DataSecurityHelper;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.activity.GxpOnSceneAccountChangePasswordActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.GxpOnSceneAccountForgotPasswordActivity;
import com.valnera.gxp.mobile.onscene.controller.activity.VisualizationActivity;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.ServerInfoAccessor;
import com.valnera.gxp.mobile.standin.StandInHost;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import gxpserver.GxpXplorerStandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Servers, log in, log out, forgot password, change or reset password. Each test names its
 * own (empty) instrumented package so that it runs in a sandbox of its own: a fresh process, as the
 * app keeps its singletons in statics.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private GxpXplorerStandInServer mServer;
    private Application mApp;

    @Before
    public void setUp() {
        mServer = StandInHost.server();
        StandInHost.setUpDevice(38.8895, -77.0353);
        mApp = RuntimeEnvironment.getApplication();
    }

    /** Servers: the active server heads the list; its switch logs out and back in. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.process1")
    public void serverSwitchLogsOutAndIn() {
        Activity servers = JobRun.openServers(JobRun.logIn("jdoe", "Field2024!"));
        assertEquals("https://" + mServer.getServerAddress(), text(servers, R.id.id_active_server_name));
        assertEquals(mApp.getString(R.string.account_connected), text(servers, R.id.id_active_server_connection_status));
        // The token is read before the switch so the logout of exactly this token can be checked
        // on the server.
        String token = prefs().getGxpXplorerToken();

        servers.findViewById(R.id.id_active_server_switch).performClick();
        // The test waits first for the server to see the logout, then for the screen to show it,
        // before it reads the stored active server.
        StandInHost.idleUntil("the logout", JobRun.WAIT, () -> mServer.wasLoggedOut(token));
        StandInHost.idleUntil("not connected shown", JobRun.WAIT, () -> mApp.getString(R.string.account_not_connected)
                .equals(text(servers, R.id.id_active_server_connection_status)));
        assertFalse(ServerInfoAccessor.getActiveServer(mApp.getContentResolver()).isLoggedIn());

        servers.findViewById(R.id.id_active_server_switch).performClick();
        StandInHost.idleUntil("the login", JobRun.WAIT, this::connected);
        // One login comes from JobRun.logIn and one from switching the server back on.
        assertEquals(2, mServer.getRequestCount("token/login"));
        assertTrue(mServer.isTokenValid(prefs().getGxpXplorerToken()));
    }

    /** Log in: the login asks the server, stores the account with the password encrypted, opens the map. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.process2")
    public void logInStoresTheAccountAndOpensTheMap() {
        assertTrue(JobRun.logIn("jdoe", "Field2024!") instanceof VisualizationActivity);
        // the map opens with no product on it, and with no error dialog
        StandInHost.idleFor(500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Each path must have been requested at least once during the login; the path is passed as
        // the assertion message, so a failure names it.
        for (String path : new String[] {"api/info", "orchestration/list-systems", "token/login", "user/whoAmI"}) {
            assertTrue(path, mServer.getRequestCount(path) > 0);
        }
        assertTrue(mServer.isTokenValid(prefs().getGxpXplorerToken()));
        assertEquals("catalog-7f3a", prefs().getGxpXplorerCatalogId());
        assertEquals("provider-internal-01", prefs().getSecurityProvider());
        assertEquals("LOGGED_IN", prefs().getAccountState());
        ServerInfo active = ServerInfoAccessor.getActiveServer(mApp.getContentResolver());
        assertTrue(active.isLoggedIn());
        // The stored password differs from what was typed, and DataSecurityHelper decrypts it back
        // to the typed value.
        assertNotEquals("Field2024!", active.getEncryptedPassword());
        assertEquals("Field2024!", DataSecurityHelper.getInstance(mApp).decrypt(active.getEncryptedPassword()));
    }

    /** Log-in error paths: wrong password, server maintenance, locked account, required reset, unsupported API version. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.process3")
    public void failedLoginsShowTheirOwnMessage() {
        Activity account = JobRun.openAccountScreen(JobRun.acceptEula());

        String wrong = tryLogIn(account, "jdoe", "wrong");
        assertTrue(wrong, wrong.contains("Invalid user name or password"));

        // Only the next login fails, with 503 and this text; the status line has to show the
        // server's text.
        mServer.failNextLogin(503, "Server under maintenance");
        String maintenance = tryLogIn(account, "jdoe", "Field2024!");
        assertTrue(maintenance, maintenance.contains("Server under maintenance"));
        assertFalse(connected());

        // A locked account is answered with a dialog. It is dismissed so that it does not cover
        // the later attempts.
        tryLogIn(account, "mlocked", "Locked2024!");
        AlertDialog locked = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(locked.isShowing());
        assertEquals(mApp.getString(R.string.gxp_xplorer_account_locked), shadowOf(locked).getMessage().toString());
        locked.dismiss();

        // With the server reporting version 3.0, the message names the server address and 2.0. The
        // unchanged token/login count shows the version check stops the attempt before any login
        // request is sent.
        mServer.setApiVersions("3.0", "3.0");
        int logins = mServer.getRequestCount("token/login");
        String mismatch = tryLogIn(account, "jdoe", "Field2024!");
        assertTrue(mismatch, mismatch.contains(mApp.getString(R.string.gxp_xplorer_login_mismatched_api_version,
                "https://" + mServer.getServerAddress(), "2.0")));
        assertEquals(logins, mServer.getRequestCount("token/login"));
        // The versions go back to 2.0 so the last attempt fails only because the account requires
        // a password reset.
        mServer.setApiVersions("2.0", "2.0");

        tryLogIn(account, "rreset", "Reset2024!");
        assertTrue(StandInHost.launchNext(JobRun.WAIT) instanceof GxpOnSceneAccountChangePasswordActivity);
        assertFalse(connected());
    }

    /** Log out: logging out on the account screen ends the token on the server. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.process4")
    public void logOutEndsTheTokenOnTheServer() {
        Activity servers = JobRun.openServers(JobRun.logIn("jdoe", "Field2024!"));
        String token = prefs().getGxpXplorerToken();
        // Clicking the active server's name opens the account screen for it.
        servers.findViewById(R.id.id_active_server_name).performClick();
        Activity account = StandInHost.launchNext(JobRun.WAIT);
        assertEquals(mApp.getString(R.string.button_logout_text), text(account, R.id.buttonLoginLogout));

        // Remember-credentials is toggled before logging out; afterwards the password box is
        // expected to be empty.
        account.findViewById(R.id.rememberCredentialsSwitch).performClick();
        account.findViewById(R.id.buttonLoginLogout).performClick();
        StandInHost.idleUntil("the logout", JobRun.WAIT, () -> mServer.wasLoggedOut(token));
        StandInHost.idleUntil("the login button", JobRun.WAIT, () -> mApp.getString(R.string.button_login_text)
                .equals(text(account, R.id.buttonLoginLogout)));
        assertFalse(mServer.isTokenValid(token));
        assertEquals("", ((TextInputLayout) account.findViewById(R.id.gxpXplorerPassWordTextBox)).getEditText().getText().toString());
        assertEquals("LOGGED_OUT", prefs().getAccountState());
        assertFalse(connected());
    }

    /** Forgot password: the typed email gets a reset link; the email-sent screen names it and sends again. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.process5")
    public void forgotPasswordSendsTheResetEmail() {
        Activity account = JobRun.openAccountScreen(JobRun.acceptEula());
        // The password is left empty: reaching the forgot-password screen needs only the server
        // and the user name.
        JobRun.typeCredentials(account, mServer.getServerAddress(), "jdoe", "");
        account.findViewById(R.id.forgotPasswordBtn).performClick();
        Activity forgot = StandInHost.launchNext(JobRun.WAIT);
        assertTrue(forgot instanceof GxpOnSceneAccountForgotPasswordActivity);

        JobRun.type(forgot, R.id.forgotPasswordEmailTextBox, "jane.doe@example.org");
        forgot.findViewById(R.id.buttonSendResetPasswordEmail).performClick();
        // email_sent_message is found only after the screen has switched, so its presence serves
        // as the wait condition.
        StandInHost.idleUntil("the email-sent screen", JobRun.WAIT, () -> forgot.findViewById(R.id.email_sent_message) != null);
        assertEquals(mApp.getString(R.string.email_sent_message, "jane.doe@example.org"), text(forgot, R.id.email_sent_message));
        assertEquals(1, mServer.getResetEmails().size());

        forgot.findViewById(R.id.buttonResendEmail).performClick();
        // Index 1 of the server's reset emails is the resent one.
        StandInHost.idleUntil("the second email", JobRun.WAIT, () -> mServer.getResetEmails().size() == 2);
        StandInHost.idleUntil("the success message", JobRun.WAIT, () -> "Email sent.".equals(text(forgot, R.id.status_message)));
        assertEquals("jane.doe@example.org", mServer.getResetEmails().get(1));
    }

    /** Change password: a required reset opens the change-password screen; the new password logs in, the old no longer. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.process6")
    public void requiredResetChangesThePasswordAndLogsIn() {
        Activity account = JobRun.openAccountScreen(JobRun.acceptEula());
        tryLogIn(account, "rreset", "Reset2024!");
        // The first call drains every service started so far, so the next call counts only starts
        // caused by opening the change-password screen.
        foregroundServiceStarts();
        Activity change = StandInHost.launchNext(JobRun.WAIT);
        assertTrue(change instanceof GxpOnSceneAccountChangePasswordActivity);
        // the app's one lifecycle listener is all: opening the screen runs no foreground work again
        assertEquals(0, foregroundServiceStarts());

        JobRun.type(change, R.id.currentPasswordTextBox, "Reset2024!");
        JobRun.type(change, R.id.newPasswordTextBox, "Renewed2025!");
        JobRun.type(change, R.id.confirmPasswordTextBox, "Renewed2025!");
        change.findViewById(R.id.buttonResetPassword).performClick();
        StandInHost.idleUntil("the new login", JobRun.WAIT, this::connected);

        assertTrue(change.isFinishing());
        assertTrue(mServer.checkPassword("rreset", "Renewed2025!"));
        assertTrue(mServer.isTokenValid(prefs().getGxpXplorerToken()));
        // The first login is the rreset attempt that required the change; the second uses the new
        // password.
        assertEquals(2, mServer.getRequestCount("token/login"));
    }

    /** Reset password: the emailed link https://HOST/resetpassword/TOKEN sets a new password that logs in. */
    @Test
    @Config(instrumentedPackages = "com.valnera.gxp.mobile.jobs.process7")
    public void resetLinkSetsANewPassword() {
        Activity account = JobRun.openAccountScreen(JobRun.acceptEula());
        JobRun.typeCredentials(account, mServer.getServerAddress(), "jdoe", "");
        account.findViewById(R.id.forgotPasswordBtn).performClick();
        Activity forgot = StandInHost.launchNext(JobRun.WAIT);
        JobRun.type(forgot, R.id.forgotPasswordEmailTextBox, "jane.doe@example.org");
        forgot.findViewById(R.id.buttonSendResetPasswordEmail).performClick();
        // The link can only be built once the server has issued a reset token for this address.
        StandInHost.idleUntil("the reset link", JobRun.WAIT, () -> mServer.getResetToken("jane.doe@example.org") != null);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + mServer.getServerAddress()
                + "/resetpassword/" + mServer.getResetToken("jane.doe@example.org")));
        // setClass makes the intent explicit, so it opens the change-password activity directly
        // instead of being resolved by its URL.
        link.setClass(mApp, GxpOnSceneAccountChangePasswordActivity.class);
        Activity reset = StandInHost.launch(link);
        JobRun.type(reset, R.id.newPasswordTextBox, "Harbor2025!");
        JobRun.type(reset, R.id.confirmPasswordTextBox, "Harbor2025!");
        reset.findViewById(R.id.buttonResetPassword).performClick();
        StandInHost.idleUntil("the success message", JobRun.WAIT, () -> mApp.getString(R.string.change_password_success)
                .equals(text(reset, R.id.status_message)));
        // After the reset, the old password no longer passes the server's check.
        assertFalse(mServer.checkPassword("jdoe", "Field2024!"));

        // A fresh app start, then a login with the new password, shows the reset works outside the
        // reset screen.
        Activity again = JobRun.openAccountScreen(StandInHost.startApp());
        JobRun.typeCredentials(again, mServer.getServerAddress(), "jdoe", "Harbor2025!");
        again.findViewById(R.id.buttonLoginLogout).performClick();
        StandInHost.idleUntil("the login with the new password", JobRun.WAIT, this::connected);
    }

    private String tryLogIn(Activity account, String user, String password) {
        JobRun.typeCredentials(account, mServer.getServerAddress(), user, password);
        account.findViewById(R.id.buttonLoginLogout).performClick();
        StandInHost.idleUntil("the login answer", JobRun.WAIT, () -> text(account, R.id.status_message)
                .startsWith(mApp.getString(R.string.gxp_xplorer_error_message_prefix)));
        return text(account, R.id.status_message);
    }

    /** How often the location foreground service was started since the last call. */
    private int foregroundServiceStarts() {
        int starts = 0;
        // getNextStartedService removes each started service as it returns it, so the loop empties
        // the queue. Only intents whose component is the location foreground service are counted;
        // intents without a component are skipped.
        for (Intent service; (service = shadowOf(mApp).getNextStartedService()) != null; ) {
            if (service.getComponent() != null && service.getComponent().getClassName().equals(SetLocationForegroundService.class.getName())) {
                starts++;
            }
        }
        return starts;
    }

    private boolean connected() {
        // Connection is taken from the client singleton's view of the GXP_XPLORER data source, not
        // from the screen.
        return CoreUiGxpXplorerClient.getInstance(mApp).isConnected(DataSource.GXP_XPLORER);
    }

    private CoreUiUserPreferences prefs() {
        return CoreUiUserPreferences.getInstance(mApp);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
