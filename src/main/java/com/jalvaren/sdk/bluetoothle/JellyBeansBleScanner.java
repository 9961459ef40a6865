/*
 * Scans for BLE devices on API 18 through BluetoothAdapter.startLeScan and relays each result to
 * the scanner callback on the thread that started the scan. Context, adapter, tag and scanStarted
 * come from BaseBleScanner. startNewLeScan and stopCurrentLeScan share the leScanCallback field,
 * which stop clears so that the next start builds a fresh one.
 */
package com.jalvaren.sdk.bluetoothle;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import com.jalvaren.sdk.PMTLog;

@TargetApi(18)
final class JellyBeansBleScanner extends BaseBleScanner {

    private static final String TAG = JellyBeansBleScanner.class.getSimpleName();

    private BluetoothAdapter.LeScanCallback leScanCallback;
    private Handler callerThreadHandler;

    @Override
    void startNewLeScan(final BleScannerFactory.IBleScannerCallback callback) {
        if(getContext() == null) {

            callback.onScanError(tag);
            return;
        }

        if (getBluetoothAdapter() != null) {
            // new Handler() binds to the calling thread's Looper, so startNewLeScan must run on a
            // thread that has one. Results from the Bluetooth stack are reposted through it.
            callerThreadHandler = new Handler();

            // An existing callback is reused and keeps the IBleScannerCallback captured when it
            // was built, so results keep going there until stop clears it.
            if(leScanCallback == null) {
                leScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

                        callerThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                PMTLog.d(TAG, "Got scan result");
                                callback.onDevice(device, scanRecord, rssi, tag);
                            }
                        });
                    }
                };
            }

            try {
                // A refused scan answers false, which fails as a throw does
                if (!getBluetoothAdapter().startLeScan(leScanCallback))
                    throw new IllegalStateException("BLE scan refused");

            } catch (Exception e) {
                PMTLog.w(TAG, "Could not start BLE scan");

                scanStarted = false;
                callback.onScanError(tag);
            }

        } else {
            Log.e(TAG, "No adapter to work with");
            callback.onScanError(tag);
        }

    }

    @Override
    void stopCurrentLeScan(BleScannerFactory.IBleScannerCallback callback) {
        // With no callback stored, no scan is taken to be running and nothing happens.
        if(leScanCallback != null) {
            if (getBluetoothAdapter() != null) {

                getBluetoothAdapter().stopLeScan(leScanCallback);
                leScanCallback = null;
            } else {
                Log.e(TAG, "No adapter to work with");
                callback.onScanError(tag);
            }
        }
    }
}
