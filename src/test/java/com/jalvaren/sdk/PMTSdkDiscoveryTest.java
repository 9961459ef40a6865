package com.jalvaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.jalvaren.sdk.bluetoothle.BleScanService;

import com.jalvaren.sdk.cache.LocationCacheWrapper;
import com.jalvaren.sdk.model.IPMTLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import localcloud.LocalCloud;
import testsupport.Idle;
import testsupport.Stations;

/**
 * Quick discovery: one BLE scan of the phone finds the station it lies near, then the cloud's data
 * for that location is cached. A scan asked for while another runs answers its own caller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PMTSdkDiscoveryTest {
    private Application app;
    private SdkCallbacks sdk;

    @Before
    public void setUp() {
        LocalCloud.start().reset();
        app = RuntimeEnvironment.getApplication();
        Stations.phoneReady(app);
        LocationCacheWrapper.storeLocations(new IPMTLocation[0]);
        LocationCacheWrapper.storeLocationId(0);
        sdk = new SdkCallbacks(app);
        SdkCallbacks.cloudAt(SdkCallbacks.SDK_URLS);
        assertEquals("init ok", sdk.init("local-app-key-1"));
    }

    @Test
    public void aStationInRangeIsFoundThenItsVenueIsCached() {
        Stations.advertise("120001", 1, 1, Stations.IDLE, -55);

        sdk.quickDiscover();
        assertTrue(Stations.runStartedScan(app));

        assertEquals("found 120001", sdk.await());
        // Found from the station alone, the location has no coordinates yet.
        assertEquals(-1, sdk.found.getVenueCoordinates().lat, 0);
        assertTrue(Idle.until(() -> LocationCacheWrapper.getCurrentLocation() != null, 10000));
        assertEquals("Harbour Cafe", LocationCacheWrapper.getCurrentLocation().getVenueName());
        assertTrue(LocationCacheWrapper.getCurrentLocation().isFastChargeEnabled());
        assertEquals(0x120001, LocationCacheWrapper.getCurrentLocationId());
    }

    @Test
    public void noStationInRangeIsNotFound() {
        sdk.quickDiscover();
        assertTrue(Stations.runStartedScan(app));

        assertEquals("not found", sdk.await());
    }

    /** Prepare for tap is asked for while a discovery scan runs: it answers from its own scan. */
    @Test
    public void aPrepareAskedForDuringADiscoveryAnswersFromItsOwnScan() {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        sdk.quickDiscover();
        ServiceController<BleScanService> service = Robolectric.buildService(BleScanService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(Idle.until(() -> scanner.getActiveScans().size() == 1, 5000));
        Stations.advertise("120001", 1, 1, Stations.IDLE, -55);
        sdk.prepareForTap();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        assertEquals("ready", sdk.awaitWhileTimePasses(10));
    }

    /**
     * A scan is asked for while another runs, as the system delivers a second start to the scan
     * service: each caller hears the stations of its own scan, and the service stops after the
     * later one.
     */
    @Test
    public void aScanAskedForDuringAnotherReportsItsOwnStations() {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        List<Integer> first = new ArrayList<>();
        List<Integer> second = new ArrayList<>();
        Stations.advertise("120001", 1, 1, Stations.IDLE, -55);
        ServiceController<BleScanService> service = Robolectric.buildService(BleScanService.class, scanFor(first)).create().startCommand(0, 1);
        assertTrue(Idle.until(() -> scanner.getActiveScans().size() == 1, 5000));
        Stations.advertise("120002", 1, 2, Stations.IDLE, -55);
        service.withIntent(scanFor(second)).startCommand(0, 2);

        for (int step = 0; step < 100 && (first.isEmpty() || second.isEmpty()); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Idle.until(() -> !first.isEmpty() && !second.isEmpty(), 50);
        }
        assertEquals(List.of(1), first);
        assertEquals(List.of(2), second);
        assertEquals(2, shadowOf(service.get()).getStopSelfId());
    }

    /** A one-second scan as the SDK asks for it; the number of stations it finds goes to found. */
    private static Intent scanFor(List<Integer> found) {
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                found.add(resultData.getParcelableArrayList("ble_devices_tag").size());
            }
        };
        return new Intent(BleScanService.ACTION_START_ONE_TIME_SCAN, null, RuntimeEnvironment.getApplication(), BleScanService.class)
                .putExtra(BleScanService.EXTRA_CALLBACK_RECEIVER, receiver)
                .putExtra(BleScanService.EXTRA_SCAN_INTERVAL_MS, 1000)
                .putExtra(BleScanService.EXTRA_SCAN_ID, 111);
    }
}
