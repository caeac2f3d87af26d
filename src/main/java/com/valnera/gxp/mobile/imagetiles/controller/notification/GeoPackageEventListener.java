/*
 * Callback contract for GeoPackage display readiness, given a long minimum and maximum, and for
 * excess feature counts.
 */
package com.valnera.gxp.mobile.imagetiles.controller.notification;

/**
 * @desc Listener for GeoPackage events
 */
public interface GeoPackageEventListener {

	public void onGeoPackageReadyToDisplay(long minimum, long maximum);
	
	public void onGeoPackageExceedsFeatureCount(int featureCount);
}
