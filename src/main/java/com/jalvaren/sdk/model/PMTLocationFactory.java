/*
 * Public way to create locations, since PMTLocation and its constructors are package-private.
 * copyLocation copies only PMTLocation instances and returns null for any other IPMTLocation,
 * including null.
 */
package com.jalvaren.sdk.model;

import com.jalvaren.sdk.bluetoothle.IPMTBluetoothDevice;

public abstract class PMTLocationFactory {

    public static IPMTLocation getFullPMTLocation(PMTLocationInter interL) {
        return new PMTLocation(interL);
    }

    public static IPMTLocation copyLocation(IPMTLocation location) {
        if (location instanceof PMTLocation) {
            return new PMTLocation((PMTLocation)location);
        } else {
            return null;
        }
    }

    public static IPMTLocation getLocationByBleDevice(IPMTBluetoothDevice pmtDevice) {
        return new PMTLocation(pmtDevice);
    }

}
