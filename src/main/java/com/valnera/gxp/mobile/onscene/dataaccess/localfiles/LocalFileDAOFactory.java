package com.valnera.gxp.mobile.onscene.dataaccess.localfiles;

import android.content.Context;
import android.util.Log;

import com.valnera.gxp.mobile.coreui.model.products.ProductLocation;

public class LocalFileDAOFactory {

	/**
	 * The Logger LOG_TAG.
	 */
	private static final String LOG_TAG = LocalFileDAOFactory.class.getSimpleName();

	/**
	 * @param ctx the application context
	 * @param location the object's location
	 * @return a LocalFileDAO corresponding to the provided ProductLocation
	 */
	public static LocalFileDAO build(final Context ctx, final ProductLocation location) {
		LocalFileDAO dao = null;

		// A null location throws NullPointerException here. DROPBOX and GXP_XPLORER are only
		// logged and yield null, so callers must handle null.
		switch (location) {
		case INTERNAL_STORAGE:
		case INTERNAL_STORAGE_FROM_DROPBOX:
		case INTERNAL_STORAGE_FROM_GXP_XPLORER:
			dao = new InternalFileStorageDAO(ctx);
			break;

		case DROPBOX:
		case GXP_XPLORER:
			final String noDao = "Cannot build " + LocalFileDAO.class.getSimpleName() + " for "
					+ ProductLocation.class.getSimpleName() + "." + location;
			Log.e(LOG_TAG, noDao);
			break;

		default:
			dao = new ExternalFileStorageDAO();
			break;
		}
		return dao;
	}
}
