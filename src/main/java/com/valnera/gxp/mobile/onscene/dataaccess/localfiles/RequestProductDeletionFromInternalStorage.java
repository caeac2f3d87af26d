package com.valnera.gxp.mobile.onscene.dataaccess.localfiles;

import android.content.Context;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.model.files.LocalFileDirectoryFactory;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;

import java.io.File;

import mil.nga.geopackage.GeoPackageFactory;
import mil.nga.geopackage.GeoPackageManager;

public class RequestProductDeletionFromInternalStorage extends RequestProductDeletionTask {

	/**
	 * The Logger LOG_TAG.
	 */
	private static final String LOG_TAG = RequestProductDeletionFromInternalStorage.class.getSimpleName();

	/**
	 * @param ctx the application context
	 * @param product the product to be deleted
	 */
	public RequestProductDeletionFromInternalStorage(final Context ctx, final ProductInfo product) {
		super(ctx, product);
	}

	/**
	 * Deletes the product's file from the device.
	 * @param params unused
	 * @return whether the file was deleted
	 */
	@Override
	protected Boolean doInBackground(final Void... params) {
		boolean isDeleted = false;
		try {
			// Looks first in the product's own directory. If the file is not there, it falls back
			// to the directory of the product's data source.
			File deletableFile = new File(LocalFileDirectoryFactory.getLocalFileDirectory(mApplicationContext,
					mProduct).toString()
					+ System.getProperty("file.separator")
					+ mProduct.getFileName());
			if (!deletableFile.exists()) {
				deletableFile = new File(LocalFileDirectoryFactory.getLocalFileDirectory(mApplicationContext,
						mProduct.getDataSource()).toString()
						+ System.getProperty("file.separator")
						+ mProduct.getFileName());
			}
			if (mProduct.isGeoPackageFileFormat()) {
				// Remove the GeoPackage database registered under the product's id
				final GeoPackageManager manager = GeoPackageFactory.getManager(mApplicationContext);
				// The GeoPackage database is removed by unique id before the file. Failure to
				// remove it does not make the result false.
				if (manager != null && manager.delete(mProduct.getUniqueId())) {
					Log.d(LOG_TAG, "Successfully deleted Geopackage database " + mProduct.getFileName());
				}
			}
			isDeleted = deletableFile.delete();

			if (isDeleted) {
				// Reports success only if delete() returned true and the file is gone afterwards.
				isDeleted = !deletableFile.exists();
			}
		} catch (final Exception e) {
			// Any exception is logged and reported as not deleted.
			Log.e(LOG_TAG, e.toString());
		}
		return isDeleted;
	}
}
