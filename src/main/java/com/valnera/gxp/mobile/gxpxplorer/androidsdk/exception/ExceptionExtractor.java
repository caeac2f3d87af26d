package com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception;

import android.util.Log;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTask;

import okhttp3.ResponseBody;

/**
 * Turns the error body of a Retrofit response into an exception, the same way the tasks do.
 */
public class ExceptionExtractor {

    private static final String LOG_TAG = ExceptionExtractor.class.getSimpleName();

    /**
     * Maps the JSON "message" of an error body as GXPXplorerTask does: a token validation message
     * gives an InvalidTokenException, any other message an Exception. Without a message the
     * exception carries the body text. The body is read without being consumed or closed, so the
     * caller still closes it.
     * @param errorBody the error body, may be null.
     * @return the exception, never null.
     */
    public static Exception extract(ResponseBody errorBody) {
        String errorResponse = null;
        String errorMessage = null;
        if (errorBody != null) {
            try {
                errorResponse = errorBody.source().peek().readUtf8();
                errorMessage = GXPXplorerTask.extractErrorMessage(errorResponse);
            } catch (Exception exception) {
                Log.e(LOG_TAG, exception.toString());
            }
        }
        if (errorMessage == null) {
            return new Exception(errorResponse);
        }
        return GXPXplorerTask.toException(errorMessage);
    }
}
