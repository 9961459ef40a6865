package com.dalderel.PowerMatrix_Android;

import android.support.annotation.Nullable;

public interface IScreenNavigation {

    /**
     * venueLocationId may be null, but distanceInKM is a primitive and always holds a value.
     */
    void showVenueDetails(@Nullable String venueLocationId, @Nullable double distanceInKM);

    void showVenuesMap();

    void showVenuesList();
}
