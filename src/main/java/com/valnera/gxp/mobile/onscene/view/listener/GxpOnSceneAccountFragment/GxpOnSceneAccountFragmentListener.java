/*
 * A base listener for the account form: it holds references to the form's views, the hosting
 * activity and one ServerInfo record, and provides two helpers for subclasses. The full
 * constructor fills every field; the no-argument one leaves them all null for subclasses that set
 * only what they use. hideSoftKeyboard closes the keyboard through the status view's window.
 * saveServerInfo validates the record, gives it an id when it has none, persists it through
 * ServerInfoAccessor, and reports the outcome in a snackbar anchored to the main button.
 */
package com.valnera.gxp.mobile.onscene.view.listener.GxpOnSceneAccountFragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.valnera.gxp.mobile.coreui.model.serverinfo.ServerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.AbstractGXPXplorerListener;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.ServerInfoAccessor;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.util.UUID;

/**
 * Holds the account views and server info shared by the account fragment listeners,
 * and implements the behaviour common to them.
 */
public class GxpOnSceneAccountFragmentListener extends AbstractGXPXplorerListener {
    protected View mRootView;
    protected TextInputLayout mServerNameTextBox;
    protected TextInputLayout mUrlTextBox;
    protected TextInputLayout mUserNameTextBox;
    protected TextInputLayout mPassWordTextBox;
    protected Button mButton;
    protected TextView mStatusMessageView;
    protected ImageView mStatusIcon;
    protected ProgressBar mProgressBar;
    protected Switch mRememberCredentialsSwitch;
    protected TextView mForgotPassword;
    protected Activity mActivityContext;
    protected Button mSaveServerInfoBtn;
    protected ServerInfo mServerInfo;

    /**
     * Leaves every field null, so a subclass using it must set the fields itself: hideSoftKeyboard
     * dereferences mActivityContext and mStatusMessageView, and saveServerInfo uses mServerInfo,
     * mButton and mActivityContext.
     */
    public GxpOnSceneAccountFragmentListener() {
    }

    /**
     * Takes statusMessageView before button, which is the reverse of the subclass constructor's
     * order, so a caller passing these positionally must follow this order.
     */
    public GxpOnSceneAccountFragmentListener(View rootView,
                                             TextInputLayout serverNameTextBox,
                                             TextInputLayout urlTextBox,
                                             TextInputLayout userNameTextBox,
                                             TextInputLayout passwordTextBox,
                                             TextView statusMessageView,
                                             Button button,
                                             ImageView statusIcon,
                                             Switch rememberCredentialsSwitch,
                                             ProgressBar progressBar,
                                             TextView forgotPassword,
                                             Button saveServerInfoBtn,
                                             Activity activityContext,
                                             ServerInfo serverInfo
    ) {
        mRootView = rootView;
        mServerNameTextBox = serverNameTextBox;
        mUrlTextBox = urlTextBox;
        mUserNameTextBox = userNameTextBox;
        mPassWordTextBox = passwordTextBox;
        mStatusMessageView = statusMessageView;
        mButton = button;
        mStatusIcon = statusIcon;
        mRememberCredentialsSwitch = rememberCredentialsSwitch;
        mProgressBar = progressBar;
        mForgotPassword = forgotPassword;
        mSaveServerInfoBtn = saveServerInfoBtn;
        mServerInfo = serverInfo;
        mActivityContext = activityContext;
    }


    /**
     * Uses the window token of mStatusMessageView, so that view must be attached to the window
     * whose keyboard is being hidden; the flag 0 asks for no special hide behaviour.
     */
    protected void hideSoftKeyboard() {
        // Hide keyboard.
        InputMethodManager inputManager = (InputMethodManager) mActivityContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mStatusMessageView.getWindowToken(), 0);
    }

    /**
     * Returns true only when the record was written. It returns false with no message when
     * mServerInfo is null, and false with a red snackbar and nothing persisted when the URL is
     * empty.
     */
    protected boolean saveServerInfo(){
        boolean result = false;
        if(mServerInfo==null) {
            return result;
        }

        if (mServerInfo.getServerURL().isEmpty()) {
            String alertMsg = mActivityContext.getResources().getString(R.string.save_server_info_failed);
            // The snackbar is anchored to mButton, so mButton must be non-null in this branch and
            // in the success branch.
            final Snackbar snackbar = Snackbar.make(mButton, alertMsg, Snackbar.LENGTH_LONG);

            View sbView = snackbar.getView();
            // The Close action dismisses the snackbar early; otherwise it disappears after
            // Snackbar.LENGTH_LONG.
            snackbar.setAction("Close", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.dismiss();
                }
            });
            sbView.setMinimumHeight(70);
            snackbar.setActionTextColor(mActivityContext.getResources().getColor(R.color.white));
            sbView.setBackgroundColor(Color.RED);
            snackbar.show();
        } else {

            // Generate GUID as Unique id
            if(mServerInfo.getUniqueId().isEmpty()) {
                mServerInfo.setUniqueId(UUID.randomUUID().toString());
            }

            // The update runs before the success snackbar, and result becomes true only after it
            // returns, so an exception here propagates with no snackbar and no true result.
            ServerInfoAccessor.updateServerInfo(mActivityContext.getContentResolver(), mServerInfo);

            String alertMsg = mActivityContext.getResources().getString(R.string.save_server_info_successful);
            final Snackbar snackbar = Snackbar.make(mButton, alertMsg, Snackbar.LENGTH_LONG);

            View sbView = snackbar.getView();
            snackbar.setAction("Close", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.dismiss();
                }
            });
            sbView.setMinimumHeight(70);
            snackbar.setActionTextColor(mActivityContext.getResources().getColor(R.color.white));
            sbView.setBackgroundColor(Color.parseColor("#009933"));
            snackbar.show();
            result = true;
        }

        return result;
    }
}
