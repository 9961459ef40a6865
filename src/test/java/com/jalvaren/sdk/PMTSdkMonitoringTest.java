package com.jalvaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jalvaren.sdk.Utils.DataStorage;
import com.jalvaren.sdk.bluetoothle.BleMonitoringRescanJobService;
import com.jalvaren.sdk.bluetoothle.BleWrapper;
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
import java.util.List;

import localcloud.LocalCloud;
import testsupport.Idle;
import testsupport.Stations;

/**
 * Background monitoring: init with monitoring requested schedules the rescan job, and the job's
 * scan of a station tells the host app it entered that location's region and its micro locations;
 * init without monitoring cancels the rescan job.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PMTSdkMonitoringTest {
    private LocalCloud cloud;
    private Application app;
    private SdkCallbacks sdk;

    @Before
    public void setUp() {
        cloud = LocalCloud.start();
        cloud.reset();
        app = RuntimeEnvironment.getApplication();
        Stations.phoneReady(app);
        LocationCacheWrapper.storeLocations(new IPMTLocation[0]);
        LocationCacheWrapper.storeLocationId(0);
        SdkCallbacks.cloudAt(SdkCallbacks.SDK_URLS);
        sdk = new SdkCallbacks(app);
        assertEquals("init ok", sdk.init("local-app-key-1"));
    }

    @Test
    public void theMonitoringJobsScanOfAStationBroadcastsEnterRegion() {
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(BleMonitoringRescanJobService.JOB_ID);
        assertEquals(BleMonitoringRescanJobService.class.getName(), job.getService().getClassName());

        DataStorage.getInstance().setMonitoringLastSeen(-1);
        Stations.advertise("120003", 1, 3, Stations.IDLE, -70);
        // The system runs the scheduled job (no parameters: this run schedules no next one).
        ServiceController<BleMonitoringRescanJobService> service = Robolectric.buildService(BleMonitoringRescanJobService.class).create();
        assertTrue(service.get().onStartJob(null));

        assertTrue(Idle.until(() -> !shadowOf(app).getBroadcastIntents().isEmpty(), 5000));
        Intent enter = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(BleWrapper.ENTER_REGION_BROADCAST, enter.getAction());
        assertEquals(app.getPackageName(), enter.getPackage());
        assertEquals(0x120003, enter.getIntExtra(BleWrapper.EXTRA_REGION_LOCATION_ID, 0));
        service.destroy();
    }

    /**
     * The phone stays at a station that marks a micro location, for an app whose host id is above
     * 0x7F: the first job run tells the host app it entered the region and which micro locations
     * are there, the next run does not tell the same micro locations again.
     */
    @Test
    public void microLocationsAreToldOnceWhileThePhoneStaysInTheRegion() {
        cloud.data().apps.get(0).hostId = "92";
        assertEquals("init ok", sdk.init("local-app-key-1"));
        Stations.advertise("920003", 1, 3, Stations.IDLE, -70, 5);
        sdk.prepareForTap();
        assertTrue(Stations.runStartedScan(app));
        assertEquals("ready", sdk.await());

        DataStorage.getInstance().setMonitoringLastSeen(-1);
        runMonitoringJob();
        runMonitoringJob();
        List<Intent> told = shadowOf(app).getBroadcastIntents();
        assertEquals(2, told.size());
        assertEquals(0x920003, told.get(0).getIntExtra(BleWrapper.EXTRA_REGION_LOCATION_ID, 0));
        assertEquals(BleWrapper.MICRO_LOCATIONS_UPDATE_BROADCAST, told.get(1).getAction());
        assertEquals(List.of("5"), told.get(1).getStringArrayListExtra(BleWrapper.EXTRA_MICRO_LOCATIONS_DATA));
    }

    /**
     * An app that no longer asks for monitoring: init cancels the SDK's rescan job and leaves the
     * app's own jobs.
     */
    @Test
    public void initWithoutMonitoringCancelsOnlyTheRescanJob() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(7, new ComponentName(app, "com.example.host.SyncJobService")).setMinimumLatency(60000).build());

        assertEquals("init ok", sdk.init("local-app-key-1", null, false));
        assertNull(scheduler.getPendingJob(BleMonitoringRescanJobService.JOB_ID));
        assertNotNull(scheduler.getPendingJob(7));
    }

    /** The system runs the scheduled job (no parameters: this run schedules no next one) till its scan ends. */
    private static void runMonitoringJob() {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        assertTrue(Idle.until(() -> scanner.getActiveScans().isEmpty(), 5000));
        ServiceController<BleMonitoringRescanJobService> service = Robolectric.buildService(BleMonitoringRescanJobService.class).create();
        assertTrue(service.get().onStartJob(null));
        assertTrue(Idle.until(() -> !scanner.getActiveScans().isEmpty(), 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3300));
        assertTrue(Idle.until(() -> scanner.getActiveScans().isEmpty(), 5000));
        service.destroy();
    }
}
