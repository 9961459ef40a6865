package com.dalderel.PowerMatrix_Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.support.v4.app.JobIntentService;

import com.dalderel.PowerMatrix_Android.realm.DAORealm;
import com.dalderel.PowerMatrix_Android.realm.RealmVenueDetails;
import com.google.gson.Gson;
import com.jalvaren.sdk.Utils.DataStorage;
import com.jalvaren.sdk.bluetoothle.BleMonitoringRescanJobService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import localcloud.CloudData;
import localcloud.LocalCloud;
import testsupport.Idle;
import testsupport.Phone;
import testsupport.Stations;

/**
 * Region monitoring: the SDK's background job sees a station, the app's manifest receiver hears
 * that the phone entered its region, and the app's update job caches the venue for later.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RegionMonitoringJobTest.ShadowJobSchedulerKeepingWork.class)
public class RegionMonitoringJobTest {
    private LocalCloud cloud;
    private CloudData.Venue kiosk;

    @Before
    public void setUp() {
        cloud = Phone.ready();
        // A venue whose location id has a letter in it, as a station's hex id may.
        kiosk = new Gson().fromJson(new Gson().toJson(cloud.data().venues.get(0)), CloudData.Venue.class);
        kiosk.locationId = "12000A";
        kiosk.venueId = "V-KIOSK";
        kiosk.name = "Quay Kiosk";
        kiosk.beaconMajor = 3;
        kiosk.beaconMinor = 10;
        cloud.data().venues.add(kiosk);
        ShadowJobSchedulerKeepingWork.work.clear();
        // JobIntentService keeps the scheduler of the first test that enqueued work; this test's needs its shadow.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
    }

    @Test
    public void enteringAStationsRegionCachesItsVenueOnce() {
        Phone.startAsNewUser(null);
        Stations.advertise("12000A", 3, 10, Stations.IDLE, -70);

        regionEntered();
        assertTrue(Idle.until(() -> "Quay Kiosk".equals(cachedVenueName("12000A")), 5000));

        // Later the phone leaves and enters again: the venue cached then is not fetched again.
        kiosk.name = "Quay Kiosk renamed";
        regionEntered();
        Idle.until(() -> false, 1000);
        assertEquals("Quay Kiosk", cachedVenueName("12000A"));
    }

    /**
     * The phone was in no station's region; the system runs the SDK's monitoring job, then the
     * work the app enqueued when it heard of the region.
     */
    private void regionEntered() {
        DataStorage.getInstance().setMonitoringLastSeen(-1);
        ServiceController<BleMonitoringRescanJobService> job = Robolectric.buildService(BleMonitoringRescanJobService.class).create();
        assertTrue(job.get().onStartJob(null));
        assertTrue(Idle.until(() -> !ShadowJobSchedulerKeepingWork.work.isEmpty(), 5000));
        job.destroy();

        UpdateVenueLocationDataService update = Robolectric.buildService(UpdateVenueLocationDataService.class).create().get();
        update.onHandleWork(ShadowJobSchedulerKeepingWork.work.remove(0).getIntent());
    }

    private static String cachedVenueName(String locationId) {
        DAORealm dao = new DAORealm();
        RealmVenueDetails venue = dao.getVenueByLocationID(locationId);
        String name = venue != null ? venue.getVenueName() : null;
        dao.finishOperation();
        return name;
    }

    /** The system's job scheduler, which keeps the work enqueued for a job to hand it on. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class ShadowJobSchedulerKeepingWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<JobWorkItem> work = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item);
            return super.enqueue(job, item);
        }
    }
}
