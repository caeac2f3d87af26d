/*
 * Sends one local broadcast in the background that reports an event, optionally carrying an
 * exception and an upload task as extras. Callers create it with the event type, set the context
 * and payloads through the setters, then execute it, since doInBackground reads those fields. A
 * failed send is retried once with a plainer exception.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.UploadTask;

/**
 * Returns true once a send succeeds, and false when there is no event type or both sends throw.
 */
public class GXPXplorerBroadcastExceptionTask extends AsyncTask<Void, Void, Boolean> {
  private static final String LOG_TAG = GXPXplorerBroadcastExceptionTask.class.getSimpleName();
  /**
   * Its name becomes the Intent action, such as UPLOAD_FAILED.
   */
  private GXPXplorerEventType mEventType;
  /**
   * Must be set before execution, since LocalBroadcastManager.getInstance takes it.
   */
  private Context mApplicationContext;

  private Exception mException;
  private UploadTask mUploadTask;

  public GXPXplorerBroadcastExceptionTask(GXPXplorerEventType eventType) {
    mEventType = eventType;
  }

  /**
   * Every exception goes under the key "Exception", whatever its class; a null one is logged and
   * left off.
   */
  private static void addToBroadcast(Intent intent, Exception exception) {
    if (exception != null) {
      intent.putExtra(Exception.class.getSimpleName(), exception);
    } else {
      Log.e(LOG_TAG, "Exception not initialized");
    }
  }

  /**
   * The key is the task's runtime class name; a null task is logged and left off.
   */
  private static void addToBroadcast(Intent intent, UploadTask uploadTask) {
    if (uploadTask != null) {
      intent.putExtra(uploadTask.getClass().getSimpleName(), uploadTask);
    } else {
      Log.e(LOG_TAG, "UploadTask not initialized");
    }
  }

  @Override
  protected Boolean doInBackground(Void... nothing) {
    boolean success = true;
    if (mEventType != null) {
      Intent intent = new Intent();
      intent.setAction(mEventType.name());

      addToBroadcast(intent, mException);
      addToBroadcast(intent, mUploadTask);

      try {
        LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(intent);
      } catch (Exception exception) {
        Log.w(LOG_TAG, exception.toString());

        // Retry with a plain Exception carrying only the original message
        addToBroadcast(intent, new Exception(mException.toString()));

        // The preceding putExtra reused the same key and replaced the original exception, so this
        // send carries only its text.
        try {
          LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(intent);
        } catch (Exception newException) {
          String errorMessage = "Failed to broadcast Exception - " + mException.toString()
              + " - because of another Exception - ";
          errorMessage += newException.toString();

          Log.e(LOG_TAG, errorMessage);
          success = false;
        }
      }
    } else {
      // Without an event type there is no action, so nothing is sent.
      success = false;
    }

    return success;
  }

  public void setApplicationContext(Context applicationContext) {
    mApplicationContext = applicationContext;
  }

  public void setException(Exception exception) {
    mException = exception;
  }

  public void setUploadTask(UploadTask uploadTask) {
    mUploadTask = uploadTask;
  }
}
