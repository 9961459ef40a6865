package com.jalvaren.sdk.bluetoothle;

import android.content.Context;
import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

/**
 * Just an interface that any entity that wishes to use the BleManager should have.
 * Will handle callbacks for subscribed consumers (as a service consumers)
 */

public interface Consumer {

    /**
     * The retention is SOURCE, so these values are checked by lint only. At runtime any int can be
     * returned.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SCAN_GOAL_UNKNOWN, SCAN_GOAL_LOCATION, SCAN_GOAL_TTC})

    @interface ScanGoal {}

    int SCAN_GOAL_UNKNOWN = 0;
    int SCAN_GOAL_LOCATION = 1;
    int SCAN_GOAL_TTC = 2;

    Context getContext();

    void onScanFailed();

    void onPMTDevicesFound(ArrayList<IPMTBluetoothDevice> foundPMTBLList);

    /**
     *
     * @return one of the ScanGoal constants
     */
    @ScanGoal int getScanGoal();

    void onTransmitSuccessfullyStarted();

    /**
     * Unlike BleTransmitCallbackReceiver, this callback receives no error code.
     */
    void onTransmitFailed();
}
