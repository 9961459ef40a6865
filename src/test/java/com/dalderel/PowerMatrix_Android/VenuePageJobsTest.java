/*
 * Tests the venue page of the app, each test starting the app as a new user and tapping a venue in
 * the list through openVenue. The tests check what the page shows (title, address, distance, open
 * state, cover image, hours dialog, feed) and which intents its buttons send: maps directions, the
 * venue's web page, a Facebook share, the rewards inbox and the offer video. Back and Retry are
 * checked against the list or map fragment and the local cloud's data, which a test may change and
 * then restore with reset. Age-restricted offers are checked through the age dialog, using
 * VenuesRulesTest's ageCheck. The h1400dp qualifier gives a tall screen.
 */
package com.dalderel.PowerMatrix_Android;

import static com.dalderel.PowerMatrix_Android.VenuesJobsTest.row;
import static com.dalderel.PowerMatrix_Android.VenuesJobsTest.shown;
import static com.dalderel.PowerMatrix_Android.VenuesJobsTest.tapText;
import static com.dalderel.PowerMatrix_Android.VenuesJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.CollapsingToolbarLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalderel.PowerMatrix_Android.fragments.AgeRestrictionDialogFragment;
import com.dalderel.PowerMatrix_Android.fragments.OpenHoursDialogFragment;
import com.dalderel.PowerMatrix_Android.fragments.VenueDetailsFragment;
import com.dalderel.PowerMatrix_Android.fragments.VenuesListFragment;
import com.dalderel.PowerMatrix_Android.fragments.VenuesMapFragment;
import com.facebook.share.widget.ShareDialog;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import localcloud.LocalCloud;
import testsupport.Idle;
import testsupport.Phone;

