/*
 * Downloads one user's image by UUID, stores it as a JPEG in app-private storage, and broadcasts
 * where it was saved. The response is handled as bytes: parseByteArray decodes them through
 * createImageFromBitmap and wraps the resulting file name in a UserImage. parseResponse for text
 * content returns null. onPostExecute then sends USER_IMAGE_RECEIVED with the UserImage or
 * USER_IMAGE_RECEIVED_FAILED with an Exception, and sends nothing for any other result.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.task;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ApiInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserImage;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserWhoAmI;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerEventType;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class GXPXplorerTaskGetUserImage extends GXPXplorerTask {

    private static final String URL_PATH_AFTER_VERSION = "user/getUserImage";

    private static final String LOG_TAG = "GXPXplorerTaskGetUserImage";

    private String mUserUUID;

    /**
     * Constructor
     *
     * @param userUUID specific user's UUID
     */
    public GXPXplorerTaskGetUserImage(String userUUID) {
        mUserUUID = userUUID;
    }

    @Override
    protected Map<String, String> buildQueryParams() {

        Map<String, String> params = new HashMap<String, String>();

        // The UUID is put as it is, so a null UUID gives a null value under useruuid.
        params.put("useruuid", mUserUUID);

        return params;
    }

    @Override
    protected String getUrlPathAfterVersion() {

        StringBuilder sb = new StringBuilder();
        sb.append("/api/v");
        sb.append(ApiInfo.getCurrentVersion());
        sb.append("/");
        sb.append(URL_PATH_AFTER_VERSION);

        return sb.toString();
    }

    /**
     * This method broadcasts the received user image, or the failure
     */
    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Exception) {
            Intent intent = new Intent();
            intent.setAction(GXPXplorerEventType.USER_IMAGE_RECEIVED_FAILED.name());
            intent.putExtra(Exception.class.getSimpleName(), (Exception) result);
            LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(intent);
        } else {
            if (result instanceof UserImage) {
                Intent intent = new Intent();
                intent.setAction(GXPXplorerEventType.USER_IMAGE_RECEIVED.name());
                intent.putExtra(UserImage.class.getSimpleName(), (UserImage) result);
                LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(intent);
            }
        }

    }

    @Override
    protected Object parseResponse(String content) throws JSONException {

        UserImage userImage = new UserImage();

        return null;
    }


    /**
     * This method is used to create an image from bitmap and retrieve the url
     * of this image. It sets this url in the UserImage, or null if the
     * creation of the image failed.
     *
     * @param content
     */
    @Override
    protected Object parseByteArray(byte[] content) {
        UserImage userImage = new UserImage();
        String urlImageFile = createImageFromBitmap(content);

        // The UserImage is returned even when saving failed, so receivers have to check for a null
        // file url.
        userImage.setImageFileUrl(urlImageFile);
        return userImage;
    }


    /**
     * Method used to create an image from the byte array given
     *
     * @param content
     * @return the url file name of the image
     */
    private String createImageFromBitmap(byte[] content) {
        // decodeByteArray returns null for bytes it can't decode, which makes compress throw; the
        // catch below then turns that into a null file name.
        Bitmap bitmap = BitmapFactory.decodeByteArray(content, 0,
                content.length);
        // Every call writes to this same file name, so a later image replaces the earlier one, and
        // only the name, not a full path, is returned.
        String fileName = "userImage";
        FileOutputStream fileOutputStream = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Whatever format was received is re-encoded as JPEG at quality 100, so the stored
            // file is always a JPEG.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

            fileOutputStream = mApplicationContext.openFileOutput(fileName,
                    Context.MODE_PRIVATE);

            fileOutputStream.write(bytes.toByteArray());


            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            fileName = null;
            // The stream is also closed here on failure, because the close inside the try is
            // skipped when an earlier step throws.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception closeException) {
                    closeException.printStackTrace();
                }
            }
        }
        return fileName;
    }

    @Override
    public void onGetWhoAmI(UserWhoAmI whoAmI) {

    }
}
