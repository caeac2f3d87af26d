/*
 * Builds and tracks the OnScene app's alert dialogs and toasts on top of ReportingDialogManager,
 * using the inherited mActivityContext and mAlertDialogs. Each dialog method builds an AlertDialog
 * only when that context is an Activity that is not finishing. Most of them add the dialog to
 * mAlertDialogs, so close() can dismiss it and isDialogShowing can see it. Confirmation dialogs
 * pass the user's choice to requester objects for downloads and for product, marker or drawing
 * deletion, or to ActivityRouter. A static record of the last exception, shared by all instances,
 * keeps the same exception class from being shown twice in a row.
 */
package com.valnera.gxp.mobile.onscene.controller.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.valnera.gxp.mobile.coreui.controller.files.ProductDownloadRequester;
import com.valnera.gxp.mobile.coreui.model.files.FilesInfo;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.MarkerInfo;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.localfiles.DrawingDeletionRequester;
import com.valnera.gxp.mobile.onscene.controller.localfiles.MarkerDeletionRequester;
import com.valnera.gxp.mobile.onscene.controller.localfiles.ProductDeletionRequester;
import com.valnera.gxp.mobile.onscene.controller.router.ActivityRouter;
import com.valnera.gxp.mobile.onscene.view.listener.DownloadFileOnClickListener;
import com.valnera.gxp.mobile.reporting.controller.ReportingDialogManager;

import java.util.List;

/**
 * Dialog manager specific for OnScene.
 *
 */
public class OnSceneDialogManager extends ReportingDialogManager {

    /**
     * Tag for logging.
     */
    private static final String LOG_TAG = OnSceneDialogManager.class.getSimpleName();

    /**
     * Last exception shown in a dialog.
     */
    private static Exception mLastException;

    /**
     * Indicates whether a dialog has be shown to the user to request account settings.
     */
    private static boolean mShowDialogOnGxpXplorerAccountSettingsNeeded = true;

    /**
     * Indicates whether a dialog has be shown to the user when there is a connection problem.
     */
    private static boolean mShowDialogOnGxpXplorerConnectionException = true;

    /**
     * Default constructor.
     *
     * @param appContext Application Context
     */
    public OnSceneDialogManager(final Context appContext) {
        // The dialog methods below read mActivityContext and mAlertDialogs, which are declared in
        // ReportingDialogManager, not in this class.
        super(appContext);
    }

    /**
     * Close this dialog manager by closing any pending dialogs and clearing the dialog list.
     */
    public void close() {
        // Dismisses first and then empties the list, so the old dialogs are dropped and
        // isDialogShowing reports false afterwards.
        dismissShowingDialogs(mAlertDialogs);
        mAlertDialogs.clear();
    }

    /**
     * Close a dialog manager by closing any pending dialogs and clearing the dialog list.
     *
     * @param dialogManager {@link OnSceneDialogManager}
     */
    public static void close(final OnSceneDialogManager dialogManager) {
        // Accepts null, so callers can pass a field that may not hold a manager yet.
        if (dialogManager != null) {
            dialogManager.close();
        }
    }

