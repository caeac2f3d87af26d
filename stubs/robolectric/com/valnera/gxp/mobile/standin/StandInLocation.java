/*
 * Stand-in for the device's fused location provider (play-services-location 19.0.0) under
 * Robolectric: the location the shadows of FusedLocationProviderClient, FusedLocationApi and
 * GoogleApiClient deliver, taken from Robolectric's LocationManager (the newest last-known
 * location across providers; updates from the passive provider, which every simulateLocation
 * reaches). The run sets the locations; none are fixed here.
 */
package com.valnera.gxp.mobile.standin;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Location updates are kept by the app's listener or callback, so removing them finds them.
 */
final class StandInLocation {

    private static final Map<Object, LocationListener> sListeners = new HashMap<>();

    private StandInLocation() {
    }

    /** The newest last-known location of any provider, or null. */
    static Location last() {
        LocationManager manager = manager();
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /** Sends each location the passive provider sees to sink on looper (else the caller's, else main). */
    static synchronized void request(Object key, Looper looper, Consumer<Location> sink) {
        remove(key);
        LocationListener listener = sink::accept;
        sListeners.put(key, listener);
        Looper target = looper != null ? looper : Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        manager().requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, listener, target);
    }

    static synchronized void remove(Object key) {
        LocationListener listener = sListeners.remove(key);
        if (listener != null) {
            manager().removeUpdates(listener);
        }
    }

    static synchronized void reset() {
        sListeners.clear();
    }

    private static LocationManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    }
}
