// Stand-in for Google Play services location's LocationResult: one delivered fix.
package com.google.android.gms.location;

import android.location.Location;

/**
 * A fix delivered to a LocationCallback.
 */
public final class LocationResult {

    private final Location location;

    public LocationResult(final Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
