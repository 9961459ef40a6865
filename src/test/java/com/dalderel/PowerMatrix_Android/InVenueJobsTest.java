package com.dalderel.PowerMatrix_Android;

import static org.junit.Assert.assertTrue;

import com.dalderel.PowerMatrix_Android.fragments.VenueDetailsFragment;
import com.dalderel.PowerMatrix_Android.fragments.VenuesListFragment;
import com.jalvaren.sdk.cache.LocationCacheWrapper;
import com.jalvaren.sdk.model.IPMTLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import testsupport.Idle;
import testsupport.Phone;
import testsupport.Stations;

/**
 * In-venue discovery from the app's start: the BLE scan AppActivity asks for finds the station the
 * phone is near, and the app opens that venue's page with the in-venue welcome; with no station in
 * range it shows the venues list with the out-of-venue welcome.
 */
@RunWith(RobolectricTestRunner.class)
public class InVenueJobsTest {

    @Before
    public void setUp() {
        Phone.ready();
        // The SDK's location cache is static: a location found by an earlier test is not here.
        LocationCacheWrapper.storeLocations(new IPMTLocation[0]);
        LocationCacheWrapper.storeLocationId(0);
    }

    @Test
    public void aStationInRangeOpensItsVenuePageWithTheInVenueWelcome() {
        Stations.advertise("120001", 1, 1, Stations.IDLE, -55);

        AppActivity app = Phone.startAsNewUser(null);

        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.activity_app_fragment_container) instanceof VenueDetailsFragment);
        assertTrue(Idle.until(() -> Phone.texts(app).contains("3 Harbour Walk, London"), 10000));
        List<String> texts = Phone.texts(app);
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.you_are_here)));
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.layout_welcome_in_venue_title)));
    }

    @Test
    public void noStationInRangeShowsTheVenuesListWithTheOutOfVenueWelcome() {
        AppActivity app = Phone.startAsNewUser(null);

        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.activity_app_fragment_container) instanceof VenuesListFragment);
        List<String> texts = Phone.texts(app);
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.layout_welcome_out_venue_title)));
    }
}
