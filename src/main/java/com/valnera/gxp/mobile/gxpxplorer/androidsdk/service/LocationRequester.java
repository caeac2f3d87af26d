/*
 * Wraps the fused location provider and returns the last known location only when fine location
 * permission is granted, and null otherwise.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

public class LocationRequester {

	private LocationListener mLocationListener;
	private Context context;
	private FusedLocationProviderClient mFusedLocationClient;

	public LocationRequester(Context context, LocationListener locationListener) {
		mLocationListener = locationListener;

		this.context = context;

		this.mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
	}

	@SuppressLint("MissingPermission")
	public Task<Location> getLastLocation() {

		// Stays null when the permission is missing, so callers must check for null before using
		// the Task.
		Task<Location> result = null;
		int check = ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION);
		if (check == PackageManager.PERMISSION_GRANTED) {
			result =  this.mFusedLocationClient.getLastLocation();
		}

		return result;
	}

}
