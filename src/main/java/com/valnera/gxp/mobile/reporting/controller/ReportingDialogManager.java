package com.valnera.gxp.mobile.reporting.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.view.toast.MultiMessageToast;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.UploadTask;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.util.HTTPSHelper;
import com.valnera.gxp.mobile.reporting.R;

import java.io.FileNotFoundException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the different upload related dialogs.
 */
public class ReportingDialogManager
{
    private static final String LOG_TAG = "ReportingDialogManager";

    /**
     * A management List to ensure the AlertDialog instances stay valid. The AlertDialog is invalidated when created
     * outside the scope of the Activity context (e.g: with the context of an AsyncTask execute()).
     */
    protected List<AlertDialog> mAlertDialogs;

    /**
     * A management variable that holds the instance to the Activity context. This is used by the Popup helper methods.
     */
    protected Context mActivityContext;

    /**
     * @param context The activity context. Used when reporting UI thread (e.g: showing popups).
     */
    public ReportingDialogManager(Context context)
    {
        mActivityContext = context;
        mAlertDialogs = new ArrayList<>();
    }

    /**
     * Builds the retry dialog text: the exception's message, or its simple class name when the
     * message is null or empty, then a blank line, then the retry question with the file name
     * filled into its format placeholder. For an IOException with no message and identifier
     * "a.jpg", it starts with "IOException\n\n". Needs a non-null uploadTask and exception.
     */
    private String buildExceptionMessage(UploadTask uploadTask, Exception exception)
    {
        String filename = uploadTask.getIdentifier();
        Resources resources = mActivityContext.getResources();
        String message = resources.getString(R.string.upload_failure_message_retry_question);
        String exceptionMessage = exception.getClass().getSimpleName();

        if (null != exception.getMessage() && exception.getMessage().length() > 0)
        {
            exceptionMessage = exception.getMessage();
        }

        return exceptionMessage + "\n\n" + String.format(message, filename);
    }

    /**
     * Informs the user that a file upload has failed, choosing the message by the Internet connectivity, the
     * GXPXplorer connection and the upload exception.
     *
     * @param uploadTask      The GXPXplorer uploadTask.
     * @param isConnected     to indicate whether the GXPXplorer can be connected
     * @param uploadException the exception to be displayed
     */
    public void showDialogOnFileUpload(UploadTask uploadTask, boolean isConnected, Exception uploadException)
    {
        try
        {

            // Runs first, so a SocketException here means the Internet dialog wins over every
            // other branch.
            HTTPSHelper.validateInternetConnectivity(mActivityContext);

            if (!isConnected)
            {
                // When GXPXplorer is unreachable, a toast is shown and no retry is offered.
                showDialogOnFileUploadGxpXplorerError();
            }
            else if (uploadException != null)
            {
                showDialogOnFileUploadException(uploadTask, uploadException);
            }
            else
            {
                // uploadException is null on this path, so showDialogOnFileUploadServerError only
                // logs a warning and shows no dialog.
                showDialogOnFileUploadServerError(uploadTask, uploadException);
            }

        }
        catch (SocketException socketException)
        {
            // The dialog shows the upload exception's class name, not the socket error's.
            showDialogOnFileUploadInternetConnectivityError(uploadTask, uploadException);
        }
    }

    private void showDialogOnFileUploadException(UploadTask uploadTask, Exception exception)
    {
        // A missing file is reported only by toast, with no retry. Every other exception goes to
        // the retry dialog.
        if (exception instanceof FileNotFoundException)
        {
            String exceptionMessage = exception.getClass().getSimpleName() + " - " + exception.getMessage();
            MultiMessageToast.getInstance(mActivityContext.getApplicationContext()).showMessage(exceptionMessage);
        }
        else
        {
            showDialogOnFileUploadServerError(uploadTask, exception);
        }
    }

    /**
     * Shows a toast informing the user that the GXPXplorer connection is not available.
     */
    private void showDialogOnFileUploadGxpXplorerError()
    {

        Resources resources = mActivityContext.getResources();
        String message = resources.getString(R.string.upload_failure_message_gxp_xpl_connection);
        MultiMessageToast.getInstance(mActivityContext.getApplicationContext()).showMessage(message);
    }

    /**
     * Shows an Android Alert Dialog when file upload happens without Internet connectivity. The Alert Dialog informs
     * the user that the upload has failed; its button retries the upload.
     *
     * @param uploadTask The GXPXplorer uploadTask.
     * @param exception  the exception to be displayed
     */
    private void showDialogOnFileUploadInternetConnectivityError(final UploadTask uploadTask, Exception exception)
    {
        String filename = uploadTask.getIdentifier();
        Resources resources = mActivityContext.getResources();
        String message = resources.getString(R.string.upload_failure_message_internet_connectivity);
        String exceptionMessage = exception.getClass().getSimpleName();
        exceptionMessage = exceptionMessage + "\n\n" + String.format(message, filename);

        // Built with the activity context, because an AlertDialog needs an activity window to
        // attach to.
        AlertDialog alertDialog = new AlertDialog.Builder(mActivityContext).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(resources.getString(R.string.upload_failure_dialog_title)).setMessage(exceptionMessage)
                .setPositiveButton(resources.getString(R.string.button_ok_text), new DialogInterface.OnClickListener()
                {
                   @Override
                   public void onClick(DialogInterface dialog, int which)
                    {
                        // Retries the same UploadTask captured from the failed upload.
                        new ReportingRetryActivity().doRetry(mActivityContext, uploadTask);
                   }
                }).show();
        // Kept in mAlertDialogs so the instance stays referenced. Nothing in this class removes
        // entries, so the list grows by one for each dialog shown.
        mAlertDialogs.add(alertDialog);
    }

    /**
     * Shows an Android Alert Dialog when file upload happens. The Alert Dialog informs the user that the upload has
     * failed and offers to retry it.
     *
     * @param uploadTask The GXPXplorer uploadTask.
     * @param exception  the exception to be displayed
     */
    private void showDialogOnFileUploadServerError(UploadTask uploadTask, Exception exception)
    {
        if (uploadTask == null)
        {
            Log.w(LOG_TAG, "UploadTask is null in call to " + this.getClass().getSimpleName()
                    + ".showDialogOnFileUploadServerError");
        }
        else if (exception == null)
        {
            Log.w(LOG_TAG, "Exception is null in call to " + this.getClass().getSimpleName()
                    + ".showDialogOnFileUploadServerError");
        }
        else
        {
            Resources resources = mActivityContext.getResources();
            String msg = buildExceptionMessage(uploadTask, exception);

            AlertDialog alertDialog = new AlertDialog.Builder(mActivityContext)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(resources.getString(R.string.upload_failure_dialog_title)).setMessage(msg)
                    .setPositiveButton(resources.getString(R.string.button_retry_text),
                            new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            new ReportingRetryActivity().doRetry(mActivityContext, uploadTask);
                        }
                    }).setNegativeButton(resources.getString(R.string.button_cancel_text), null).show();
            mAlertDialogs.add(alertDialog);
        }
    }

}
