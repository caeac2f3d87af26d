/*
 * Stand-in for the device's fused location provider under Robolectric: a shadow of
 * FusedLocationProviderClient (play-services-location 19.0.0) answering from StandInLocation.
 */
package com.valnera.gxp.mobile.standin;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Collections;

/**
 * Tasks come back completed; a current location is the newest last-known one.
 */
@Implements(value = FusedLocationProviderClient.class, isInAndroidSdk = false)
public class ShadowFusedLocationProviderClient {

    @Implementation
    public Task<Location> getLastLocation() {
        return Tasks.forResult(StandInLocation.last());
    }

    /**
     * The priority and cancellation token are ignored here.
     */
    @Implementation
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        return Tasks.forResult(StandInLocation.last());
    }

    /**
     * The request's interval and priority go unused here, while the real client paces updates by
     * them.
     */
    @Implementation
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        StandInLocation.request(callback, looper,
                location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location))));
        return Tasks.forResult(null);
    }

    @Implementation
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        StandInLocation.remove(callback);
        return Tasks.forResult(null);
    }

    @Resetter
    public static void reset() {
        StandInLocation.reset();
    }
}
