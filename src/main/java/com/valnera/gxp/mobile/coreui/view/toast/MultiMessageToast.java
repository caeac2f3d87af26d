package com.valnera.gxp.mobile.coreui.view.toast;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Class that handles the concatenation of messages to minimise the message duplication on the toast messages.
 */
@SuppressWarnings("PMD.AccessorClassGeneration")
public class MultiMessageToast {
    /**
     * Log tag.
     */
    private static final String LOG_TAG = MultiMessageToast.class.getSimpleName();

    /**
     * Toast used to display message.
     */
    private Toast mToast;

    /**
     * Application context.
     */
    private Context mApplicationContext;

    /**
     * Last message used in the toast, to check for duplications.
     */
    private String mLastMessage;

    /**
     * Singleton instance.
     */
    private static MultiMessageToast mInstance = null;

    /**
     * Private Constructor.
     *
     * @param applicationContext context used to create the toast.
     */
    private MultiMessageToast(final Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    /**
     * Returns the singleton instance, creating it on first use.
     *
     * @param context The Current Context object.
     * @return The instance of the MultiMessageToast object.
     */
    @SuppressWarnings("PMD.OnlyOneReturn")
    public static synchronized MultiMessageToast getInstance(final Context context) {
        // Only the first caller's context is kept; later calls return the same instance and ignore
        // their context argument.
        if (mInstance == null) {
            mInstance = new MultiMessageToast(context);
        }
        return mInstance;
    }

    /**
     * Display a message at the bottom of the screen.
     *
     * @param message          message to be displayed.
     */
    @SuppressWarnings("PMD.OnlyOneReturn")
    public synchronized void showMessage(final String message) {
        showMessage(message, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
    }

    /**
     * Display a message in the desired location of the screen.
     *
     * @param message          message to be displayed.
     * @param gravity          Gravity constant.
     * @param xOffSet          Horizontal offset.
     * @param yOffSet          Vertical offset.
     */
    @SuppressWarnings({ "PMD.OnlyOneReturn", "PMD.AvoidInstantiatingObjectsInLoops", "PMD.AvoidDuplicateLiterals" })
    public synchronized void showMessage(final String message, final int gravity, final int xOffSet,
                                         final int yOffSet) {
        String finalMessage = message;
        // Only display the message if not null or empty.
        if (finalMessage != null && !finalMessage.isEmpty()) {
            // if a toast is displayed, replace it with one showing the previous text followed by the new message.
            if (mToast != null && mToast.getView() != null && mToast.getView().isShown()) {
                // get the initial toast message
                TextView tv = (TextView) ((LinearLayout) mToast.getView()).getChildAt(0);
                // The cast above relies on the toast view being a LinearLayout whose first
                // child is the TextView holding the current text.
                String originalTvText = tv.getText().toString();
                // only concatenate messages if not duplicated
                if (!finalMessage.equals(mLastMessage)) {
                    // concatenate the two messages adding an empty line between them
                    finalMessage = originalTvText + "\n\n" + finalMessage;
                } else {
                    // keep the text already shown
                    finalMessage = originalTvText;
                }
                // Cancelling lets the new toast replace the visible one rather than show after it;
                // a duplicate message still restarts the long display.
                mToast.cancel();
            }
            mToast = Toast.makeText(mApplicationContext, finalMessage, Toast.LENGTH_LONG);
            mToast.setGravity(gravity, xOffSet, yOffSet);
            mToast.show();
        }
        // Holds the last message passed in, so a repeat of it is not appended again.
        // Null or empty input also overwrites it.
        mLastMessage = message;
    }
}
