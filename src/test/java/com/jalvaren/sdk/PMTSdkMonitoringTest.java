package com.jalvaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.jalvaren.sdk.Utils.DataStorage;
import com.jalvaren.sdk.bluetoothle.BleMonitoringRescanJobService;
import com.jalvaren.sdk.bluetoothle.BleWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import localcloud.LocalCloud;
import testsupport.Idle;
import testsupport.Stations;

/**
 * Background monitoring: init with monitoring requested schedules the rescan job, and the job's
 * scan of a station tells the host app it entered that location's region.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PMTSdkMonitoringTest {

    @Test
    public void theMonitoringJobsScanOfAStationBroadcastsEnterRegion() {
        LocalCloud.start().reset();
        Application app = RuntimeEnvironment.getApplication();
        Stations.phoneReady(app);
        SdkCallbacks.cloudAt(SdkCallbacks.SDK_URLS);
        assertEquals("init ok", new SdkCallbacks(app).init("local-app-key-1"));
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
}
