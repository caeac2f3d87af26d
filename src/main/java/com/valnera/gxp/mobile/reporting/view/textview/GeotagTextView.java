/*
 * Shows in a text view whether an upload task carries geocoordinates. The two static lookup
 * overloads find the view by R.id.geotag_textview in an activity or a view, log an error and stop
 * if it is absent, and otherwise hand it to the third static overload. That overload decides from
 * the task's extras and location whether coordinates exist and formats them. It then passes the
 * result to the instance method, which picks the matching string resource and sets the text.
 */
package com.valnera.gxp.mobile.reporting.view.textview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice.UploadTask;
import com.valnera.gxp.mobile.reporting.R;

public class GeotagTextView extends TextView {
	private static final String LOG_TAG = "GeotagTextView";

	public GeotagTextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle);
	}

	public GeotagTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GeotagTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GeotagTextView(Context context) {
		super(context);
	}

	public void showGeotagAvailability(boolean hasCoordinates, String formattedGeocoordinates) {
		final Resources resources = getContext().getResources();

		// Both checks are required, so a true flag with a null string still falls back to the
		// "none" message.
		if (hasCoordinates && formattedGeocoordinates != null) {
			String geotagDisplayFormat = resources.getString(R.string.geotag_display_geocoords);
			// The resource is a format string whose placeholder receives the bracketed pair, such
			// as "(12.5, -3.25)".
			String geotagDisplay = String.format(geotagDisplayFormat, formattedGeocoordinates);
			this.setText(geotagDisplay);
		} else {
			this.setText(resources.getString(R.string.geotag_display_none));
		}
	}
	
	public static void showGeotagAvailability(Activity activity, Bundle uploadTaskExtras, UploadTask uploadTask) {
		GeotagTextView geotagTextView = (GeotagTextView) activity.findViewById(R.id.geotag_textview);
		if (geotagTextView == null) {
			String errMsg = "Failed to find GeotagTextView in " + activity.getClass().getSimpleName();
			Log.e(LOG_TAG, errMsg);
			return;
		}
		showGeotagAvailability(geotagTextView, uploadTaskExtras, uploadTask);
	}

	/**
	 * @param uploadTaskExtras
	 *            e.g., uploadTask.getExtras()
	 */
	public static void showGeotagAvailability(View caller, Bundle uploadTaskExtras, UploadTask uploadTask) {
		// Only this view and its descendants are searched, not the whole window.
		GeotagTextView geotagTextView = (GeotagTextView) caller.findViewById(R.id.geotag_textview);
		if (geotagTextView == null) {
			String errMsg = "Failed to find GeotagTextView in " + caller.getClass().getSimpleName();
			Log.e(LOG_TAG, errMsg);
			return;
		}
		showGeotagAvailability(geotagTextView, uploadTaskExtras, uploadTask);
	}
	
	/**
	 * @param uploadTaskExtras
	 *            e.g., uploadTask.getExtras()
	 */
	public static void showGeotagAvailability(GeotagTextView geotagTextView, Bundle uploadTaskExtras, UploadTask uploadTask) {
		// Verify that geotagging information is available for the task.
		boolean geotaggingSuccessful = false;
		boolean hasCoordinates = false;
		String formattedGeocoordinates = null;

		// Null extras go straight to the "none" message without ever reading uploadTask.
		if (uploadTaskExtras == null) {
			geotagTextView.showGeotagAvailability(false, null);
			return;
		}
		
		// The flag must be stored as a String extra, and both the task and its location must be
		// non-null; otherwise hasCoordinates stays false.
		if (uploadTaskExtras.getString("geotagAvailable") != null
				&& uploadTask != null && uploadTask.getLocation() != null) {
			// parseBoolean is true only for "true" in any letter case, so a value such as "yes" or
			// "1" counts as unavailable.
			geotaggingSuccessful = Boolean.parseBoolean(uploadTaskExtras.getString("geotagAvailable"));
			
			if (geotaggingSuccessful) {
				Location geoCoordinates = uploadTask.getLocation();
				hasCoordinates = true;
				// A latitude of 12.5 and a longitude of -3.25 produce "(12.5, -3.25)" through
				// default double-to-string conversion.
				formattedGeocoordinates = "(" + geoCoordinates.getLatitude() + ", "
						+ geoCoordinates.getLongitude() + ")";
			}
		}

		geotagTextView.showGeotagAvailability(hasCoordinates, formattedGeocoordinates);
	}

}
