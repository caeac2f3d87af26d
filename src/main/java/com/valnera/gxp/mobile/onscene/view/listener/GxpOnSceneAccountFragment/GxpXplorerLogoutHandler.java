/*
 * Drives the account screen while a server session is active. The main button logs out, the
 * active-server switch disconnects when turned off, and the save button stores the server's name
 * and details. Logout and switch-off both update user preferences, then disconnect marks the
 * server logged out, persists it and asks for the local products asynchronously. The callback
 * either shows a delete-products dialog or goes straight to token logout followed by a local
 * XPLORER_DISCONNECTED broadcast, and every path that reaches the broadcast logs the token out
 * first. The full constructor readies the form for a logged-in state; the three-argument one sets
 * only what the switch path uses.
 */
package com.valnera.gxp.mobile.onscene.view.listener.GxpOnSceneAccountFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.coreui.controller.files.ProductMetadataReceiver;
import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.coreui.model.serverinfo.ServerInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager.TokenManager;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerEventType;
import com.valnera.gxp.mobile.imagetiles.controller.GeoPackageLayer;
import com.valnera.gxp.mobile.imagetiles.controller.TileOverlayManager;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneActivityHelper;
import com.valnera.gxp.mobile.onscene.dataaccess.products.ProductInfoManager;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.ServerInfoAccessor;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.List;
import java.util.Set;

