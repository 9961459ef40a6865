package com.dalderel.PowerMatrix_Android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;

import com.dalderel.PowerMatrix_Android.cloud.ResVenueOffers;
import com.dalderel.PowerMatrix_Android.model.PMTVenueDetails;
import com.dalderel.PowerMatrix_Android.network.NetworkManager;
import com.dalderel.PowerMatrix_Android.utils.DataStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import localcloud.CloudData;
import localcloud.LocalCloud;
import testsupport.Idle;

/**
 * A venue's details, once fetched from the cloud, are cached in Realm: the next load shows the
 * cached copy as well as the cloud's new answer, and a load without a location id the copy of the
 * current venue. The offers are those of the venue last asked for.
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

        assertTrue(load(activity, LOCATION_ID, "Old Mill Pub"));

        // The cloud renames the venue: only the cache still knows the first name.
        venue(cloud).name = "The Old Mill";
        try {
            assertTrue(load(activity, LOCATION_ID, "Old Mill Pub", "The Old Mill"));
        } finally {
            cloud.reset();
        }

        // Without a location id, the cached copy of the venue the user is in is shown.
        DataStorage.getInstance().setCurrentLocationId(activity, LOCATION_ID);
        assertTrue(load(activity, null, "The Old Mill"));
    }

    @Test
    public void offersAreTheVenuesAskedForEachTime() {
        LocalCloud.start().reset();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        if (!NetworkManager.getInstance().isInitialized()) {
            NetworkManager.getInstance().init(activity.getApplicationContext(), true);
        }

        // One loader manager for both, as AppActivity keeps one.
        LoaderManager manager = activity.getSupportLoaderManager();
        assertEquals(List.of("OF-101", "OF-102"), offers(activity, manager, "120001"));
        assertEquals(List.of("OF-202"), offers(activity, manager, LOCATION_ID));
    }

    /** Runs VenueOffersTask without the force flag; the uids of the offers it delivers. */
    private static List<String> offers(FragmentActivity activity, LoaderManager manager, String locationId) {
        AtomicReference<ResVenueOffers> result = new AtomicReference<>();
        VenueOffersTask task = new VenueOffersTask();
        task.setLoaderManager(manager);
        task.setListener(new ITask.Listener<ResVenueOffers>() {
            @Override
            public void onDataReady(ResVenueOffers offers) {
                result.set(offers);
            }

            @Override
            public void onTaskCanceled() {
            }
        });
        Bundle args = new Bundle();
        args.putString(VenueOffersTask.LOCATION_ID, locationId);
        task.execute(activity, args);
        assertTrue(Idle.until(() -> result.get() != null, 10000));
        List<String> uids = new ArrayList<>();
        for (ResVenueOffers.VenueOffer offer : result.get().getOffers()) {
            uids.add(offer.getUid());
        }
        return uids;
    }

    /**
     * Runs the task once, with no location id when it is null; true when its valid results have
     * carried all these venue names.
     */
    private static boolean load(FragmentActivity activity, String locationId, String... expectedNames) {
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
        if (locationId != null) {
            args.putString(VenueDetailsTask.LOCATION_ID, locationId);
        }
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
