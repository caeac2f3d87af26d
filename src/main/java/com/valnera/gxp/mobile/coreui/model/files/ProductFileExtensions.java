/*
 * Reads the comma-separated product_file_extensions string resource once and keeps the parsed list
 * in a static field, so later calls return that same list whichever Context they pass.
 */
package com.valnera.gxp.mobile.coreui.model.files;

import android.content.Context;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.R;

import java.util.ArrayList;
import java.util.List;

public class ProductFileExtensions {
	
    // Properties
    private static List<String> mFileExtensions = null;
    
	private static final String LOG_TAG = ProductFileExtensions.class.getSimpleName();
	
	/**
	 * Initializes a local list of enabled file extensions from the product_file_extensions string resource.
	 */
	public static List<String> getFileExtensions(final Context pContext) {
		if (mFileExtensions == null) {
			mFileExtensions = initFileExtensions(pContext);
		}
		return mFileExtensions;
	}
	
	private static List<String> initFileExtensions(final Context context) {

		List<String> fileExtensions = new ArrayList<String>();

		final int productFileExtensions = R.string.product_file_extensions;
		final String enabledExtensions = context.getResources().getString(productFileExtensions);
		// Pieces keep any surrounding spaces: "jpg,png" gives jpg and png, while a value made only
		// of commas gives zero pieces and the second error branch. Even an empty list is cached.
		final String[] extensions = enabledExtensions.split(",");
		if (enabledExtensions.isEmpty()) {
			Log.e(LOG_TAG, "Failed to find file extensions in resources");
		} else if (extensions.length == 0) {
			Log.e(LOG_TAG, "Failed to parse file extensions from " + enabledExtensions);
		} else {
			for (final String extension : extensions) {
				fileExtensions.add(extension);
			}
		}
		return fileExtensions;
	}
	
}
