package com.valnera.gxp.mobile.reporting.model.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Class providing helper methods for image rotation handling
 */
public class ImageHelper {

    private static final String LOG_TAG = ImageHelper.class.getSimpleName();

    /**
     * Check the ExifInterface metadata of an image file to determine whether it needs to be rotated, when taken from the device camera
     *
     * @param imageFilePath Fully qualified path of the target image file, e.g. /<directory>/<filename>
     * @return degrees of any rotation needed, where values are 0, 90, 180 or 270 depending on orientation information retrieved from the Exif metadata
     */
    public static float checkImageRotation(String imageFilePath) {
        // Returns 0 for normal orientation, a missing tag, flipped or transposed orientations, and
        // any read failure, so callers skip rotation in all those cases.
        float degrees = 0f;
        try {
            // Note that only the "Orientation" element of the Exif metadata of the image is being checked
            ExifInterface exifMetadata = new ExifInterface(imageFilePath);
            int orientation = exifMetadata.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case (ExifInterface.ORIENTATION_NORMAL):
                    degrees = 0.0f;
                    break;
                case (ExifInterface.ORIENTATION_ROTATE_90):
                    degrees = 90.0f;
                    break;
                case (ExifInterface.ORIENTATION_ROTATE_180):
                    degrees = 180.0f;
                    break;
                case (ExifInterface.ORIENTATION_ROTATE_270):
                    degrees = 270.0f;
                    break;
                default:
                    degrees = 0.0f;
                    break;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error checking image rotation -" + e.toString());
        }
        return degrees;
    }

    /**
     * Rotate the sourceFile by the specific degrees and replace the original file
     *
     * @param sourceFile Fully qualified path of the target image file, e.g. //<directory>/<filename>
     * @param degrees    Degrees the orientation of the image should be changed
     */
    public static void rotateImage(File sourceFile, float degrees) {
        // Overwrites the source file in place with a rotated JPEG, then restores the copied EXIF
        // subset.
        if (sourceFile != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri imageUri = Uri.fromFile(sourceFile);

            // from Android Q the media is anonymized by default
            // therefore calling setRequireOriginal ensures the Exif headers
            // are preserved on the anonymised copy.
            MediaStore.setRequireOriginal(imageUri);
        }
        // First get the exifMetadata from the original file
        ExifInterface exifMetadata = ExifHelper.getExifMetadata(sourceFile);

        // Now create temporary bitmap version of actual image
        try {
            // EXIF is read before the rewrite because the compressed bitmap output carries none;
            // it is copied back at the end.
            int length = (int) sourceFile.length();
            // The whole file is read into memory before the output is opened, since opening a
            // FileOutputStream on the same file truncates it.
            byte[] data = new byte[length];
            BufferedInputStream buffInputStr = new BufferedInputStream(new FileInputStream(sourceFile));
            buffInputStr.read(data, 0, data.length);
            buffInputStr.close();
            Bitmap uncompressedImage = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (uncompressedImage == null) {
                Log.e(LOG_TAG, "Error rotating image - could not decode " + sourceFile.getPath());
                return;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);

            // Using Bitmap and Matrix objects above, rotate the image pixels, then compress and write to the destination
            Bitmap rotatedImage = Bitmap.createBitmap(uncompressedImage, 0, 0, uncompressedImage.getWidth(), uncompressedImage.getHeight(), matrix, true);
            ByteArrayOutputStream buffOutputStream = new ByteArrayOutputStream();
            // Output is always JPEG at quality 100, whatever the source format.
            rotatedImage.compress(Bitmap.CompressFormat.JPEG, 100, buffOutputStream);
            byte[] finalBytes = buffOutputStream.toByteArray();
            try (FileOutputStream outStream = new FileOutputStream(sourceFile)) {
                outStream.write(finalBytes);
                outStream.flush();
            } catch (IOException e) {
                // The failed write has truncated the file, so the original bytes read above go back.
                try (FileOutputStream restoreStream = new FileOutputStream(sourceFile)) {
                    restoreStream.write(data);
                }
                throw e;
            }
        } catch (IOException e) {
            // After an IOException, the EXIF copy below still runs against the unrotated file.
            Log.e(LOG_TAG, "Error rotating image -" + e.toString());
        }

        // Now write back the original file exifMetadata to the newly-rotated image
        ExifHelper.transferExifMetadata(exifMetadata, sourceFile);
    }

    /**
     * Rotate the sourceFile by the specific degrees and write the result to the destination file
     *
     * @param sourceFile      Fully qualified path of the target image file, e.g. /<directory>/<filename>
     * @param degrees         Degrees the orientation of the image should be changed
     * @param destinationFile Fully qualified path of the new, rotated image file, e.g. /<directory>/<filename>
     */
    public static void rotateImage(File sourceFile, float degrees, File destinationFile) {
        // First get the exifMetadata from the original file
        ExifInterface exifMetadata = ExifHelper.getExifMetadata(sourceFile);

        // Now create temporary bitmap version of actual image
        try {
            // Leaves the source untouched and creates or overwrites the destination. This variant
            // does not call setRequireOriginal.
            int length = (int) sourceFile.length();
            byte[] data = new byte[length];
            BufferedInputStream buffInputStr = new BufferedInputStream(new FileInputStream(sourceFile));
            buffInputStr.read(data, 0, data.length);
            buffInputStr.close();
            Bitmap uncompressedImage = BitmapFactory.decodeByteArray(data, 0, data.length);
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);

            // Using Bitmap and Matrix objects above, rotate the image pixels, then compress and write to the destination
            Bitmap rotatedImage = Bitmap.createBitmap(uncompressedImage, 0, 0, uncompressedImage.getWidth(), uncompressedImage.getHeight(), matrix, true);
            ByteArrayOutputStream buffOutputStream = new ByteArrayOutputStream();
            rotatedImage.compress(Bitmap.CompressFormat.JPEG, 100, buffOutputStream);
            byte[] finalBytes = buffOutputStream.toByteArray();
            try (FileOutputStream outStream = new FileOutputStream(destinationFile)) {
                outStream.write(finalBytes);
                outStream.flush();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error rotating image -" + e.toString());
        }

        // Now write back the original file exifMetadata to the newly-rotated image
        ExifHelper.transferExifMetadata(exifMetadata, destinationFile);
    }
}
