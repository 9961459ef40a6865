/*
 * Location handler that only updates the cache on a found result; the receiver supplies the
 * Context but is never sent a result. CloudAPI.getCurrentLocationNoNotificationResHandler hands it
 * out.
 */
package com.jalvaren.sdk.cloud;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jalvaren.sdk.PMTLog;
import com.jalvaren.sdk.cache.LocationCacheWrapper;
import com.jalvaren.sdk.handlers.PMTLocationResultReceiver;
import com.jalvaren.sdk.model.IPMTLocation;
import com.jalvaren.sdk.network.INetworkListeners;

final class CacheOnlyLocationResponseHandler extends BaseCurrentLocationResponseHandler {
    private static final String TAG = CacheAndNotifyLocationResponseHandler.class.getSimpleName();

    CacheOnlyLocationResponseHandler(PMTLocationResultReceiver pmtLocationResultReceiver) {
        super(pmtLocationResultReceiver);
    }

    public void handlePMTLocationFound(@NonNull IPMTLocation[] pmtLocations) {
        PMTLog.d(TAG, "Got locations so store in cache (no notification)");
        LocationCacheWrapper.storeLocations(pmtLocations);
        LocationCacheWrapper.refresh();
    }

    /**
     * With a null error only the debug line is logged; with an error a warning is logged as well,
     * and no result is sent in either case.
     */
    public void handleNoPMTLocationFound(@Nullable INetworkListeners.INetworkError error) {
        if (error != null) {
            PMTLog.w(TAG, "Got location data error: " + error.getClass().getSimpleName() + "\n" + error.getMessage());
        }
        PMTLog.d(TAG, "Got no location data - do nothing");
    }
}
