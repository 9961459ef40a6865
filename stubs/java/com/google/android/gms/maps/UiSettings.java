// Stand-in for Google Maps' UiSettings: the map's own controls, which are not drawn here.
package com.google.android.gms.maps;

/**
 * Switches for the map's built-in controls; without a renderer there is nothing to switch.
 */
public final class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(final boolean enabled) {
    }

    public void setMapToolbarEnabled(final boolean enabled) {
    }

    public void setCompassEnabled(final boolean enabled) {
    }
}
