/*
 * Does nothing for every callback and reports no context and an unknown scan goal, for callers
 * that need a Consumer but don't react to scan or transmit results.
 */
package com.jalvaren.sdk.bluetoothle;

import android.content.Context;

import java.util.ArrayList;

/**
 * Empty implementation of the {@link Consumer} interface.
 */
public class StubBleConsumer implements Consumer {
    @Override
    public Context getContext() {
        return null;
    }

    @Override
    public int getScanGoal() {
        return SCAN_GOAL_UNKNOWN;
    }

    @Override
    public void onPMTDevicesFound(ArrayList<IPMTBluetoothDevice> devices) {}

    @Override
    public void onScanFailed() {}

    @Override
    public void onTransmitFailed() {}

    @Override
    public void onTransmitSuccessfullyStarted() {}

}
