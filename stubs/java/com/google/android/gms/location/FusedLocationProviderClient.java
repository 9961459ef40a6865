// Stand-in for Google Play services' fused location provider. The on-device host program is not
// rebuilt: fixes come from the phone's android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/**
 * Last location and timed updates, taken from every enabled provider of the phone. Both throw
 * SecurityException when the location permission is missing.
 */
public class FusedLocationProviderClient {

    private final LocationManager locationManager;

    /**
     * The listener registered with the phone for each callback; a new request for the same
     * callback replaces the old one.
     */
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(final Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * @return a task with the newest fix any enabled provider has, or null when none has one
     */
    public Task<Location> getLastLocation() {
        return new Task<>(newestLastKnownLocation());
    }

    private Location newestLastKnownLocation() {
        Location newest = null;
        for (final String provider : locationManager.getProviders(true)) {
            final Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /**
     * Delivers the fix the phone already has at once, then each new fix, until the request's
     * expiration. A null looper means the calling thread's looper.
     */
    public Task<Void> requestLocationUpdates(final LocationRequest request, final LocationCallback callback,
                                             final Looper looper) {
        Looper callbackLooper = looper != null ? looper : Looper.myLooper();
        if (callbackLooper == null) {
            callbackLooper = Looper.getMainLooper();
        }
        final Handler handler = new Handler(callbackLooper);
        removeLocationUpdates(callback);

        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                callback.onLocationResult(new LocationResult(location));
            }
        };
        for (final String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, listener, callbackLooper);
        }
        listeners.put(callback, listener);

        final Location current = newestLastKnownLocation();
        if (current != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listeners.get(callback) == listener) {
                        listener.onLocationChanged(current);
                    }
                }
            });
        }
        if (request.getExpirationDuration() < Long.MAX_VALUE) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listeners.get(callback) == listener) {
                        removeLocationUpdates(callback);
                    }
                }
            }, request.getExpirationDuration());
        }
        return new Task<>(null);
    }

    private void removeLocationUpdates(final LocationCallback callback) {
        final LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
