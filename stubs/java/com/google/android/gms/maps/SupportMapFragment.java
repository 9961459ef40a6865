// Stand-in for Google Maps' SupportMapFragment. The map renderer and map server are not rebuilt:
// the fragment's view is a plain frame, where only an opened info window is shown.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A support Fragment holding one GoogleMap, placed in a layout with a fragment tag.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final FrameLayout mapView = new FrameLayout(inflater.getContext());
        map.setView(mapView);
        return mapView;
    }

    /**
     * Hands the map to the callback on the main thread, once the current work there is done.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
