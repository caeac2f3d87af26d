package com.valnera.gxp.mobile.coreui.controller.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.coreui.controller.notification.CoreUiEventType;
import com.valnera.gxp.mobile.coreui.view.fragment.EulaScreenFragment;

/**
 * Activity that displays the EULA. The fragment reads the file name from the EULA_FILE_NAME extra.
 * Declining finishes this activity from the fragment; accepting is broadcast as
 * EULA_JUST_ACCEPTED, which finishes it here while the app routes to the next screen.
 */
public class EulaScreenActivity extends Activity {

    /**
     * Finishes this activity once the EULA has been accepted.
     */
    private final BroadcastReceiver mEulaAcceptedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocalBroadcastManager.getInstance(this).registerReceiver(mEulaAcceptedReceiver,
                new IntentFilter(CoreUiEventType.EULA_JUST_ACCEPTED.name()));

        // On recreation the restored fragment is already present.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new EulaScreenFragment()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mEulaAcceptedReceiver);
        super.onDestroy();
    }
}
