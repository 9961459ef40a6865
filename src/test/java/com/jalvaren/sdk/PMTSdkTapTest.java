/*
 * Drives PMTSdk's prepare-for-tap and user-tap calls against the local cloud and simulated
 * stations, reading each outcome as the short report text SdkCallbacks records. setUp starts from
 * a fresh cloud and an empty location cache, points CloudAPI at the local cloud and inits with an
 * old account id. Each test then places stations with Stations.advertise before the SDK scans, and
 * runs every BLE scan the SDK starts with Stations.runStartedScan. A station must be advertised
 * before the scan that should see it runs, because results are only added to the shadow scanner.
 */
package com.jalvaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.jalvaren.sdk.bluetoothle.BleTransmitService;
import com.jalvaren.sdk.cache.LocationCacheWrapper;
import com.jalvaren.sdk.model.IPMTLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import localcloud.LocalCloud;
import testsupport.Idle;
import testsupport.Stations;

/**
 * Prepare for tap and the user's tap: the broadcast to the station where the phone can advertise,
 * else the cloud's tap-to-charge flow; charging is known from the battery.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PMTSdkTapTest {
    /** An account id as the SDK's broadcast carries it: 12 bytes in hex. */
    private static final String ACCOUNT_ID = "0A1B2C3D4E5F60718293A4B5";

    private LocalCloud cloud;
    private Application app;
    private SdkCallbacks sdk;

    @Before
    public void setUp() {
        cloud = LocalCloud.start();
        cloud.reset();
        app = RuntimeEnvironment.getApplication();
        Stations.phoneReady(app);
        // Empties the cached locations and location id so that no station from an earlier test
        // counts as already known.
        LocationCacheWrapper.storeLocations(new IPMTLocation[0]);
        LocationCacheWrapper.storeLocationId(0);
        sdk = new SdkCallbacks(app);
        // The URLs are set before init so that the SDK's calls in this test reach the local cloud.
        SdkCallbacks.cloudAt(SdkCallbacks.SDK_URLS);
        // init waits for the SDK's report, so the tests start from an SDK that has already
        // answered "init ok".
        assertEquals("init ok", sdk.init("local-app-key-1", ACCOUNT_ID));
    }

    @Test
    public void preparedNearAStationTheTapIsReadyElseNot() {
        // No station is advertised yet, so this prepare scan finds nothing and reports "not
        // ready"; a tap then fails with code 6.
        sdk.prepareForTap();
        assertTrue(Stations.runStartedScan(app));
        assertEquals("not ready", sdk.await());
        assertFalse(PMTSdk.isReadyToTap(app));
        sdk.userTap();
        assertEquals("charge failed 6", sdk.await());

        // Advertised results stay in the scanner, so this station is heard by this prepare scan
        // and by every later one.
        Stations.advertise("120001", 1, 1, Stations.IDLE, -55);
        sdk.prepareForTap();
        assertTrue(Stations.runStartedScan(app));
        assertEquals("ready", sdk.await());
        assertTrue(PMTSdk.isReadyToTap(app));
    }

    @Test
    public void aTapBroadcastsToTheStationAndChargingIsReported() {
        // Lets the phone advertise over BLE; without this, as in the occupied-station test, the
        // tap takes the cloud flow instead.
        Stations.phoneCanTransmit(app);
        readyAt("120001", 1, 1, Stations.IDLE);

        sdk.userTap();
        // The transmit service is started from the main looper, so up to one second is idled
        // before it is read.
        Idle.until(() -> shadowOf(app).peekNextStartedService() != null, 1000);
        Intent broadcast = shadowOf(app).getNextStartedService();
        assertEquals(BleTransmitService.class.getName(), broadcast.getComponent().getClassName());
        // Only the length of the manufacturer data handed to the transmit service is checked, not
        // its content.
        assertEquals(23, broadcast.getByteArrayExtra(BleTransmitService.MANUFACTURE_DATA).length);

        Stations.chargingStarts(app);
        assertEquals("charging", sdk.await());
        // The log event reaches the cloud after the "charging" report, so this waits up to ten
        // seconds for it.
        assertTrue(Idle.until(() -> !cloud.logEvents().isEmpty(), 10000));
        assertEquals("CHARGING", cloud.logEvents().get(0).getAsJsonObject("attributes").get("REASON").getAsString());
    }

    @Test
    public void aBroadcastTapThatNeverChargesFailsWithNoProximity() {
        Stations.phoneCanTransmit(app);
        readyAt("120001", 1, 1, Stations.IDLE);

        sdk.userTap();
        // No charging broadcast is sent, so only the SDK's timers can end the tap; up to 20
        // seconds of clock are passed.
        assertEquals("charge failed 12", sdk.awaitWhileTimePasses(20));
    }

    @Test
    public void withoutBroadcastTheCloudFlowReportsAnOccupiedStationThenCharging() {
        // An OCCUPIED station, and no BLE advertising, so the tap below goes through the cloud
        // flow.
        readyAt("120002", 1, 2, Stations.OCCUPIED);

        sdk.userTap();
        // The cloud flow asks for two scans in turn; each must be run before the next one is
        // started.
        assertTrue(Stations.runStartedScan(app));
        assertTrue(Stations.runStartedScan(app));
        assertEquals("charge failed 10", sdk.awaitWhileTimePasses(30));

        // A second tap on the same station succeeds once the battery reports wireless charging.
        sdk.userTap();
        Stations.chargingStarts(app);
        assertEquals("charging", sdk.await());
    }

    /**
     * Two stations stay in range while the cloud flow counts: their states go to the cloud once,
     * not again after each scan cycle that finds them unchanged.
     */
    @Test
    public void theCloudFlowSendsUnchangedStationsOnce() {
        Stations.advertise("120002", 1, 2, Stations.IDLE, -55);
        readyAt("120001", 1, 1, Stations.IDLE);

        sdk.userTap();
        for (int scan = 0; scan < 4; scan++) {
            assertTrue(Stations.runStartedScan(app));
        }
        // Gives a second COUNTING state up to two seconds to arrive; the wait's result is ignored
        // because the next line expects exactly one.
        Idle.until(() -> Collections.frequency(cloud.tapStates(), "COUNTING") > 1, 2000);
        assertEquals(1, Collections.frequency(cloud.tapStates(), "COUNTING"));
    }

    /**
     * Advertises the station at -55, prepares and runs the prepare scan, leaving the SDK reported
     * "ready" at that station.
     */
    private void readyAt(String locationId, int major, int minor, int state) {
        Stations.advertise(locationId, major, minor, state, -55);
        sdk.prepareForTap();
        assertTrue(Stations.runStartedScan(app));
        assertEquals("ready", sdk.await());
    }
}
