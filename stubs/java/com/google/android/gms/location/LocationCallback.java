// Stand-in for Google Play services location's LocationCallback.
package com.google.android.gms.location;

/**
 * Hears the fixes of a location update request.
 */
public abstract class LocationCallback {
    public abstract void onLocationResult(LocationResult result);
}
