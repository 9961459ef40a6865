package com.jalvaren.sdk.bluetoothle;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jalvaren.sdk.PMTLog;
import com.jalvaren.sdk.Utils.DataStorage;

import java.util.ArrayList;

/**
 * Started service that runs one BLE scan per intent and returns the PMT devices found through the
 * caller's ResultReceiver.
 */
public final class BleScanService extends Service implements BleScannerFactory.IBleScannerCallback {
    private static final String TAG = BleScanService.class.getSimpleName();

    private static final int BLE_PKT_ID_LSB_INDEX = 5;
    private static final int BLE_PKT_ID_MSB_INDEX = 6;
    private static final int BLE_PKT_MSG_TYPE_INDEX = 7;
    private static final int BLE_PKT_MSG_VER_INDEX = 14;

    private static final byte PMT_MANUFACTURE_ID_LSB = 0x7C;
    private static final byte PMT_MANUFACTURE_ID_MSB = 0x04;
    private static final byte MSG_TYPE_MONITORING_PKT = 0x03;
    private static final int PMT_AD_DATA_BYTES_SIZE = 62;

    /**
     * The only action handled. Any other action is logged and ignored.
     */
    public static final String ACTION_START_ONE_TIME_SCAN = "action_start_one_time_scan";

    // Extras
    public static final String EXTRA_CALLBACK_RECEIVER = "extra_callback_receiver";
    public static final String EXTRA_SCAN_INTERVAL_MS = "extra_scan_interval_ms";
    public static final String EXTRA_SCAN_ID = "extra_scan_id";

    private BleScannerFactory bleScannerFactory;
    private ArrayList<PMTBluetoothDevice> allDevices;
    private int currentScanId;
    private ResultReceiver bleScanResultReceiver;
    /**
     * The start id of the intent whose scan is running, and the scan intents that came while it
     * ran. Each waiting one starts when the scan before it ends.
     */
    private int currentStartId;
    private ArrayList<Message> pendingScans;

    private volatile Looper serviceLooper;
    private volatile ServiceHandler serviceHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        PMTLog.d(TAG, "Service created");

        // Service is being created 1st time. This is the time to init ble structures
        bleScannerFactory = new BleScannerFactory();
        allDevices = new ArrayList<>();
        pendingScans = new ArrayList<>();
        currentScanId = BleScannerFactory.IBleScanner.INVALID_TAG;

