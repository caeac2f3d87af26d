/*
 * Stand-in for the host's part of a run under Robolectric (what Android and the device do): the
 * stand-in GXP Xplorer server on this machine, the key store, the granted permissions, the device
 * location, and the starting of each activity the app asks for. Tests and the start command use it.
 */
package com.valnera.gxp.mobile.standin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import com.valnera.gxp.mobile.onscene.controller.activity.SplashScreenActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

import gxpserver.GxpXplorerStandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * One stand-in server per JVM (port from the setting gxp.standin.port, 0 for any free one).
 */
public final class StandInHost {

    private static GxpXplorerStandInServer sServer;

    private StandInHost() {
    }

    /** The stand-in server, started on first use; a test may replace its state with restartServer. */
    public static synchronized GxpXplorerStandInServer server() {
        if (sServer == null) {
            restartServer();
        }
        return sServer;
    }

    /** A fresh server (seeded anew from its data file) on a new port. */
    public static synchronized GxpXplorerStandInServer restartServer() {
        try {
            if (sServer != null) {
                sServer.stop();
            }
            sServer = new GxpXplorerStandInServer();
            sServer.start(Integer.getInteger("gxp.standin.port", 0));
            return sServer;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    /** What the device gives every app that asks: key store, permissions and a location. */
    public static void setUpDevice(double latitude, double longitude) {
        setUpDevice();
        setDeviceLocation(latitude, longitude);
    }

    /** The same, with no location fix yet. */
    public static void setUpDevice() {
        StandInKeyStore.install();
        // One shared storage, mounted, as on a device: the public folders (DCIM, Download) lie
        // under the external storage directory, where FileProvider (set up with the providers)
        // and the media store look for them.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StandInMediaStore.install();
        Application app = RuntimeEnvironment.getApplication();
        installProviders(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_MEDIA_LOCATION);
    }

    /**
     * Android creates the manifest's content providers as the process starts (the lifecycle-process
     * one starts ProcessLifecycleOwner); Robolectric only on first use, so they are asked for here.
     */
    private static void installProviders(Application app) {
        try {
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                app.getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Moves the device: every provider's last location and the updates the app listens to. */
    public static void setDeviceLocation(double latitude, double longitude) {
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(manager).setProviderEnabled(provider, true);
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(5f);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** Runs the main looper (and lets background threads work) until the condition holds. */
    public static void idleUntil(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** Idles the main looper for a while, for work that has no visible end. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        idleUntil("time", millis + 1000, () -> System.currentTimeMillis() >= end);
    }

    /** Launches SplashScreenActivity as the launcher does and returns the activity it routes to. */
    public static Activity startApp() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return launchNext(10000);
    }

    /** Waits for the next activity the app starts, and starts it as the host would. */
    public static Activity launchNext(long timeoutMillis) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        idleUntil("an activity to be started", timeoutMillis,
                () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return launch(next[0]);
    }

    /** Starts the activity an intent names, resumed and visible. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