/**
 * The venue page, opened from the venues list: the venue's details in the toolbar, its opening
 * hours, offers feed, Navigate, Visit us, Check-in, My rewards, Back and Retry, the age check of an
 * age-restricted venue, and an offer's video.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class VenuePageJobsTest {

    /**
     * The local cloud readied for each test; retryFetchesTheVenueAgain edits its data and resets
     * it.
     */
    private LocalCloud cloud;

    @Before
    public void setUp() {
        cloud = Phone.ready();
        // A touch screen: focus taken from a view goes to none.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    @Test
    public void pageShowsTheVenue() {
        AppActivity app = openVenue("Harbour Cafe");

        assertEquals("Harbour Cafe", title(app));
        assertEquals(Arrays.asList("3 Harbour Walk, London"), texts(app, R.id.venue_details_toolbar_address));
        // The distance comes from the phone's location and the venue's coordinates as the readied
        // phone supplies them; 11 m is the expected text.
        assertEquals(Arrays.asList("11 m"), texts(app, R.id.venue_details_toolbar_distance_text));
        assertEquals(Arrays.asList("Open now"), texts(app, R.id.venue_details_open_now));
        ImageView cover = (ImageView) app.findViewById(R.id.venue_details_toolbar_bg_img);
        // The venue's brand image from the cloud (16 pixels wide), in place of the placeholder; the
        // image loader hands over what it loaded every 200 ms of the phone's clock.
        assertTrue(Idle.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 16;
        }, 5000));
    }

    @Test
    public void openNowShowsTheWeeksHours() {
        // Set before the app starts so the hours dialog formats times in 24-hour form.
        Settings.System.putString(Phone.app().getContentResolver(), Settings.System.TIME_12_24, "24");
        AppActivity app = openVenue("Harbour Cafe");

        Phone.tap(app, R.id.venue_details_open_now);

        // The dialog is found by its class's simple name, used as its fragment tag.
        OpenHoursDialogFragment dialog = (OpenHoursDialogFragment) app.getSupportFragmentManager()
                .findFragmentByTag(OpenHoursDialogFragment.class.getSimpleName());
        View hours = dialog.getDialog().getWindow().getDecorView();
        // One row per weekday: 7 day names, each with the same hours text.
        assertEquals(7, texts(hours, R.id.dayName).size());
        assertEquals(Collections.nCopies(7, "00:00   -   00:00+1"), texts(hours, R.id.first_tv));
    }

    @Test
    public void feedShowsTheVenuesOffers() {
        AppActivity app = openVenue("Harbour Cafe");

        assertEquals(Arrays.asList("Latte art, live at the counter"), texts(app, R.id.text_video));
        assertEquals(Arrays.asList("Sign in for a free cookie"), texts(app, R.id.text_img));
    }

    @Test
    public void navigateAsksTheMapsAppForDirections() {
        // The expected intent: a geo URI with the venue's coordinates and name encoded in the
        // query and mode=d, aimed at the maps app's package.
        Intent directions = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=51.508%2C-0.1281(Harbour%20Cafe)&mode=d"))
                .setPackage("com.google.android.apps.maps");
        ResolveInfo mapsApp = new ResolveInfo();
        mapsApp.activityInfo = new ActivityInfo();
        mapsApp.activityInfo.packageName = "com.google.android.apps.maps";
        mapsApp.activityInfo.name = "com.google.android.maps.MapsActivity";
        mapsApp.activityInfo.applicationInfo = new ApplicationInfo();
        // Registering a resolver for the intent makes the package manager report the maps app as
        // installed, so the app can send the intent to it.
        shadowOf(Phone.app().getPackageManager()).addResolveInfoForIntent(directions, mapsApp);
        AppActivity app = openVenue("Harbour Cafe");

        Phone.tap(app, R.id.venue_details_nav_btn);

        Intent sent = shadowOf(Phone.app()).getNextStartedActivity();
        // Only the data and the package are compared, not the whole intent.
        assertEquals(directions.getData(), sent.getData());
        assertEquals("com.google.android.apps.maps", sent.getPackage());
    }

    @Test
    public void visitUsOpensTheVenuesPage() {
        AppActivity app = openVenue("Harbour Cafe");

        Phone.tap(app, R.id.venue_details_visit_us_btn);

        Intent sent = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        // The page link is served by the local cloud on port 18080, under the venue's location id
        // 120001.
        assertEquals("http://localhost:18080/pages/venue-120001", sent.getDataString());
    }

    @Test
    public void checkInSharesTheVenueOnFacebook() {
        AppActivity app = openVenue("Harbour Cafe");

        Phone.tap(app, R.id.venue_details_check_in_btn);

        // The share is started for a result, so it is read from the started-for-result list, not
        // the plain started-activities list.
        Intent share = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(ShareDialog.ACTION_SHARE, share.getAction());
        assertEquals("100200300401", share.getStringExtra(ShareDialog.EXTRA_PLACE_ID));
        assertEquals("http://localhost:18080/pages/venue-120001", share.getStringExtra(ShareDialog.EXTRA_CONTENT_URL));
        // Sending RESULT_OK back completes the share, and the analytics log entry checked next
        // must record a successful check-in.
        shadowOf(app).receiveResult(share, Activity.RESULT_OK, new Intent());
        assertTrue(ShadowLog.getLogsForTag("Localytics").stream()
                .anyMatch(log -> log.msg.contains("Facebook Checkin") && log.msg.contains("Checkin completion=Success")));
    }

    @Test
    public void myRewardsOpensTheInboxOfTheVenuesCustomer() {
        AppActivity app = openVenue("Harbour Cafe");

        Phone.tap(app, R.id.all_rewards_item_root_view);

        Intent inbox = Phone.startedActivity(app, RewardInboxActivity.class);
        // The inbox is opened for the venue's customer key, HARBOUR, and not for its name.
        assertEquals("HARBOUR", inbox.getStringExtra("InboxActivity.extra_customer_key"));
    }

    @Test
    public void backReturnsToTheListOrTheMap() {
        AppActivity app = openVenue("Harbour Cafe");
        // Back from a page opened from the list shows the list again, with all 4 venue rows loaded
        // once more.
        Phone.tap(app, R.id.toolbar_menu_back);
        assertTrue(shown(app) instanceof VenuesListFragment);
        assertTrue(Idle.until(() -> texts(app, R.id.location_item_venue_name_textView).size() == 4, 5000));

        Phone.tap(app, R.id.toolbar_menu_map);
        // The map toggle switches to the map, and the same venue page is opened from there; this
        // time Back must return to the map, not to the list.
        VenuesJobsTest.openFromMap(app, "Old Mill Pub");
        Phone.tap(app, R.id.toolbar_menu_back);
        assertTrue(shown(app) instanceof VenuesMapFragment);
    }

    @Test
    public void retryFetchesTheVenueAgain() {
        AppActivity app = Phone.startAsNewUser(null);
        // With venue 120003 removed, fetching that venue's page fails and the page shows its retry
        // text.
        cloud.data().venues.removeIf(venue -> venue.locationId.equals("120003"));
        tapText(app, "Riverside Library Lounge");
        assertTrue(Idle.until(() -> texts(app, R.id.venue_details_toolbar_retry_when_no_data).size() == 1, 5000));

        // reset restores the cloud's data; the third venue is then renamed so the title shows that
        // Retry fetched fresh data.
        cloud.reset();
        cloud.data().venues.get(2).name = "Riverside Library";
        Phone.tap(app, R.id.venue_details_toolbar_retry_when_no_data);

        assertTrue(Idle.until(() -> "Riverside Library".equals(title(app)), 5000));
        assertEquals(Arrays.asList("Closed now"), texts(app, R.id.venue_details_open_now));
    }

    @Test
    public void anAdultBirthDateUnlocksTheAgeRestrictedOffers() {
        AppActivity app = openVenue("Old Mill Pub");
        // Before the age check only the video offer shows; the image offer is age-restricted.
        assertEquals(Arrays.asList("Quiz night every Thursday"), texts(app, R.id.text_video));
        AgeRestrictionDialogFragment age = VenuesRulesTest.ageCheck(app);
        View dialog = age.getDialog().getWindow().getDecorView();

        TextView terms = (TextView) dialog.findViewById(R.id.age_restrictions_by_click_i_agree);
        Spanned text = (Spanned) terms.getText();
        // The first clickable span in the dialog's agreement text opens the terms in
        // WebContentActivity.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(terms);
        Intent opened = Phone.startedActivity(app, WebContentActivity.class);
        assertNotNull(opened);
        // The terms page, recreated on a rotation, is shown once and still closes with its X.
        WebContentActivity termsPage = Robolectric.buildActivity(WebContentActivity.class, opened).setup().recreate().get();
        assertEquals(1, termsPage.getSupportFragmentManager().getFragments().size());
        Phone.tap(termsPage, R.id.web_content_bar_x);
        assertTrue(termsPage.isFinishing());
        ((DatePicker) dialog.findViewById(R.id.age_restriction_dialog_datepicker)).updateDate(1990, 4, 31);
        // The date set just above is 31 May 1990 (months count from 0), an adult birth date, and
        // Continue sends it.
        dialog.findViewById(R.id.age_restriction_continue_btn).performClick();

        assertTrue(Idle.until(() -> texts(app, R.id.text_img).contains("Craft beer tasting tonight"), 5000));
        // Once the date is accepted the age dialog is removed from its fragment manager.
        assertFalse(age.isAdded());
    }

    @Test
    public void videoPlaysTheOffersVideo() {
        AppActivity app = openVenue("Harbour Cafe");
        // The offer's video view carries the tag aah_vi; clicking it starts VideoActivity.
        row(app, "Latte art, live at the counter").findViewWithTag("aah_vi").performClick();
        Intent intent = Phone.startedActivity(app, VideoActivity.class);

        // The started intent is replayed in a newly built VideoActivity, because Robolectric only
        // records started activities and does not launch them.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();

        VideoView view = (VideoView) video.findViewById(R.id.venue_details_video_view);
        assertEquals("http://localhost:18080/media/harbour-latte.mp4", shadowOf(view).getVideoURIString());
        assertTrue(view.isPlaying());
    }

    /** The app's start, then a tap on the venue's row in the list; the page's data loaded. */
    static AppActivity openVenue(String name) {
        // The app starts as a new user, and the venue's row is tapped by its visible name.
        AppActivity app = Phone.startAsNewUser(null);
        tapText(app, name);
        assertTrue(shown(app) instanceof VenueDetailsFragment);
        // The page is loaded once the toolbar title matches, and settled once the progress bar is
        // hidden and 200 more ms have passed.
        assertTrue(Idle.until(() -> name.equals(title(app)), 5000));
        Idle.until(() -> app.getProgressBar().getVisibility() != View.VISIBLE, 5000);
        Idle.until(() -> false, 200);
        return app;
    }

    static String title(AppActivity app) {
        CollapsingToolbarLayout toolbar = (CollapsingToolbarLayout) app.findViewById(R.id.venue_details_toolbar_collapsing);
        // Returns null when the toolbar is not in the view tree, as before the page opens, or when
        // it has no title yet.
        return toolbar == null || toolbar.getTitle() == null ? null : toolbar.getTitle().toString();
    }
}
