/*
 * Works out and creates the on-device folders for downloaded products under the app's internal
 * storage. They are nested as files/downloads/<data source name>/<resource ID with colons and
 * slashes turned into hyphens>, and a matching cache/downloads/<data source name> tree holds
 * temporary files. Each public method first calls the next shallower level, so parent folders
 * exist before File.mkdir, which makes only one level, is tried. A failed mkdir is only logged,
 * and the File is returned whether or not it exists.
 */
package com.valnera.gxp.mobile.coreui.model.files;

import android.content.Context;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.model.products.DataSource;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;

import java.io.File;
import java.io.IOException;

public class LocalFileDirectoryFactory {

	private static final String LOG_TAG = LocalFileDirectoryFactory.class.getSimpleName();
	
	public static String DOWNLOAD_SUBDIRECTORY = "downloads";
	
	/**
	 * productInfo must be non-null; without a resource the data source folder is returned. A
	 * resource such as urn:a/b gives the folder urn-a-b.
	 */
	public static File getLocalFileDirectory(final Context context, final ProductInfo productInfo) {
		
		File fileDirectory = getLocalFileDirectory(context, productInfo.getDataSource());
		String path = fileDirectory.getAbsolutePath();
		
        if (productInfo.getResource() != null) {
        	path += System.getProperty("file.separator");
        	path += transformIdToDirectoryName(productInfo);
    		fileDirectory = new File(path);
        }
		if (!fileDirectory.exists()) {
			if (!fileDirectory.mkdir()) {
				Log.e(LOG_TAG, "Failed to create " + path);
			}
		}
		
		return fileDirectory;
	}
	
	/**
	 * A null data source returns the downloads folder itself.
	 */
	public static File getLocalFileDirectory(final Context context, final DataSource dataSource) {

		File fileDirectory = getLocalFileDirectory(context);
		String path = fileDirectory.getAbsolutePath();
		
        if (dataSource != null) {
        	path += System.getProperty("file.separator");
        	path += dataSource.name();
    		fileDirectory = new File(path);
        }
		if (!fileDirectory.exists()) {
			if (!fileDirectory.mkdir()) {
				Log.e(LOG_TAG, "Failed to create " + path);
			}
		}
		
		return fileDirectory;
	}
	
	/**
	 * Returns a directory for product downloads.
	 */
	private static File getLocalFileDirectory(final Context context) {
		
		// If getCanonicalPath throws, the bare files directory is returned instead of the
		// downloads folder.
		File fileDirectory = context.getFilesDir();
        try {
        	String path = fileDirectory.getCanonicalPath();
        	path += System.getProperty("file.separator");
        	path += DOWNLOAD_SUBDIRECTORY;
    		fileDirectory = new File(path);
    		if (!fileDirectory.exists()) {
    			if (!fileDirectory.mkdir()) {
    				Log.e(LOG_TAG, "Failed to create " + path);
    			}
    		}
        } catch (final IOException e) {
        	Log.e(LOG_TAG, e.toString());
        }
        
		return fileDirectory;
	}
	
	public static File getLocalCacheDirectory(final Context context, final DataSource dataSource) {

		File fileDirectory = getLocalCacheDirectory(context);
		String path = fileDirectory.getAbsolutePath();
		
        if (dataSource != null) {
        	path += System.getProperty("file.separator");
        	path += dataSource.name();
    		fileDirectory = new File(path);
        }
		if (!fileDirectory.exists()) {
			if (!fileDirectory.mkdir()) {
				Log.e(LOG_TAG, "Failed to create " + path);
			}
		}
		
		return fileDirectory;
	}
	
	/**
	 * Returns a directory for temporary files.
	 */
	private static File getLocalCacheDirectory(final Context context) {
		
		// Uses the same subfolder name as the files tree but under the cache directory, which
		// Android may clear when storage runs low.
		File fileDirectory = context.getCacheDir();
        try {
        	String path = fileDirectory.getCanonicalPath();
        	path += System.getProperty("file.separator");
        	path += DOWNLOAD_SUBDIRECTORY;
    		fileDirectory = new File(path);
    		if (!fileDirectory.exists()) {
    			if (!fileDirectory.mkdir()) {
    				Log.e(LOG_TAG, "Failed to create " + path);
    			}
    		}
        } catch (final IOException e) {
        	Log.e(LOG_TAG, e.toString());
        }

		return fileDirectory;
	}
	
	/**
	 * Returns the input unchanged if any argument is null. String.replace already swaps every
	 * match, so with these one-character hyphen replacements the loop runs once.
	 */
	private static String replace(String pInput, final String pSearch, final String pReplacement) {
		if (pInput != null && pSearch != null && pReplacement != null ) {
			while (pInput.contains(pSearch)) {
				pInput = pInput.replace(pSearch, pReplacement);
			}
		}
		return pInput;
	}

	/**
	 * Transforms the product identifier from the API into a format that is acceptable for use as a file directory name. 
	 * In other words, it replaces the illegal characters with a hyphen.
	 */
	public static String transformIdToDirectoryName(final ProductInfo product) {
		// Returns null for a null product or a null resource.
		String directoryName = null;
		if (product != null && product.getResource() != null) {
			directoryName = transformIdToDirectoryName(product.getResource());
		}
		return directoryName;
	}
	
	/**
	 * Only colons and slashes are replaced and other characters are kept; a null identifier
	 * returns null.
	 */
	public static String transformIdToDirectoryName(String pIdentifier) {
		String directoryName = pIdentifier;
		directoryName = replace(directoryName, ":", "-");
		directoryName = replace(directoryName, "/", "-");
		return directoryName;
	}
}
