/*
 * Base for background tasks that load a set of ProductInfo: subclasses supply doInBackground, and
 * onPostExecute, on the UI thread, passes the result to the receiver given at construction.
 */
package com.valnera.gxp.mobile.coreui.model.files;

import android.os.AsyncTask;

import com.valnera.gxp.mobile.coreui.controller.files.ProductMetadataReceiver;
import com.valnera.gxp.mobile.coreui.model.products.ProductInfo;

import java.util.Set;

public abstract class RequestProductMetadataTask extends AsyncTask<Void, Void, Set<ProductInfo>>
{
	private ProductMetadataReceiver mProductMetadataReceiver = null;

	public RequestProductMetadataTask(final ProductMetadataReceiver productMetadataReceiver)
	{
		this.mProductMetadataReceiver = productMetadataReceiver;
	}

	protected ProductMetadataReceiver getProductMetadataReceiver()
	{
		return mProductMetadataReceiver;
	}

	@Override
	protected void onPostExecute(final Set<ProductInfo> results)
	{
		// Null or empty sets and a null receiver mean receive is never called.
		if ((results != null) && !results.isEmpty() && mProductMetadataReceiver != null)
		{
            this.mProductMetadataReceiver.receive(results);
        }
	}
}
