// Stand-in for Google Play services location's LocationRequest: how often and how long to get fixes.
package com.google.android.gms.location;

/**
 * A request for location updates. The phone's providers serve every priority alike.
 */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long fastestInterval;

    private long expirationDuration = Long.MAX_VALUE;

    public LocationRequest setFastestInterval(final long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(final int priority) {
        return this;
    }

    public LocationRequest setExpirationDuration(final long millis) {
        expirationDuration = millis;
        return this;
    }

    long getFastestInterval() {
        return fastestInterval;
    }

    long getExpirationDuration() {
        return expirationDuration;
    }
}
