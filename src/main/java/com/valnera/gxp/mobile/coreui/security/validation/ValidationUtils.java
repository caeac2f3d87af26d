package com.valnera.gxp.mobile.coreui.security.validation;

import android.os.Environment;

import com.valnera.gxp.mobile.coreui.security.exception.ValidationException;

import java.io.File;

/**
 * Utilities to aid with validation checks.
 */
public class ValidationUtils {
    /**
     * Validates that the given path is on external storage.
     *
     * @param path The path to a file on external storage.
     * @return The validated path.
     * @throws ValidationException if an attempt to validate the path fails.
     */
    public static String pathIsOnExternalStorage(String path) throws ValidationException {
        // Compares the path against the device's external storage root, for example
        // "/storage/emulated/0".
        String validatedPath;
        String externalStoragePath = Environment.getExternalStorageDirectory().getPath();

        if (path == null) {
            throw new ValidationException(
                    "A validation check to ensure a file path is on external storage failed: the path provided is null.");
        } else if (path.length() < externalStoragePath.length() || !path.startsWith(externalStoragePath)) {
            throw new ValidationException("Path to media on external storage failed validation. The path does not "
                    + "point to external storage.");
        } else if (path.matches(externalStoragePath + ".*\\.\\." + File.separator + ".*")) {
            throw new ValidationException(
                    "Path to media on external storage failed validation. The path contains directory "
                            + "traversal characters.");
        } else {
            // Path is sufficiently validated
            validatedPath = path;
        }

        return validatedPath;
    }
}
