/*
 * Drives AppActivity under Robolectric and brings on each problem by changing a shadowed system
 * service, then letting queued work run. Idle.until is given an always-false condition, so here it
 * only gives the app the stated time to react. Text shown on screen is read through Phone.texts.
 * Settings screens are checked through the application's started-activity queue, one intent per
 * getNextStartedActivity call. Popups are detected by the visibility of the all-screen container.
 */
package com.dalderel.PowerMatrix_Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Idle;
import testsupport.Phone;

/**
 * AppActivity's bars (the locations toolbar's error bar) and popups for no connection, no
 * location permission and location services off, and what their "Turn on" buttons start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppBarsJobsTest {

    @Before
    public void setUp() {
        // Every test starts its own activity after this reset.
        Phone.ready();
    }

    @Test
    public void noConnectionShowsItsBarAndTapToChargeShowsTheConnectionPopup() {
        // null: no callback for the screens passed on the way in.
        AppActivity app = Phone.startAsNewUser(null);

        loseConnection(app);
        assertTrue(Phone.texts(app).contains(app.getString(R.string.toolbar_notify_no_internet)));

        // While offline, tapping the tap-to-charge button shows the connection popup; its action
        // button must close it again.
        Phone.tap(app, R.id.pmt_ttc_component_floating_btn);
        assertTrue(Phone.texts(app).contains(app.getString(R.string.connection_error_title)));
        Phone.tap(app, R.id.general_msg_popup_action_btn);
        assertFalse(popupShown(app));
    }

    @Test
    public void noConnectionWhileSearchingLeavesTheSearchFiltersUncovered() {
        AppActivity app = Phone.startAsNewUser(null);
        // Tapping stumb_view and focusing the platform SearchView's text field, which is found by
        // name because it is an android: id, puts the app in search mode before the connection
        // drops.
        Phone.tap(app, R.id.stumb_view);
        app.findViewById(app.getResources().getIdentifier("android:id/search_src_text", null, null)).requestFocus();
        Idle.until(() -> false, 100);

        loseConnection(app);

        // While searching, the no-connection bar must stay hidden so the search filters, such as
        // "Open now", remain visible.
        assertTrue(Phone.texts(app).contains("Open now"));
        assertFalse(Phone.texts(app).contains(app.getString(R.string.toolbar_notify_no_internet)));
    }

    @Test
    public void noLocationPermissionShowsItsBarAndPopupWhoseTurnOnOpenTheAppSettings() {
        // Built directly rather than through startAsNewUser, so the on-boarding can be walked by
        // hand; declining at spot-it leaves the app without location permission, as the next
        // assertion expects.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Idle.until(() -> false, 300);
        Phone.tap(launch, R.id.on_boarding_welcome_continue_tv);
        Phone.tap(launch, R.id.on_boarding_spot_it_layout_not_now_tv);
        Phone.tap(launch, R.id.on_boarding_get_a_ring_layout_continue_tv);
        AppActivity app = Phone.follow(launch, AppActivity.class, null);

        assertTrue(Phone.texts(app).contains(app.getString(R.string.toolbar_notify_no_location_permission)));
        Phone.tap(app, 421);
        // Each call consumes one started intent, so the second call below checks only the popup's
        // own start.
        assertAppSettingsStarted();

        Phone.tap(app, R.id.pmt_ttc_component_floating_btn);
        assertTrue(popupShown(app));
        Phone.tap(app, R.id.general_msg_popup_action_btn);
        assertAppSettingsStarted();
        assertFalse(popupShown(app));
    }

    @Test
    public void locationServicesOffShowsItsBarWhoseTurnOnOpensTheLocationSettings() {
        AppActivity app = Phone.startAsNewUser(null);

        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location services are turned off through the shadow; the wait lets the app notice and
        // show the bar.
        shadowOf(location).setLocationEnabled(false);
        Idle.until(() -> false, 100);
        assertTrue(Phone.texts(app).contains(app.getString(R.string.toolbar_notify_no_location_services)));

        Phone.tap(app, 420);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(Phone.app()).getNextStartedActivity().getAction());
    }

    /** The phone loses its network and tells the apps. */
    private static void loseConnection(AppActivity app) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the manager report no connection; the broadcast is what
        // tells the app's receivers to look again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Idle.until(() -> false, 100);
    }

    private static void assertAppSettingsStarted() {
        // Removes the intent from the queue, so one start is checked once.
        Intent settings = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The "package:" data with the app's own package name is the form the application-details
        // settings action takes.
        assertEquals("package:com.dalderel.PowerMatrix_Android", settings.getDataString());
    }

    private static boolean popupShown(AppActivity app) {
        // Popups appear in this container, so its being visible means a popup is up.
        return app.findViewById(R.id.activity_app_all_screen_fragment_container).getVisibility() == View.VISIBLE;
    }
}
