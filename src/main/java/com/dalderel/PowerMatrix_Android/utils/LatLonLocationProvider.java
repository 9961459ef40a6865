/*
 * Gets a device location through Google Play services. A GoogleApiClient connection drives the
 * lifecycle, and the FusedLocationProviderClient delivers the fixes. Callers connect with
 * setGoogleApiState(true) and then call requestLatLonForPeriod, which either starts updates at
 * once or stores the request until onConnected fires. onConnected also asks the OS for its last
 * location and keeps it when it is newer than the stored fix. The update callback keeps only the
 * first result of each request, and getLastKnownLocation returns whatever fix has been stored so
 * far, possibly null.
 */
package com.dalderel.PowerMatrix_Android.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class LatLonLocationProvider implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = LatLonLocationProvider.class.getSimpleName();

    private Context context;

    /**
     * The google api client, must be connected in order to obtain location
     */
    private GoogleApiClient googleApiClient;

    /**
     * Set when a request arrives before the connection exists, and cleared by onConnected when it
     * issues that request.
     */
    private boolean shouldRequestPassiveUpdateOnConnected;

    /**
     * The period asked for while the client was not yet connected
     */
    private int passiveUpdateSecondsOnConnected;

    /**
     * Google fused location provider client, if not null provides location
     */
    private FusedLocationProviderClient fusedLocationProviderClient;

    /**
     * The last known location
     */
    private Location lastKnownLocation;

    /**
     * Location update callback
     */
    private LocationCallback locationUpdateCallback;

    /**
     * If we should listen to location updates
     * It us used to prevent any location changed while timed out to be used
     */
    private boolean shouldListenToUpdates;

    /**
     * The fused client and the callback are created here regardless of the connection; the
     * GoogleApiClient only decides when onConnected runs.
     */
    public LatLonLocationProvider(final Context context) {

        this.context = context;
        shouldRequestPassiveUpdateOnConnected = false;
        fusedLocationProviderClient = null;
        lastKnownLocation = null;
        shouldListenToUpdates = false;

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);

        //build callback
        locationUpdateCallback = new LocationCallback() {

            // Updates are not removed after the first result. Later results arrive until the
            // request expires but are ignored, because shouldListenToUpdates is already false.
            @Override
            public void onLocationResult(final LocationResult locationResult) {

                if (shouldListenToUpdates) {

                    //no longer listen to updates once got the first time
                    shouldListenToUpdates = false;

                    final Location location = locationResult.getLastLocation();

                    // A result with no last location leaves the previous fix in place.
                    if (location != null) {
                        lastKnownLocation = location;
                    }
                }
            }

        };

        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Below API 23 permissions are granted at install, so only a null context gives false there.
     * On newer versions only fine location is checked, so coarse-only access also gives false.
     */
    public boolean hasLocationPermission() {

        boolean result = false;

        if (context != null) {

            result = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                }

            }
        }

        return result;
    }

    /**
     * Calls connect or disconnect only when the requested state differs from isConnected(), so
     * repeating the same request does nothing.
     */
    public void setGoogleApiState(final boolean shouldConnectToGoogle) {

        if (shouldConnectToGoogle && !googleApiClient.isConnected()) {

            googleApiClient.connect();

        } else if (!shouldConnectToGoogle && googleApiClient.isConnected()) {

            googleApiClient.disconnect();

        }
    }

    @Nullable
    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    /**
     * Does nothing without permission. If the client is not yet connected, it only sets a flag and
     * keeps forSeconds: onConnected then requests updates for that period.
     */
    public void requestLatLonForPeriod(final int forSeconds) throws InvalidStateException {

        // Without permission the request is dropped silently; no exception is thrown.
        if (hasLocationPermission()) {

            // googleApiClient is always built in the constructor, so in practice a null context is
            // what triggers this exception.
            if (googleApiClient == null || context == null) {
                throw new InvalidStateException();
            }

            if (!googleApiClient.isConnected()) {

                //we should request after connection is successful
                shouldRequestPassiveUpdateOnConnected = true;
                // Several requests before connecting overwrite one another, so only the last
                // period is used.
                passiveUpdateSecondsOnConnected = forSeconds;

            } else {

                requestPassiveUpdatesForTime(forSeconds);
            }

        }
    }

    /**
     * The expiration is in milliseconds and is computed as a long: 30 seconds gives 30 * 1000L =
     * 30000, with no int overflow for large periods.
     */
    private void requestPassiveUpdatesForTime(final int forSeconds) {

        shouldListenToUpdates = true;

        //set location request data
        final LocationRequest locationRequest = new LocationRequest();
        locationRequest
                .setFastestInterval(1000L)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setExpirationDuration(forSeconds * 1000L);

        try {
            fusedLocationProviderClient.requestLocationUpdates(
                    locationRequest,
                    locationUpdateCallback,
                    null);
        } catch (final SecurityException e) {
            // Reset so that no stray callback is treated as the answer to a request that never
            // started.
            shouldListenToUpdates = false;
            Log.w(TAG, "Cannot get location updates to do security issue");
        }
    }

    /**
     * Runs on every connect, including reconnects after onConnectionSuspended. A stored request is
     * issued once and then its flag is cleared.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

        DebugLog.d(TAG, "We are now connected to Google play services and can handle GPS location");

        //connected, should be able to request
        if (context != null && hasLocationPermission()) {

            DebugLog.d(TAG, "We can manage location");

            if (shouldRequestPassiveUpdateOnConnected) {
                //was waiting for connection, now can fire request
                shouldRequestPassiveUpdateOnConnected = false;
                //request for the period asked for
                requestPassiveUpdatesForTime(passiveUpdateSecondsOnConnected);
            }

            try {
                fusedLocationProviderClient
                        .getLastLocation()
                        .addOnSuccessListener(new OnSuccessListener<Location>() {

                            @Override
                            public void onSuccess(final Location location) {
                                DebugLog.d(TAG, "Got last known location from OS");
                                // A null location, or one older than the stored fix, keeps the
                                // stored fix.
                                if (location != null && (lastKnownLocation == null
                                        || location.getTime() >= lastKnownLocation.getTime())) {
                                    lastKnownLocation = location;
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {

                            @Override
                            public void onFailure(@NonNull final Exception e) {
                                DebugLog.w(TAG, "Failed to get last known location for OS");
                            }

                        });
            } catch (final SecurityException e) {
                DebugLog.w(TAG, "Location permission is not granted - cannot get location");
            }
        } else {
            DebugLog.d(TAG, "No context - cannot manage location");
        }
    }

    @Override
    public void onConnectionSuspended(final int cause) {

        DebugLog.w(TAG, String.format("The connection to Google play services got lost due to: %d, try reconnect", cause));

        // Reconnects at once. A stored request keeps its flag, so it still fires in the next
        // onConnected.
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull final ConnectionResult result) {

        // No retry happens here; a stored request waits until a later successful connect.
        DebugLog.w(TAG, "Could not connect to Google Services API due to: " + result.getErrorMessage());
    }

    /**
     * Checked exception, thrown only by requestLatLonForPeriod.
     */
    public static class InvalidStateException extends Exception {
    }
}
