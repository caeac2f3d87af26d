/*
 * Builds preview bitmaps for captured or selected media and puts them into the view with id
 * thumbnail_imageview. The Activity, View and UploadTask overloads of showThumbnailInImageView
 * each find that ImageView. They take a Uri string and a type from a Bundle (keys "URI" and
 * "type") or from an UploadTask and hand them to the ImageView overload, which picks a video or an
 * image thumbnail. Decoding runs on the calling thread, and the Uri's path is read as a plain file
 * path.
 */
package com.valnera.gxp.mobile.reporting.model.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.UploadTask;
import com.valnera.gxp.mobile.reporting.R;

public class ThumbnailHelper {

    private static final String LOG_TAG = ThumbnailHelper.class.getSimpleName();

    /**
     * Target size in pixels for the longer side of an image thumbnail, used as the divisor for the
     * sample size.
     */
    private static final int THUMBNAIL_SIZE = 1024;

    public static Bitmap createImageThumbnail(Uri fileUri) {
        Bitmap thumb;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions and allocates no pixels. outWidth and
        // outHeight stay -1 when the file cannot be decoded, which leads to a null result.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileUri.getPath(), options);
        if (options.outWidth != -1 && options.outHeight != -1) {
            int originalSize = options.outHeight > options.outWidth ? options.outHeight : options.outWidth;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Integer division of the longer side by 1024. A 4000x3000 image gives 3, which the
            // decoder rounds down to 2, so the bitmap comes out about 2000x1500. Anything under
            // 1024 pixels gives 0, which the decoder treats as 1, so the image is decoded at full
            // size.
            opts.inSampleSize = originalSize / THUMBNAIL_SIZE;
            thumb = BitmapFactory.decodeFile(fileUri.getPath(), opts);
        } else {
            thumb = null;
        }
        return thumb;
    }

    public static Bitmap createVideoThumbnail(final Uri fileUri) {
        // MINI_KIND asks for a small thumbnail. The result is null when no frame can be extracted,
        // and the caller then leaves the ImageView untouched.
        return ThumbnailUtils.createVideoThumbnail(fileUri.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
    }

    public static void showThumbnailInImageView(Activity activity, Bundle bundle) {

        if (activity != null && bundle != null) {
            ImageView imageView = (ImageView) activity.findViewById(R.id.thumbnail_imageview);
            if (imageView == null) {
                Log.e(LOG_TAG, "Failed to find ImageView for R.id.thumbnail_imageview in " + activity.getClass()
                                                                                                     .getSimpleName());
            } else {
                // These Bundle keys are the same ones UploadTaskFactory.build reads.
                showThumbnailInImageView(imageView, bundle.getString("URI"), bundle.getString("type"));
            }
        }

    }

    public static void showThumbnailInImageView(View view, Bundle bundle) {

        if (view != null && bundle != null) {
            ImageView imageView = (ImageView) view.findViewById(R.id.thumbnail_imageview);
            if (imageView == null) {
                Log.e(LOG_TAG, "Failed to find ImageView for R.id.thumbnail_imageview in " + view.getClass()
                                                                                                 .getSimpleName());
            } else {
                showThumbnailInImageView(imageView, bundle.getString("URI"), bundle.getString("type"));
            }
        }
    }

    public static void showThumbnailInImageView(View view, UploadTask uploadTask) {

        if (view != null && uploadTask != null) {
            ImageView imageView = (ImageView) view.findViewById(R.id.thumbnail_imageview);
            if (imageView == null) {
                Log.e(LOG_TAG,
                        "Failed to find ImageView for R.id.thumbnail_imageview in " + view.getClass().getSimpleName());
            } else {
                // The UploadTask's file Uri and upload type take the place of the Bundle values.
                showThumbnailInImageView(imageView, uploadTask.getFileUri(), uploadTask.getUploadType());
            }
        }
    }

    public static void showThumbnailInImageView(ImageView imageView, String uriAsString, String type) {
        Bitmap thumbnail;
        if (imageView == null) {
            Log.e(LOG_TAG, "No ImageView for thumbnail");
        } else if (uriAsString == null) {
            Log.w(LOG_TAG, "No URI for thumbnail");
        } else {
            // Only the exact type "video" selects a video thumbnail; null or any other type is
            // decoded as an image.
            if ("video".equals(type)) {
                thumbnail = ThumbnailHelper.createVideoThumbnail(Uri.parse(uriAsString));
                // A null thumbnail leaves whatever the ImageView already shows.
                if (thumbnail != null) {
                    imageView.setImageBitmap(thumbnail);
                }

            } else {
                thumbnail = ThumbnailHelper.createImageThumbnail(Uri.parse(uriAsString));
                if (thumbnail != null) {
                    imageView.setImageBitmap(thumbnail);
                }
            }
        }
    }

}
