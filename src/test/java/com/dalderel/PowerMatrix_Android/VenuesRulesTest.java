/*
 * Checks venue rules end to end through the app's screens. It reuses VenuesJobsTest's static
 * helpers for search, refresh, map and screen reads, and VenuePageJobsTest's openVenue and title
 * for the venue page. Each test first sets a station, the clock format or the cloud's venue data.
 * It then drives the app and compares what the list, map, venue page and its dialogs show.
 */
package com.dalderel.PowerMatrix_Android;

import static com.dalderel.PowerMatrix_Android.VenuesJobsTest.map;
import static com.dalderel.PowerMatrix_Android.VenuesJobsTest.openFromMap;
import static com.dalderel.PowerMatrix_Android.VenuesJobsTest.pull;
import static com.dalderel.PowerMatrix_Android.VenuesJobsTest.search;
import static com.dalderel.PowerMatrix_Android.VenuesJobsTest.shown;
import static com.dalderel.PowerMatrix_Android.VenuesJobsTest.tapText;
import static com.dalderel.PowerMatrix_Android.VenuesJobsTest.texts;
import static com.dalderel.PowerMatrix_Android.VenuesJobsTest.waitForList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalderel.PowerMatrix_Android.fragments.AgeRestrictionDialogFragment;
import com.dalderel.PowerMatrix_Android.fragments.OpenHoursDialogFragment;
import com.dalderel.PowerMatrix_Android.fragments.VenueDetailsFragment;
import com.dalderel.PowerMatrix_Android.model.PMTVenueDetails;
import com.google.android.gms.maps.model.Marker;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import localcloud.LocalCloud;
import testsupport.Idle;
import testsupport.Phone;
import testsupport.Stations;

