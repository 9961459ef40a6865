// Stand-in for Google Maps' MarkerOptions: how a marker is placed.
package com.google.android.gms.maps.model;

/**
 * A marker's position and image; the image is not drawn here.
 */
public final class MarkerOptions {

    private LatLng position;

    public MarkerOptions position(final LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(final BitmapDescriptor icon) {
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