public class GxpXplorerLogoutHandler extends GxpOnSceneAccountFragmentListener implements
        View.OnClickListener {
    /**
     * Set only by the three-argument constructor; the full constructor leaves it null, which is
     * why the switch path checks it before writing.
     */
    private TextView mConnectionStatusTextView;
    /**
     * to use this constructor, mButton, mStatusMessageView, mUserNameTextBox, mPassWordTextBox,
     * mRememberCredentialsSwitch, and mServerName AutoCompleteTextView must not be null.
     *
     * @param rootView
     * @param serverNameTextBox
     * @param urlAutoCompleteTextView
     * @param userNameTextBox
     * @param passwordTextBox
     * @param button
     * @param statusMessageView
     * @param statusIcon
     * @param progressBar
     * @param rememberCredentialsSwitch
     * @param forgotPassword
     * @param saveServerInfoBtn
     * @param activityContext
     */
    public GxpXplorerLogoutHandler(View rootView,
                                   TextInputLayout serverNameTextBox,
                                   TextInputLayout urlAutoCompleteTextView,
                                   TextInputLayout userNameTextBox,
                                   TextInputLayout passwordTextBox,
                                   Button button,
                                   TextView statusMessageView,
                                   ImageView statusIcon,
                                   ProgressBar progressBar,
                                   Switch rememberCredentialsSwitch,
                                   TextView forgotPassword,
                                   Button saveServerInfoBtn,
                                   Activity activityContext,
                                   ServerInfo serverInfo) {
        // Passes button and statusMessageView in swapped order to match the parent constructor's
        // parameter order.
        super(rootView,
                serverNameTextBox,
                urlAutoCompleteTextView,
                userNameTextBox,
                passwordTextBox,
                statusMessageView,
                button,
                statusIcon,
                rememberCredentialsSwitch,
                progressBar,
                forgotPassword,
                saveServerInfoBtn,
                activityContext,
                serverInfo);

        forgotPassword.setVisibility(View.GONE);

        // A blank connection name is filled with the URL text. For example, an empty name and a
        // URL field holding some address leaves the name field showing that same address.
        if(serverNameTextBox.getEditText().getText().toString().isEmpty()){
            serverNameTextBox.getEditText().setText(urlAutoCompleteTextView.getEditText().getText().toString());
        }
        // While logged in, the URL, user name and password are locked; only the connection name
        // stays editable for the save button.
        urlAutoCompleteTextView.setEnabled(false);
        userNameTextBox.setEnabled(false);
        passwordTextBox.setEnabled(false);
        saveServerInfoBtn.setVisibility(View.VISIBLE);


        mActivityContext = activityContext;
        //show remember credential swtich
        rememberCredentialsSwitch.setVisibility(View.VISIBLE);
        // The switch starts checked, so credentials are kept at logout unless the user turns it
        // off first.
        rememberCredentialsSwitch.setChecked(true);

        String logoutText = mActivityContext.getResources().getString(R.string.button_logout_text);
        button.setText(logoutText);
        button.setBackgroundColor(mActivityContext.getResources().getColor(R.color.light_red));
    }

    /**
     * Sets only the server info, status view and activity. The views used by the logout and save
     * paths stay null, so only the active-server switch path can run without a null view.
     */
    public GxpXplorerLogoutHandler(ServerInfo serverInfo,
                                   TextView connectionStatusTextView,
                                   Activity activityContext
    ) {
        mServerInfo = serverInfo;
        mConnectionStatusTextView = connectionStatusTextView;
        mActivityContext = activityContext;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.buttonLoginLogout) {
            mProgressBar.setVisibility(View.VISIBLE);
            mStatusIcon.setVisibility(View.GONE);
            mStatusMessageView.setText("Securely signing you out.");
            mStatusMessageView.setTextColor(mActivityContext.getResources().getColor(R.color.black));

            // With remembering off, the credentials are cleared in both the form and mServerInfo
            // before disconnect persists mServerInfo, so the blank user name and password are what
            // get stored.
            if (!mRememberCredentialsSwitch.isChecked()) {
                mUserNameTextBox.getEditText().setText("");
                mPassWordTextBox.getEditText().setText("");
                mServerInfo.setEncryptedPassword("");
                mServerInfo.setUserName("");
            }

            CoreUiUserPreferences userPrefs = CoreUiUserPreferences.getInstance(mActivityContext.getApplicationContext());
            // The argument is true exactly when the remember switch is off, which ties the
            // preference clearing to the same choice as the field clearing above.
            userPrefs.clearPreferences(!mRememberCredentialsSwitch.isChecked());
            userPrefs.setAccountState("LOGGED_OUT");
            // save follows both the clear and the state change, so both are in place before
            // disconnect begins.
            userPrefs.save();
            disconnect();
        } else if (view.getId() == R.id.id_active_server_switch) {
            //This is for the active server's switch button
            if (view instanceof SwitchMaterial) {
                // Only a switch turned off disconnects. Turning it on does nothing in this
                // handler, and a view of any other type is ignored.
                if (!((SwitchMaterial)view).isChecked()) {
                    if(mConnectionStatusTextView!= null) {
                        mConnectionStatusTextView.setText("Disconnecting");
                    }
                    CoreUiUserPreferences userPrefs = CoreUiUserPreferences.getInstance(mActivityContext.getApplicationContext());
                    // Always false here, unlike the logout button, which passes true when
                    // credentials are not remembered; the credential fields are not touched on
                    // this path.
                    userPrefs.clearPreferences(false);
                    userPrefs.setAccountState("LOGGED_OUT");
                    userPrefs.save();
                    disconnect();
                }
            }
        } else if (view.getId() == R.id.buttonSaveAccountInfo) {
            // The name is read from the field and, if blank, replaced by the URL in both the field
            // and the record, so a non-null record is never saved with an empty name. With
            // mServerInfo null, the save below returns false without any message.
            hideSoftKeyboard();
            if(mServerInfo!=null) {
                // Get the connection name.
                mServerInfo.setServerName(mServerNameTextBox.getEditText().getText().toString());
                if(mServerInfo.getServerName().isEmpty()) {
                    mServerNameTextBox.getEditText().setText(mServerInfo.getServerURL());
                    mServerInfo.setServerName(mServerInfo.getServerURL());
                }
            }

            // The boolean result is not used; success or failure is reported only by the snackbar
            // inside saveServerInfo.
            saveServerInfo();
        }
    }

    /**
     * Marks the server as logged out and, if local products exist, asks whether to delete them
     * before logging the token out and broadcasting the disconnected event.
     */
    private void disconnect() {
        // The record is marked logged out and persisted before the product query, so it reads as
        // logged out even if the later steps never run.
        mServerInfo.setLoggedIn(false);
        ServerInfoAccessor.updateServerInfo(mActivityContext.getContentResolver(), mServerInfo);
        ProductInfoManager.getInstance(mActivityContext.getApplicationContext()).getLocalProducts(
                new ProductMetadataReceiver() {
                    @Override
                    public void receive(final Set<ProductInfo> products) {
                        // A null set ends the flow here: the token is not logged out and no
                        // disconnected event is sent.
                        if (products != null) {
                            // A non-empty set goes through the confirmation dialog; an empty set
                            // logs out and broadcasts directly.
                            if (products.size() > 0) {
                                confirmProductDeletion(products);
                            } else {
                                logTokenOut();
                                sendDisconnectedEvent();
                            }
                        }
                    }

                    // Only the set callback takes part in logout; the other receiver callbacks are
                    // left empty.
                    @Override
                    public void receive(ProductInfo product) {
                    }

                    @Override
                    public void receiveNew(List<ProductInfo> newProducts) {
                    }

                    @Override
                    public void receiveModified(List<ProductInfo> modifiedProducts) {
                    }

                    @Override
                    public void receiveDeletedProducts(List<ProductInfo> deletedProducts) {
                    }

                    @Override
                    public void receiveDeleted(List<String> deletedProducts) {
                    }
                }
        );
    }

    /**
     * Both answers, and cancelling the dialog, log the token out and broadcast. Yes deletes
     * products and the map overlay first. If the activity is finishing, no dialog is shown and neither step runs.
     */
    private void confirmProductDeletion(final Set<ProductInfo> products) {
        LayoutInflater inflater = mActivityContext.getLayoutInflater();
        final Activity activity = (Activity) mActivityContext;

        if (!(activity == null || activity.isFinishing())) {
            new AlertDialog.Builder(mActivityContext, R.style.DialogTheme)
                    .setView(inflater.inflate(R.layout.dialog_confirm_delete_products, null))
                    .setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            logTokenOut();
                            sendDisconnectedEvent();
                        }
                    })
                    .setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            deleteProducts(products);
                            removeOverlayFromMap();
                            logTokenOut();
                            sendDisconnectedEvent();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            logTokenOut();
                            sendDisconnectedEvent();
                        }
                    })
                    .show();
        }
    }

    /**
     * Clears at most one overlay source. If the manager holds an image file, that file is removed;
     * otherwise the GeoPackage layer is cleared from the map and detached from its file; failing
     * both, removeImageFile is called with an empty path. A null manager leaves everything
     * untouched.
     */
    private void removeOverlayFromMap() {
        TileOverlayManager overlayManager = TileOverlayManager.getInstance();
        if (overlayManager != null) {
            File imageFile = overlayManager.getImageFile();
            if (imageFile != null) {
                overlayManager.removeImageFile(imageFile.getPath());
            } else {
                GeoPackageLayer geoPackageLayer = overlayManager.getGeoPackageLayer();
                if (geoPackageLayer != null) {
                    geoPackageLayer.cleanMap();
                    geoPackageLayer.setGeoPackageFile(null);
                } else {
                    overlayManager.removeImageFile("");
                }
            }
        }
    }

    private void deleteProducts(Set<ProductInfo> products) {
        for (ProductInfo product : products) {
            // Each product is deleted on its own through the helper, with null passed as the
            // second argument.
            OnSceneActivityHelper.deleteProduct(mActivityContext, null, product);
        }
    }

    private void logTokenOut() {
        // Obtained with the application context, as are the user preferences in onClick.
        TokenManager.getInstance(mActivityContext.getApplicationContext()).disconnect();
    }

    private void sendDisconnectedEvent() {
        Intent gxpXplorerDisconnectedEventIntent = new Intent();
        // The action is the enum constant's name, so receivers must register for that exact
        // string; LocalBroadcastManager delivers it only within this app's process.
        gxpXplorerDisconnectedEventIntent.setAction(GXPXplorerEventType.XPLORER_DISCONNECTED.name());
        LocalBroadcastManager.getInstance(mActivityContext).sendBroadcast(gxpXplorerDisconnectedEventIntent);
    }

}
