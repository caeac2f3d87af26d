/*
 * Stand-in for the Google Maps renderer under Robolectric: a shadow of SupportMapFragment
 * (play-services-maps 18.0.2) whose getMapAsync hands the fragment's StandInMap to onMapReady
 * through the main looper, as the renderer does once the map is up.
 */
package com.valnera.gxp.mobile.standin;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * One stand-in map per fragment, made at its first getMapAsync.
 */
@Implements(value = SupportMapFragment.class, isInAndroidSdk = false)
public class ShadowSupportMapFragment {

    StandInMap mMap;

    @Implementation
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMap == null) {
            mMap = new StandInMap();
        }
        StandInMap map = mMap;
        new Handler(Looper.getMainLooper()).post(() -> {
            StandInMap.setCurrent(map);
            callback.onMapReady(map.googleMap());
        });
    }

    @Resetter
    public static void reset() {
        StandInMap.setCurrent(null);
    }
}
