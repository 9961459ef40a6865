/*
 * Map screen contract: the host supplies a FragmentManager and an OnMapReadyCallback, onMapReady
 * receives the GoogleMap, and venues arrive through bindData. The listener both answers with the
 * current GPS position and hears which venue was chosen.
 */
package com.dalderel.PowerMatrix_Android.ui;

import android.support.v4.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.dalderel.PowerMatrix_Android.model.PMTVenueDetails;

import java.util.List;

/**
 * Interface for the map fragment
 */

public interface IUIVenuesMap extends IPMTUIView {
    public static interface IUIVenuesMapListener {
        /**
         * The view pulls this value rather than having it pushed, so the listener must return a
         * position whenever it is asked.
         */
        public LatLng getCurrentGPSLocation();

        public void onVenueChosen(PMTVenueDetails venueDetails);
    }

    void setListener(IUIVenuesMapListener listener);

    void setFragmentManager(FragmentManager fragmentManager);

    void setOnMapReadyCallbackListener(OnMapReadyCallback cb);

    void bindData(List<PMTVenueDetails> venues);

    void onMapReady(GoogleMap map);

    void zoomIn(boolean zoom);
}
