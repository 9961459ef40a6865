/*
 * Scans for BLE devices on API 21 and above with BluetoothLeScanner, reposting results and scan
 * failures to the thread that called startNewLeScan. The ScanCallback is kept in a field shared
 * with stopCurrentLeScan, which clears it so that the next start builds a new one. Context,
 * adapter, tag and power mode come from BaseBleScanner.
 */
package com.jalvaren.sdk.bluetoothle;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.util.Log;

import com.jalvaren.sdk.PMTLog;

import java.util.ArrayList;

@TargetApi(21)
final class LollipopBleScanner extends BaseBleScanner {

    private static final String TAG = LollipopBleScanner.class.getSimpleName();

    private ScanCallback scanCallback;
    private Handler callerThreadHandler;

    @Override
    void startNewLeScan(final BleScannerFactory.IBleScannerCallback callback) {
        if(getContext() == null) {

            callback.onScanError(tag);
            return;
        }

        if (getBluetoothAdapter() != null) {
            // The handler is created on the calling thread's Looper, so start must be called from
            // a thread that has one. The scan callbacks run elsewhere and are reposted through it.
            callerThreadHandler = new Handler();

            // An existing callback is reused and keeps reporting to the IBleScannerCallback
            // captured at its creation until stop clears it.
            if(scanCallback == null) {
                scanCallback = new ScanCallback() {

                    @TargetApi(21)
                    @Override
                    public void onScanResult(int callbackType, final ScanResult scanResult) {

                        callerThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                PMTLog.d(TAG, "Got scan result");
                                // A result may carry no scan record; onDevice then gets null bytes
                                // instead of the code throwing a NullPointerException.
                                callback.onDevice(scanResult.getDevice(), scanResult.getScanRecord() == null ? null : scanResult.getScanRecord().getBytes(), scanResult.getRssi(), tag);
                            }
                        });
                    }

                    @Override
                    public void onScanFailed(final int errorCode) {

                        callerThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                PMTLog.d(TAG, "Got scan error with code: " + errorCode);
                                callback.onScanError(tag);
                            }
                        });
                    }
                };
            }

            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            // Null filters mean no filtering, so every advertising device is reported.
            ArrayList<ScanFilter> scanFilters = null;

            if(isSavePowerMode()) {
                PMTLog.d(TAG, "Cahnging scan settings to reduce power use");
                scanSettings =  new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
                // getScanFilterForPMTDevices returns null, so power save mode only lowers the scan
                // mode and still scans without filters.
                scanFilters = getScanFilterForPMTDevices();
            }

            // Each failure to start is reported once through onScanError; failures that arrive
            // later come through onScanFailed instead. A null scanner, which getBluetoothLeScanner
            // can return when Bluetooth is off, surfaces as the NullPointerException caught below.
            try {
                getBluetoothAdapter().getBluetoothLeScanner().startScan(scanFilters,
                        scanSettings,
                        scanCallback);

            } catch (IllegalArgumentException e) {
                PMTLog.w(TAG, "Cannot start BLE scan,settings or callback is null");
                callback.onScanError(tag);

            } catch (IllegalStateException e) {
                PMTLog.w(TAG, "Cannot start BLE scan, Bluetooth in bad state");
                callback.onScanError(tag);

            } catch (NullPointerException e) {
                PMTLog.w(TAG, "Cannot start BLE scan, unexpected NPE: ", e);
                callback.onScanError(tag);

            } catch (SecurityException e) {
                PMTLog.w(TAG, "Cannot start BLE scan, security issue");
                callback.onScanError(tag);
            }

        } else {
            Log.e(TAG, "No adapter to work with");
            callback.onScanError(tag);
        }

    }

    @Override
    void stopCurrentLeScan(final BleScannerFactory.IBleScannerCallback callback) {
        // Without a stored callback no scan is running, so stop does nothing. With no adapter the
        // callback is kept and an error is reported.
        if(scanCallback != null) {
            if (getBluetoothAdapter() != null) {

                getBluetoothAdapter().getBluetoothLeScanner().stopScan(scanCallback);
                scanCallback = null;
            } else {
                Log.e(TAG, "No adapter to work with");
                callback.onScanError(tag);
            }
        }
    }

    private ArrayList<ScanFilter> getScanFilterForPMTDevices() {
        return null;
    }
}
