// Stand-in for Google Maps' GoogleMap. The renderer is not rebuilt: the map keeps its markers, its
// info-window adapter and click listener and its camera, and draws nothing but an opened info
// window, which a tap hands to the click listener.
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of one SupportMapFragment.
 */
public final class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private static final float MAX_ZOOM = 21f;

    private final List<Marker> markers = new ArrayList<>();

    private final UiSettings uiSettings = new UiSettings();

    private FrameLayout view;

    private InfoWindowAdapter infoWindowAdapter;

    private OnInfoWindowClickListener onInfoWindowClickListener;

    private float maxZoom = MAX_ZOOM;

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0f);

    private Marker infoWindowMarker;

    private View infoWindowView;

    GoogleMap() {
    }

    void setView(final FrameLayout view) {
        this.view = view;
    }

    public void clear() {
        openInfoWindow(null);
        markers.clear();
    }

    /**
     * The my-location layer is not drawn here.
     */
    public void setMyLocationEnabled(final boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(final MarkerOptions options) {
        final Marker marker = new Marker(this, options.getPosition());
        markers.add(marker);
        return marker;
    }

    /**
     * The markers on the map, in the order they were added; what a user sees as pins.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public void setInfoWindowAdapter(final InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(final OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setMaxZoomPreference(final float maxZoomPreference) {
        maxZoom = maxZoomPreference;
    }

    public void moveCamera(final CameraUpdate update) {
        cameraPosition = new CameraPosition(update.target, Math.min(update.zoom, maxZoom));
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * Opens the marker's info window, closing any other: the adapter's window, else its contents,
     * is shown on the map's view and a tap on it goes to the click listener. Null only closes.
     * Called by Marker.showInfoWindow and hideInfoWindow.
     */
    public void openInfoWindow(final Marker marker) {
        if (infoWindowView != null && view != null) {
            view.removeView(infoWindowView);
        }
        infoWindowMarker = null;
        infoWindowView = null;
        if (marker == null || !markers.contains(marker) || infoWindowAdapter == null) {
            return;
        }
        View window = infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null) {
            return;
        }
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (onInfoWindowClickListener != null) {
                    onInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        infoWindowMarker = marker;
        infoWindowView = window;
        if (view != null) {
            view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    /**
     * @return the marker whose info window is open, or null
     */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }
}
