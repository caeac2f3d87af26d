package com.valnera.gxp.mobile.userpreferences.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Loads a {@link UserPreferences} object from SharedPreferences and stages its values for saving.
 * Each application names its own preferences file through {@link #getFileNamePrefix()}.
 */
public abstract class UserPreferencesFactory {

    /**
     * Follows the prefix in the preferences file name.
     */
    private static final String FILE_NAME = "UserPreferences";

    /**
     * Copy the stored values into the preferences object.
     *
     * @param userPreferences the preferences object to fill
     * @param sharedPreferences the stored values
     */
    public abstract void loadUserPrefs(UserPreferences userPreferences, SharedPreferences sharedPreferences);

    /**
     * Stage the values of the preferences object in an editor of the stored values.
     *
     * @param sharedPreferences the stored values
     * @param userPreferences the preferences object to save
     * @return the editor, not yet committed, or null when there is nothing to save
     */
    public abstract SharedPreferences.Editor loadEditor(SharedPreferences sharedPreferences,
            UserPreferences userPreferences);

    /**
     * @return the start of this application's preferences file name
     */
    public abstract String getFileNamePrefix();

    /**
     * Open this application's private preferences file.
     *
     * @param context the context
     * @return the stored values, or null without a context
     */
    public SharedPreferences getSharedPreferences(final Context context) {
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(getFileNamePrefix() + FILE_NAME, Context.MODE_PRIVATE);
    }
}
