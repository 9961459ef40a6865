/*
 * Drives the venue list, search, refresh, offer rows and map under Robolectric against a local
 * cloud, and holds the static view helpers that VenuesRulesTest imports. Each test gets a fresh
 * cloud from Phone.ready and may edit cloud.data() before the app starts or before a pull. It then
 * starts the app with Phone.startAsNewUser and reads the screen. Screen reads go through texts,
 * withText and row, which walk the activity's view tree from its decor view. tapText ends with a
 * short Idle pause so the click's posted work can run before the next read.
 */
package com.dalderel.PowerMatrix_Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dalderel.PowerMatrix_Android.fragments.LoginManagementFragment;
import com.dalderel.PowerMatrix_Android.fragments.VenueDetailsFragment;
import com.dalderel.PowerMatrix_Android.fragments.VenuesMapFragment;
import com.dalderel.PowerMatrix_Android.model.PMTVenueDetails;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localcloud.LocalCloud;
import testsupport.Idle;
import testsupport.Phone;
import testsupport.Stations;

/**
 * The venues list from the app's start: the cloud's venues near the phone's GPS fix, search and
 * the open-now filter from the toolbar, pull to refresh, offer, video and "My rewards" rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class VenuesJobsTest {

    /**
     * Set fresh for each test in setUp. Tests change what the app will receive by editing
     * cloud.data(), either before the app starts or, as in the refresh test, after the list has
     * loaded.
     */
    private LocalCloud cloud;

    @Before
    public void setUp() {
        cloud = Phone.ready();
        // A touch screen: focus taken from a view goes to none.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    @Test
    public void listShowsTheVenuesNearestFirst() {
        AppActivity app = Phone.startAsNewUser(null);

        // The expected names follow the distance column from 11 m to 2.6 km, so the list runs
        // nearest first.
        assertEquals(Arrays.asList("Harbour Cafe", "Riverside Library Lounge", "Old Mill Pub", "Grand Mall Lounge"),
                texts(app, R.id.location_item_venue_name_textView));
        assertEquals(Arrays.asList("3 Harbour Walk, London", "1 River Street, London", "12 Mill Lane, London",
                "200 Market Road, London"), texts(app, R.id.location_item_venue_address_textView));
        // Distances under a kilometre read in whole metres, such as 785 m, and longer ones in
        // kilometres with one decimal, such as 1.2 km.
        assertEquals(Arrays.asList("11 m", "785 m", "1.2 km", "2.6 km"), texts(app, R.id.location_item_venue_distance_textView));
        // Only the first two rows' open state is asserted here.
        List<String> open = texts(app, R.id.location_item_venue_is_open_textView);
        assertEquals("Open now", open.get(0));
        assertEquals("Closed now", open.get(1));
    }

    @Test
    public void searchShowsTheVenuesMatchingTheText() {
        AppActivity app = Phone.startAsNewUser(null);

        // The lower-case text still finds Old Mill Pub, so the match does not depend on case, and
        // the other three venues drop out.
        search(app, "mill", false);

        assertEquals(Arrays.asList("Old Mill Pub"), texts(app, R.id.location_item_venue_name_textView));
    }

    @Test
    public void openNowFilterLeavesOutClosedVenues() {
        AppActivity app = Phone.startAsNewUser(null);

        // An empty text with Open now picked leaves the filter alone to decide: Harbour Cafe stays
        // and the closed Riverside Library Lounge goes.
        search(app, "", true);

        List<String> names = texts(app, R.id.location_item_venue_name_textView);
        assertTrue(names.contains("Harbour Cafe"));
        assertFalse(names.contains("Riverside Library Lounge"));
    }

    @Test
    public void pullToRefreshFetchesTheVenuesAgain() throws Exception {
        AppActivity app = Phone.startAsNewUser(null);
        // The name changes after the first load, so it can reach the screen only through the fetch
        // that the pull starts.
        cloud.data().venues.get(0).name = "Harbour Cafe & Bar";

        pull(app);

        // The result of Idle.until is asserted, so running out of time fails the test.
        assertTrue(Idle.until(() -> texts(app, R.id.location_item_venue_name_textView).contains("Harbour Cafe & Bar"), 5000));
    }

    @Test
    public void offerRowsOpenTheirLinks() {
        // The offer rows are read from the list after the app first opens on Harbour Cafe's page
        // and Back is pressed.
        AppActivity app = startInHarbourCafeThenBackToList();

        tapText(app, "Sign in for a free cookie");
        // For a new user, the sign-in offer opens MoreActivity with the login fragment in its root
        // container.
        MoreActivity login = Phone.follow(app, MoreActivity.class, null);
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.more_activity_root) instanceof LoginManagementFragment);

        tapText(app, "Latte art, live at the counter");
        // The link offer starts a view intent. Robolectric's shadow of the application records
        // started intents, and getNextStartedActivity takes the next one from that record.
        Intent browser = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:18080/pages/venue-120001", browser.getDataString());
    }

    @Test
    public void offerLinkWithoutSchemeOpensAsAWebPage() {
        cloud.data().offers.get(0).clickUrl = "harbourcafe.example/latte";
        AppActivity app = startInHarbourCafeThenBackToList();

        tapText(app, "Latte art, live at the counter");
        assertEquals("http://harbourcafe.example/latte", shadowOf(Phone.app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void videoRowOpensTheVideo() {
        AppActivity app = startInHarbourCafeThenBackToList();

        View row = row(app, "Latte art, live at the counter");
        // The play control inside the row is found by its aah_vi tag, not by an id.
        row.findViewWithTag("aah_vi").performClick();

        Intent video = Phone.startedActivity(app, VideoActivity.class);
        // The video screen receives the video's link as the videoUrl extra.
        assertEquals("http://localhost:18080/media/harbour-latte.mp4", video.getStringExtra("videoUrl"));
    }

    @Test
    public void myRewardsRowOpensTheInbox() {
        AppActivity app = Phone.startAsNewUser(null);

        Phone.tap(app, R.id.all_rewards_item_root_view);

        assertNotNull(Phone.startedActivity(app, RewardInboxActivity.class));
    }

    @Test
    public void mapShowsAPinPerVenueAndAPinOpensItsVenue() {
        AppActivity app = Phone.startAsNewUser(null);

        // The toolbar's map item puts the map fragment into the activity's fragment container,
        // which shown reads.
        Phone.tap(app, R.id.toolbar_menu_map);

        assertTrue(shown(app) instanceof VenuesMapFragment);
        // The pins come in the same nearest-first order as the list rows.
        assertEquals(Arrays.asList("Harbour Cafe", "Riverside Library Lounge", "Old Mill Pub", "Grand Mall Lounge"), pins(app));
        openFromMap(app, "Old Mill Pub");
        assertTrue(shown(app) instanceof VenueDetailsFragment);
        // The pin carries its venue, so the details page opens on Old Mill Pub's id, 120002.
        assertEquals("120002", ((VenueDetailsFragment) shown(app)).getVenueLocationId());
    }

    @Test
    public void mapLeavesOutAVenueWhosePositionIsUnknown() {
        // A NaN latitude marks the position as unknown. That venue gets no pin, and the other
        // three keep their order.
        cloud.data().venues.get(0).latitude = Double.NaN;
        AppActivity app = Phone.startAsNewUser(null);

        Phone.tap(app, R.id.toolbar_menu_map);

        assertEquals(Arrays.asList("Riverside Library Lounge", "Old Mill Pub", "Grand Mall Lounge"), pins(app));
    }

    /** The venues of the map's pins. */
    private static List<String> pins(AppActivity app) {
        List<String> pins = new ArrayList<>();
        for (Marker marker : map(app).getMarkers()) {
            // Each marker's tag holds the venue it was made for; a marker tagged with anything
            // else would fail the cast.
            pins.add(((PMTVenueDetails) marker.getTag()).getVenueName());
        }
        return pins;
    }

    /** The map the map fragment shows, once its pins are on it. */
    static GoogleMap map(AppActivity app) {
        SupportMapFragment mapFragment = (SupportMapFragment) shown(app).getChildFragmentManager()
                .findFragmentById(R.id.fragment_map_map_object);
        // A one-element array lets the callback lambda hand the map back, because a lambda can't
        // assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(googleMap -> map[0] = googleMap);
        // Waits until the map has arrived and holds at least one pin. The wait's result is not
        // checked, so if time runs out the map returned may be null or still empty.
        Idle.until(() -> map[0] != null && !map[0].getMarkers().isEmpty(), 5000);
        return map[0];
    }

    /** The user taps the venue's pin, then its info window. */
    static void openFromMap(AppActivity app, String name) {
        for (Marker marker : map(app).getMarkers()) {
            if (name.equals(((PMTVenueDetails) marker.getTag()).getVenueName())) {
                // Showing the info window puts the venue's name on screen, where tapText can find
                // it; if no pin matches, tapText's assertion fails.
                marker.showInfoWindow();
            }
        }
        tapText(app, name);
    }

    /** The phone lies by Harbour Cafe's station: the app opens on its page; Back goes to the list. */
    private AppActivity startInHarbourCafeThenBackToList() {
        // A station advertises Harbour Cafe's id, 120001, before the app starts, and the next
        // lines expect the app to open on that venue's page.
        Stations.advertise("120001", 1, 1, Stations.IDLE, -55);
        AppActivity app = Phone.startAsNewUser(null);
        assertTrue(shown(app) instanceof VenueDetailsFragment);
        app.onBackPressed();
        // The list counts as ready once a text_img row shows the sign-in text. The wait's result
        // is not checked, so if the row never shows, later steps fail instead.
        Idle.until(() -> texts(app, R.id.text_img).contains("Sign in for a free cookie"), 5000);
        return app;
    }

    /** The user taps the search box, picks All or Open now, types the text and presses Search. */
    static void search(AppActivity app, String text, boolean openNow) {
        // Tapping stumb_view opens the toolbar's search box.
        Phone.tap(app, R.id.stumb_view);
        // The search box's text field has a platform id, so it is looked up by name at run time.
        EditText box = (EditText) app.findViewById(app.getResources().getIdentifier("android:id/search_src_text", null, null));
        box.requestFocus();
        // A condition that is never true makes Idle.until run out its whole time, which gives a
        // fixed short pause after the focus change.
        Idle.until(() -> false, 100);
        // The filter tap is searched for only inside the toolbar subview, so the same text
        // elsewhere on screen can't take it. The filter is picked before the text is set and the
        // search is fired.
        tapText(app.findViewById(R.id.pmt_locations_toolbar_subview), openNow ? "Open now" : "All");
        box.setText(text);
        // Firing the Search action on the field starts the query the way the keyboard's Search key
        // would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForList(app);
    }

    /** The user pulls the list down: the spinner shows and the layout tells its listener. */
    static void pull(AppActivity app) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) app.findViewById(R.id.venue_list_swiperefresh);
        // SwipeRefreshLayout offers no getter for its refresh listener, so the private mListener
        // field is read by reflection. A library build without that field makes getDeclaredField
        // throw NoSuchFieldException.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on first, as a real pull leaves it, so the wait below has a
        // spinner to see turned off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Stations.runStartedScan(Phone.app());
        // The pull counts as done once the app turns the spinner off.
        Idle.until(() -> !swipe.isRefreshing(), 5000);
    }

    /**
     * Waits until the activity's progress bar stops showing, then pauses a little longer before
     * the caller reads the rows.
     */
    static void waitForList(AppActivity app) {
        Idle.until(() -> app.getProgressBar().getVisibility() != View.VISIBLE, 5000);
        Idle.until(() -> false, 200);
    }

    /**
     * Returns the fragment now in the activity's container; callers cast it to the screen they
     * expect.
     */
    static android.support.v4.app.Fragment shown(AppActivity app) {
        return app.getSupportFragmentManager().findFragmentById(R.id.activity_app_fragment_container);
    }

    /** The texts of the visible views with this id, in screen order. */
    static List<String> texts(Activity activity, int id) {
        return texts(activity.getWindow().getDecorView(), id);
    }

    static List<String> texts(View root, int id) {
        List<String> texts = new ArrayList<>();
        collect(root, id, texts);
        return texts;
    }

    /**
     * Walks depth first, with children in index order. An invisible or gone view ends the walk for
     * its whole subtree, so the text of hidden rows is never read, and only TextViews with a
     * matching id are kept.
     */
    private static void collect(View view, int id, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, texts);
            }
        }
    }

    /** The visible view showing exactly this text. */
    static TextView withText(View view, String text) {
        // Returns the first match in depth-first order and skips hidden subtrees as collect does.
        // The text must match in full; null means there is no visible match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list or feed row showing this text. */
    static View row(Activity activity, String text) {
        View view = withText(activity.getWindow().getDecorView(), text);
        assertNotNull("No \"" + text + "\" on screen", view);
        // Climbs from the text to the view whose parent is the RecyclerView, which is the row
        // itself. The text must sit inside a RecyclerView: at the top of the tree the parent is no
        // longer a View, and the cast fails.
        while (!(view.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** A tap on the text: the innermost view under it that takes clicks gets it. */
    static void tapText(Activity activity, String text) {
        tapText(activity.getWindow().getDecorView(), text);
    }

    static void tapText(View root, String text) {
        View view = withText(root, text);
        assertNotNull("No \"" + text + "\" on screen", view);
        // Climbs from the text to the first view with a click listener, counting the text view
        // itself. Some ancestor must take clicks, or the climb reaches the top of the tree and the
        // cast fails.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // A short pause lets the click's posted work run before the caller reads the screen.
        Idle.until(() -> false, 200);
    }
}
