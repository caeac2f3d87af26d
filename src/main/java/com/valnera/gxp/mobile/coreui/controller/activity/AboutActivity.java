package com.valnera.gxp.mobile.coreui.controller.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.valnera.gxp.mobile.coreui.controller.helper.CoreUiActivityHelper;
import com.valnera.gxp.mobile.coreui.view.fragment.AboutFragment;

/**
 * Activity that displays the About screen.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the restored fragment is already present.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new AboutFragment()).commit();
        }
    }

    /**
     * Show the company's website in a web browser.
     *
     * @param view The corresponding {@link View}.
     */
    public void showCompanyWebsite(final View view) {
        CoreUiActivityHelper.showCompanyWebsite(this);
    }

    /**
     * Show email composer.
     *
     * @param view The corresponding view.
     */
    public void showEmailComposer(final View view) {
        CoreUiActivityHelper.showEmailComposer(this);
    }

    /**
     * Show the License.
     *
     * @param view The associated {@link View}.
     */
    public void showLicense(final View view) {
        CoreUiActivityHelper.showLicense(this);
    }
}
