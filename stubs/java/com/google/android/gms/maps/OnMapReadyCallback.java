// Stand-in for Google Maps' OnMapReadyCallback.
package com.google.android.gms.maps;

/**
 * Hears that a map is ready to use.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
