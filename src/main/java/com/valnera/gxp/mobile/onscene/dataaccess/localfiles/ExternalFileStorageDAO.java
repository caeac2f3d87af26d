/*
 * Implements LocalFileDAO for product locations the app cannot use: LocalFileDAOFactory builds it
 * in its default branch, and each operation either does nothing or throws
 * UnsupportedOperationException.
 */
package com.valnera.gxp.mobile.onscene.dataaccess.localfiles;

import com.valnera.gxp.mobile.coreui.controller.files.ProductMetadataReceiver;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;

public class ExternalFileStorageDAO implements LocalFileDAO {

	/**
	 * Should not be instantiated outside of this package.
	 */
	protected ExternalFileStorageDAO() {
		// No-op
	}

	@Override
	public void confirmProductDeletionRequest(final ProductInfo product) {
		// Block deletion on external storage.
	}

	@Override
	public void deleteProduct(final ProductInfo product) {
		throw new UnsupportedOperationException("External storage not supported");
	}

	@Override
	public void requestProductMetadata(final ProductMetadataReceiver requester) {
		// No metadata callback ever reaches the requester; the unchecked exception goes to the
		// caller instead.
		throw new UnsupportedOperationException("External storage not supported");
	}
}
