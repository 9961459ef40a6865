/*
 * Exposes the package-private location cache to other packages as static calls, each forwarding
 * its arguments unchanged to the single LocationCache instance and returning its result. The class
 * is abstract and has only static members, so it is never instantiated for use.
 */
package com.jalvaren.sdk.cache;

import android.support.annotation.NonNull;

import com.jalvaren.sdk.bluetoothle.IPMTBluetoothDevice;
import com.jalvaren.sdk.model.IPMTLocation;

import java.util.ArrayList;

public abstract class LocationCacheWrapper {
    /**
     * Returns null unless a cached location matches the id of the strongest device.
     */
    public static IPMTLocation[] getLocations(@NonNull IPMTBluetoothDevice[] foundJalvarenDevices) {
        return LocationCache.getInstance().getLocations(foundJalvarenDevices);
    }

    public static void storeLocationId(int locId) {
        LocationCache.getInstance().storeLocationId(locId);
    }

    public static void storeLocations(IPMTLocation[] locations) {
        LocationCache.getInstance().storeLocations(locations);
    }

    public static void storeMicroLocations(IPMTBluetoothDevice[] devices) {
        LocationCache.getInstance().storeMicroLocations(devices);
    }

    public static int getCurrentLocationId() {
        return LocationCache.getInstance().getCurrentLocationId();
    }

    public static IPMTLocation getCurrentLocation() {
        return LocationCache.getInstance().getCurrentLocation();
    }

    public static ArrayList<String> getKnownMicroLocationsForLocation(String locId) {
        return LocationCache.getInstance().getKnownMicroLocationsForLocation(locId);
    }

    public static void refresh() {
        LocationCache.getInstance().refresh();
    }

    /**
     * True only within one minute of the last refresh.
     */
    public static boolean isFresh() {
        return LocationCache.getInstance().isFresh();
    }
}
