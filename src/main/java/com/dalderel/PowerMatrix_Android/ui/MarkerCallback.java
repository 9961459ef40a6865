package com.dalderel.PowerMatrix_Android.ui;

import android.content.Context;
import android.widget.ImageView;

import com.dalderel.PowerMatrix_Android.utils.DebugLog;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Callback;

/**
 * Picasso callback for a venue logo in a map info window. An info window is drawn once, as a
 * still image, so a logo that arrives later is not in it: on success the window is shown again,
 * and this time its contents get the logo from Picasso's memory cache.
 */
public class MarkerCallback implements Callback {

    private static final String TAG = MarkerCallback.class.getSimpleName();

    /**
     * True while a window is being shown again: the logo load made for it finds the logo in the
     * memory cache and succeeds at once, which must not show the window yet again.
     */
    private static boolean reshowing;

    private final Marker marker;
    private final String url;

    public MarkerCallback(Context context, Marker marker, String url, ImageView imageView) {
        this.marker = marker;
        this.url = url;
    }

    @Override
    public void onSuccess() {
        if (!reshowing && marker != null && marker.isInfoWindowShown()) {
            reshowing = true;
            try {
                marker.showInfoWindow();
            } finally {
                reshowing = false;
            }
        }
    }

    @Override
    public void onError() {
        DebugLog.w(TAG, "Unable to load venue logo: " + url);
    }
}
