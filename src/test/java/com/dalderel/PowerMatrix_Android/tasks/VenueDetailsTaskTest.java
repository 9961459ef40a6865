package com.dalderel.PowerMatrix_Android.tasks;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dalderel.PowerMatrix_Android.model.PMTVenueDetails;
import com.dalderel.PowerMatrix_Android.network.NetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localcloud.CloudData;
import localcloud.LocalCloud;
import testsupport.Idle;

/**
 * A venue's details, once fetched from the cloud, are cached in Realm: the next load shows the
 * cached copy as well as the cloud's new answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VenueDetailsTaskTest {

    private static final String LOCATION_ID = "120002";

    @Test
    public void venueFetchedOnceIsReadBackFromTheCache() {
        LocalCloud cloud = LocalCloud.start();
        cloud.reset();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        if (!NetworkManager.getInstance().isInitialized()) {
            NetworkManager.getInstance().init(activity.getApplicationContext(), true);
        }

        assertTrue(load(activity, "Old Mill Pub"));

        // The cloud renames the venue: only the cache still knows the first name.
        venue(cloud).name = "The Old Mill";
        try {
            assertTrue(load(activity, "Old Mill Pub", "The Old Mill"));
        } finally {
            cloud.reset();
        }
    }

    /** Runs the task once; true when its valid results have carried all these venue names. */
    private static boolean load(FragmentActivity activity, String... expectedNames) {
        List<String> names = new CopyOnWriteArrayList<>();
        VenueDetailsTask task = new VenueDetailsTask();
        task.setLoaderManager(activity.getSupportLoaderManager());
        task.setListener(new ITask.Listener<PMTVenueDetails>() {
            @Override
            public void onDataReady(PMTVenueDetails result) {
                if (result != null && result.isValid()) {
                    names.add(result.getVenueName());
                }
            }

            @Override
            public void onTaskCanceled() {
            }
        });
        Bundle args = new Bundle();
        args.putString(VenueDetailsTask.LOCATION_ID, LOCATION_ID);
        task.execute(activity, args);
        return Idle.until(() -> names.containsAll(List.of(expectedNames)), 10000);
    }

    private static CloudData.Venue venue(LocalCloud cloud) {
        for (CloudData.Venue venue : cloud.data().venues) {
            if (venue.locationId.equals(LOCATION_ID)) {
                return venue;
            }
        }
        throw new AssertionError("No venue " + LOCATION_ID);
    }
}
