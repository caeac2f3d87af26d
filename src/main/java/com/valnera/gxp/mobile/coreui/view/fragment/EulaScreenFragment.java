/*
 * Shows the licence agreement in a WebView, plus an accept/decline button bar until it has been
 * accepted. The content location comes from setFileName if that was called before the view is
 * created, otherwise from the hosting activity's intent extra. Button visibility is recalculated
 * on every resume from the acceptance flag in CoreUiUserPreferences. Accepting saves the flag and
 * sends a local broadcast with the EULA_JUST_ACCEPTED action for a listener to react to; declining
 * finishes the host activity.
 */
package com.valnera.gxp.mobile.coreui.view.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.coreui.R;
import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiEventType;
import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;

/**
 * The fragment that shows the eula.
 */
public class EulaScreenFragment extends Fragment {
    /*
     * debugging support
     */
    private static final String LOG_TAG = EulaScreenFragment.class.getSimpleName();

    /**
     * Kept from onCreateView so that onResume, which runs after it, can reach the buttons.
     */
    private View mRootView;
    /**
     * Read only by initWebView during onCreateView, so setFileName has an effect only when called
     * before the view is created or recreated.
     */
    private String mFileName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_eula_screen, container, false);
        initWebView(mRootView);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done on resume rather than on create so the buttons follow the saved preference each
        // time the fragment returns to the foreground.
        initAcceptDeclineButtons();
    }

    private void initAcceptDeclineButtons() {
        CoreUiUserPreferences prefs = CoreUiUserPreferences.getInstance(getActivity().getApplicationContext());
        // GONE removes the bar from the layout entirely, so the WebView can use its space once the
        // agreement is accepted.
        int visibility = View.GONE;
        if (!prefs.isEulaAccepted()) {
            visibility = View.VISIBLE;
        }

        initButtonLayout(mRootView, visibility);
        initAcceptButton(mRootView, visibility);
        initDeclineButton(mRootView, visibility);
    }

    private void initAcceptButton(View view, int visibility) {
        Button acceptButton = (Button) view.findViewById(R.id.eula_accept_button);

        acceptButton.setVisibility(visibility);

        // No listener is attached when the button is hidden; clicks are only possible while it is
        // shown.
        if (visibility == View.VISIBLE) {
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CoreUiUserPreferences prefs =
                            CoreUiUserPreferences.getInstance(getActivity().getApplicationContext());
                    // Persisting the flag is what makes the next onResume hide the buttons.
                    prefs.setEulaAccepted(true);
                    prefs.save();

                    Intent reloadActivityIntent = new Intent();
                    // The action is the enum constant's name, so a receiver must register for
                    // exactly that string.
                    reloadActivityIntent.setAction(CoreUiEventType.EULA_JUST_ACCEPTED.name());
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(reloadActivityIntent);
                }
            });
        }
    }

    private void initDeclineButton(View view, int visibility) {
        Button declineButton = (Button) view.findViewById(R.id.eula_decline_button);

        declineButton.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The stored flag is left unchanged, so the buttons appear again the next time
                    // this screen is shown.
                    getActivity().finish();
                }
            });
        }
    }

    // Shows or hides the layout that holds the accept and decline buttons.
    private void initButtonLayout(View view, int visibility) {
        LinearLayout eulaButtonLayout = (LinearLayout) view.findViewById(R.id.eula_button_layout_id);
        eulaButtonLayout.setVisibility(visibility);
    }

    private void initWebView(View view) {
        WebView webView = (WebView) view.findViewById(R.id.eula_content);
        String nameOfFile = mFileName;

        // if mFileName is not set with setFileName, try to get it from the intent.
        if (nameOfFile == null) {
            // The intent extra is consulted only when setFileName supplied nothing.
            nameOfFile = getActivity().getIntent().getStringExtra("EULA_FILE_NAME");
        }

        if (webView == null) {
            Log.e(LOG_TAG, "Failed to find WebView in layout XML");
        } else if (nameOfFile == null) {
            Log.e(LOG_TAG, "Failed to get EULA file name from resources");
        } else {
            try {
                // The string goes to loadUrl unchanged, so it has to be a URL the WebView can
                // load, not just a file name.
                webView.loadUrl(nameOfFile.toString());
            } catch (Exception e) {
                Log.e(LOG_TAG, e.toString());
            }
        }
    }

    public void setFileName(String name) {
        mFileName = name;
    }
}
