package com.valnera.gxp.mobile.reporting.view.listview;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.UploadTask;

/** Represents a row on the reporting ListView. */
public class ReportingListRow {
	/**
	 * The task is stored as given, and the row keeps no other state.
	 */
	private UploadTask mUploadTask;
	
	/**
	 * @param uploadTask the upload task shown in this row
	 */
	public ReportingListRow(UploadTask uploadTask) {
		mUploadTask = uploadTask;
	}
	
	public UploadTask getUploadTask() {
		return mUploadTask;
	} 
}
