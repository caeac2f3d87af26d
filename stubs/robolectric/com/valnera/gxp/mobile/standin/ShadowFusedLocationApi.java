/*
 * Stand-in for the device's fused location provider under Robolectric: a shadow of
 * LocationServices.FusedLocationApi, class com.google.android.gms.internal.location.zzz in
 * play-services-location 19.0.0, answering from StandInLocation.
 */
package com.valnera.gxp.mobile.standin;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;

/**
 * Results come back completed and successful.
 */
@Implements(className = "com.google.android.gms.internal.location.zzz", isInAndroidSdk = false)
public class ShadowFusedLocationApi {

    @Implementation
    public Location getLastLocation(GoogleApiClient client) {
        return StandInLocation.last();
    }

    /**
     * The real API needs a connected client and delivers to this listener on the calling thread's
     * looper. Here the client is ignored and the looper passed on is null.
     */
    @Implementation
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        return requestLocationUpdates(client, request, listener, null);
    }

    @Implementation
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener, Looper looper) {
        StandInLocation.request(listener, looper, listener::onLocationChanged);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    /**
     * The request's interval and priority go unused here, unlike the real API.
     */
    @Implementation
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationCallback callback, Looper looper) {
        StandInLocation.request(callback, looper,
                location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location))));
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    @Implementation
    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        StandInLocation.remove(listener);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    @Implementation
    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationCallback callback) {
        StandInLocation.remove(callback);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }
}
