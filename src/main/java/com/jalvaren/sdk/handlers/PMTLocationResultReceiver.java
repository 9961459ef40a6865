/*
 * Base for receivers that report location scan outcomes through Android's ResultReceiver. It
 * defines the shared result codes, bundle keys and error codes, and holds the callback that
 * subclasses set. It also builds a BLE consumer that feeds scan results back into this receiver.
 * Found devices are cached and resolved to locations from the cache when possible; otherwise they
 * are looked up in the cloud through a handler obtained for this receiver. Empty scans and scan
 * failures are sent straight back as not-found and error results, and each subclass decides how
 * every result code reaches its own callback.
 */
package com.jalvaren.sdk.handlers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.jalvaren.sdk.PMTLog;
import com.jalvaren.sdk.bluetoothle.Consumer;
import com.jalvaren.sdk.bluetoothle.IPMTBluetoothDevice;
import com.jalvaren.sdk.bluetoothle.StubBleConsumer;
import com.jalvaren.sdk.cache.LocationCacheWrapper;
import com.jalvaren.sdk.cloud.CloudAPI;
import com.jalvaren.sdk.cloud.ICurrentLocationResHandler;
import com.jalvaren.sdk.model.IPMTLocation;

import java.util.ArrayList;

public abstract class PMTLocationResultReceiver extends ResultReceiver {

    private static final String TAG = PMTLocationResultReceiver.class.getSimpleName();

    public static final int RESULT_STATE_FOUND = 0;
    /**
     * The result codes are consecutive: found is 0, not found is 1 and error is 2.
     */
    public static final int RESULT_STATE_NOT_FOUND = RESULT_STATE_FOUND + 1;
    public static final int RESULT_STATE_ERROR = RESULT_STATE_FOUND + 2;

    public static final String EXTRA_PMT_LOCATIONS_ARRAY = "extra_pmt_locations_array";
    public static final String EXTRA_ERROR_CODE = "extra_error_code";

    public static final int ERROR_CODE_UNKNOWN = 0;
    public static final int ERROR_CODE_SDK_NOT_INITIALIZED = 3;
    public static final int ERROR_CODE_BLE_OFF = 4;
    public static final int ERROR_BLE_MALFUNCTION = 5;

    /**
     * Package-private so that subclass setters can store their typed callback here. It is null
     * until set, and each use in these files checks for null.
     */
    PMTLocationCallback pmtLocationCallback;

    public PMTLocationResultReceiver(Handler handler) {
        super(handler);
    }

    public Context getContext() {
        if (pmtLocationCallback != null) {
            return pmtLocationCallback.getContext();
        }
        return null;
    }

    public abstract boolean shouldNotifySuccessOnFreshCache();

    @Override
    protected abstract void onReceiveResult(int resultCode, Bundle resultData);

    public Consumer getBleConsumer() {
        // The cloud handler is created once per call, before any scan result arrives, and is
        // shared by every result the returned consumer receives.
        final ICurrentLocationResHandler currentLocationResponseHandler = CloudAPI.getCurrentLocationWithNotificationResHandler(this);
        return new StubBleConsumer() {
            @Override
            public void onPMTDevicesFound(ArrayList<IPMTBluetoothDevice> pmtDevices) {
                // A null or empty device list is sent as not found, with an empty bundle.
                if (pmtDevices == null || pmtDevices.isEmpty()) {
                    PMTLocationResultReceiver.this.send(RESULT_STATE_NOT_FOUND, Bundle.EMPTY);
                } else {
                    // The devices are copied to an array and their micro-locations are stored in
                    // the cache; then the cache is asked for matching full locations.
                    IPMTBluetoothDevice[] devices = pmtDevices.toArray(new IPMTBluetoothDevice[pmtDevices.size()]);
                    LocationCacheWrapper.storeMicroLocations(devices);
                    IPMTLocation[] fullLocations = LocationCacheWrapper.getLocations(devices);
                    // If the cache has no locations, the cloud is asked with the devices.
                    // Otherwise the cached locations go straight to the handler, with no network
                    // round trip.
                    if (fullLocations == null || fullLocations.length <= 0) {
                        // ask cloud for location addresses
                        currentLocationResponseHandler.askCloudForLocation(devices);
                    } else {
                        currentLocationResponseHandler.handlePMTLocationFound(fullLocations);
                    }
                }
            }

            @Override
            public void onScanFailed() {
                PMTLog.e(PMTLocationResultReceiver.TAG, "Using BLE failed for unkown reason");
                Bundle bundle = new Bundle();
                // A scan failure always reports ERROR_BLE_MALFUNCTION (5) as the error code.
                bundle.putInt(EXTRA_ERROR_CODE, ERROR_BLE_MALFUNCTION);
                PMTLocationResultReceiver.this.send(RESULT_STATE_ERROR, bundle);
            }

            @Override
            public int getScanGoal() {
                return SCAN_GOAL_LOCATION;
            }

            @Override
            public Context getContext() {
                // Reads the field at call time, so a callback set after the consumer was built is
                // still seen.
                if (pmtLocationCallback != null) {
                    return pmtLocationCallback.getContext();
                }
                return null;
            }
        };
    }

    public interface PMTLocationCallback {
        Context getContext();
    }
}
