// Stand-in for Google Play services' GoogleApiClient. The on-device host program is not rebuilt:
// a connection always succeeds, reported on the main thread as the host program would.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection to the host program's APIs.
 */
public final class GoogleApiClient {

    private static final String TAG = "GoogleApiClient";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<ConnectionCallbacks> connectionCallbacks;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile boolean connected;

    private volatile boolean connecting;

    private GoogleApiClient(final List<ConnectionCallbacks> connectionCallbacks) {
        this.connectionCallbacks = connectionCallbacks;
    }

    /**
     * Connects asynchronously; the callbacks hear onConnected on the main thread.
     */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A disconnect before this ran cancels the connection.
                if (connecting) {
                    connecting = false;
                    connected = true;
                    for (final ConnectionCallbacks callbacks : connectionCallbacks) {
                        callbacks.onConnected(null);
                    }
                }
            }
        });
    }

    /**
     * Connects on the calling thread and returns once connected.
     */
    public void blockingConnect() {
        connecting = false;
        connected = true;
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static final class Builder {

        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(final Context context) {
        }

        public Builder addApi(final Api<?> api) {
            Log.d(TAG, "addApi " + api);
            return this;
        }

        public <O> Builder addApi(final Api<O> api, final O options) {
            Log.d(TAG, "addApi " + api);
            return this;
        }

        public Builder addConnectionCallbacks(final ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * Connections never fail here, so the listener is not kept.
         */
        public Builder addOnConnectionFailedListener(final OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(connectionCallbacks);
        }
    }
}
