/*
 * Read-only contract for a discovered PMT device. Extending Parcelable lets instances travel in
 * Bundles between components, and Comparable gives lists of devices a natural order.
 */
package com.jalvaren.sdk.bluetoothle;

import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IPMTBluetoothDevice extends Parcelable, Comparable<IPMTBluetoothDevice> {

    /**
     * With SOURCE retention the allowed values 0, 1, 4, 8 and 10 are checked by lint only; any int
     * can still be returned at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({CS_NA, CS_IDLE, CS_OCCUPIED, CS_CHARGING, CS_NOT_READY})

    @interface CSState {}

    int CS_NA = 0;
    int CS_IDLE = 1;
    int CS_OCCUPIED = 4;
    int CS_CHARGING = 8;
    int CS_NOT_READY = 10;


    int getMicroLocRssiThreshold();

    String getMicroLocationId();

    String getPMTLocationIdHex();

    boolean isFastChargeSupported();

    boolean isPMTIndicationOn();

    /**
     * Returns device's Tx ID
     * @return byte array of 16bit Tx ID or null if not available
     */
    @Nullable byte[] getTxId();

    @CSState int getCSState();

    int getHostId();

    float getNormalizedRssi();

    int getOriginalRssi();

    @Nullable String getMonitoringData();

    int getMinor();

    int getMajor();

    int UNDEFINED_RSSI_THRESHOLD = -100;
    int UNDEFINED_HOST_ID = 256;
    /**
     * 0x80 selects the highest bit of a byte.
     */
    int PMT_STATE_BIT_MASK = 0x80;



    int HOST_ID_INDEX = 15;
    int MICRO_LOCATION_DATA_INDEX = 27;
}
