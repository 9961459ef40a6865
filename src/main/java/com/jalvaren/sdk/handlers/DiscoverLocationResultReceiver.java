/*
 * Turns result codes sent through the ResultReceiver into calls on a discovery callback. A found
 * result delivers only the first location of the parceled array, after adding the micro-locations
 * the cache knows for that location. Not-found and error results map to the matching callback
 * methods. The callback sits in the base-class field and is cast back on each result, so the casts
 * rely on it having been set through setDiscoverLocationCallback.
 */
package com.jalvaren.sdk.handlers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import com.jalvaren.sdk.PMTLog;
import com.jalvaren.sdk.cache.LocationCacheWrapper;
import com.jalvaren.sdk.model.IPMTLocation;

import java.util.ArrayList;

public class DiscoverLocationResultReceiver extends PMTLocationResultReceiver {

    private static final String TAG = DiscoverLocationResultReceiver.class.getSimpleName();

    public DiscoverLocationResultReceiver(Handler handler) {
        super(handler);
    }

    public void setDiscoverLocationCallback(DiscoverLocationCallback pmtLocationCallback) {
        this.pmtLocationCallback = pmtLocationCallback;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case RESULT_STATE_FOUND:
                PMTLog.d(TAG, "Got location found with data: " + resultData);
                // With no callback, the found data is discarded after it is logged.
                if (pmtLocationCallback != null) {
                    DiscoverLocationCallback discoverLocationCallback = (DiscoverLocationCallback) pmtLocationCallback;
                    Parcelable[] pmtLocationsArray = resultData.getParcelableArray(EXTRA_PMT_LOCATIONS_ARRAY);

                    // A missing array is reported as not found rather than as an empty result.
                    if (pmtLocationsArray == null) {
                        discoverLocationCallback.onPMTLocationNotFound();
                    } else {
                        IPMTLocation[] locations = (IPMTLocation[]) pmtLocationsArray;
                        if (locations.length > 0) {
                            // Only the first location is reported; any further entries are
                            // ignored.
                            IPMTLocation primaryLocation = locations[0];
                            // Known micro-locations are looked up by the location's hex id and
                            // added to the location object itself, so the object handed to the
                            // callback is changed in place.
                            ArrayList<String> microLocations = LocationCacheWrapper.getKnownMicroLocationsForLocation(primaryLocation.getLocationIdHex());
                            if (microLocations != null) {
                                for (String microLocation : microLocations) {
                                    primaryLocation.addMicroLocation(microLocation);
                                }
                            }

                            discoverLocationCallback.onPMTLocationFound(primaryLocation);
                        } else {
                            // An empty array reports found with a null location, unlike a missing
                            // array, which reports not found.
                            discoverLocationCallback.onPMTLocationFound(null);
                        }
                    }
                }
                break;
            case RESULT_STATE_NOT_FOUND:
                if (pmtLocationCallback != null) {
                    ((DiscoverLocationCallback) pmtLocationCallback).onPMTLocationNotFound();
                }
                break;
            case RESULT_STATE_ERROR:
                if (pmtLocationCallback != null) {
                    ((DiscoverLocationCallback) pmtLocationCallback).onDiscoveryFailed(resultData.getInt(EXTRA_ERROR_CODE, ERROR_CODE_UNKNOWN));
                }
                break;
            // An unknown result code is only logged, and no callback runs.
            default:
                PMTLog.e(TAG, "Got invalid resultCode for discover location callback: " + resultCode);
                break;
        }
    }

    @Override
    public boolean shouldNotifySuccessOnFreshCache() {
        return false;
    }

    public interface DiscoverLocationCallback extends PMTLocationCallback {
        void onPMTLocationFound(IPMTLocation location);

        void onPMTLocationNotFound();

        void onDiscoveryFailed(int errorCode);
    }
}
