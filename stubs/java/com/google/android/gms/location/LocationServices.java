// Stand-in for Google Play services location's entry point.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

/**
 * The location API and its fused provider client.
 */
public final class LocationServices {

    public static final Api<?> API = new Api<>("LocationServices.API");

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(final Context context) {
        return new FusedLocationProviderClient(context);
    }
}
