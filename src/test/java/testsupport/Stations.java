package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.jalvaren.sdk.bluetoothle.BleScanService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;

/**
 * Charging stations within the phone's Bluetooth range, and the phone's part in scanning for them:
 * a station is a 62-byte monitoring advertisement (the SDK's protocol layout) that the phone's BLE
 * scanner reports, and the BLE scan service the SDK asks for is run as the system would run it.
 */
public final class Stations {

    public static final int IDLE = 1;
    public static final int OCCUPIED = 4;

    private Stations() {
    }

    /** Bluetooth on and location granted, which BLE needs. */
    public static void phoneReady(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The phone can advertise over BLE, which the SDK's broadcast tap needs. */
    public static void phoneCanTransmit(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /**
     * The station the phone lies on starts charging it: the battery reports charging from a
     * wireless source, in the sticky broadcast the system keeps for later readers.
     */
    public static void chargingStarts(Application app) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_WIRELESS));
    }

    /** The phone is lifted off the station: the battery reports discharging, from no source. */
    public static void chargingStops(Application app) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
    }

    /**
     * Makes a station visible to every later scan. Its location id starts with the host id of the
     * app's SDK account (e.g. "120001"); major/minor are its beacon ids; state is IDLE or OCCUPIED.
     */
    public static void advertise(String locationId, int major, int minor, int state, int rssi) {
        advertise(locationId, major, minor, state, rssi, 0);
    }

    /**
     * As advertise, for a station that also marks one micro location (1-31) of its location, heard
     * at an RSSI of -82 or more.
     */
    public static void advertise(String locationId, int major, int minor, int state, int rssi, int microLocation) {
        byte[] record = new byte[62];
        // Flags, then manufacturer data (bytes 4-30) of the station maker's id, a monitoring packet.
        record[0] = 0x02;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = 0x1B;
        record[4] = (byte) 0xFF;
        record[5] = 0x7C;
        record[6] = 0x04;
        record[7] = 0x03;
        record[8] = (byte) major;
        record[9] = (byte) (minor >> 8);
        record[10] = (byte) minor;
        int location = Integer.parseInt(locationId, 16);
        record[15] = (byte) (location >> 16);
        record[16] = (byte) (location >> 8);
        record[17] = (byte) location;
        record[20] = (byte) state;
        record[27] = (byte) (microLocation == 0 ? 0 : 0x60 | microLocation);
        // The scan response: manufacturer data, bytes 33-61.
        record[31] = 0x1E;
        record[32] = (byte) 0xFF;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String address = String.format("00:11:22:33:%02X:%02X", major & 0xFF, minor & 0xFF);
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi, 0);
        scanner().addScanResult(result);
    }

    /**
     * Runs the BLE scan the SDK asked for last, as the system runs the scan service, and lets it end
     * (the clock moves past its length); its result is delivered when this returns. A scan the SDK
     * asks for after a short delay (a rescan) is waited for. Returns false when none was asked for.
     */
    public static boolean runStartedScan(Application app) {
        Intent scan = null;
        for (int wait = 0; scan == null && wait < 10; wait++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (BleScanService.class.getName().equals(started.getComponent().getClassName())) {
                    scan = started;
                }
            }
            if (scan == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
        if (scan == null) {
            return false;
        }
        int scansBefore = scanner().getActiveScans().size();
        BleScanService service = Robolectric.buildService(BleScanService.class, scan).create().startCommand(0, 1).get();
        Idle.until(() -> scanner().getActiveScans().size() > scansBefore, 5000);
        int scanMs = scan.getIntExtra(BleScanService.EXTRA_SCAN_INTERVAL_MS, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(scanMs + 300));
        return Idle.until(() -> shadowOf(service).isStoppedBySelf(), 5000);
    }

    private static ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }
}
