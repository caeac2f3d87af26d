package com.valnera.gxp.mobile.coreui.model.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The device's current location, read through the fused location provider. As a LocationListener
 * it also keeps the last fix it is given, which stands in when the provider has none.
 */
public class CurrentLocation implements LocationListener {

    private static CurrentLocation mInstance;

    private final Context mApplicationContext;

    private final FusedLocationProviderClient mFusedLocationClient;

    /**
     * The last fix passed to onLocationChanged, or null.
     */
    private volatile Location mLastLocation;

    private CurrentLocation(final Context context) {
        mApplicationContext = context;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    /**
     * Return the singleton instance. The context of the first call is kept (as its application
     * context).
     *
     * @param context the context
     * @return the current location object, or null without a context
     */
    public static synchronized CurrentLocation getInstance(final Context context) {
        if (mInstance == null && context != null) {
            mInstance = new CurrentLocation(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Ask the fused location provider for the device's last known location. A null fix from the
     * provider is replaced with the last one given to this listener.
     *
     * @return the task of the location, or null when no location permission is granted
     */
    @SuppressLint("MissingPermission")
    public Task<Location> getLocation() {
        if (!hasLocationPermission()) {
            return null;
        }
        return mFusedLocationClient.getLastLocation().continueWith(task -> {
            Location location = task.isSuccessful() ? task.getResult() : null;
            return (location != null) ? location : mLastLocation;
        });
    }

    /**
     * Ask for the device's location and hand the result to the listener for as long as the
     * activity runs. Without a location permission the listener gets the last fix this listener
     * was given, or null.
     *
     * @param activity the activity the listener is bound to
     * @param listener the listener of the result
     */
    public void getLocation(final Activity activity, final OnCompleteListener<Location> listener) {
        Task<Location> task = getLocation();
        if (task == null) {
            task = Tasks.forResult(mLastLocation);
        }
        task.addOnCompleteListener(activity, listener);
    }

    @Override
    public void onLocationChanged(final Location location) {
        if (location != null) {
            mLastLocation = location;
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(mApplicationContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mApplicationContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
}
