/*
 * Implements LocalFileDAO for app-internal storage by starting one AsyncTask per call, passing the
 * stored application context. LocalFileDAOFactory builds it for the three INTERNAL_STORAGE
 * locations.
 */
package com.valnera.gxp.mobile.onscene.dataaccess.localfiles;

import android.content.Context;

import com.valnera.gxp.mobile.coreui.controller.files.ProductMetadataReceiver;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;

public class InternalFileStorageDAO implements LocalFileDAO {

	private Context mApplicationContext;

	/**
	 * Should not be instantiated outside of this package.
	 * @param ctx the application context
	 */
	protected InternalFileStorageDAO(final Context ctx) {
		mApplicationContext = ctx;
	}

	@Override
	public void confirmProductDeletionRequest(final ProductInfo product) {
		// No-op for InternalFileStorageDAO
	}

	@Override
	public void deleteProduct(final ProductInfo product) {
		// Returns at once; the file is removed on a background thread, and the result is broadcast
		// when the task finishes.
		new RequestProductDeletionFromInternalStorage(mApplicationContext, product).execute();
	}

	@Override
	public void requestProductMetadata(final ProductMetadataReceiver requester) {
		new RequestProductMetadataFromInternalStorage(
				mApplicationContext, requester).execute();
	}
}
