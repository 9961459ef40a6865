/*
 * Location handler that caches each found result and reports both found and not-found outcomes to
 * the PMTLocationResultReceiver; CloudAPI.getCurrentLocationWithNotificationResHandler hands it
 * out.
 */
package com.jalvaren.sdk.cloud;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jalvaren.sdk.PMTLog;
import com.jalvaren.sdk.cache.LocationCacheWrapper;
import com.jalvaren.sdk.handlers.PMTLocationResultReceiver;
import com.jalvaren.sdk.model.IPMTLocation;
import com.jalvaren.sdk.network.INetworkListeners;

final class CacheAndNotifyLocationResponseHandler extends BaseCurrentLocationResponseHandler {
    private static final String TAG = "CacheAndNotifyLocationResponseHandler";

    CacheAndNotifyLocationResponseHandler(PMTLocationResultReceiver pmtLocationResultReceiver) {
        super(pmtLocationResultReceiver);
    }

    public void handlePMTLocationFound(@NonNull IPMTLocation[] pmtLocations) {
        PMTLog.d(TAG, "Got locations so store and notify");
        // The cache is stored and refreshed before the receiver is notified below.
        LocationCacheWrapper.storeLocations(pmtLocations);
        LocationCacheWrapper.refresh();
        Bundle locArrBundle = new Bundle();
        // The array is sent under EXTRA_PMT_LOCATIONS_ARRAY through putParcelableArray, which
        // requires IPMTLocation to be Parcelable.
        locArrBundle.putParcelableArray(PMTLocationResultReceiver.EXTRA_PMT_LOCATIONS_ARRAY, pmtLocations);
        pmtLocationResultReceiver.send(PMTLocationResultReceiver.RESULT_STATE_FOUND, locArrBundle);
    }

    public void handleNoPMTLocationFound(@Nullable INetworkListeners.INetworkError error) {
        if (error != null) {
            PMTLog.e(TAG, "Current location done with an error: " + error.getClass().getSimpleName() + "\n" + error.getMessage() + " - notify no location");
        } else {
            PMTLog.d(TAG, "Got no location - notify");
        }
        // Every not-found case, with or without an error, sends the same empty
        // RESULT_STATE_NOT_FOUND, so the receiver cannot tell the causes apart.
        pmtLocationResultReceiver.send(PMTLocationResultReceiver.RESULT_STATE_NOT_FOUND, Bundle.EMPTY);
    }
}
