package com.valnera.gxp.mobile.onscene.dataaccess.localfiles;

import com.valnera.gxp.mobile.coreui.controller.files.ProductMetadataReceiver;
import com.valnera.gxp.mobile.onscene.controller.localfiles.ProductDeletionRequester;

/**
 * Provides access the local file system.
 *
 */
public interface LocalFileDAO extends ProductDeletionRequester {

	/**
	 * Requests the product's metadata from the local file system.
	 * @param requester the object to be notified of the product's metadata
	 */
	void requestProductMetadata(ProductMetadataReceiver requester);
}
