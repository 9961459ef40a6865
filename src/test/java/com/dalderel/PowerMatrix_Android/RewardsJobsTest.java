package com.dalderel.PowerMatrix_Android;

import static com.dalderel.PowerMatrix_Android.VenuesJobsTest.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.dalderel.PowerMatrix_Android.ui.MoreMenuList;
import com.jalvaren.sdk.PMTSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.text.DateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import localcloud.CloudData;
import localcloud.LocalCloud;
import testsupport.Idle;
import testsupport.Phone;

/**
 * The rewards jobs from the app's start with the local cloud: the inbox (from the drawer, the
 * venues list and a venue page), its error and empty states, and the reward page (redeem until
 * used, save for later, expired / used / not-available bars).
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsJobsTest {

    @Test
    public void inboxOpensFromDrawerListAndVenuePageAndItsRowOpensTheReward() {
        LocalCloud cloud = Phone.ready();
        AppActivity app = Phone.startAsNewUser(null);

        // The drawer's first row: every reward, the earliest expiry (the winter voucher) first.
        ListView menu = app.findViewById(R.id.more_menu_list);
        menu.getChildAt(MoreMenuList.Listener.MORE_REWARDS).performClick();
        RewardInboxActivity inbox = inbox(app);
        assertEquals("10% off", column(inbox, R.id.reward_item_cupon_title_TV).get(0));
        assertEquals(expiry("2020-01-31T23:59:59Z"), column(inbox, R.id.reward_item_expireTV).get(0));
        assertTrue(Phone.texts(inbox).containsAll(List.of("Grand Mall", "Winter sale", "Expires:")));
        Phone.tap(inbox, R.id.inbox_layout_x_IV);
        assertTrue(inbox.isFinishing());

        // The venues list's "My rewards" row: the same inbox.
        tapText(app, "My rewards");
        assertEquals("10% off", column(inbox(app), R.id.reward_item_cupon_title_TV).get(0));

        // A venue page's "My rewards": that venue's customer's rewards come first.
        tapText(app, "Harbour Cafe");
        assertTrue(Idle.until(() -> Phone.texts(app).contains("Navigate"), 10000));
        tapText(app, "My rewards");
        inbox = inbox(app);
        assertEquals(List.of("Harbour Coffee Co.", "Harbour Coffee Co.", "Grand Mall"),
                column(inbox, R.id.reward_item_customer_name_TV).subList(0, 3));
        // The impulse deal shows no expiry.
        assertTrue(column(inbox, R.id.reward_item_expireTV).contains("-"));

        tapText(inbox, "A free espresso");
        Intent opened = Phone.startedActivity(inbox, RewardActivity.class);
        assertEquals("RW-ESPRESSO", opened.getStringExtra(RewardActivity.EXTRA_REWARD_ID));
        assertEquals(reward(cloud, "RW-ESPRESSO").sn, opened.getStringExtra(RewardActivity.EXTRA_REWARD_SN));
    }

    @Test
    public void inboxOffersRetryWhenTheCloudIsDownAndTellsWhenThereAreNoRewards() {
        LocalCloud cloud = Phone.ready();
        AppActivity app = Phone.startAsNewUser(null);
        stop();
        try {
            tapText(app, "My rewards");
            ActivityController<RewardInboxActivity> shown = Robolectric.buildActivity(RewardInboxActivity.class,
                    Phone.startedActivity(app, RewardInboxActivity.class)).setup();
            RewardInboxActivity inbox = shown.get();
            assertTrue(Idle.until(() -> Phone.texts(inbox).contains("RETRY"), 10000));
            assertTrue(Phone.texts(inbox).contains(inbox.getString(R.string.something_whent_wrong_pls_try_again)));

            // The cloud is back and holds no rewards for this user.
            LocalCloud.start();
            List<LocalCloud.UserReward> rewards = cloud.account(PMTSdk.getAccountID(app)).rewards;
            List<LocalCloud.UserReward> held = new ArrayList<>(rewards);
            rewards.clear();
            tapText(inbox, "RETRY");
            assertTrue(Idle.until(() -> Phone.texts(inbox).contains(inbox.getString(R.string.layout_no_rewards)), 10000));

            // The rewards are back when the user next comes to the inbox: the list shows them, not the text.
            rewards.addAll(held);
            shown.pause().stop().restart().resume();
            assertTrue(Idle.until(() -> column(inbox, R.id.reward_item_cupon_title_TV).contains("10% off"), 10000));
            assertFalse(Phone.texts(inbox).contains(inbox.getString(R.string.layout_no_rewards)));
        } finally {
            LocalCloud.start();
        }
    }

    @Test
    public void newRewardIsRedeemedWithTheCloudsCountdownUntilUsed() {
        LocalCloud cloud = Phone.ready();
        AppActivity app = Phone.startAsNewUser(null);
        tapText(app, "My rewards");
        RewardInboxActivity inbox = inbox(app);
        tapText(inbox, "A free espresso");
        RewardActivity page = open(inbox).get();

        // Details: days (all seven available), hours, body and expiry; the gift for a new reward.
        List<String> texts = new ArrayList<>();
        Phone.texts(page).forEach(text -> texts.add(text.trim()));
        assertTrue(texts.toString(), texts.containsAll(List.of("Harbour Coffee Co.", "A free espresso", "Mo", "Su", "00:00-24:00",
                "Show this screen at the counter.", expiry("2035-12-31T23:59:59Z"))));
        LottieAnimationView gift = page.findViewById(R.id.lottie_animation_gift);
        // Played (loaded, run to its end and hidden).
        assertTrue(Idle.until(() -> gift.getComposition() != null && gift.getVisibility() == View.GONE, 5000));
        // The view is logged with the status as it reads.
        assertTrue(ShadowLog.getLogsForTag("Localytics").stream()
                .anyMatch(log -> log.msg.contains("Reward view") && log.msg.contains("Reward status=New")));

        // Redeem -> "Are you sure" (the cloud's 120 s) -> Cancel goes back; Yes starts redeeming.
        Phone.tap(page, R.id.reward_redeem_it_redeem_now_TV);
        assertTrue(Phone.texts(page).contains("After tapping Redeem you'll have only 2 minutes to show this reward at the counter."));
        Phone.tap(page, R.id.reward_redeem_are_you_sure_layout_cancel_TV);
        Phone.tap(page, R.id.reward_redeem_it_redeem_now_TV);
        Phone.tap(page, R.id.reward_redeem_are_you_sure_layout_yes_TV);
        assertTrue(Idle.until(() -> secondsLeft(page) > 100, 10000));
        assertEquals("REDEEMING", reward(cloud, "RW-ESPRESSO").status);
        int left = secondsLeft(page);
        assertTrue(left <= 120);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(secondsLeft(page) <= left - 3);

        // "Done": the page says used and so does the cloud; Close leaves.
        Phone.tap(page, R.id.reward_on_going_redeeming_layout_btn);
        assertTrue(Phone.texts(page).contains(page.getString(R.string.layout_reward_used)));
        assertTrue(Idle.until(() -> "USED".equals(reward(cloud, "RW-ESPRESSO").status), 10000));
        Phone.tap(page, R.id.reward_used_layout_TV);
        assertTrue(page.isFinishing());

        // Opened again, the used reward shows its bar, and no gift.
        tapText(inbox, "A free espresso");
        RewardActivity again = open(inbox).get();
        assertTrue(Phone.texts(again).contains(again.getString(R.string.layout_reward_used)));
        assertNull(((LottieAnimationView) again.findViewById(R.id.lottie_animation_gift)).getComposition());
    }

    @Test
    public void expiredAndUnavailableRewardsShowTheirBarsAndARedeemingOneIsSavedForLater() {
        LocalCloud cloud = Phone.ready();
        // The winter voucher (expired in 2020) may be used at any hour; the happy hour on no day.
        reward(cloud.data(), "RW-WINTER").availabilityTime = "00:00-24:00";
        reward(cloud.data(), "RW-HAPPYHOUR").availabilityDays = new ArrayList<>();
        AppActivity app = Phone.startAsNewUser(null);
        tapText(app, "My rewards");
        RewardInboxActivity inbox = inbox(app);

        tapText(inbox, "10% off");
        RewardActivity page = open(inbox).get();
        assertTrue(Phone.texts(page).contains(page.getString(R.string.layout_reward_expired)));
        Phone.tap(page, R.id.reward_expired_layout_TV);
        assertTrue(page.isFinishing());

        tapText(inbox, "Two drinks for one");
        page = open(inbox).get();
        assertTrue(Phone.texts(page).contains(page.getString(R.string.reward_is_not_available_at_the_moment)));
        Phone.tap(page, R.id.reward_not_available_layout_TV);
        assertTrue(page.isFinishing());

        // Redeeming, then "Save for later": the page gives way to the inbox, the reward on top.
        tapText(inbox, "A free espresso");
        ActivityController<RewardActivity> espresso = open(inbox);
        Phone.tap(espresso.get(), R.id.reward_redeem_it_redeem_now_TV);
        Phone.tap(espresso.get(), R.id.reward_redeem_are_you_sure_layout_yes_TV);
        assertTrue(Idle.until(() -> secondsLeft(espresso.get()) > 100, 10000));
        Phone.tap(espresso.get(), R.id.reward_save_for_later);
        assertTrue(espresso.get().isFinishing());
        espresso.pause().stop().destroy();
        RewardInboxActivity saved = Phone.follow(espresso.get(), RewardInboxActivity.class, null);
        assertTrue(Idle.until(() -> !column(saved, R.id.reward_item_cupon_title_TV).isEmpty(), 10000));
        assertEquals("A free espresso", column(saved, R.id.reward_item_cupon_title_TV).get(0));
        assertEquals(View.VISIBLE, row(saved, 0).findViewById(R.id.reward_item_timer_animation).getVisibility());
        assertEquals("REDEEMING", reward(cloud, "RW-ESPRESSO").status);
    }

    @Test
    public void redeemOfARewardNoLongerAvailableShowsItsBarWithoutTheSpinner() {
        LocalCloud cloud = Phone.ready();
        AppActivity app = Phone.startAsNewUser(null);
        tapText(app, "My rewards");
        RewardInboxActivity inbox = inbox(app);
        tapText(inbox, "A free espresso");
        RewardActivity page = open(inbox).get();

        // Between the page opening and Redeem, the reward stops being available on any day.
        reward(cloud.data(), "RW-ESPRESSO").availabilityDays = new ArrayList<>();
        Phone.tap(page, R.id.reward_redeem_it_redeem_now_TV);
        Phone.tap(page, R.id.reward_redeem_are_you_sure_layout_yes_TV);
        assertTrue(Idle.until(() -> Phone.texts(page).contains(page.getString(R.string.reward_is_not_available_at_the_moment)), 10000));
        assertEquals(View.GONE, page.findViewById(R.id.reward_details_progressBar).getVisibility());
    }

    /** The cloud stops answering: its port refuses connections. */
    private static void stop() {
        try {
            LocalCloud.post("/control/stop", "{}");
        } catch (IOException e) {
            // it stopped before answering
        }
        assertTrue(Idle.until(() -> {
            try {
                LocalCloud.post("/app/userOptIn", "{}");
                return false;
            } catch (IOException e) {
                return true;
            }
        }, 5000));
    }

    /** The inbox that from opened, once its rewards are listed. */
    /** The redeeming countdown's "mm:ss" in seconds, or -1 when none shows (the phone's clock may run ahead while it idles). */
    private static int secondsLeft(RewardActivity page) {
        TextView timer = page.findViewById(R.id.reward_on_going_redeeming_layout_timer);
        String text = timer == null ? "" : timer.getText().toString();
        return text.matches("\\d\\d:\\d\\d") ? Integer.parseInt(text.substring(0, 2)) * 60 + Integer.parseInt(text.substring(3)) : -1;
    }

    private static RewardInboxActivity inbox(Activity from) {
        RewardInboxActivity inbox = Phone.follow(from, RewardInboxActivity.class, null);
        assertTrue(Idle.until(() -> !column(inbox, R.id.reward_item_cupon_title_TV).isEmpty(), 10000));
        return inbox;
    }

    /** The reward page the inbox opened, once its state bar shows. */
    private static ActivityController<RewardActivity> open(RewardInboxActivity inbox) {
        Intent intent = Phone.startedActivity(inbox, RewardActivity.class);
        ActivityController<RewardActivity> page = Robolectric.buildActivity(RewardActivity.class, intent).setup();
        assertTrue(Idle.until(() -> page.get().findViewById(R.id.reward_details_action_bar_container).getVisibility() == View.VISIBLE, 10000));
        return page;
    }

    private static View row(RewardInboxActivity inbox, int position) {
        return ((RecyclerView) inbox.findViewById(R.id.inbox_layout_recyclerView)).getChildAt(position);
    }

    /** The texts of this view in the inbox's rows on screen, top to bottom. */
    private static List<String> column(RewardInboxActivity inbox, int id) {
        RecyclerView list = inbox.findViewById(R.id.inbox_layout_recyclerView);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The phone's date text of a cloud expiry date. */
    private static String expiry(String isoDate) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date.from(Instant.parse(isoDate)));
    }

    private static LocalCloud.UserReward reward(LocalCloud cloud, String id) {
        for (LocalCloud.UserReward reward : cloud.account(PMTSdk.getAccountID(Phone.app())).rewards) {
            if (reward.reward.id.equals(id)) {
                return reward;
            }
        }
        throw new AssertionError("No reward " + id);
    }

    private static CloudData.Reward reward(CloudData data, String id) {
        for (CloudData.Reward reward : data.rewards) {
            if (reward.id.equals(id)) {
                return reward;
            }
        }
        throw new AssertionError("No reward " + id);
    }
}
