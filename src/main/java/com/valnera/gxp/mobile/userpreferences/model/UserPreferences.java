package com.valnera.gxp.mobile.userpreferences.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base of an application's user preferences: the values live in the subclass's fields and the
 * factory given at construction loads and saves them.
 */
public abstract class UserPreferences {

    /**
     * The application context, so a long-lived preferences object holds no activity.
     */
    private final Context mContext;

    private final UserPreferencesFactory mUserPreferencesFactory;

    /**
     * @param context the context
     * @param userPreferencesFactory the factory that saves these preferences
     */
    protected UserPreferences(final Context context, final UserPreferencesFactory userPreferencesFactory) {
        final Context applicationContext = (context == null) ? null : context.getApplicationContext();
        mContext = (applicationContext == null) ? context : applicationContext;
        mUserPreferencesFactory = userPreferencesFactory;
    }

    /**
     * Write the current values to the stored preferences at once.
     */
    public void save() {
        final SharedPreferences.Editor editor = mUserPreferencesFactory.loadEditor(
                mUserPreferencesFactory.getSharedPreferences(mContext), this);
        // The factory returns null when there is nothing to save.
        if (editor != null) {
            editor.commit();
        }
    }
}
