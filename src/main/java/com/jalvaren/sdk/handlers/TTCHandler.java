/*
 * Base for tap-to-charge flows, which are started through startTapToCharge. That method picks
 * QTCHandler and bumps the stored TTC counter when the phone can transmit over BLE; otherwise it
 * picks TTCWithCloudHandler. Construction registers a battery broadcast receiver that calls the
 * subclass's onCharging whenever the status is charging or full. stop unregisters that receiver.
 * The Consumer callbacks default to no-ops for subclasses to override.
 */
package com.jalvaren.sdk.handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.jalvaren.sdk.PMTLog;
import com.jalvaren.sdk.Utils.DataStorage;
import com.jalvaren.sdk.bluetoothle.BleWrapper;
import com.jalvaren.sdk.bluetoothle.Consumer;
import com.jalvaren.sdk.bluetoothle.IPMTBluetoothDevice;

import java.util.ArrayList;

public abstract class TTCHandler implements Consumer {
    private static final String TAG = TTCHandler.class.getSimpleName();
    /**
     * Package-private so subclasses can use it and clear it; getContext and stop both go through
     * it.
     */
    TapToChargeResultReceiver tapToChargeResultReceiver;
    private BroadcastReceiver batteryBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status reads as -1 and is ignored, as is any status other than charging or
            // full.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            if (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL){
                onCharging();
            }
        }
    };

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current battery
     * state at once; a phone already charging triggers onCharging right away.
     */
    TTCHandler(TapToChargeResultReceiver tapToChargeResultReceiver) {
        this.tapToChargeResultReceiver = tapToChargeResultReceiver;

        // With no callback there is no context, so no battery receiver is registered, and stop
        // then skips unregistering.
        if (getContext() != null) {
            getContext().registerReceiver(batteryBroadcastReceiver, new IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED));
        }
    }

    public void stop() {
        // Unregistering a receiver that is not registered, such as on a second stop, throws; that
        // case is caught and logged.
        try {
            if (getContext() != null) {
                tapToChargeResultReceiver.getContext().unregisterReceiver(batteryBroadcastReceiver);
            }
        } catch (Exception e) {
            PMTLog.e(TAG, "Trying to unregister a non-registered battery broadcast");
        }
    }

    @Override
    public Context getContext() {
        if (tapToChargeResultReceiver != null) {
            return tapToChargeResultReceiver.getContext();
        }

        return null;
    }

    public static void startTapToCharge(TapToChargeResultReceiver resultReceiver){
        //Use original procedure only if device has some transmit ability
        if (BleWrapper.isTransmitSupported(resultReceiver.getContext())){
            PMTLog.d(TAG, "Starting QTC process");

            //Increase the number of times TTC was ordered from device
            DataStorage.getInstance().increaseAndGetTTCCounter();

            new QTCHandler(resultReceiver).start();
        } else {
            PMTLog.d(TAG, "Stating TTC-with-server process");
            new TTCWithCloudHandler(resultReceiver).start();
        }
    }

    /**
     * Default no-op; subclasses that need scan results override it.
     */
    @Override
    public void onPMTDevicesFound(ArrayList<IPMTBluetoothDevice> devices) { }

    protected abstract void onCharging();

    @Override
    public void onScanFailed() { }

    @Override
    public void onTransmitSuccessfullyStarted() { }

    @Override
    public void onTransmitFailed() { }

    /**
     * The TTC goal, as opposed to the location goal used for quick location discovery.
     */
    @Override
    public int getScanGoal() {
        // The TTC goal, versus the location goal for quick location discovery.
        return SCAN_GOAL_TTC;
    }

    public abstract void start();
}
