// Stand-in for Google Maps' LatLng: a point in degrees.
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude pair.
 */
public final class LatLng {

    public final double latitude;

    public final double longitude;

    public LatLng(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
