/*
 * Turns one BLE scan into a quick answer to "which location is this device at", reported through a
 * QuickDiscoverLocationCallback. The consumer built by getBleConsumer receives scan results and
 * filters them. It picks the strongest device, builds the location from it and stores that
 * location's id in the cache. It then tells the callback and finally asks the cloud, with all
 * relevant devices, using this receiver as the result handler. Not-found and error outcomes also
 * arrive as ResultReceiver results through onReceiveResult. Both paths read the inherited
 * pmtLocationCallback, and a null callback silently drops every notification.
 */
package com.jalvaren.sdk.handlers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.jalvaren.sdk.PMTLog;
import com.jalvaren.sdk.bluetoothle.Consumer;
import com.jalvaren.sdk.bluetoothle.IPMTBluetoothDevice;
import com.jalvaren.sdk.bluetoothle.StubBleConsumer;
import com.jalvaren.sdk.cache.LocationCacheWrapper;
import com.jalvaren.sdk.cloud.CloudAPI;
import com.jalvaren.sdk.model.IPMTLocation;
import com.jalvaren.sdk.model.PMTLocationFactory;

import java.util.ArrayList;
import java.util.Collections;

public class QuickDiscoverLocationResultReceiver extends PMTLocationResultReceiver {
    private static final String TAG = QuickDiscoverLocationResultReceiver.class.getSimpleName();

    public QuickDiscoverLocationResultReceiver(Handler handler) {
        super(handler);
    }

    /**
     * Fixed at false for quick discovery, whatever state the location cache is in.
     */
    @Override
    public boolean shouldNotifySuccessOnFreshCache() {
        return false;
    }

    /**
     * Every notification path casts the inherited callback to QuickDiscoverLocationCallback, and
     * this setter only accepts that type, so set the callback here.
     */
    public void setQuickDiscoverLocationCallback(QuickDiscoverLocationCallback pmtLocationCallback) {
        this.pmtLocationCallback = pmtLocationCallback;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Found results never arrive here; they come from the BLE consumer below. A failure
        // carries EXTRA_ERROR_CODE, which defaults to ERROR_CODE_UNKNOWN.
        switch (resultCode){
            case RESULT_STATE_FOUND:
                PMTLog.w(TAG, "We inside RESULT_STATE_FOUND but no reason to be here!");
                break;
            // Shares notifyNotFound with the consumer's empty-scan paths, so the callback sees one
            // kind of not-found event either way.
            case RESULT_STATE_NOT_FOUND:
                notifyNotFound();
                break;
            case RESULT_STATE_ERROR:
                if (pmtLocationCallback != null) {
                    ((QuickDiscoverLocationCallback)pmtLocationCallback).onDiscoveryFailed(
                            resultData.getInt(EXTRA_ERROR_CODE, ERROR_CODE_UNKNOWN));
                }
                break;
            // Unknown codes are only logged; the callback hears nothing.
            default:
                PMTLog.e(TAG, "Got invalid resultCode for quick discover location callback: " + resultCode);
        }
    }

    private void notifyNotFound(){
        if (pmtLocationCallback != null) {
            ((QuickDiscoverLocationCallback) pmtLocationCallback).onPMTLocationNotFound();
        }
    }

