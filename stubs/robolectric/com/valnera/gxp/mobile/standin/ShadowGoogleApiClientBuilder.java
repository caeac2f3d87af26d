/*
 * Stand-in for the device's Google Play services connection under Robolectric: a shadow of
 * GoogleApiClient.Builder (play-services-base 18.0.1) whose build() gives a client that connects
 * at once and tells the builder's ConnectionCallbacks through the main looper.
 */
package com.valnera.gxp.mobile.standin;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The builder keeps its ConnectionCallbacks in its field zaq.
 */
@Implements(value = GoogleApiClient.Builder.class, isInAndroidSdk = false)
public class ShadowGoogleApiClientBuilder {

    @RealObject
    private GoogleApiClient.Builder mBuilder;

    @Implementation
    public GoogleApiClient build() {
        // The builder's APIs, scopes, failure listeners and auto-management go unused. Only its
        // connection callbacks carry over.
        return new StandInApiClient(ReflectionHelpers.getField(mBuilder, "zaq"));
    }

    /** A client that is connected from connect() until disconnect(). */
    private static final class StandInApiClient extends GoogleApiClient {
        private final List<ConnectionCallbacks> mCallbacks;
        private boolean mConnected;

        StandInApiClient(List<ConnectionCallbacks> callbacks) {
            mCallbacks = new ArrayList<>(callbacks);
        }

        @Override
        public void connect() {
            mConnected = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                for (ConnectionCallbacks callbacks : new ArrayList<>(mCallbacks)) {
                    callbacks.onConnected(null);
                }
            });
        }

        @Override
        public ConnectionResult blockingConnect() {
            // Returns at once, ignoring any timeout, where the real call blocks until connecting
            // ends. The callbacks still come later through the main looper.
            connect();
            return ConnectionResult.RESULT_SUCCESS;
        }

        @Override
        public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
            return blockingConnect();
        }

        @Override
        public ConnectionResult getConnectionResult(Api<?> api) {
            return ConnectionResult.RESULT_SUCCESS;
        }

        @Override
        public PendingResult<Status> clearDefaultAccountAndReconnect() {
            reconnect();
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public void disconnect() {
            mConnected = false;
        }

        @Override
        public void reconnect() {
            disconnect();
            connect();
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
        }

        @Override
        public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.remove(callbacks);
        }

        @Override
        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) {
            return mCallbacks.contains(callbacks);
        }

        /**
         * Failure listeners are dropped here, while the real client keeps them and calls them on
         * failure.
         */
        @Override
        public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
            return false;
        }

        @Override
        public void stopAutoManage(FragmentActivity activity) {
        }

        @Override
        public boolean hasConnectedApi(Api<?> api) {
            return mConnected;
        }

        @Override
        public boolean isConnected() {
            return mConnected;
        }

        /**
         * Always false here, while the real client reports true between connect() and the
         * connected callback.
         */
        @Override
        public boolean isConnecting() {
            return false;
        }
    }
}
