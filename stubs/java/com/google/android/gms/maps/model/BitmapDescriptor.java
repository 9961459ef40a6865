// Stand-in for Google Maps' BitmapDescriptor: the image a marker is drawn with. Nothing is drawn
// here, so it holds nothing.
package com.google.android.gms.maps.model;

/**
 * A marker image.
 */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
