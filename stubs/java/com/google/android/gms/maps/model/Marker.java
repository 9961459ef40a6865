// Stand-in for Google Maps' Marker: a pin on a GoogleMap, with its tag and info window.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * A pin. Tapping a pin opens its info window, as showInfoWindow does.
 */
public final class Marker {

    private final GoogleMap map;

    private final LatLng position;

    private Object tag;

    public Marker(final GoogleMap map, final LatLng position) {
        this.map = map;
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setTag(final Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void showInfoWindow() {
        map.openInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) {
            map.openInfoWindow(null);
        }
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }
}
