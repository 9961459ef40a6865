package com.jalvaren.sdk.bluetoothle;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import com.jalvaren.sdk.PMTLog;

/**
 * A base class for the BLE scanner
 */
abstract class BaseBleScanner implements BleScannerFactory.IBleScanner {
    /**
     * The TAG for logs
     */
    private static final String TAG = "BaseBleScanner";


    /**
     * Extra delay added to the scan duration before the scan is stopped
     */
    private static int SYNC_DELAY_MS = 300; // ms


    /**
     * Keep context here
     */
    private Context context = null;

    /**
     * Keep scan duration here
     */
    private int scanDurationMs = 0;

    /**
     * A flag that indicates if we need to use save power mode to do scan and reduce dev impact
     * on user device
     */
    private boolean savePowerMode = false;


    /**
     * The BLE adapter used to scan
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Indicates if a scan cycle started. This flag is used as a lock against starting
     * a second scan while one is running
     */
    protected volatile boolean scanStarted = false;

    /**
     * A tag to be used and added to scan results to understand who launched the scan
     * this will be used as scan id
     */
    protected volatile int tag = INVALID_TAG;

    @Override
    public void setScanParameters(BleScannerParams params) {
        // Save the parameters
        this.context = params.context;
        // No checks here; startScan is the one that rejects a duration that is not above 0.
        this.scanDurationMs = params.scanDurationMs;
        this.savePowerMode = params.powerSaveMode;
    }

    /**
     * @return Context to be used on overriding classed
     */
    Context getContext() {
        return context;
    }

    /**
     * @return true if save power mode is enabled or false otherwise
     */
    boolean isSavePowerMode() {
        return savePowerMode;
    }


    @Override
    public void startScan(final BleScannerFactory.IBleScannerCallback bleScannerCallback) {
        // A running scan keeps its own callback and stop timer; the new request is dropped with
        // only a warning.
        if (scanStarted) {
            PMTLog.w(TAG, "We already have a scan going on");
            return;
        }

        // With a zero or negative duration nothing starts, the flag stays false and the callback
        // is never called.
        if (scanDurationMs > 0) {
            // The flag is set before the stop event is posted and the scan started, so a second
            // startScan is already refused, and the scheduled stop clears the flag even if
            // startNewLeScan throws.
            scanStarted = true;
            PMTLog.d(TAG, "Starting scan with interval of :" + scanDurationMs + "(ms) for scan id: " + tag);
            // Set the stop event
            setupStopEvent(bleScannerCallback);
            // Start off scanning
            startNewLeScan(bleScannerCallback);
        } else {
            PMTLog.e(TAG, "No scan duration set");
        }
    }


    /**
     * Setup a event for scan stop
     *
     * @param bleScannerCallback The callback for scan
     */
    private void setupStopEvent(final BleScannerFactory.IBleScannerCallback bleScannerCallback) {
        // Log a debug message for stopping the scan
        float scanEndDebug = (scanDurationMs + SYNC_DELAY_MS) / 1000.0F;
        // The stop fires after the scan duration plus SYNC_DELAY_MS, e.g. 5000 + 300 = 5300 ms,
        // logged as 5.3 seconds. The Handler binds to the calling thread's Looper, so startScan
        // must run on a thread that has one, and the stop runs on that same thread.
        PMTLog.d(TAG, "Scheduling scan stop in " + scanEndDebug + " seconds from now");
        // Make sure we stop scan after required period
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stop the current scan period
                stopScanPeriod(bleScannerCallback);
            }
        }, (scanDurationMs + SYNC_DELAY_MS));
    }


    /**
     * Stops current scan period and notifies the callback of the cycle end
     *
     * @param bleScannerCallback The callback on which scan request was made
     */
    void stopScanPeriod(BleScannerFactory.IBleScannerCallback bleScannerCallback) {
        PMTLog.d(TAG, "Time to stop current on-going scan");
        // The callback hears onScanCycleEnd each time the timer fires, even when finishScan has
        // already run. It reports the tag current at stop time, not the one at start.
        if (bleScannerCallback != null) {
            bleScannerCallback.onScanCycleEnd(tag);
        }
        finishScan(bleScannerCallback);
    }

    /**
     * Does all the needed steps to finish the current scan
     *
     * @param bleScannerCallback The callback to which scan was made
     */
    void finishScan(BleScannerFactory.IBleScannerCallback bleScannerCallback) {
        // Repeated calls are harmless: once the flag is clear, only a warning is logged.
        if (!scanStarted) {
            PMTLog.w(TAG, "No on going scan to stop");
            return;
        }

        PMTLog.d(TAG, "Stopping the BLE scan with scan id: " + tag);
        // The flag is cleared before the subclass stop runs, so isOccupied turns false even when
        // stopCurrentLeScan throws.
        scanStarted = false;

        try {
            stopCurrentLeScan(bleScannerCallback);
        } catch (Exception e) {
            PMTLog.e(TAG, "Got internal error while trying to stop BLE scan");
        }
    }

    @Override
    public boolean isOccupied() {
        return this.scanStarted;
    }

    @Override
    public void setTag(int tagVal) {
        this.tag = tagVal;
    }

    @Override
    public int getTag() {
        return this.tag;
    }


    /**
     * @return Bluetooth on enable or null otherwise
     */
    @TargetApi(18)
    BluetoothAdapter getBluetoothAdapter() {
        // The adapter is looked up once and cached. A missing context or service throws inside the
        // try and yields null.
        if (bluetoothAdapter == null) {
            // For API level 18 and above, get a reference to BluetoothAdapter through BluetoothManager
            try {
                BluetoothManager bluetoothManager = (BluetoothManager) getContext().getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter == null) {
                    PMTLog.e(TAG, " Failed to construct a BluetoothAdapter");
                    return null;
                }
            } catch (Exception e) {
                PMTLog.e(TAG, "Cannot construct bluetooth adapter - probably security exception");
                return null;
            }
        }

        // The cached adapter is checked again on every call, so turning Bluetooth off makes this
        // return null.
        if (!bluetoothAdapter.isEnabled()) {
            return null;
        }

        return bluetoothAdapter;
    }

    /**
     * Start the actual BLE scan
     *
     * @param bleScannerCallback The callback for scan
     */
    abstract void startNewLeScan(BleScannerFactory.IBleScannerCallback bleScannerCallback);

    /**
     * Stop the actual BLE scan
     *
     * @param bleScannerCallback The callback for scan
     */
    abstract void stopCurrentLeScan(BleScannerFactory.IBleScannerCallback bleScannerCallback);
}
