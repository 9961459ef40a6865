package com.jalvaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalvaren.sdk.cache.LocationCacheWrapper;
import com.jalvaren.sdk.model.IPMTLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import localcloud.LocalCloud;
import testsupport.Idle;
import testsupport.Stations;

/**
 * Quick discovery: one BLE scan of the phone finds the station it lies near, then the cloud's data
 * for that location is cached.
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
        assertTrue(Idle.until(() -> LocationCacheWrapper.getCurrentLocation() != null, 10000));
        assertEquals("Harbour Cafe", LocationCacheWrapper.getCurrentLocation().getVenueName());
        assertEquals(0x120001, LocationCacheWrapper.getCurrentLocationId());
    }

    @Test
    public void noStationInRangeIsNotFound() {
        sdk.quickDiscover();
        assertTrue(Stations.runStartedScan(app));

        assertEquals("not found", sdk.await());
    }
}
