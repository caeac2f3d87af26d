/*
 * Base AsyncTask for deleting one product: a subclass removes it in doInBackground and returns
 * whether that worked, and this class then broadcasts the result with the product on the main
 * thread.
 */
package com.valnera.gxp.mobile.onscene.dataaccess.localfiles;

import android.content.Context;
import android.os.AsyncTask;

import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;
import com.valnera.gxp.mobile.onscene.controller.notification.OnSceneBroadcastSender;

public abstract class RequestProductDeletionTask extends AsyncTask<Void, Void, Boolean> {

	protected Context mApplicationContext;
	protected ProductInfo mProduct;

	/**
	 * @param ctx the application context
	 * @param product the product to be deleted
	 */
	public RequestProductDeletionTask(final Context ctx, final ProductInfo product) {
		mApplicationContext = ctx;
		mProduct = product;
	}

	@Override
	protected void onPostExecute(final Boolean isDeleted) {
		// The broadcast goes out on success and on failure alike, so listeners must check
		// isDeleted.
		OnSceneBroadcastSender.notifyProductDeletionComplete(mApplicationContext, mProduct, isDeleted);
	}
}