/**
 * The rules the venue screens rest on: what a search sends and keeps, how a distance reads, how
 * opening hours past midnight show, and what a cancelled age check lets through.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class VenuesRulesTest {

    /**
     * Set fresh for each test. Tests edit its venue data to set names and opening hours.
     */
    private LocalCloud cloud;

    @Before
    public void setUp() {
        cloud = Phone.ready();
        // A touch screen: focus taken from a view goes to none.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    @Test
    public void aSearchHoldsThroughRefreshUntilCancelledAndFiltersTheMapToo() throws Exception {
        AppActivity app = Phone.startAsNewUser(null);

        // The text harbour plus Open now leaves only Harbour Cafe of the four venues.
        search(app, "harbour", true);
        assertEquals(Arrays.asList("Harbour Cafe"), texts(app, R.id.location_item_venue_name_textView));
        cloud.data().venues.get(0).name = "Harbour Cafe & Bar";
        // The third venue gets a name the search text matches, so only the open-now half of the
        // search can keep it out of the refreshed list.
        cloud.data().venues.get(2).name = "Harbour Library";
        pull(app);
        // The text and the open-now choice are sent again: the library, always closed, stays out.
        assertTrue(Idle.until(() -> texts(app, R.id.location_item_venue_name_textView).contains("Harbour Cafe & Bar"), 5000));
        // After the refresh, the list holds exactly one row, not merely a row for the renamed
        // cafe.
        assertEquals(Arrays.asList("Harbour Cafe & Bar"), texts(app, R.id.location_item_venue_name_textView));

        app.findViewById(app.getResources().getIdentifier("android:id/search_src_text", null, null)).requestFocus();
        Phone.tap(app, R.id.toolbar_menu_cancelSearch);
        waitForList(app);
        // Cancelling drops both the text and the filter, so all four venues return.
        assertEquals(4, texts(app, R.id.location_item_venue_name_textView).size());

        Phone.tap(app, R.id.toolbar_menu_map);
        // Waits for the pins to arrive before searching from the map screen.
        map(app);
        search(app, "mill", false);
        // A search typed on the map screen narrows the pins to Old Mill Pub alone.
        assertTrue(Idle.until(() -> pins(app).equals(Arrays.asList("Old Mill Pub")), 5000));
    }

    @Test
    public void theVenueTheStationSaysYouAreInReadsYouAreHere() {
        // A station advertising Harbour Cafe's id makes the app open on that venue's page.
        Stations.advertise("120001", 1, 1, Stations.IDLE, -55);
        AppActivity app = Phone.startAsNewUser(null);
        assertEquals(Arrays.asList("You are here"), texts(app, R.id.venue_details_toolbar_distance_text));

        app.onBackPressed();
        assertTrue(Idle.until(() -> texts(app, R.id.location_item_venue_name_textView).size() == 4, 5000));
        // In the list, Harbour Cafe's distance, which reads 11 m in VenuesJobsTest, is replaced by
        // You are here; the other rows keep their distances.
        assertEquals(Arrays.asList("You are here", "785 m", "1.2 km", "2.6 km"),
                texts(app, R.id.location_item_venue_distance_textView));

        Phone.tap(app, R.id.toolbar_menu_map);
        // The first pin is Harbour Cafe's, and its info window shows You are here too.
        map(app).getMarkers().get(0).showInfoWindow();
        assertEquals(Arrays.asList("You are here"), texts(app, R.id.location_item_venue_distance_textView));
        openFromMap(app, "Riverside Library Lounge");
        assertTrue(Idle.until(() -> "Riverside Library Lounge".equals(VenuePageJobsTest.title(app)), 5000));
        // A venue the station does not name still shows its distance on its own page.
        assertEquals(Arrays.asList("785 m"), texts(app, R.id.venue_details_toolbar_distance_text));
    }

    @Test
    public void hoursPastMidnightShowPlusOneAndAClosedDayShowsClosed() {
        // The 24-hour setting makes times read as 23:30 rather than in a 12-hour form.
        Settings.System.putString(Phone.app().getContentResolver(), Settings.System.TIME_12_24, "24");
        // openingHours holds one list of spans per day, and by the assertions below Monday comes
        // first. The venue opened below loses its Monday spans and gains a Tuesday span that runs
        // past midnight.
        List<List<Map<String, String>>> week = cloud.data().venues.get(1).openingHours;
        week.get(0).clear();
        // A close time ending in +1 falls on the next day, and the dialog keeps the +1.
        week.get(1).add(span("23:30", "01:30+1"));
        AppActivity app = VenuePageJobsTest.openVenue("Old Mill Pub");
        // The pub's page raises an age check, which is cancelled so the hours can be opened.
        tapText(ageCheck(app).getDialog().getWindow().getDecorView(), "Cancel");

        Phone.tap(app, R.id.venue_details_open_now);

        // The hours dialog is found by its class's simple name, used as its tag.
        Map<String, List<String>> hours = hours((OpenHoursDialogFragment) app.getSupportFragmentManager()
                .findFragmentByTag(OpenHoursDialogFragment.class.getSimpleName()));
        assertEquals(Arrays.asList("Closed"), hours.get("Monday"));
        // A day's spans show in order, each as the open time, three spaces, a dash, three spaces
        // and the close time.
        assertEquals(Arrays.asList("12:00   -   23:00", "23:30   -   01:30+1"), hours.get("Tuesday"));
        assertEquals(Arrays.asList("12:00   -   02:00+1"), hours.get("Friday"));
        assertEquals(Arrays.asList("12:00   -   22:30"), hours.get("Sunday"));
    }

    @Test
    public void aCancelledAgeCheckLetsNoRestrictedOfferInAndIsNotAskedAgain() {
        AppActivity app = VenuePageJobsTest.openVenue("Old Mill Pub");

        tapText(ageCheck(app).getDialog().getWindow().getDecorView(), "Cancel");
        // With the age check cancelled, no offer row under text_img shows.
        assertEquals(Arrays.asList(), texts(app, R.id.text_img));

        app.onBackPressed();
        Idle.until(() -> texts(app, R.id.location_item_venue_name_textView).size() == 4, 5000);
        tapText(app, "Old Mill Pub");
        assertTrue(Idle.until(() -> "Old Mill Pub".equals(VenuePageJobsTest.title(app)), 5000));
        // Waiting for the video row makes sure the page's offers have loaded before the checks
        // below.
        assertTrue(Idle.until(() -> texts(app, R.id.text_video).contains("Quiz night every Thursday"), 5000));
        // No dialog comes, so ageCheck waits out its time and returns null.
        assertNull(ageCheck(app));
        assertEquals(Arrays.asList(), texts(app, R.id.text_img));
    }

    /**
     * Builds one opening span in the form the cloud's opening-hours data holds it, with OPEN and
     * CLOSE times.
     */
    private static Map<String, String> span(String open, String close) {
        Map<String, String> span = new LinkedHashMap<>();
        span.put("OPEN", open);
        span.put("CLOSE", close);
        return span;
    }

    /** The age check the venue page shows once the venue's details arrive, or null. */
    static AgeRestrictionDialogFragment ageCheck(AppActivity app) {
        // Waits for the dialog in the shown fragment's child manager; once the time runs out, the
        // lookup below gives null.
        Idle.until(() -> shown(app).getChildFragmentManager().findFragmentByTag(AgeRestrictionDialogFragment.TAG) != null, 5000);
        return (AgeRestrictionDialogFragment) shown(app).getChildFragmentManager()
                .findFragmentByTag(AgeRestrictionDialogFragment.TAG);
    }

    /** The dialog's rows: each day's spans, a row without a day name belonging to the day above. */
    private static Map<String, List<String>> hours(OpenHoursDialogFragment dialog) {
        ViewGroup rows = (ViewGroup) dialog.getDialog().findViewById(R.id.hours_schedule_contenair);
        Map<String, List<String>> week = new LinkedHashMap<>();
        // The first row must show a day name; otherwise the first add finds no list for a null
        // day.
        String day = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = (TextView) rows.getChildAt(i).findViewById(R.id.dayName);
            // A visible day name starts a new day, and rows with a hidden name add to the last day
            // named. For example, a Tuesday row followed by a nameless row gives Tuesday two
            // spans.
            if (name.getVisibility() == View.VISIBLE) {
                day = name.getText().toString();
                week.put(day, new ArrayList<>());
            }
            // Each row's span text is read from first_tv.
            week.get(day).add(((TextView) rows.getChildAt(i).findViewById(R.id.first_tv)).getText().toString());
        }
        return week;
    }

    /**
     * Does the same walk as VenuesJobsTest's private pins, where each marker's tag holds its
     * venue.
     */
    private static List<String> pins(AppActivity app) {
        List<String> pins = new ArrayList<>();
        for (Marker marker : map(app).getMarkers()) {
            pins.add(((PMTVenueDetails) marker.getTag()).getVenueName());
        }
        return pins;
    }
}
