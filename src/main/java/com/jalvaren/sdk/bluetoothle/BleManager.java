package com.jalvaren.sdk.bluetoothle;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import com.jalvaren.sdk.PMTLog;
import com.jalvaren.sdk.Utils.BytesUtil;
import com.jalvaren.sdk.Utils.DataStorage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A singleton class that provides the needed APIs and supports the Bluetooth Low Energy module
 * operations. The class handles the scan for JALVAREN devices as well as starting a background
 * job that rescans for devices in order to charge them wherever the user device
 * will be nearby.
 */
final class BleManager implements PMTBleScanResultReceiver.PMTBleScanCallbackReceiver
        , BleTransmitResultReceiver.BleTransmitCallbackReceiver {

    /**
     * Holds the 12-byte uuid, two xored bytes and the counter bytes that make up one 16-byte block
     * for encryption.
     */
    private static class DataHolder {
        private final byte[] uuid;
        private final byte firstXoredByte, secondXoredByte;
        private final byte counterMSB, counterLSB;

        DataHolder(byte[] uuid, byte firstXoredByte, byte secondXoredByte, byte counterMSB, byte counterLSB) {
            this.uuid = uuid;
            this.firstXoredByte = firstXoredByte;
            this.secondXoredByte = secondXoredByte;
            this.counterMSB = counterMSB;
            this.counterLSB = counterLSB;
        }

        /**
         * Layout: [0] and [1] the xored bytes, [2..13] uuid[0..11], [14] counter MSB, [15] counter
         * LSB. A uuid shorter than 12 bytes throws.
         */
        byte[] encrypt() throws Exception {
            byte[] dataToEncrypt = new byte[16];
            dataToEncrypt[0] = firstXoredByte;
            dataToEncrypt[1] = secondXoredByte;

            for (int i = 2; i < 14; i++)
                dataToEncrypt[i] = uuid[i - 2];

            dataToEncrypt[14] = counterMSB;
            dataToEncrypt[15] = counterLSB;

            return new BytesUtil.AESEncrypter().encrypt(dataToEncrypt);
        }

    }

    /**
     * The TAG value to be used on logs and messages
     */
    private static final String TAG = "BleManager";

    /**
     * The default Id to be used when a one time scan requested
     */
    private static final int ONE_TIME_SCAN_ID = 111;

    /**
     * The RSSI factor value to use on negative RSSI normalization
     */
    private static final int RSSI_THRESHOLD_FACTOR_NEGATIVE = -72;

    /**
     * Keep references for scan results here
     */
    private PMTBleScanResultReceiver bleScanResultReceiver;
    /**
     * Keep references for transmit results here
     */
    private BleTransmitResultReceiver bleTransmitResultReceiver;

    // Keep a reference for the caller here and once null operations will not be performed
    private Consumer consumer;

    /**
     * A locking mechanism to avoid multi requests for transmit over BLE
     */
    private AtomicBoolean isLocked = new AtomicBoolean(false);

    /**
     * Holds retry count for location discovery logic
     */
    private int scanForLocationRetryCounter;

    /**
     * A counter that count how many times we scanned for TTC during one iteration
     */
    private int scanForTTCCounter;

    /**
     * Private instance used to maintain one instance of the BleManger
     */
    private static final BleManager BLE_MANAGER_INST = new BleManager();


    /**
     * keep a history of previously discovered BLE devices in order to compare to results of
     * current scan. This list will hold the results of the latest iteration
     * the list will be reset at the time a scan session will be requested
     */
    private ArrayList<PMTBluetoothDevice> previousTTCDevices;

    /**
     * An array to keep previously discovered, filtered and ready to use device for TTC.
     * This will be used to compare with newly calculated filtered devices for TTC and decide
     * if we should use them or not
     */
    private ArrayList<PMTBluetoothDevice> previousFilteredTTCDevices;

    /**
     * Required private constructor
     */
    private BleManager() {
    }

    /**
     * Public access to get the private instance of the Jalvaren BLE manager
     *
     * @return Singleton globally unique instance of the Jalvaren BLE manager
     */
    static BleManager getInstance() {
        return BLE_MANAGER_INST;
    }

    /**
     * Use this method to check if BT is enabled or not. This should be done before we attempt to scan for
     * BLE devices
     *
     * @param context the current Context
     * @return true if BT is available and on or false otherwise
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean isBTEnabled(final Context context) {
        // Check if this is marshmallow and about future versions so that we would get the needed permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Android 6.0 requires location permission to use BLE classes so let's check if got these
            PMTLog.d(TAG, "We are on Marshmallow or higher version so check for location permission");
            // Permission is refused only when both coarse and fine location are denied. With a
            // null context the permission check is skipped and only the adapter state decides.
            if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                PMTLog.d(TAG, "We have no location permission - cannot work with BLE");
                return false;
            }
        }

        // A device without Bluetooth has no default adapter, which counts as disabled.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        return btAdapter != null && btAdapter.isEnabled();
    }


    /**
     * Use this API to check if transmit over BLE is supported by the current device
     *
     * @param context The context to be used for the scan
     * @return true if the device supports transmitting over BLE or false otherwise
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean isTransmitSupported(Context context) {
        // Needs API 21 and a context. A missing manager or adapter throws inside the try and
        // yields false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && context != null) {
            // Indicate that BLE is supported only if the device has bluetooth mode available
            if (!context.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                return false;

            // Check if the device is capable of advertising over BLE
            try {
                BluetoothManager btManager = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE));
                BluetoothAdapter btAdapter = btManager.getAdapter();
                BluetoothLeAdvertiser bluetoothLeAdvertiser = btAdapter.getBluetoothLeAdvertiser();
                return bluetoothLeAdvertiser != null;
            } catch (Exception e) {
                return false;
            }
        }
        // API level 21 is required to support transmission over BLE
        return false;
    }

    /**
     * Save the calling object until we are done exchanging info. we also need this reference in order to notify
     * once scan results ready
     *
     * @param consumer The caller for scan
     */
    void setCallback(Consumer consumer) {
        PMTLog.d(TAG, "Attached to consumer: " + consumer);
        // Replaces any earlier consumer without detaching it and leaves the transmit lock as it
        // is.
        this.consumer = consumer;
    }

    /**
     * Use this method to remove pinned object used for keep handles to the calling object
     *
     * @param consumer The consumer on which scans
     */
    void removeCallback(Consumer consumer) {
        // Only the consumer that is attached can detach itself. Detaching also clears the transmit
        // lock so the next consumer can transmit.
        if (this.consumer != null && this.consumer.equals(consumer)) {
            PMTLog.d(TAG, "Detaching consumer:" + consumer);
            this.consumer = null;
            PMTLog.d(TAG, "Making sure transmit is not locked");
            isLocked.set(false);
        }
    }

    /**
     * Lock transmit mechanism - avoid multiple requests for appropriate charge
     */
    void lockTransmit() {
        PMTLog.d(TAG, "Locking transmit");
        // While set, broadcastQTC and broadcastData return without transmitting.
        isLocked.set(true);
    }

    /**
     * Un-lock transmit mechanism - avoid multiple requests for appropriate charge
     */
    void unLockTransmit() {
        PMTLog.d(TAG, "Unlocking transmit");
        isLocked.set(false);
    }


    /**
     * Use this method to check if transmit over BLE mechanism is locked.
     *
     * @return true if transmit is locked or false otherwise
     */
    boolean isTransmitLocked() {
        return isLocked.get();
    }


    /**
     * Start a scan for PMT devices based on the consumer's scan goal
     */
    void scanPMTDevices() {
        if (consumer != null) {
            // Query the scan goal here
            int scanGoal = consumer.getScanGoal();

            if (scanGoal == Consumer.SCAN_GOAL_LOCATION) { // location
                // A new location session gets the full number of retries.
                scanForLocationRetryCounter = 0;
                scanPMTDevicesForLocation();
            } else if (scanGoal == Consumer.SCAN_GOAL_TTC) { // TTC
                scanForTTCCounter = 0; //reset the scan for TTC counter
                //since we start a new scan session these arrays are reset
                previousTTCDevices = new ArrayList<>();
                // Both histories must be created before the first TTC result, since the filter
                // reads them. Fresh lists keep an earlier session from affecting this one.
                previousFilteredTTCDevices = new ArrayList<>();
                scanPMTDevicesForTTC();
            } else {
                PMTLog.w(TAG, "Got unsupported goal: " + scanGoal);
                // Goals other than 1 and 2 end the request through onScanFailed.
                consumer.onScanFailed();
            }
        } else {
            PMTLog.w(TAG, "No consumer to scan for");
        }
    }


    /**
     * Start a scan for location with the discovery iteration duration
     */
    private void scanPMTDevicesForLocation() {
        if (consumer != null) {
            PMTLog.d(TAG, "Starting scan BLE for location");
            scan(DataStorage.getInstance().getDiscoveryIterationDurationMs());
        } else
            PMTLog.w(TAG, "No consumer to scan for");
    }


    /**
     * Start a scan for TTC with the TTC iteration duration
     */
    private void scanPMTDevicesForTTC() {
        if (consumer != null) {
            PMTLog.d(TAG, "Starting scan BLE for TTC");
            scan(DataStorage.getInstance().getTTCIterationDurationMs());
        } else
            PMTLog.w(TAG, "No consumer to scan for");
    }


    /**
     * Start a scan for PMT devices. The scan will run for the amount of time that given as parameter
     * and any devices discovered will be returned via the callback
     */
    private void scan(String scanDurationVal) {
        try {
            // The duration is stored as a string; a bad value lands in the catch and reports
            // onScanFailed.
            int scanDuration = Integer.parseInt(scanDurationVal);
            // A scan still running for an earlier request no longer reports here
            if (bleScanResultReceiver != null)
                bleScanResultReceiver.setCallbackReceiver(null);
            // Create the scan result receiver here
            bleScanResultReceiver = new PMTBleScanResultReceiver(new Handler());
            bleScanResultReceiver.setCallbackReceiver(this);
            // Create an intent for the service - start a BLE scan service
            Intent intent = new Intent(BleScanService.ACTION_START_ONE_TIME_SCAN, null, consumer.getContext(), BleScanService.class);
            intent.putExtra(BleScanService.EXTRA_CALLBACK_RECEIVER, bleScanResultReceiver);
            intent.putExtra(BleScanService.EXTRA_SCAN_INTERVAL_MS, scanDuration);
            intent.putExtra(BleScanService.EXTRA_SCAN_ID, ONE_TIME_SCAN_ID);
            PMTLog.d(TAG, "Starting the ble service...");
            consumer.getContext().startService(intent);

        } catch (Exception e) {
            PMTLog.e(TAG, "Cannot init scan");
            consumer.onScanFailed();
        }
    }


    /**
     * Start a on going scan for charging by scheduling the rescan job
     *
     * @param context The application context
     */
    @TargetApi(21)
    void startMonitoringPMT(final Context context) {
        if (context != null) {
            // The host package is saved before the job is scheduled.
            DataStorage.getInstance().setHostPackage(context.getPackageName());
            // Start the job scheduler for that
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Create component info here
            ComponentName taskService = new ComponentName(context, BleMonitoringRescanJobService.class);
            // Schedule a job work here
            JobInfo.Builder taskBuilder = new JobInfo.Builder(BleMonitoringRescanJobService.JOB_ID, taskService);
            // The job runs 100 ms to 1000 ms after scheduling and survives a reboot; setPersisted
            // needs the RECEIVE_BOOT_COMPLETED permission. Scheduling again with JOB_ID replaces
            // the pending job.
            taskBuilder.setMinimumLatency(100).setOverrideDeadline(1000).setPersisted(true);

            jobScheduler.schedule(taskBuilder.build());
        } else
            PMTLog.w(TAG, "No context for starting monitor");
    }

    /**
     * Stop the current on going BLE scan. This should be done also when jalvaren charging is
     * no longer needed
     *
     * @param context the context to be used while stopping the BLE service
     */
    void stopMonitoringPMT(final Context context) {

        if (context != null) {
            PMTLog.d(TAG, "Going to stop current scan service to stop monitoring");
            // Create an intent for the service - stop the BLE scan service
            Intent intent = new Intent(context, BleScanService.class);
            context.stopService(intent);
            // Scheduled jobs exist only on API 21+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Cancel a job work here
                JobScheduler jobScheduler =
                        (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // Only the rescan job is cancelled; the host app's own jobs stay.
                jobScheduler.cancel(BleMonitoringRescanJobService.JOB_ID);
            }
        } else {
            PMTLog.w(TAG, "No context data for stop monitoring");
        }
    }

    /**
     * transmit over BLE to start charge for location based goal
     */
    void broadcastQTC() {
        if (consumer == null || isLocked.get()) {
            PMTLog.w(TAG, "Either no consumer to transmit with or we are locked");
            return;
        }

        Context context = consumer.getContext();
        // Only absolute puts are used, so the buffer position stays 0 and array() returns all 23
        // bytes. Layout: 0-3 fixed header, 4-19 encrypted block, 20 optional flag, 21-22 fixed
        // trailer.
        ByteBuffer manufactureData = ByteBuffer.allocate(23);
        byte[] uuid = BytesUtil.hexStringToByteArray(DataStorage.getInstance().getAccountId(context));
        // Any account id that does not decode to exactly 12 bytes sends nothing and tells the
        // consumer nothing.
        if (uuid.length == 12) { // valid account ID
            try {
                manufactureData.put(0, (byte) 0x02);
                manufactureData.put(1, (byte) 0x15);
                manufactureData.put(2, (byte) 0x15);
                manufactureData.put(3, (byte) 0x70);

                // The short is split big-endian, e.g. 0x1234 gives MSB 0x12 and LSB 0x34. The mask
                // keeps the low byte after the sign-extending shift, so -1 gives 0xFF, 0xFF. The
                // counter is only read here.
                short ttCCounter = DataStorage.getInstance().getTTCCounter();

                DataHolder dataHolder2Encrypt = new DataHolder(uuid, BytesUtil.xor((byte) 0xD3, uuid[10]),
                        BytesUtil.xor((byte) 0x70, uuid[11]), (byte) ((ttCCounter >> 8) & 0xFF),
                        (byte) (ttCCounter & 0xFF));
                byte[] encryptedFull = dataHolder2Encrypt.encrypt();

                // Copies encrypted bytes 0-15 into positions 4-19. A shorter result throws and is
                // caught below.
                for (int i = 4; i < 20; i++)
                    manufactureData.put(i, encryptedFull[i - 4]);

                // Byte 20 stays 0 when fast charge is off, since allocate zero-fills the buffer.
                if (DataStorage.getInstance().isFastChargeEnabled()) // if fast charge instruction add it to broadcast
                    manufactureData.put(20, (byte) 0x42);

                manufactureData.put(21, (byte) 0x01);
                manufactureData.put(22, (byte) 0xC9);
                // 0x4C is positive as a signed byte, so broadcastData takes manufacture data mode.
                broadcastData(BleWrapper.APPLE_MANUFACTURE_ID, manufactureData.array());
            } catch (Exception e) {
                // A failure is only logged; the consumer gets no transmit callback.
                PMTLog.e(TAG, "Error while trying to transmit data over BLE");
            }
        }
    }

    /**
     * Transmit data over BLE to start charge . The transmit server will broadcast the data in order
     * the receivers will operate accordingly.
     *
     * @param manufactureId The manufacture Id to be used. A value above 0 selects manufacture data mode,
     *                      otherwise UUIDs mode is used
     * @param data          The data to broadcast
     */
    void broadcastData(byte manufactureId, byte[] data) {

        // Checked here again since this method can be called directly as well as from
        // broadcastQTC.
        if (consumer == null || isLocked.get()) {
            PMTLog.w(TAG, "Either no consumer to transmit with or we are locked");
            return;
        }

        // Get the context
        Context context = consumer.getContext();

        // Create the transmit result receiver here
        bleTransmitResultReceiver = new BleTransmitResultReceiver(new Handler());
        bleTransmitResultReceiver.setCallbackReceiver(this);
        // Create an intent for the service - start a BLE transmit service
        Intent intent = new Intent(context, BleTransmitService.class);
        intent.putExtra(BleTransmitService.CALLBACK_RECEIVER, bleTransmitResultReceiver);

        // The byte is signed, so 0 and any id from 0x80 to 0xFF (negative) fall into UUIDs mode.
        if (manufactureId > 0) { // use manufacture data mode
            PMTLog.d(TAG, "Working on manufacture data mode for default duration");
            intent.putExtra(BleTransmitService.MANUFACTURE_ID, manufactureId);
            intent.putExtra(BleTransmitService.MANUFACTURE_DATA, data);

        } else {// use UUIDs mode
            PMTLog.d(TAG, "Working on UUIDs mode for 1 sec");
            // Transmit only for 1 sec
            intent.putExtra(BleTransmitService.TIMEOUT_NANOSEC_FOR_TRNSMIT, 1000000000L);
            intent.putExtra(BleTransmitService.UUIDS_DATA, data);

        }
        // Now just start
        PMTLog.d(TAG, "Starting transmit over ble service....");
        context.startService(intent);

    }


    /**
     * Called by the scan receiver once devices discovered and the scan has finished
     *
     * @param bluetoothDevices A list of devices that were discovered from last scan
     */
    @Override
    public void onScanSuccessResult(ArrayList<PMTBluetoothDevice> bluetoothDevices) {
        // The receiver is detached first so a later delivery from it is not forwarded. Goals other
        // than 1 and 2 are ignored here.
        PMTLog.d(TAG, "Scan has finished and " + bluetoothDevices.size() + " PMT devices were found");
        // Clear the callback references before sending the data
        bleScanResultReceiver.setCallbackReceiver(null);

        if (consumer != null) {
            // Query the scan goal here
            int scanGoal = consumer.getScanGoal();
            if (scanGoal == Consumer.SCAN_GOAL_LOCATION) { // location
                PMTLog.d(TAG, "Parsing devices for location");
                handlePMTDevicesResultForLocation(bluetoothDevices);
            } else if (scanGoal == Consumer.SCAN_GOAL_TTC) { // TTC
                PMTLog.d(TAG, "Parsing devices for TTC");
                handlePMTDevicesResultForTTC(bluetoothDevices);
            }
        }
    }


    /**
     * This method parse the scan devices and decide what to do accordingly
     *
     * @param filteredBluetoothDevices The devices we found and considered enough
     *                                 for charging. The array could include empty list as well
     */
    private void handlePMTDevicesResultForLocation(ArrayList<PMTBluetoothDevice> filteredBluetoothDevices) {
        // Check if we got empty device array or not
        if (filteredBluetoothDevices.isEmpty()) {// No devices found - check for retry configuration
            PMTLog.d(TAG, "Got no devices, check if should retry");
            // increase the retry counter
            scanForLocationRetryCounter++;
            // Get the retries value
            String retriesVal = DataStorage.getInstance().getDiscoveryMaxIterationTillFound();
            try {
                int numOfScanRetries = Integer.parseInt(retriesVal);
                // With a maximum of 3, empty results 1 and 2 rescan after 500 ms and result 3
                // reports. That makes three scans in all.
                if (scanForLocationRetryCounter < numOfScanRetries) {
                    PMTLog.d(TAG, "Still got retries");
                    PMTLog.d(TAG, "Wait about 500ms and relaunch scan");
                    // Start again only in 500 ms
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Start scanning again now
                            scanPMTDevicesForLocation();
                        }
                    }, 500);
                } else {
                    // No retries - here it means that no devices were found
                    PMTLog.d(TAG, "Has no retries anymore");
                    ArrayList<IPMTBluetoothDevice> devices = new ArrayList<>();
                    // Convert to IPMTBluetoothDevice - one that developers can play with
                    for (IPMTBluetoothDevice pmtBluetoothDevice : filteredBluetoothDevices) {
                        devices.add(pmtBluetoothDevice);
                    }
                    // No retry - just send back the status that we could not find PMT devices
                    consumer.onPMTDevicesFound(devices);
                }
            } catch (Exception e) {
                // A non-numeric retry setting ends the session with onScanFailed.
                PMTLog.e(TAG, "Cannot parse scan retries value");
                consumer.onScanFailed();
            }
        } else {
            // We got some devices - just send the result back to the calling objects
            ArrayList<IPMTBluetoothDevice> devices = new ArrayList<>();
            // Convert to IPMTBluetoothDevice - one that developers can play with
            for (IPMTBluetoothDevice pmtBluetoothDevice : filteredBluetoothDevices) {
                devices.add(pmtBluetoothDevice);
            }
            consumer.onPMTDevicesFound(devices);
        }
    }

    /**
     * This method parse the scan devices and decide what to do accordingly - for transmit over
     * BLE these devices should be sent to the charger
     *
     * @param bluetoothDevices The devices we found
     *                         for charging. The array could include empty list as well
     */
    private void handlePMTDevicesResultForTTC(ArrayList<PMTBluetoothDevice> bluetoothDevices) {

        PMTLog.d(TAG, "Inside handlePMTDevicesResultForTTC");

        // One cycle runs minCountsTillValid scans. With a value of 3, results 1 and 2 rescan after
        // 100 ms, and result 3 either reports or restarts the cycle. Below 1 the counter never
        // equals the minimum, so nothing is ever reported.
        try {
            // the min number of time the algorithm should run till valid TTC will be reported
            int minCountsTillValid = Integer.parseInt(DataStorage.getInstance().getTTCBeaconMinCountsTillValid());
            // Increase the counter on rescan
            scanForTTCCounter++;

            // Filtering runs on every scan of the cycle so the RSSI history builds up; only the
            // last scan's nominees are reported.
            ArrayList<PMTBluetoothDevice> filteredTTCDevices = getFilteredDevicesForTTC(bluetoothDevices);
            boolean isThereNewNominateTTCDevices = !filteredTTCDevices.isEmpty();

            if (isThereNewNominateTTCDevices) {
                PMTLog.d(TAG, "Got nominee devices for TTC");
            }


            // Start over the counter and do this only if we need to go through the filter again
            if (scanForTTCCounter < minCountsTillValid) {
                //if we have not reached the minimum iteration we need to run again
                PMTLog.d(TAG, "Need to scan again to filter, need to get it at least " + minCountsTillValid + " times");
                // Start again only in 100 ms
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PMTLog.d(TAG, "Now start scanning again");
                        // Start scanning again now
                        scanPMTDevicesForTTC();
                    }
                }, 100);

            } else if (scanForTTCCounter == minCountsTillValid && consumer != null && isThereNewNominateTTCDevices) {
                PMTLog.d(TAG, "Done - we now have devices to work with on TTC");
                // we have what to send, that means we made enough iteration and now it's time to report
                // the up-to-date status on PMT devices found
                ArrayList<IPMTBluetoothDevice> devicesToReport = new ArrayList<>();
                // Convert to devices to report
                for (IPMTBluetoothDevice pmtBluetoothDevice : filteredTTCDevices) {
                    devicesToReport.add(pmtBluetoothDevice);
                }
                // The reported nominees are what later filtering compares against, so the same
                // devices in the same states are not reported again.
                previousFilteredTTCDevices = new ArrayList<>(filteredTTCDevices);
                consumer.onPMTDevicesFound(devicesToReport);
                // At this point we will not stop the scanning (rescan) so we will be able to follow devices
                PMTLog.d(TAG, "Continue scanning till consumer detached");
                // Resetting the counter makes the next report again wait a full cycle. Rescanning
                // continues until the consumer is detached.
                scanForTTCCounter = 0;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PMTLog.d(TAG, "Now start scanning again");
                        // Start scanning again now
                        scanPMTDevicesForTTC();
                    }
                }, 100);
            } else if (consumer != null) {
                PMTLog.d(TAG, "We reached " + scanForTTCCounter + " but no devices to work with so retry");

                scanForTTCCounter = 0;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PMTLog.d(TAG, "Now start scanning again");
                        // Start scanning again now
                        scanPMTDevicesForTTC();
                    }
                }, 100);
            } else
                PMTLog.d(TAG, "We reached " + scanForTTCCounter + " but no consumer to work with so stop");

        } catch (Exception e) {
            PMTLog.e(TAG, "Cannot parse TTC scan values");
            consumer.onScanFailed();
        }
    }


    /**
     * Based on latest scan result and previous scans filter the result with majors and minors
     *
     * @param bluetoothDevices List of devices from latest scan
     * @return A list of devices that qualify for TTC (their rssi is greater than threshold)
     * and more devices can be added later on
     */
    private ArrayList<PMTBluetoothDevice> getFilteredDevicesForTTC(ArrayList<PMTBluetoothDevice> bluetoothDevices) {
        ArrayList<PMTBluetoothDevice> filteredDevices = new ArrayList<>();

        try {
            // a normalization factor for RSSI to avg out multiple RSSI values and get more reliable ones
            int rssiNormalizationFactor = Integer.parseInt(DataStorage.getInstance().getTTCAvgFactor());

            // Get minimum RSSI that the sdk considers valid
            int rssiThreshold = Integer.parseInt(DataStorage.getInstance().getTTCMinRssi());

            // Get the max number of beacons that can be sent to the pad
            int maxBeaconsTillSend = Integer.parseInt(DataStorage.getInstance().getTTCMaxBeacons());

            // this is only needed if there are more than one location device that should be
            // selected for TTC
            int TTCGroupingRssiDelta = Integer.parseInt(DataStorage.getInstance().getTTCGroupingRssiDelta());

            // Start loop over the incoming device and normalize at the same time
            boolean hasWeAlreadyFoundIt;
            // Devices are matched to the previous scan by major and minor. A repeat sighting is
            // normalized with the average factor, a first sighting with -1 in its place.
            for (PMTBluetoothDevice newFound : bluetoothDevices) {
                hasWeAlreadyFoundIt = false;
                // previousTTCDevices must already exist; scanPMTDevices creates it when a TTC
                // session starts.
                for (PMTBluetoothDevice oldFound : previousTTCDevices) {
                    // Need to check for the same major and minor
                    if (oldFound.getMajor() == newFound.getMajor() &&
                            oldFound.getMinor() == newFound.getMinor()) {
                        hasWeAlreadyFoundIt = true;
                        break;
                    }
                }

                if (hasWeAlreadyFoundIt) {
                    PMTLog.d(TAG, "Location device " + newFound.getPMTLocationIdHex() + " was found for 2nd time");
                    PMTLog.d(TAG, "so normalized and use avg factor of " + rssiNormalizationFactor);
                    newFound.setNormalizedRssi(RSSI_THRESHOLD_FACTOR_NEGATIVE, rssiNormalizationFactor);
                } else { // This is first time we find this device
                    PMTLog.d(TAG, "Location device " + newFound.getPMTLocationIdHex() + " found for the first time");
                    PMTLog.d(TAG, "so normalized with factor" + RSSI_THRESHOLD_FACTOR_NEGATIVE + " no avg");
                    // Normalize without averaging
                    newFound.setNormalizedRssi(RSSI_THRESHOLD_FACTOR_NEGATIVE, -1);
                }
            }// for

            // At this point we have objects with valid rssi, so sort the list from start to end
            Collections.sort(bluetoothDevices);

            // Now update the current object to be previous object for future iterations
            previousTTCDevices = new ArrayList<>(bluetoothDevices);

            // In the next block of code we go through the incoming device, prepare nominate for
            // sending them and later on filter duplications and decide if
            // we should report the result or just continue with scanning (rescan) mode.
            // Verify the rssi is within permit range and if rssiDelta is above 0 than
            // filter devices by their distance from the previous added rssi
            PMTLog.d(TAG, "Gathering nominate devices till size of " + maxBeaconsTillSend);
            float upperRssi = 0; // keep entering next device only if it has value within the delta from previous
            // Loop over the array and find devices that will be eligible for sending
            for (int i = 0; i < bluetoothDevices.size() && filteredDevices.size() < maxBeaconsTillSend; i++) {
                PMTBluetoothDevice device = bluetoothDevices.get(i);
                // First make sure that the rssi is above the permit range
                if (device.getNormalizedRssi() >= rssiThreshold) {
                    // Each added device becomes the new reference. With a delta of 5: first at -60
                    // is added; -63 differs by 3 and is added, becoming the reference; -69 differs
                    // by 6 and is skipped.
                    if (TTCGroupingRssiDelta > 0) { // more than one location device in group - make sure that grouping is OK
                        PMTLog.d(TAG, "Need to consider rssi delta of " + TTCGroupingRssiDelta);
                        if (i == 0) { // this is upper level so assign and do nothing
                            upperRssi = device.getNormalizedRssi();
                            PMTLog.d(TAG, device.getPMTLocationIdHex() + " is first so add");
                            filteredDevices.add(device);
                        } else {
                            // Now about to try to add this device in compare to top rssi
                            if ((upperRssi - device.getNormalizedRssi()) < TTCGroupingRssiDelta) { // Add the device if the difference is lower than allowed
                                // Update the upper rssi value
                                PMTLog.d(TAG, "The location device " + device.getPMTLocationIdHex() + " meat rssi criteria so add");
                                upperRssi = device.getNormalizedRssi();
                                filteredDevices.add(device);
                            } else {
                                PMTLog.d(TAG, "The location device " + device.getPMTLocationIdHex() + " DOES NOT meat rssi criteria");
                            }
                        }

                    } else { // No grouping delta - add the device
                        PMTLog.d(TAG, "No rssi delta factor so add location device " + device.getPMTLocationIdHex());
                        filteredDevices.add(device);
                    }
                } else {
                    PMTLog.d(TAG, "Current location device " + device.getPMTLocationIdHex() + " has rssi of " + device.getNormalizedRssi() + " which is lower than minimum of : " + rssiThreshold);
                }
            }

            // Compare with previously calculated filtered devices to avoid reporting again
            int nOldDevices = previousFilteredTTCDevices.size();
            PMTLog.d(TAG, "We have " + nOldDevices + " old devices, if any should compare to avoid resend");
            // Runs only when earlier nominees exist and the new set is no larger; a larger set is
            // always kept.
            if (nOldDevices > 0 && filteredDevices.size() <= nOldDevices) {
                boolean clearFilterArray = true;
                // Go over the previous devices and check for a difference between the two: a new
                // device that no previous device matches in major, minor and state
                for (int i = 0; i < filteredDevices.size() && clearFilterArray; i++) {
                    PMTBluetoothDevice oneNewDevice = filteredDevices.get(i);
                    boolean isKnownDevice = false;
                    for (int j = 0; j < nOldDevices && !isKnownDevice; j++) {
                        PMTBluetoothDevice oneOldDevice = previousFilteredTTCDevices.get(j);
                        isKnownDevice = oneOldDevice.getMajor() == oneNewDevice.getMajor() && oneOldDevice.getMinor() == oneNewDevice.getMinor() && oneNewDevice.getCSState() == oneOldDevice.getCSState();
                    }
                    if (!isKnownDevice) {
                        // Found new device or state different - make sure we will report this one
                        clearFilterArray = false;
                        PMTLog.d(TAG, "We have a new device to send!");
                    }


                }
                // nothing new to report
                if (clearFilterArray) {
                    PMTLog.d(TAG, "we have nothing to offer");
                    // An empty result tells handlePMTDevicesResultForTTC there is nothing new, so
                    // it rescans instead of reporting.
                    filteredDevices.clear();
                }
            }
        } catch (Exception e) {
            PMTLog.e(TAG, "Cannot filter for TTC: wrong scan values or other error");
            // The caller reports the failure and stops rescanning
            throw e;
        }

        return filteredDevices;
    }


    /**
     * Single-device events are ignored; only the final list at scan end is used.
     */
    @Override
    public void onDeviceFound(PMTBluetoothDevice bluetoothDevice) {
        // Not used here
    }

    /**
     * Called by the scan receiver once devices could not be scanned
     */
    @Override
    public void onScanFailed() {
        PMTLog.d(TAG, "Attempt to scan has failed");
        // Clear the callback references before sending the data
        bleScanResultReceiver.setCallbackReceiver(null);

        if (consumer != null)
            consumer.onScanFailed();
    }

    /**
     * Called by the transmit receiver once the transmit is successfully started
     */
    @Override
    public void onTransmitSuccessfullyStarted() {
        PMTLog.d(TAG, "BLE broadcast succeeded");
        // Clear the callback references before sending the data
        bleTransmitResultReceiver.setCallbackReceiver(null);
        if (consumer != null)
            consumer.onTransmitSuccessfullyStarted();
    }

    /**
     * Called by the transmit receiver once the transmit is failed to be created
     */
    @Override
    public void onTransmitFailed(int errorCode) {
        PMTLog.w(TAG, "BLE broadcast failed due to error: " + errorCode);
        // Clear the callback references before sending the data
        bleTransmitResultReceiver.setCallbackReceiver(null);

        if (consumer != null)
            consumer.onTransmitFailed();
    }
}