        // Create and start service handler on another worker thread
        HandlerThread thread = new HandlerThread("ble-scan-thread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PMTLog.d(TAG, "BLE service is starting with intent: " + intent.toString());
        Message msg = serviceHandler.obtainMessage();
        msg.obj = intent;
        msg.arg1 = startId;
        serviceHandler.sendMessage(msg);
        // If the process is killed, the last intent is delivered again and the scan restarts.
        return START_REDELIVER_INTENT;
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            final Intent intent = (Intent) msg.obj;
            final String action = intent.getAction();
            PMTLog.d(TAG, "Service started for action: " + action);
            switch (action) {
                case ACTION_START_ONE_TIME_SCAN:
                    startBackgroundOneTimeScan(intent, msg.arg1);
                    break;

                default:
                    PMTLog.w(TAG, "Unsupported action: " + action);
            }
        }
    }

    private void startBackgroundOneTimeScan(@NonNull Intent intent, int startId) {
        // The new scan waits for the running one to end, so each scan reports its own devices to
        // its own receiver.
        if (currentScanId != BleScannerFactory.IBleScanner.INVALID_TAG) {
            PMTLog.e(TAG, "Going to start BLE scan while one is still running, so wait for it");
            pendingScans.add(serviceHandler.obtainMessage(0, startId, 0, intent));
            return;
        }
        currentStartId = startId;

        // A missing interval defaults to 0 and is reported as a failure rather than scanned.
        final int scanIntervalMs = intent.getIntExtra(EXTRA_SCAN_INTERVAL_MS, 0);
        bleScanResultReceiver = intent.getParcelableExtra(EXTRA_CALLBACK_RECEIVER);

        if (scanIntervalMs > 0) {
            final BleScannerParams scannerParams = new BleScannerParams();
            scannerParams.context = this;
            scannerParams.powerSaveMode = false;
            scannerParams.scanDurationMs = scanIntervalMs;
            currentScanId = intent.getIntExtra(EXTRA_SCAN_ID, BleScannerFactory.IBleScanner.INVALID_TAG);
            // Now scan
            BleScannerFactory.IBleScanner scanner = bleScannerFactory.getBleScanner(currentScanId);
            if (scanner != null) {
                scanner.setScanParameters(scannerParams);
                scanner.startScan(this);
            } else {
                PMTLog.e(TAG, "No valid scanner to use");
                if (bleScanResultReceiver != null) {
                    // Result code -1 means failure. Here the bundle is null, but onScanError sends
                    // Bundle.EMPTY, so receivers must handle both.
                    bleScanResultReceiver.send(PMTBleScanResultReceiver.SCAN_RESULT_FAILURE, null);
                }
            }
        } else {
            // Extra not defined correctly
            PMTLog.w(TAG, "No point scanning with interval of 0 ms");
            if (bleScanResultReceiver != null) {
                bleScanResultReceiver.send(PMTBleScanResultReceiver.SCAN_RESULT_FAILURE, null);
            }
        }
    }

    @Override
    public void onDestroy() {
        PMTLog.d(TAG, "Shouting down");
        bleScannerFactory.stopBleScanner(currentScanId, true, this);
        serviceLooper.quit();
        serviceLooper = null;
        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////////
    /// Implementation of IBleScannerCallback for getting scan results and status
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onDevice(BluetoothDevice device, byte[] scanRecord, int rssi, int scanId) {
        PMTLog.d(TAG, "Got a new BLE device for scan id: " + scanId);

        if (scanId != currentScanId) {
            PMTLog.e(TAG, "This is not our scan id, we should not be here!");
        }

        if (isValidPMTDevice(scanRecord)) {
            // Wrap pure data API object and add to results
            PMTLog.d(TAG, "This is a valid PMT device so add");
            PMTBluetoothDevice pmtBluetoothDevice = new PMTBluetoothDevice(device, rssi, scanRecord);
            // Keeps one entry per equal device, holding the newest record.
            if (allDevices.contains(pmtBluetoothDevice)) {
                PMTLog.d(TAG, "Already got PMT device of: " + device.getAddress() + " so remove old");
                allDevices.remove(pmtBluetoothDevice);
            } else {
                PMTLog.d(TAG, "This is a fresh new device of: " + device.getAddress());
            }

            allDevices.add(pmtBluetoothDevice);
        }
    }

    /**
     * Check that BLE packet found is from our device and is for WPT positive ID scheme.
     *
     * @param scanRecord Data packet to decode
     * @return true if target packet, otherwise false
     */
    private boolean isValidPMTDevice(byte[] scanRecord) {
        // The length check guards every index read below, up to byte 27.
        boolean isValid = (scanRecord.length == PMT_AD_DATA_BYTES_SIZE);
        isValid = isValid && scanRecord[BLE_PKT_ID_LSB_INDEX] == PMT_MANUFACTURE_ID_LSB;
        isValid = isValid && scanRecord[BLE_PKT_ID_MSB_INDEX] == PMT_MANUFACTURE_ID_MSB;
        isValid = isValid && scanRecord[BLE_PKT_MSG_TYPE_INDEX] == MSG_TYPE_MONITORING_PKT;
        isValid = isValid && scanRecord[BLE_PKT_MSG_VER_INDEX] == 0x0;
        // Now check that we got right host id based on monitoring packet scheme
        isValid = isValid && isHostIdMatch(scanRecord);

        return (isValid);
    }

    /**
     * The extended API checks the top bit of byte 27. Otherwise byte 15 is compared with the
     * stored host id.
     */
    private boolean isHostIdMatch(byte[] scanRecord) {
        boolean isMatchHost = false;

        DataStorage dataStorage = DataStorage.getInstance();
        if (dataStorage.isExtendedApi()) {
            // Check if the host indication in the scan record is turned on
            isMatchHost = ((scanRecord[IPMTBluetoothDevice.MICRO_LOCATION_DATA_INDEX] & IPMTBluetoothDevice.PMT_STATE_BIT_MASK) != 0);
        } else {
            // Just compare host ids
            int hostId = dataStorage.getHostId();
            isMatchHost = (hostId == (scanRecord[IPMTBluetoothDevice.HOST_ID_INDEX] & 0xFF));
        }

        return isMatchHost;
    }

    @Override
    public void onScanCycleEnd(int scanId) {
        // We're done with the async scan. Grab the results and indicate we're done
        PMTLog.d(TAG, "Got result for scan id: " + scanId);
        if (scanId != currentScanId) {
            PMTLog.e(TAG, "This is not our scan id, we should not be here!");
        }

        if (bleScanResultReceiver != null) {
            // Add data packet and indicate
            PMTLog.d(TAG, "Notifying result");
            Bundle devicesBundle = new Bundle();
            // The list is copied because allDevices is cleared right after sending. Results go
            // under SCAN_RESULT_DEVICES with result code SCAN_RESULT_SUCCESS.
            devicesBundle.putParcelableArrayList(PMTBleScanResultReceiver.SCAN_RESULT_DEVICES, new ArrayList<>(allDevices));
            bleScanResultReceiver.send(PMTBleScanResultReceiver.SCAN_RESULT_SUCCESS, devicesBundle);
        } else {
            PMTLog.d(TAG, "No callback object to notify result");
        }

        // Cleanup and stop service
        allDevices.clear();
        currentScanId = BleScannerFactory.IBleScanner.INVALID_TAG;
        // Each intent gets one scan. The service stops itself after reporting, unless an intent
        // came after this scan's; a scan that waited starts now.
        stopSelf(currentStartId);
        if (!pendingScans.isEmpty()) {
            serviceHandler.sendMessage(pendingScans.remove(0));
        }
    }

    @Override
    public void onScanError(int scanId) {
        PMTLog.e(TAG, "Cannot scan for BLE for scan id : " + scanId);
        if (scanId != currentScanId) {
            PMTLog.e(TAG, "But the error is not for our scan id!");
        }

        if (bleScanResultReceiver != null) {
            // Reports failure without stopping the service.
            bleScanResultReceiver.send(PMTBleScanResultReceiver.SCAN_RESULT_FAILURE, Bundle.EMPTY);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null; // No binding
    }
}
