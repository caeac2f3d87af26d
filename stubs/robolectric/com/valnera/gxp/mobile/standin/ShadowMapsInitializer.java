/*
 * Stand-in for the Google Maps renderer under Robolectric: a shadow of MapsInitializer
 * (play-services-maps 18.0.2) that reports success (0) and gives CameraUpdateFactory and
 * BitmapDescriptorFactory the stand-in map's delegates, as the renderer's start does on a device.
 */
package com.valnera.gxp.mobile.standin;

import android.content.Context;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Both initialize methods end here (the one-argument one calls this one).
 */
@Implements(value = MapsInitializer.class, isInAndroidSdk = false)
public class ShadowMapsInitializer {

    @Implementation
    public static synchronized int initialize(Context context, MapsInitializer.Renderer renderer,
            OnMapsSdkInitializedCallback callback) {
        StandInMap.initFactories();
        if (callback != null) {
            callback.onMapsSdkInitialized(renderer != null ? renderer : MapsInitializer.Renderer.LEGACY);
        }
        return 0;
    }
}
