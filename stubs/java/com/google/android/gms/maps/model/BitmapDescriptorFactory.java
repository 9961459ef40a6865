// Stand-in for Google Maps' BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

/**
 * Builds marker images.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(final int resourceId) {
        return new BitmapDescriptor();
    }
}
