package com.dalderel.PowerMatrix_Android;

import android.support.annotation.Nullable;

public interface IScreenNavigation {

    /**
     * venueId may be null, but distance is a primitive and always holds a value.
     */
    void showVenueDetails(@Nullable String venueId, @Nullable double distance);

    void showVenuesMap();

    void showVenuesList();
}
