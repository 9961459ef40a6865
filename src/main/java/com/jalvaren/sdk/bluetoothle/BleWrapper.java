/*
 * Static entry point that forwards each call to the BleManager singleton, so callers never hold a
 * manager instance. It also defines broadcast action and extra names. copyDevice is the one method
 * with logic of its own.
 */
package com.jalvaren.sdk.bluetoothle;

import android.content.Context;

public abstract class BleWrapper {

    /**
     * 0x4C is positive as a signed byte, so it falls in the 1 to 127 id range that
     * BleTransmitService accepts for manufacturer data.
     */
    public static final byte APPLE_MANUFACTURE_ID = (byte) 0x4C;
    public static final String MICRO_LOCATIONS_UPDATE_BROADCAST = "com.jalvaren.sdk.MICRO_LOCATIONS_UPDATE";
    public static final String EXTRA_MICRO_LOCATIONS_DATA = "com.jalvaren.sdk.MICRO_LOCATIONS";
    public static final String ENTER_REGION_BROADCAST = "com.jalvaren.sdk.ENTER_REGION";
    public static final String EXIT_REGION_BROADCAST = "com.jalvaren.sdk.EXIT_REGION";
    public static final String EXTRA_REGION_LOCATION_ID = "com.jalvaren.sdk.LOCATION_ID";

    public static boolean isBTEnabled(Context context) {
        return BleManager.getInstance().isBTEnabled(context);
    }

    public static boolean isTransmitSupported(Context context) {
        return BleManager.getInstance().isTransmitSupported(context);
    }

    /**
     * Consumer declares the context, scan goal and result callbacks that a subscriber provides.
     */
    public static void setCallback(Consumer anyConsumer) {
        BleManager.getInstance().setCallback(anyConsumer);
    }

    public static void removeCallback(Consumer anyConsumer) {
        BleManager.getInstance().removeCallback(anyConsumer);
    }

    /**
     * Locks BLE transmit.
     * No other consumer is permitted to call transmit until unLockTransmit will be called.
     */
    public static void lockTransmit() {
        BleManager.getInstance().lockTransmit();
    }

    /**
     * Unlocks BLE transmit.
     * Other consumers are permitted to call transmit after this call
     */
    public static void unLockTransmit() {
        BleManager.getInstance().unLockTransmit();
    }

    public static boolean isTransmitLocked() {
        return BleManager.getInstance().isTransmitLocked();
    }

    public static void scanPMTDevices() {
        BleManager.getInstance().scanPMTDevices();
    }

    public static void startMonitoringPMT(Context context) {
        BleManager.getInstance().startMonitoringPMT(context);
    }

    public static void stopMonitoringPMT(Context context) {
        BleManager.getInstance().stopMonitoringPMT(context);
    }

    public static void broadcastQTC() {
        BleManager.getInstance().broadcastQTC();
    }

    public static void broadcastData(byte manufactureId, byte[] mfData) {
        BleManager.getInstance().broadcastData(manufactureId, mfData);
    }




    /**
     * Only PMTBluetoothDevice can be copied, through its copy constructor. Any other
     * implementation yields null, and so does null itself, since instanceof is false for it;
     * callers must check the result.
     */
    public static IPMTBluetoothDevice copyDevice(IPMTBluetoothDevice deviceToCopy) {

        if(deviceToCopy instanceof PMTBluetoothDevice) {

            return new PMTBluetoothDevice((PMTBluetoothDevice) deviceToCopy);

        } else {
            return null;
        }
    }
}