    @Override
    public Consumer getBleConsumer() {
        // A fresh consumer on each call, with no-op stub defaults except for the overrides below;
        // its context comes from the callback and is null when no callback is set.
        return new StubBleConsumer() {
            @Override
            public Context getContext() {
                if (pmtLocationCallback != null) {
                    return pmtLocationCallback.getContext();
                }
                return null;
            }

            @Override
            public void onPMTDevicesFound(ArrayList<IPMTBluetoothDevice> devices) {
                // A null device list counts as "nothing found" rather than an error.
                if (devices != null) {
                    ArrayList<IPMTBluetoothDevice> filtered = filterOutIrrelevantDevices(devices);
                    // Devices can all be dropped by the filter, for example when every one reports
                    // location "000000"; that also ends as not-found.
                    if (filtered.size() > 0) {

                        PMTLog.d(TAG, "Sort BLE devices so we'll get strongest");
                        // Sorts by the devices' natural order, and the last element is then taken
                        // as the strongest, so the location follows that ordering.
                        Collections.sort(filtered);

                        //Calc associated locationID with strongest device
                        IPMTBluetoothDevice strongestDevice = filtered.get(filtered.size()-1);
                        IPMTLocation location = PMTLocationFactory.getLocationByBleDevice(strongestDevice);
                        // Holds every filtered device in sorted order, not only the micro-location
                        // matches; this whole array goes to the cloud request.
                        IPMTBluetoothDevice[] devicesArr = new IPMTBluetoothDevice[filtered.size()];

                        //Store BLE devices as micro-locations if related to current location
                        for (int i = 0; i < devicesArr.length; i++) {
                            IPMTBluetoothDevice device = filtered.get(i);
                            // A device becomes a micro-location only if its raw RSSI reaches its
                            // own threshold, it has both ids and it shares the strongest device's
                            // location. For example, with a threshold of -70, an RSSI of -65
                            // qualifies and -80 does not, though the -80 device still goes into
                            // devicesArr.
                            if (device.getOriginalRssi() >= device.getMicroLocRssiThreshold() &&
                                    device.getPMTLocationIdHex() != null && device.getMicroLocationId() != null &&
                                    device.getPMTLocationIdHex().equals(strongestDevice.getPMTLocationIdHex())) {
                                location.addMicroLocation(device.getMicroLocationId());
                            }

                            devicesArr[i] = device;
                        }

                        //Store and refresh location cache
                        LocationCacheWrapper.storeLocationId(location.getLocationIdVal());
                        LocationCacheWrapper.refresh();

                        //Finally, notify callback that location was found
                        if (pmtLocationCallback != null) {
                            ((QuickDiscoverLocationCallback) pmtLocationCallback).onPMTLocationFound(location);
                        }

                        // Runs after the local callback, so the app gets the location before the
                        // cloud replies; replies come back to this receiver.
                        CloudAPI.getCurrentLocationNoNotificationResHandler(QuickDiscoverLocationResultReceiver.this)
                                .askCloudForLocation(devicesArr);
                    } else {//No relevant devices
                        PMTLog.w(TAG, "No relevant BLE device found so say no location");
                        notifyNotFound();
                    }
                } else {
                    PMTLog.w(TAG, "Nothing was found so say no location");
                    notifyNotFound();
                }
            }

            @Override
            public void onScanFailed() {
                // The stub's own handling runs first, then the callback gets
                // ERROR_BLE_MALFUNCTION.
                super.onScanFailed();
                PMTLog.e(TAG, "Using BLE failed for unkown reason");

                if (pmtLocationCallback != null) {
                    ((QuickDiscoverLocationCallback) pmtLocationCallback).onDiscoveryFailed(
                            ERROR_BLE_MALFUNCTION
                    );
                }
            }

            @NonNull
            private ArrayList<IPMTBluetoothDevice> filterOutIrrelevantDevices(ArrayList<IPMTBluetoothDevice> devices) {
                ArrayList<IPMTBluetoothDevice> filtered = new ArrayList<>();
                // Formats zero as six uppercase hex digits, "000000". A device whose location hex
                // is null is kept, because "000000".equals(null) is false.
                String zeroLocationIdentifier = String.format("%06X", 0);

                for (IPMTBluetoothDevice device : devices){
                    if (!zeroLocationIdentifier.equals(device.getPMTLocationIdHex())){
                        filtered.add(device);
                    }
                }

                return filtered;
            }

            @Override
            public int getScanGoal() {
                // Marks this consumer's scan as a location scan, not a tap-to-charge scan.
                return SCAN_GOAL_LOCATION;
            }
        };
    }

    /**
     * Adds no methods; the separate type lets the setter and casts tie this receiver to quick
     * discovery.
     */
    public interface QuickDiscoverLocationCallback extends DiscoverLocationResultReceiver.DiscoverLocationCallback{

    }
}
