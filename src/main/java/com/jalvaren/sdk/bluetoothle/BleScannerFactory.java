package com.jalvaren.sdk.bluetoothle;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.support.annotation.NonNull;

import com.jalvaren.sdk.PMTLog;

import java.util.ArrayList;

/**
 * Keeps a pool of scanners, reusing free ones and choosing the scanner type by platform level.
 */
final class BleScannerFactory {
    private static final String TAG = BleScannerFactory.class.getSimpleName();

    /**
     * Scanners are only ever added, so the pool grows to the largest number busy at once.
     */
    private ArrayList<IBleScanner> scannersPool = new ArrayList<>();

    /**
     * A scanner carries a caller tag so results and stop requests can be matched to it.
     */
    interface IBleScanner {
        public static final int INVALID_TAG = -1;

        /**
         * Helper function to provide a custom scan identifier.
         *
         * @param scanTag Arbitrary tag, provided by caller.
         */
        void setTag(int scanTag);

        /**
         * Get current scan tag, if available
         *
         * @return Current tag or <code>BleScannerFactory.IBleScanner.INVALID_TAG</code> error if no tag
         */
        int getTag();

        /**
         * Check if the scanner is already busy.
         */
        boolean isOccupied();

        /**
         * Setup desired scan parameters and validate that the scanner can indeed handle it
         *
         * @param bleScannerParams Data set with scan parameters
         */
        void setScanParameters(BleScannerParams bleScannerParams);

        /**
         * Start asynchronous BLE scan attempt based on configuration set using <code>setScanParameters</code>
         *
         * @param scannerCallback Callback object to deliver current scan results to.
         */
        void startScan(IBleScannerCallback scannerCallback);
    }

    /**
     * Every callback passes back the tag the scanner held when it started.
     */
    interface IBleScannerCallback {
        /**
         * Called when a BLE device was scanned.
         *
         * @param device     Remote target BLE device.
         * @param scanRecord Payload received by remote device.
         * @param rssi       Received signal strength
         * @param scanTag    Custom scan identifier, if provided at <code>startScan</code>.
         */
        void onDevice(BluetoothDevice device, byte[] scanRecord, int rssi, int scanTag);

        /**
         * Called upon completing single scan attempt.
         *
         * @param scanTag Custom scan identifier, if provided at <code>startScan</code>.
         */
        void onScanCycleEnd(int scanTag);

        /**
         * Called when scan failed for some reason.
         *
         * @param scanTag Custom scan identifier, if provided at <code>startScan</code>.
         */
        void onScanError(int scanTag);
    }

    /**
     * Returns null below API 18, so callers must check before use.
     */
    IBleScanner getBleScanner(int scanTag) {
        PMTLog.d(TAG, "Asked for scanner with tag: " + scanTag);

        IBleScanner scanner = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Got API version compatible with BLE support
            scanner = getScannerByPlatform(scanTag);
        } else {
            PMTLog.e(TAG, "No BLE support for Android SDK lower than 18");
        }

        return scanner;
    }

    private IBleScanner getScannerByPlatform(int scanTag) {
        IBleScanner target = null;
        boolean isSearch = true;

        // First search pool for any not in use scanner
        for (int i = 0; (i < scannersPool.size() && isSearch); ++i) {
            PMTLog.d(TAG, "Check scanner in place#" + i);
            IBleScanner currentScanner = scannersPool.get(i);
            if (!currentScanner.isOccupied()) {
                PMTLog.d(TAG, "Scanner found for reuse");
                target = currentScanner;
                isSearch = false;
            }
        }

        if (target == null) {
            // Could not find free scanner, so create one
            PMTLog.d(TAG, "Need to create a new scanner");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // We're on Android 5.0, Lollipop
                PMTLog.d(TAG, "Using LollipopBleScanner");
                // Scanners made for API 21 and above.
                target = new LollipopBleScanner();
            } else {
                // We're on Android 4.3, Jelly bean and above
                PMTLog.d(TAG, "Using JellyBeansBleScanner");
                target = new JellyBeansBleScanner();
            }

            // New scanners join the pool so later requests can reuse them once they are free.
            scannersPool.add(target);
        }

        // Reuse replaces the old tag, so a stop request with the old tag will no longer find this
        // scanner.
        target.setTag(scanTag);
        return target;
    }

    /**
     * Acts on every pooled scanner with the tag. Complete finish ends the scan, otherwise only the
     * current period stops.
     */
    void stopBleScanner(int scanTag, boolean isCompleteFinish, @NonNull IBleScannerCallback callback) {
        // A BLE scan was requested to stop by tag
        PMTLog.d(TAG, "Asked to stop scanner with tag: " + scanTag);
        if (scannersPool != null) {
            boolean isFound = false;
            for (IBleScanner currentScanner : scannersPool) {
                // Scanners that are not BaseBleScanner are skipped and count as not found.
                if (currentScanner.getTag() == scanTag &&
                        currentScanner instanceof BaseBleScanner) {
                    // Found needed scanner to stop
                    isFound = true;
                    if (isCompleteFinish) {
                        ((BaseBleScanner) currentScanner).finishScan(callback);
                    } else {
                        ((BaseBleScanner) currentScanner).stopScanPeriod(callback);
                    }
                }
            }

            if (!isFound) {
                PMTLog.e(TAG, "The requested scanner to stop was not found");
            }
        } else {
            PMTLog.w(TAG, "Got request to stop scan id " + scanTag + " BUT have no scanner");
        }
    }
}
