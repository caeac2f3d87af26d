package com.valnera.gxp.mobile.imagetiles.view;

import android.content.Context;

import com.valnera.gxp.mobile.onscene.controller.activity.OnSceneDialogManager;

/**
 * Shows the image tiles' error dialogs.
 */
public class AlertDialogFactory {

    /**
     * Shows an error dialog for the exception, the same one OnSceneDialogManager shows (and
     * suppressed in the same way after an exception of the same class).
     *
     * @param context   the activity context; other contexts show nothing
     * @param exception the exception to show
     */
    public static void showDialogOnException(Context context, Exception exception) {
        new OnSceneDialogManager(context).showDialogOnException(exception);
    }
}