    /**
     * Close all dialog which are being shown.
     *
     * @param dialogs to close
     */
    private static void dismissShowingDialogs(final List<AlertDialog> dialogs) {
        if (dialogs != null) {
            for (final AlertDialog dialog : dialogs) {
                // Null entries and dialogs no longer on screen are skipped; dismiss is called only
                // on dialogs still showing.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Checks if there is any dialog which is being shown.
     *
     * @param dialogs to check
     * @return True if there is a dialog being shown
     */
    private static boolean isDialogShowing(final List<AlertDialog> dialogs) {
        // A null list, an empty list or a list of only hidden dialogs all give false.
        if (dialogs != null) {
            for (final AlertDialog dialog : dialogs) {
                if (dialog != null && dialog.isShowing()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Show an AlertDialog with one button.
     *
     * @param title   Dialog box title
     * @param message Dialog box message
     */
    public void showDialog(final String title, final String message) {
        try {
            // A dialog needs a live Activity window. For any other context, or for a finishing
            // Activity, nothing is shown and nothing is tracked.
            if (mActivityContext instanceof Activity && !((Activity) mActivityContext).isFinishing()) {
                AlertDialog alertDialog = new AlertDialog.Builder(mActivityContext, R.style.DialogTheme)
                        .setTitle(title).setMessage(message)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialogInterface,
                                                        final int i) {
                                        // Just close this dialog
                                    }
                                })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
                // Tracked so close() can dismiss it and showDialogOnException can tell that it is
                // still open.
                mAlertDialogs.add(alertDialog);
            }
        } catch (Exception e) {
            // Any failure while building or showing the dialog is logged and swallowed, so callers
            // never get an exception from this method.
            Log.e(LOG_TAG, e.toString());
        }
    }

    /**
     * Shows an error dialog box respective to an specific exception.
     *
     * @param exception Exception
     */
    public void showDialogOnException(final Exception exception) {
        // A dialog is shown only if this exception's class differs from the last one shown and no
        // tracked dialog is on screen. Example: after an IOException dialog, a second IOException
        // is skipped even once the first is closed, but a later SecurityException is shown when
        // nothing is open. Classes are compared exactly, so a subclass counts as different.
        if ((mLastException == null
                || !mLastException.getClass().equals(exception.getClass()))
                && !isDialogShowing(mAlertDialogs)) {
            // Recorded before showDialog runs, so this class counts as the last shown even if
            // showDialog then builds no dialog. The field is static, so the record is shared by
            // every manager instance.
            mLastException = exception;
            // The exception's simple class name becomes the title and its message the body.
            showDialog(exception.getClass().getSimpleName(),
                    exception.getMessage());
        }
    }

    /**
     * Shows feedback on file deletion.
     *
     * @param fileName as a String
     * @param success  as a boolean
     */
    public void showDialogOnFileDeletion(
            final String fileName,
            final boolean success) {
        Resources resources = mActivityContext.getResources();
        String toastMessage;

        // A successful deletion picks the success prefix string; a failed one picks the fail
        // prefix.
        if (success) {
            toastMessage = resources.getString(R.string.deletion_dialog_prefix_success);
        } else {
            toastMessage = resources.getString(R.string.deletion_dialog_prefix_fail);
        }

        // A null file name falls back to the default file-name string. The parts are joined by one
        // space; for example, success with "plan.pdf" gives the success prefix, a space, then
        // "plan.pdf".
        if (fileName == null) {
            toastMessage = toastMessage + " " + resources.getString(R.string.file_name_default);
        } else {
            toastMessage = toastMessage + " " + fileName;
        }

        // Shown as a long toast rather than a dialog, so it is not tracked and close() does not
        // affect it.
        Toast.makeText(mActivityContext, toastMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Show Information dialog when download failed or completed.
     *
     * @param resourceId            String
     * @param fileType              String
     * @param statusMessageGxpResId int
     * @param exception             Exception
     */
    public void showDialogOnFileDownload(final String resourceId,
                                         final String fileType,
                                         final int statusMessageGxpResId,
                                         final Exception exception) {
        // An exception takes priority and goes through the repeat check in showDialogOnException;
        // the status string id is then not read.
        if (exception != null) {
            showDialogOnException(exception);
        } else {
            Resources resources = mActivityContext.getResources();
            String messageStatus = resources.getString(statusMessageGxpResId);
            String downloadMessage;

            // The message is the resource id, or the default file name when that id is null, then
            // a space, then the status text looked up from statusMessageGxpResId.
            if (resourceId == null) {
                downloadMessage = resources.getString(R.string.file_name_default) + " " + messageStatus;
            } else {
                downloadMessage = resourceId + " " + messageStatus;
            }
            showDialog(resources.getString(R.string.download_dialog_title), downloadMessage);
        }
    }

    /**
     * Shows dialog on multiple dropbox requests.
     *
     * @param minutesLeft long, time left before a new request is allowed
     */
    public void showDialogOnMultipleDropboxLinkRequests(final long minutesLeft) {
        Resources resources = mActivityContext.getResources();
        String title = resources.getString(R.string.app_settings_db_action_link);
        String message = resources.getString(R.string.app_settings_db_action_link_multiple_requests);
        // String.replace swaps every literal "X" in the template, so minutesLeft 5 turns each "X"
        // into "5".
        message = message.replace("X", Long.toString(minutesLeft));

        // Only for exactly 1 is the plural "seconds" in the template changed to "second"; other
        // values, 0 included, keep the plural.
        if (minutesLeft == 1) {
            message = message.replace("seconds", "second");
        }

        showDialog(title, message);
    }

    /**
     * Notify user that a user info request failed.
     *
     * @param message String
     */
    public void showDialogOnUserInfoRequestFailed(final String message) {
        // The caller's message is shown unchanged in a long toast, which is not tracked.
        Toast.makeText(mActivityContext, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Request confirmation from user for download.
     *
     * @param requestingFragment Object
     * @param requester          ProductDownloadRequester
     * @param productInfo        ProductInfo
     */
    public void showDialogToConfirmDownload(final Object requestingFragment,
                                            final ProductDownloadRequester requester,
                                            final ProductInfo productInfo) {
        Resources resources = mActivityContext.getResources();
        String title = resources.getString(R.string.download_dialog_confirm_title);
        // The product's file name is put into the confirm-question template with String.format.
        String question = String.format(resources.getString(R.string.download_dialog_confirm_question),
                productInfo.getFileName());

        if (mActivityContext instanceof Activity && !((Activity) mActivityContext).isFinishing()) {
            final AlertDialog dialog = new AlertDialog.Builder(mActivityContext, R.style.DialogTheme)
                    .setTitle(title).setMessage(question)
                    .setNegativeButton(R.string.dialog_button_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // Cancel tells the requester to drop the pending download.
                                    requester.cancelDownloadProduct();
                                }
                            })
                    .setPositiveButton(R.string.dialog_button_download,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    try {
                                        // The trailing true is passed to downloadProduct
                                        // unchanged; any exception it throws is logged and not
                                        // rethrown.
                                        requester.downloadProduct(requestingFragment, productInfo, true);
                                    } catch (Exception e) {
                                        Log.e(LOG_TAG, e.toString());
                                    }
                                }
                            })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
            // Clears the dim behind the dialog so the screen underneath stays fully visible; the
            // window exists here because show() has already run.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            mAlertDialogs.add(dialog);
        }
    }

    /**
     * Request confirmation from user for deletion.
     *
     * @param requester   ProductDeletionRequester
     * @param productInfo ProductInfo
     */
    public void showDialogToConfirmDelete(final ProductDeletionRequester requester,
                                          final ProductInfo productInfo) {
        Resources resources = mActivityContext.getResources();
        String title = resources.getString(R.string.delete_dialog_confirm_title);
        String question = String.format(resources.getString(R.string.delete_dialog_confirm_question),
                productInfo.getFileName());

        if (mActivityContext instanceof Activity && !((Activity) mActivityContext).isFinishing()) {
            AlertDialog alertDialog = new AlertDialog.Builder(mActivityContext, R.style.DialogTheme).setTitle(title)
                    .setMessage(question)
                    .setNegativeButton(R.string.dialog_button_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // Just close this dialog
                                }
                            }).setPositiveButton(R.string.delete_dialog_confirm_title,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // Deletion happens only on the positive button, whose label
                                    // reuses the delete title string.
                                    requester.deleteProduct(productInfo);
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert).show();
            mAlertDialogs.add(alertDialog);
        }
    }

    /**
     * Request confirmation from user for a document download.
     *
     * @param activity  Activity
     * @param filesInfo FilesInfo
     */
    public void showDialogToConfirmDocumentDownload(final Activity activity,
                                                    final FilesInfo filesInfo) {
        // A null filesInfo shows nothing.
        if (filesInfo != null) {
            Resources resources = mActivityContext.getResources();
            String title = resources.getString(R.string.download_dialog_confirm_title);
            String question = resources.getString(R.string.download_dialog_documents_msg);

            // The category word is chosen by substring of the file format, tested in this order:
            // "application" or "text" gives "Documents", then "video", then "image", and anything
            // else gives "Files". So "application/pdf" gives Documents and "audio/mpeg" gives
            // Files.
            if (filesInfo.getFileFormat().contains("application")
                    || filesInfo.getFileFormat().contains("text")) {
                question = String.format(question, "Documents");
            } else if (filesInfo.getFileFormat().contains("video")) {
                question = String.format(question, "Video");
            } else if (filesInfo.getFileFormat().contains("image")) {
                question = String.format(question, "Image");
            } else {
                question = String.format(question, "Files");
            }

            if (mActivityContext instanceof Activity && !((Activity) mActivityContext).isFinishing()) {
                // The download button gets a DownloadFileOnClickListener built from the file's
                // name, size, resource, format and unique id. It is bound to the activity passed
                // in, not to mActivityContext.
                final AlertDialog alertDialog = new AlertDialog.Builder(mActivityContext, R.style.DialogTheme)
                        .setTitle(title).setMessage(question)
                        .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Just close this dialog
                            }
                        }).setPositiveButton(R.string.dialog_button_download, new DownloadFileOnClickListener(activity,
                                filesInfo.getName(),
                                filesInfo.getFileSize(),
                                filesInfo.getResource(),
                                filesInfo.getFileFormat(),
                                filesInfo.getUniqueId()))
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
                // As with product downloads, the background is not dimmed, and the dialog is
                // tracked for close().
                alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                mAlertDialogs.add(alertDialog);
            }
        }
    }

    /**
     * Request confirmation from user for deletion of a marker.
     *
     * @param requester  to use for marker deletion
     * @param markerInfo to delete
     */
    public void showDialogToConfirmDeleteMarker(final MarkerDeletionRequester requester,
                                                final MarkerInfo markerInfo) {
        Resources resources = mActivityContext.getResources();
        String title = resources.getString(R.string.delete_dialog_marker_confirm_title);
        String question = resources.getString(R.string.delete_dialog_marker_confirm_question);
        if (mActivityContext instanceof Activity && !((Activity) mActivityContext).isFinishing()) {
            AlertDialog alertDialog = new AlertDialog.Builder(mActivityContext, R.style.DialogTheme).setTitle(title)
                    .setMessage(question)
                    .setNegativeButton(R.string.dialog_button_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // Just close this dialog
                                }
                            }).setPositiveButton(R.string.delete_dialog_confirm_title,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // The marker is deleted only when the user confirms.
                                    requester.deleteMarker(markerInfo);
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert).show();
            // Colours the confirm button red; getButton returns it only after show(). This dialog
            // is not added to mAlertDialogs, so close() and isDialogShowing do not see it.
            int red = resources.getColor(R.color.red);
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(red);
        }
    }

    /**
     * Request confirmation from user for drawing deletion.
     *
     * @param requester to do the actual deletion request
     */
    public void showDialogToConfirmDeleteDrawing(final DrawingDeletionRequester requester) {
        Resources resources = mActivityContext.getResources();
        String title = resources.getString(R.string.delete_dialog_drawing_confirm_title);
        String question = resources.getString(R.string.delete_dialog_drawing_confirm_question);
        if (mActivityContext instanceof Activity && !((Activity) mActivityContext).isFinishing()) {
            AlertDialog alertDialog =
                    new AlertDialog.Builder(mActivityContext, R.style.DialogTheme).setTitle(title).setMessage(question)
                            .setNegativeButton(R.string.dialog_button_cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            // Just close this dialog
                                        }
                                    })
                            .setPositiveButton(R.string.delete_dialog_confirm_title,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            // Only the positive button calls deleteDrawing; no
                                            // drawing is passed, so the requester itself decides
                                            // what is removed.
                                            requester.deleteDrawing();
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
            // Same red confirm button as the marker dialog, and this dialog is not tracked either.
            int red = resources.getColor(R.color.red);
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(red);
        }
    }

    /**
     * Request confirmation from user to reset their password.
     *
     * @param title       dialog title to display
     * @param description description notification of the dialog
     */
    public void showDialogResetPassword(final String title, final String description) {
        if (mActivityContext instanceof Activity && !((Activity) mActivityContext).isFinishing()) {
            new AlertDialog.Builder(mActivityContext, R.style.DialogTheme)
                    .setTitle(title).setMessage(description)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Yes routes to server management through an app link and then
                            // finishes the current activity; this dialog is not tracked.
                            ActivityRouter.routeToServerManagementViaAppLink(mActivityContext);
                            ((Activity) mActivityContext).finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    /**
     * Shows a dialog to confirm a password reset.
     *
     * @param title       title of the dialog box
     * @param description message to show
     */
    public void showDialogConfirmPasswordReset(final String title,
                                               final String description) {
        if (mActivityContext instanceof Activity && !((Activity) mActivityContext).isFinishing()) {
            new AlertDialog.Builder(mActivityContext, R.style.DialogTheme).setTitle(title)
                    .setMessage(description)
                    .setNegativeButton(R.string.dialog_button_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // Here the cancel button is the one that routes to server
                                    // management and finishes the activity, and the yes button
                                    // does nothing.
                                    ActivityRouter.routeToServerManagementViaAppLink(mActivityContext);
                                    ((Activity) mActivityContext).finish();
                                }
                            }).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    //Do nothing
                }
            }).setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    /**
     * Resets the dialog flags to their initial values.
     */
    public static void reset() {
        // Restores both static flags to true, their starting value; since they are static, this
        // applies to every instance.
        mShowDialogOnGxpXplorerAccountSettingsNeeded = true;
        mShowDialogOnGxpXplorerConnectionException = true;
    }
}
