/*
 * Calls the app's in-app message listener directly with built campaigns, and hands deep-link
 * intents to the running AppActivity through the instrumentation, then follows the activities
 * those steps start. The listener's boolean tells the service whether to show its own message:
 * false when the app takes the campaign itself. In these tests, a campaign is taken when
 * skip_inapp is "true" and it has a reward_id or video_ad. Any other campaign is left to the
 * service and starts nothing. There is no @Before, so each test resets the phone itself.
 */
package com.dalderel.PowerMatrix_Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalderel.PowerMatrix_Android.fragments.LoginManagementFragment;
import com.facebook.share.widget.ShareDialog;
import com.localytics.android.InAppCampaign;
import com.localytics.android.Localytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.util.Map;

import testsupport.Idle;
import testsupport.Phone;
import testsupport.Stations;

/**
 * Campaigns handed to PMTApp's listener as the in-app messaging service hands them, and deep links
 * delivered to the running AppActivity (singleTask) as the system delivers them.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignAndDeepLinkJobsTest {

    @Test
    public void rewardCampaignOpensTheRewardPageThroughAppActivity() {
        Phone.ready();
        AppActivity app = Phone.startAsNewUser(null);

        // The app takes the campaign and starts AppActivity with a reward link built from
        // reward_id; Robolectric only queues that intent, so the test delivers it as the system
        // would.
        assertFalse(campaign(Map.of("reward_id", "RW-ESPRESSO", "skip_inapp", "true")));
        Intent link = Phone.startedActivity(app, AppActivity.class);
        assertEquals(Uri.parse("jalvaren://reward?reward_id=RW-ESPRESSO"), link.getData());
        deliver(app, link);

        RewardActivity page = Phone.follow(app, RewardActivity.class, null);
        // The reward's content arrives from the local cloud later, so the test waits up to 10 s
        // for it.
        assertTrue(Idle.until(() -> Phone.texts(page).contains("Redeem now"), 10000));
        assertTrue(Phone.texts(page).contains("A free espresso"));
    }

    @Test
    public void videoAdCampaignPlaysTheVenuesTriggeredVideoAd() {
        Phone.ready();
        // A station must be found first so the phone is at a venue; the video ad played is the one
        // set for that venue.
        Stations.advertise("120001", 1, 1, Stations.IDLE, -50);
        AppActivity app = Phone.startAsNewUser(null);
        assertTrue(Phone.texts(app).contains("You are here"));

        assertFalse(campaign(Map.of("video_ad", "true", "skip_inapp", "true")));
        VideoTriggeredAdActivity ad = Phone.follow(app, VideoTriggeredAdActivity.class, null);
        ShadowVideoView video = shadowOf((VideoView) ad.findViewById(R.id.venue_details_video_view));
        // The video URI comes from the venue's data, and the START state shows that playback
        // began.
        assertEquals("http://localhost:18080/media/harbour-latte.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void campaignsTheAppDoesNotTakeAreLeftToTheService() {
        Phone.ready();
        // Without skip_inapp, with skip_inapp false, or as a plain titled message, every campaign
        // returns true to the service.
        assertTrue(campaign(Map.of("reward_id", "RW-ESPRESSO")));
        assertTrue(campaign(Map.of("video_ad", "true", "skip_inapp", "false")));
        assertTrue(campaign(Map.of("title", "Welcome back")));
        // None of the three started an activity.
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
    }

    @Test
    public void deepLinksOpenAVenueItsFacebookCheckInAndTheLogin() {
        Phone.ready();
        AppActivity app = Phone.startAsNewUser(null);

        // The venue is named by the location id inside the ll_deep_link_url extra; the intent's
        // own data names no venue.
        deliver(app, new Intent(Intent.ACTION_VIEW, Uri.parse("jalvaren://venue"))
                .putExtra("ll_deep_link_url", "jalvaren://venue?location_id=120001"));
        assertTrue(Idle.until(() -> Phone.texts(app).contains("3 Harbour Walk, London"), 10000));

        deliver(app, new Intent(Intent.ACTION_VIEW, Uri.parse("jalvaren://checkin")));
        // The check-in link names no venue, so the place id checked here comes from the app state
        // left by the earlier link.
        Intent share = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(ShareDialog.ACTION_SHARE, share.getAction());
        assertEquals("100200300401", share.getStringExtra(ShareDialog.EXTRA_PLACE_ID));

        deliver(app, new Intent(Intent.ACTION_VIEW, Uri.parse("jalvaren://login")));
        MoreActivity more = Phone.follow(app, MoreActivity.class, null);
        // The login link opens MoreActivity with the login-management fragment at its root.
        assertTrue(more.getSupportFragmentManager().findFragmentById(R.id.more_activity_root) instanceof LoginManagementFragment);
    }

    @Test
    public void aVenueLinkAfterAnotherShowsYouAreHereAtTheVenueThePhoneIsIn() {
        Phone.ready();
        Stations.advertise("120001", 1, 1, Stations.IDLE, -50);
        AppActivity app = Phone.startAsNewUser(null);

        // A linked venue's distance is unknown, so none is shown.
        deliver(app, new Intent(Intent.ACTION_VIEW, Uri.parse("jalvaren://venue"))
                .putExtra("ll_deep_link_url", "jalvaren://venue?location_id=120003"));
        assertTrue(Idle.until(() -> Phone.texts(app).contains("1 River Street, London"), 10000));
        // Station 120001 is in range, not the linked 120003, so no "You are here" is shown.
        assertFalse(Phone.texts(app).contains("You are here"));
        deliver(app, new Intent(Intent.ACTION_VIEW, Uri.parse("jalvaren://venue"))
                .putExtra("ll_deep_link_url", "jalvaren://venue?location_id=120001"));

        assertTrue(Idle.until(() -> Phone.texts(app).contains("3 Harbour Walk, London"), 10000));
        // Linking the venue the phone is in brings "You are here" back, so nothing is carried over
        // from the first link.
        assertTrue(Phone.texts(app).contains("You are here"));
    }

    /** The in-app messaging service asks whether it should show this campaign's message. */
    private static boolean campaign(Map<String, String> attributes) {
        // The listener is registered by the app; true lets the service show its own message.
        return Localytics.getMessagingListener().localyticsShouldShowInAppMessage(new InAppCampaign(attributes));
    }

    /** The system hands an intent for the running singleTask AppActivity to it. */
    private static void deliver(AppActivity app, Intent intent) {
        // Runs onNewIntent as the system does for a running singleTask activity, then gives the
        // app 300 ms to react.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(app, intent);
        Idle.until(() -> false, 300);
    }
}
