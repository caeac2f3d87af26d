/*
 * Closes streams without letting exceptions escape: each overload logs a failure and reports it
 * through its boolean result instead. A null stream is skipped and counts as success.
 */
package com.valnera.gxp.mobile.coreui.model.utils;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Generic Stream utility methods
 */
public class StreamUtils {
    /*
     * debugging support
     */
    private static final String LOG_TAG = StreamUtils.class.getSimpleName();

    static public boolean close(InputStream stream) {
        boolean success = true;
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                Log.e(LOG_TAG, e.toString());
                success = false;
            }
        }
        return success;
    }

    static public boolean close(OutputStream stream) {
        boolean success = true;
        if (stream != null) {
            try {
                // Flushing first pushes any buffered bytes out; an exception from flush goes
                // straight to the catch, so close is not attempted in that case.
                stream.flush();
                stream.close();
            } catch (Exception e) {
                Log.e(LOG_TAG, e.toString());
                success = false;
            }
        }
        return success;
    }
}
