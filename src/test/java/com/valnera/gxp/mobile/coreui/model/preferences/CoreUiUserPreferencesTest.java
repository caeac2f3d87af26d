/*
 * Works on the process-wide CoreUiUserPreferences instance and a separate
 * CoreUiUserPreferencesFactory. fill sets every field the tests assert on. The round-trip test
 * opens the stored file, stages the object's values with loadEditor and commits them. It then
 * empties the object and refills it with loadUserPrefs from the same SharedPreferences. The
 * clearing test checks what clearPreferences(false) and clearPreferences(true) each keep. tearDown
 * returns the singleton to an empty, unaccepted state because the next test gets the same
 * instance.
 */
package com.valnera.gxp.mobile.coreui.model.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.valnera.gxp.mobile.coreui.model.products.DataSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * CoreUiUserPreferences values survive a save and load through CoreUiUserPreferencesFactory, and
 * clearing keeps the EULA acceptance (and the credentials when asked to).
 */
@RunWith(RobolectricTestRunner.class)
public class CoreUiUserPreferencesTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private final CoreUiUserPreferencesFactory mFactory = new CoreUiUserPreferencesFactory();

    private final CoreUiUserPreferences mPreferences = CoreUiUserPreferences.getInstance(mContext);

    @After
    public void tearDown() {
        // The singleton outlives the test: leave it as a fresh install would load it.
        mPreferences.clearPreferences(true);
        mPreferences.setEulaAccepted(false);
    }

    private void fill() {
        mPreferences.setEulaAccepted(true);
        mPreferences.setGxpXplorerUrl("https://host");
        mPreferences.setGxpXplorerUsername("user");
        mPreferences.setGxpXplorerCipherPassword("cipher");
        mPreferences.setGxpXplorerToken("token");
        mPreferences.setGxpXplorerCatalogId("catalog");
        mPreferences.setGxpOnSceneUserIncidentName("incident");
        mPreferences.setIsOpsViewSupported(true);
        mPreferences.setAccountState(CoreUiUserPreferencesFactory.APP_STATE_LOGGED_IN);
    }

    @Test
    public void savedValuesLoadBack() {
        // The same SharedPreferences is used for the commit and the load, so both go to the one
        // file the factory names.
        SharedPreferences stored = mFactory.getSharedPreferences(mContext);
        fill();
        // loadEditor only stages the values; commit writes them so that loadUserPrefs below can
        // read them back.
        mFactory.loadEditor(stored, mPreferences).commit();

        // The object is wiped and the EULA flag reset first, so each assertion below can only pass
        // on a value that came back from the file.
        mPreferences.clearPreferences(true);
        mPreferences.setEulaAccepted(false);
        mFactory.loadUserPrefs(mPreferences, stored);

        assertTrue(mPreferences.isEulaAccepted());
        assertEquals("https://host", mPreferences.getGxpXplorerUrl());
        assertEquals("user", mPreferences.getGxpXplorerUsername());
        assertEquals("cipher", mPreferences.getGxpXplorerCipherPassword());
        assertEquals("token", mPreferences.getGxpXplorerToken());
        assertEquals("catalog", mPreferences.getGxpXplorerCatalogId());
        assertEquals("incident", mPreferences.getGxpOnSceneUserIncidentName());
        assertTrue(mPreferences.getIsOpsViewSupported());
        assertEquals(CoreUiUserPreferencesFactory.APP_STATE_LOGGED_IN, mPreferences.getAccountState());
        // readyToConnect holds again after the reload with the server URL and credentials
        // restored.
        assertTrue(CoreUiUserPreferences.readyToConnect(mPreferences, DataSource.GXP_XPLORER));
    }

    @Test
    public void clearingKeepsEulaAndOptionallyCredentials() {
        fill();
        // false keeps the username but drops the token and sets the account state to logged out.
        // readyToConnect still holds with what is kept.
        mPreferences.clearPreferences(false);

        assertTrue(mPreferences.isEulaAccepted());
        assertEquals("user", mPreferences.getGxpXplorerUsername());
        assertNull(mPreferences.getGxpXplorerToken());
        assertEquals(CoreUiUserPreferencesFactory.APP_STATE_LOGGED_OUT, mPreferences.getAccountState());
        assertTrue(CoreUiUserPreferences.readyToConnect(mPreferences, DataSource.GXP_XPLORER));

        // true also drops the credentials, so readyToConnect fails. The EULA acceptance survives
        // both kinds of clearing.
        mPreferences.clearPreferences(true);

        assertTrue(mPreferences.isEulaAccepted());
        assertNull(mPreferences.getGxpXplorerUsername());
        assertFalse(CoreUiUserPreferences.readyToConnect(mPreferences, DataSource.GXP_XPLORER));
    }
}
