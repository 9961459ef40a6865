package com.jalvaren.sdk.bluetoothle;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.NonNull;

import com.jalvaren.sdk.PMTLog;
import com.jalvaren.sdk.Utils.DataStorage;
import com.jalvaren.sdk.cache.LocationCacheWrapper;

import java.util.ArrayList;

/**
 * Service class responsible for monitoring, using WPT positive ID pattern.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleMonitoringRescanJobService extends JobService implements BleScannerFactory.IBleScannerCallback {
    private static final String TAG = BleMonitoringRescanJobService.class.getSimpleName();

    /**
     * Byte offsets into the raw scan record. The length check in isValidPMTDevice must pass before
     * any of these are read.
     */
    private static final int BLE_PKT_ID_LSB_INDEX = 5;
    private static final int BLE_PKT_ID_MSB_INDEX = 6;
    private static final int BLE_PKT_MSG_TYPE_INDEX = 7;
    private static final int BLE_PKT_MSG_VER_INDEX = 14;

    private static final byte PMT_MANUFACTURE_ID_LSB = 0x7C;
    private static final byte PMT_MANUFACTURE_ID_MSB = 0x04;
    private static final byte MSG_TYPE_MONITORING_PKT = 0x03;
    /**
     * Only records of exactly this length are accepted, which also keeps indexes 5 to 27 inside
     * the array.
     */
    private static final int PMT_AD_DATA_BYTES_SIZE = 62;

    /**
     * The same tag is used to get the scanner and to stop it. The two must match or stopBleScanner
     * finds nothing.
     */
    private static final int MONITORING_SCAN_ID = 222;
    /**
     * Used as the minimum latency of the next job: 60000 ms, with the deadline 1000 ms later.
     */
    private static final long DEFAULT_TIME_BETWEEN_SCANS_MS = 60 * 1000; // 1 minute
    private static final long ONE_SEC_AS_MS = 1000;
    private static final int DEFAULT_SCAN_DURATION_MS = 3000;
    /**
     * A region is left once no relevant device has been seen for more than 180000 ms at the end of
     * a scan cycle.
     */
    private static final long DEFAULT_REGION_EXIT_PERIOD_MS = 3 * 60 * ONE_SEC_AS_MS; // 3 minutes
    /**
     * Rescheduling with this id replaces any pending job that has the same id.
     */
    public static final int JOB_ID = 2024;

    // Extras for notifying host app
    public static final String EXTRA_REGION_LOCATION_ID = "com.jalvaren.sdk.LOCATION_ID";
    public static final String EXTRA_MICRO_LOCATIONS_DATA = "com.jalvaren.sdk.MICRO_LOCATIONS";

    /**
     * Holds devices for the current cycle only. It is cleared when a job starts and when a cycle
     * ends.
     */
    private ArrayList<PMTBluetoothDevice> allDevices;
    /**
     * Micro locations sent in the last update. Compared against later lists to avoid repeating the
     * same data. Each job runs one cycle, so the list is kept across jobs and cleared only when a
     * region is entered.
     */
    private static final ArrayList<String> lastNotifiedMicroLocations = new ArrayList<>();
    private JobParameters currentJobParams;

    private BleScannerFactory bleScannerFactory;

    private volatile Looper serviceLooper;
    private volatile ServiceHandler serviceHandler;

    @Override
    public void onCreate() {
        PMTLog.d(TAG, "Created");
        super.onCreate();
        // The service is being created
        currentJobParams = null;
        allDevices = new ArrayList<>();
    }

    @Override
    public void onDestroy() {
        PMTLog.d(TAG, "Shouting down");
        // Stops the scanner and worker thread before the service goes away.
        cleanup();
        super.onDestroy();
    }

    /**
     * Clean the scanner resources and stop worker thread
     */
    private void cleanup() {
        // Both branches null their handle, so a second call, from onStopJob, onScanError or
        // onDestroy, does nothing.
        if (serviceLooper != null) {
            PMTLog.d(TAG, "Stopping BG looper");
            // Quitting the looper ends the worker thread started in onStartJob.
            serviceLooper.quit();
            serviceLooper = null;
        }

        if (bleScannerFactory != null) {
            // The true flag ends the scan completely rather than only the current scan period.
            bleScannerFactory.stopBleScanner(MONITORING_SCAN_ID, true, this);
            bleScannerFactory = null;
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        PMTLog.d(TAG, "Going to start a new job");

        // Before we start do a check to see we have minimal needed params
        Context context = this.getApplicationContext();
        // Reloads stored host data first, since the job may start in a fresh process.
        DataStorage.getInstance().refresh(context);
        String hostPackage = DataStorage.getInstance().getHostPackage();
        int hostId = DataStorage.getInstance().getHostId();
        // A missing host package, or a host id of 0x100, stops the job from running at all.
        if (hostPackage != null && hostId != IPMTBluetoothDevice.UNDEFINED_HOST_ID) {
            // Init vars
            allDevices.clear();
            bleScannerFactory = new BleScannerFactory();
            currentJobParams = jobParameters;

            // Now start background scan and keep handle to track it
            PMTLog.d(TAG, "Starting new worker thread");
            HandlerThread thread = new HandlerThread("pmt-monitoring-thread", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();

            serviceLooper = thread.getLooper();
            serviceHandler = new ServiceHandler(serviceLooper);

            Message msg = serviceHandler.obtainMessage();
            serviceHandler.sendMessage(msg);

            // Returning true keeps the job running until jobFinished is called from
            // rescheduleNewJob.
            return true; // All tasks are done asynchronously
        } else {
            PMTLog.e(TAG, "Cannot start monitoring if no host data supplied");
        }

        // Returning false ends the job now, and this run schedules no follow-up job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        PMTLog.d(TAG, "Current job got interrupted - clean and restart");
        // Stops the scan so no cycle-end callback can reschedule after the scheduler has stopped
        // the job.
        cleanup();
        currentJobParams = null;
        // True asks the scheduler to run the job again under its own retry policy.
        return true;
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Messages come from obtainMessage, so one carrying no data still starts a scan.
            if (msg != null) {
                PMTLog.d(TAG, "Got intent to start a new monitoring scan cycle");
                startBackgroundOneTimeScan();
            } else {
                PMTLog.e(TAG, "Got no intent");
            }
        }
    }

    /**
     * Start single scan iteration.
     */
    private void startBackgroundOneTimeScan() {
        final BleScannerParams scannerParams = new BleScannerParams();
        scannerParams.context = this;
        scannerParams.powerSaveMode = false;
        scannerParams.scanDurationMs = DEFAULT_SCAN_DURATION_MS;

        // Now scan
        if (bleScannerFactory != null) {
            BleScannerFactory.IBleScanner scanner = bleScannerFactory.getBleScanner(MONITORING_SCAN_ID);
            if (scanner != null) {
                scanner.setScanParameters(scannerParams);
                scanner.startScan(this);
            } else {
                PMTLog.e(TAG, "No valid scanner to use");
            }
        } else {
            PMTLog.e(TAG, "No scanner factory, probably got canceled");
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /// Implementation of IBleScannerCallback for getting scan results and status
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onDevice(BluetoothDevice device, byte[] scanRecord, int rssi, int scanId) {
        PMTLog.d(TAG, "A new BLE device found for scan id: " + scanId);

        // Only well-formed monitoring packets for this host go on to region handling.
        if (isValidPMTDevice(scanRecord)) {
            // Wrap pure data API object and add to results
            PMTLog.d(TAG, "This is a valid PMT device so add");
            PMTBluetoothDevice pmtBluetoothDevice = new PMTBluetoothDevice(device, rssi, scanRecord);
            // Removing and re-adding keeps one entry per equal device, holding its newest record
            // and RSSI.
            if (allDevices.contains(pmtBluetoothDevice)) {
                PMTLog.d(TAG, "Already got PMT device of: " + device.getAddress() + " so remove old");
                allDevices.remove(pmtBluetoothDevice);
            } else {
                PMTLog.d(TAG, "This is a fresh new device of: " + device.getAddress());
            }

            // Check if monitoring state should be changed - enter or update micro location
            handleRegionNotificationsByNewDevice(pmtBluetoothDevice);

            // Finally add to data set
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
        // Each step short-circuits, so the byte reads never run on a record of the wrong length.
        boolean isValid = (scanRecord.length == PMT_AD_DATA_BYTES_SIZE);
        isValid = isValid && scanRecord[BLE_PKT_ID_LSB_INDEX] == PMT_MANUFACTURE_ID_LSB;
        isValid = isValid && scanRecord[BLE_PKT_ID_MSB_INDEX] == PMT_MANUFACTURE_ID_MSB;
        isValid = isValid && scanRecord[BLE_PKT_MSG_TYPE_INDEX] == MSG_TYPE_MONITORING_PKT;
        // Only message version 0 is accepted.
        isValid = isValid && scanRecord[BLE_PKT_MSG_VER_INDEX] == 0x0;
        // Now check that we got right host id based on monitoring packet scheme
        isValid = isValid && isHostIdMatch(scanRecord);

        return isValid;
    }

    /**
     * In extended API mode the top bit of byte 27 decides. Otherwise byte 15 must equal the stored
     * host id.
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

    /**
     * Check various state data to see if should indicate about getting into a monitored region,
     * or just microlocation update.
     *
     * @param bluetoothDevice Target scanned BLE device
     */
    private void handleRegionNotificationsByNewDevice(PMTBluetoothDevice bluetoothDevice) {
        PMTLog.d(TAG, "Check host id to decide about enter region");
        if (shouldNotifyEnterRegion(bluetoothDevice)) {
            PMTLog.d(TAG, "We should notify enter region");

            String locationIdStr = bluetoothDevice.getPMTLocationIdHex();
            int locationIdValue = 0;
            try {
                // The location id is a hex string, so "00A1B2" parses to 41394.
                locationIdValue = Integer.parseInt(locationIdStr, 16);
            } catch (Exception ex) {
                PMTLog.e(TAG, "Cannot get location id value for monitoring from: " + locationIdStr);
            }

            // A value of 0, from a failed parse or an all-zero id, sends nothing and leaves the
            // state outside the region. The next device is checked again.
            if (locationIdValue != 0) {
                // Clearing this makes the first micro location list after entering always count as
                // new.
                lastNotifiedMicroLocations.clear();

                // Mark enter time for later exit handling
                DataStorage.getInstance().setMonitoringLastSeen(System.currentTimeMillis());

                // Send broadcast to notify specific app about entering region
                final Intent enterRegionIntent = new Intent(BleWrapper.ENTER_REGION_BROADCAST);
                final String hostAppPackage = DataStorage.getInstance().getHostPackage();
                PMTLog.d(TAG, "Restricting broadcast to host package: " + hostAppPackage);
                // Limits delivery of the broadcast to the host app.
                enterRegionIntent.setPackage(hostAppPackage);
                // Also update the monitored location in local cache
                DataStorage.getInstance().setMonitoredLocationId(locationIdValue);
                // Also add location id to intent for easier retrieval
                PMTLog.d(TAG, "Adding location id to broadcast: " + locationIdValue);
                enterRegionIntent.putExtra(EXTRA_REGION_LOCATION_ID, locationIdValue);
                sendBroadcast(enterRegionIntent);
            }
        } else {
            // Check if this is a relevant device we're waiting for to keep alive the sense of monitored region
            PMTLog.d(TAG, "We should NOT notify enter region");
            if (isDeviceRelevantForMonitoring(bluetoothDevice)) {
                PMTLog.d(TAG, "But this device still relevant for monitoring so update last seen");
                DataStorage.getInstance().setMonitoringLastSeen(System.currentTimeMillis());
            }
        }
    }

    /**
     * Check if non monitored state (not in region) and current device scanned is one we're waiting for.
     *
     * @param bluetoothDevice Current device found
     * @return true if should indicate entering region, otherwise false
     */
    private boolean shouldNotifyEnterRegion(@NonNull PMTBluetoothDevice bluetoothDevice) {
        // Check if previously known to be in region. If so, no need to trigger again
        if (DataStorage.getInstance().getMonitoringLastSeen() >= 0) {
            return false;
        }

        // Then check this is a relevant scanned device
        return isDeviceRelevantForMonitoring(bluetoothDevice);
    }

    /**
     * Check BLE scanned device data to see if it's a device we're waiting for while in monitoring mode.
     *
     * @param bluetoothDevice Scanned device data
     * @return true if this is a valid device, otherwise false
     */
    private boolean isDeviceRelevantForMonitoring(@NonNull PMTBluetoothDevice bluetoothDevice) {
        final DataStorage dataStorage = DataStorage.getInstance();
        if (dataStorage.isExtendedApi()) {
            // Check if the device indicates it relates to us
            return bluetoothDevice.isPMTIndicationOn();
        } else {
            // Just compare host ids
            int scannedDeviceHostId = bluetoothDevice.getHostId();
            return (dataStorage.getHostId() == scannedDeviceHostId);
        }
    }

    @Override
    public void onScanError(int scanId) {
        // If failed for whatever reason, we'll retry
        PMTLog.e(TAG, "Got a scan error, try to reschedule");
        cleanup();
        rescheduleNewJob();
    }

    @Override
    public void onScanCycleEnd(int scanId) {
        // We're done with the async scan. Grab the results and indicate we're done with the job
        PMTLog.d(TAG, "Got a scan cycle end for scan id: " + scanId);
        PMTLog.d(TAG, "Check if should fire micro locations update event");

        // Check if there is a monitored location to report micro locations for
        int targetLocationId = DataStorage.getInstance().getMonitoredLocationId();
        if (targetLocationId != 0) {
            // Formats to six upper-case hex digits to match the cache key, so 0x1A2B gives
            // "001A2B".
            String locationIdStr = String.format("%06X", targetLocationId);
            ArrayList<String> micros = LocationCacheWrapper.getKnownMicroLocationsForLocation(locationIdStr);
            if (micros != null) {
                // We have data to report to appropriate app. Check if it is different from last update so we won't spam with same data
                PMTLog.d(TAG, "We have micro locations data to notify for monitored location id: " + targetLocationId);
                PMTLog.d(TAG, "Now check if different from last update");

                // Only additions count. A list that has only lost entries sends nothing.
                if (isNewMicroLocationToNotify(micros)) {
                    PMTLog.d(TAG, "We have new micro locations");
                    final Intent microUpdateIntent = new Intent(BleWrapper.MICRO_LOCATIONS_UPDATE_BROADCAST);
                    final String hostAppPackage = DataStorage.getInstance().getHostPackage();
                    PMTLog.d(TAG, "Restricting broadcast to host package: " + hostAppPackage);
                    microUpdateIntent.setPackage(hostAppPackage);

                    PMTLog.d(TAG, "Adding all micro locations data to broadcast");
                    for (String microLocation : micros) {
                        PMTLog.d(TAG, "Micro location: " + microLocation);
                    }
                    microUpdateIntent.putExtra(EXTRA_MICRO_LOCATIONS_DATA, micros);

                    // Mark as last notified to be able to refer after next scan
                    lastNotifiedMicroLocations.clear();
                    // Copies the list rather than keeping a reference, so later changes to micros
                    // do not alter the saved list.
                    lastNotifiedMicroLocations.addAll(micros);

                    // Lastly indicate outer app
                    sendBroadcast(microUpdateIntent);
                } else {
                    PMTLog.d(TAG, "No new micro locations at this point");
                }
            } else {
                PMTLog.d(TAG, "We don't have any micro location data for monitored location id: " + targetLocationId);
            }
        } else {
            PMTLog.w(TAG, "No saved location id for monitoring, cannot update about micro locations");
        }

        // Check if still inside a region or need to exit
        long lastSeenMonitoredTime = DataStorage.getInstance().getMonitoringLastSeen();
        // Exit fires only when a last-seen time above 0 is older than 180000 ms. With last seen at
        // 10000 and now at 190001, the region is exited.
        if (lastSeenMonitoredTime > 0 && (System.currentTimeMillis() - lastSeenMonitoredTime) > DEFAULT_REGION_EXIT_PERIOD_MS) {
            PMTLog.d(TAG, "Time to ring the exit region bell");
            // Setting -1 lets shouldNotifyEnterRegion fire again on the next relevant device.
            DataStorage.getInstance().setMonitoringLastSeen(-1);
            // Send broadcast to notify specific app about exiting region
            final Intent exitRegionIntent = new Intent(BleWrapper.EXIT_REGION_BROADCAST);
            final String hostAppPackage = DataStorage.getInstance().getHostPackage();
            PMTLog.d(TAG, "Restricting broadcast to host package: " + hostAppPackage);
            exitRegionIntent.setPackage(hostAppPackage);
            sendBroadcast(exitRegionIntent);
        }

        // Clear results and reschedule the next scan
        allDevices.clear();
        // The scanner and thread are released before the next job is scheduled.
        cleanup();
        rescheduleNewJob();
    }

    /**
     * Compare given list of micro locations list to last notified instance.
     * Checking only if all members in the new list exists in the older version.
     *
     * @param micros Current list of micro locations
     * @return true if has at least one new zone to notify
     */
    private boolean isNewMicroLocationToNotify(ArrayList<String> micros) {
        ArrayList<String> diffMicros = new ArrayList<>(micros);
        diffMicros.removeAll(lastNotifiedMicroLocations);

        return (diffMicros.size() > 0);
    }

    /**
     * Clear handles of current job and reschedule the object.
     */
    private void rescheduleNewJob() {
        // After onStopJob the params are null, so nothing is scheduled here and the scheduler's
        // own retry applies.
        if (currentJobParams != null) {
            // False tells the scheduler not to retry this run, because the next run is scheduled
            // just below.
            jobFinished(currentJobParams, false);
            currentJobParams = null;
            JobScheduler jobScheduler = (JobScheduler) this.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            JobInfo.Builder builder = new JobInfo.Builder(BleMonitoringRescanJobService.JOB_ID,
                    new ComponentName(this.getApplicationContext(),
                            BleMonitoringRescanJobService.class));
            // Set conditions for the task
            builder.setMinimumLatency(DEFAULT_TIME_BETWEEN_SCANS_MS);
            // The 1000 ms window lets the next job run between 60000 and 61000 ms from now.
            builder.setOverrideDeadline(DEFAULT_TIME_BETWEEN_SCANS_MS + ONE_SEC_AS_MS);
            // A persisted job survives reboot, which the platform allows only with the
            // boot-completed permission.
            builder.setPersisted(true);
            jobScheduler.schedule(builder.build());
        } else {
            PMTLog.e(TAG, "No current job data to reschedule");
        }
    }
}
