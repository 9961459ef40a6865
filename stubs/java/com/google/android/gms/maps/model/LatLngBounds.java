// Stand-in for Google Maps' LatLngBounds builder. The code only includes points and never builds
// the bounds, so nothing is kept.
package com.google.android.gms.maps.model;

/**
 * Bounds around a set of points.
 */
public final class LatLngBounds {

    private LatLngBounds() {
    }

    public static final class Builder {

        public Builder include(final LatLng point) {
            return this;
        }
    }
}
