/*
 * Tests the local cloud's app endpoints directly, without the app, using the app's own request and
 * response classes. One cloud starts for the whole class, and one account is added through the SDK
 * endpoint; the reward and settings tests reuse that account's id. post stamps each request with a
 * fixed time, serializes it with Gson, posts it and parses the reply into the given type, so the
 * request time decides opening hours, age checks and reward counters. The cloud is reset before
 * and after every test, since tests edit its data and accounts.
 */
package com.dalderel.PowerMatrix_Android.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import localcloud.LocalCloud;

/**
 * The local cloud's rules for the app's calls, fed the app's own request classes serialized as
 * CloudServices does. Monday 2024-05-06 and Sunday 2024-05-05 are fixed request times.
 */
public class LocalCloudAppTest {
    /**
     * The request time most tests use, a Monday at 18:00, falls inside happy hour's weekday span.
     */
    private static final String MONDAY_18H = "2024-05-06T18:00:00Z";
    private static LocalCloud cloud;
    /**
     * Set once in startCloud and shared by all tests.
     */
    private static String accountId;
    private final Gson gson = new Gson();

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = LocalCloud.start();
        // Registers the account through the SDK endpoint and keeps the ACCOUNT_ID from the reply.
        accountId = JsonParser.parseString(LocalCloud.post("/sdk/addAccount",
                "{\"APP_ID\":\"powermatrix-android\",\"APP_KEY\":\"local-app-key-1\",\"BUNDLE_ID\":\"app-test\"}"))
                .getAsJsonObject().get("ACCOUNT_ID").getAsString();
    }

    @Before
    @After
    public void resetCloud() {
        cloud.reset();
    }

    private <T> T post(String path, BaseCloudRequest request, String localTime, Class<T> type) throws Exception {
        // Local and UTC time get the same string, so the time a test passes is the only clock the
        // cloud sees; msgId is fixed.
        request.timestampLocal = localTime;
        request.timestampUTC = localTime;
        request.msgId = 101;
        // The reply is parsed into the caller's type; JsonObject serves for raw reads of the feed.
        return gson.fromJson(LocalCloud.post(path, gson.toJson(request)), type);
    }

    private static List<String> ids(JsonArray feed) {
        List<String> ids = new ArrayList<>();
        feed.forEach(e -> {
            JsonObject row = e.getAsJsonObject();
            // Offer rows carry OFFER_UID and venue rows carry LOCATION_ID, so a mixed feed reads
            // as one list of ids.
            ids.add(row.has("OFFER_UID") ? row.get("OFFER_UID").getAsString() : row.get("LOCATION_ID").getAsString());
        });
        return ids;
    }

    @Test
    public void searchFiltersByTextAndOpenHoursAndSortsByDistance() throws Exception {
        ReqSearchLocations.GPSData gps = new ReqSearchLocations.GPSData();
        gps.setLat(51.5226);
        gps.setLon(-0.1570);
        ReqSearchLocations request = new ReqSearchLocations(gps);
        // With Open now and an empty text, opening hours alone filter the venues.
        request.searchFilters = new String[]{"Open now"};
        request.searchText = "";
        request.locationId = "120004";
        request.restrictionTags = new String[0];
        // Sunday 10:00: the mall (its Sunday hours) and the cafe (always open) are open, the pub
        // opens at noon, the library not at all; the user is in the mall, so its offer comes first.
        JsonObject res = post("/app/searchLocations", request, "2024-05-05T10:00:00Z", JsonObject.class);
        JsonArray feed = res.getAsJsonArray("DATA_FEED");
        assertEquals(List.of("OF-401", "120004", "120001"), ids(feed));
        // The third row, the cafe, lies 2.576 from the given point; the 0.01 tolerance allows for
        // rounding.
        assertEquals(2.576, feed.get(2).getAsJsonObject().get("DISTANCE").getAsDouble(), 0.01);

        // Saturday 01:00 falls in Friday's span that closes at 02:00+1.
        request = new ReqSearchLocations(null);
        request.searchFilters = new String[]{"Open now"};
        // Upper-case MILL still finds the pub, 120002, so text matching ignores case.
        request.searchText = "MILL";
        res = post("/app/searchLocations", request, "2024-05-04T01:00:00Z", JsonObject.class);
        feed = res.getAsJsonArray("DATA_FEED");
        assertEquals(List.of("120002"), ids(feed));
        // Without GPS data the distance comes back as 0.0.
        assertEquals(0.0, feed.get(0).getAsJsonObject().get("DISTANCE").getAsDouble(), 0);
    }

    @Test
    public void offersNeedAgeValidationAndAnAdultBirthDate() throws Exception {
        ReqVenueOffers request = new ReqVenueOffers();
        request.locationId = "120002";
        request.adRestrictions = new String[0];
        request.dateOfBirth = "1990-01-01T00:00:00Z";
        // Without AGE_VALIDATION in the restrictions, only the unrestricted offer, OF-202, comes
        // back.
        ResVenueOffers res = post("/app/venueOffers", request, MONDAY_18H, ResVenueOffers.class);
        assertEquals(1, res.getOffers().length);
        assertEquals("OF-202", res.getOffers()[0].getUid());

        request.adRestrictions = new String[]{"AGE_VALIDATION"};
        // With age validation and an adult birth date, the restricted offer OF-201 is added and
        // comes first.
        res = post("/app/venueOffers", request, MONDAY_18H, ResVenueOffers.class);
        assertEquals(2, res.getOffers().length);
        assertEquals("OF-201", res.getOffers()[0].getUid());

        request.dateOfBirth = "2010-01-01T00:00:00Z";
        res = post("/app/venueOffers", request, MONDAY_18H, ResVenueOffers.class);
        // A birth date that makes the user too young at the request time drops the restricted
        // offer again, so two offers become one.
        assertEquals(1, res.getOffers().length);

        request.dateOfBirth = "1990-01-01T00:00:00Z";
        res = post("/app/triggeredVideoAd", request, MONDAY_18H, ResVenueOffers.class);
        assertEquals(1, res.getOffers().length);
        assertEquals(2, res.getOffers()[0].getItemType());

        request.locationId = "12FFFF";
        // An id the cloud holds no venue for gives a reply that is not valid.
        assertFalse(post("/app/venueOffers", request, MONDAY_18H, ResVenueOffers.class).isValid());
    }

    @Test
    public void rewardsMoveFromNewThroughRedeemingToUsed() throws Exception {
        ReqUserRewards list = new ReqUserRewards();
        list.accountId = accountId;
        ResUserRewards rewards = post("/app/userRewards", list, MONDAY_18H, ResUserRewards.class);
        // The new account has four rewards: place 1 is happy hour, and place 2 has expired.
        assertEquals(4, rewards.size());
        ResUserRewards.UserRewardItem happyHour = rewards.getItemAtPlace(1);
        assertEquals("NEW", happyHour.getRewardStatus());
        assertEquals("EXPIRED", rewards.getItemAtPlace(2).getRewardStatus());
        // The expiry is compared in epoch milliseconds because the reply gives a Date.
        assertEquals(Instant.parse("2035-12-31T23:59:59Z").toEpochMilli(), happyHour.getExpirationDate().getTime());

        ReqRewardAction redeem = new ReqRewardAction();
        redeem.accountId = accountId;
        redeem.id = happyHour.getId();
        redeem.serialNumber = happyHour.getSerialNumber();
        redeem.action = "REDEEMING";
        // Happy hour is weekdays 17:00-19:00: on Sunday it stays NEW and is not available.
        ResRewardAction action = post("/app/rewardAction", redeem, "2024-05-05T18:00:00Z", ResRewardAction.class);
        assertTrue(action.isValid());
        assertEquals("NEW", action.getRewardStatus());
        assertFalse(action.isAvailableNow());

        action = post("/app/rewardAction", redeem, MONDAY_18H, ResRewardAction.class);
        // On Monday at 18:00, inside happy hour, redeeming starts with a 300-second counter.
        assertEquals("REDEEMING", action.getRewardStatus());
        assertEquals(300, action.getValidityCounterSec());

        ReqRewardDetail details = new ReqRewardDetail();
        details.accountId = accountId;
        details.id = happyHour.getId();
        ResRewardDetail detail = post("/app/rewardDetails", details, "2024-05-06T18:02:00Z", ResRewardDetail.class);
        assertEquals("REDEEMING", detail.getRewardStatus());
        // Two minutes later, 300 minus 120 leaves 180 seconds.
        assertEquals(180, detail.getValidityCounterSec());
        detail = post("/app/rewardDetails", details, "2024-05-06T18:05:00Z", ResRewardDetail.class);
        // Five minutes after the start the counter has reached zero, and the reward reads USED.
        assertEquals("USED", detail.getRewardStatus());

        redeem.id = "RW-WINTER";
        redeem.serialNumber = rewards.getItemAtPlace(2).getSerialNumber();
        // Redeeming with the expired reward's serial number is refused with ST_NOT_ALLOWED.
        assertEquals(LocalCloud.ST_NOT_ALLOWED, post("/app/rewardAction", redeem, MONDAY_18H, ResRewardAction.class).getStatus());
        details.id = "RW-NONE";
        // An id with no reward behind it gives a reply that is not valid.
        assertFalse(post("/app/rewardDetails", details, MONDAY_18H, ResRewardDetail.class).isValid());
    }

    @Test
    public void settingsFollowMinimumVersionAndPerAccountOptOut() throws Exception {
        ReqAppSettings request = new ReqAppSettings();
        request.accountId = accountId;
        request.appVersion = "2.1.3.06";
        assertFalse(post("/app/appSettings", request, MONDAY_18H, ResAppSettings.class).isVersionObsolete());
        cloud.data().appSettings.minAppVersion = "2.1.4";
        cloud.account(accountId).optOut = true;
        ResAppSettings settings = post("/app/appSettings", request, MONDAY_18H, ResAppSettings.class);
        assertTrue(settings.isVersionObsolete());
        assertTrue(settings.isOptOut());

        ReqUserOptIn optIn = new ReqUserOptIn();
        optIn.accountId = accountId;
        // Opting in clears the account's opt-out, as the next settings call reports.
        assertTrue(post("/app/userOptIn", optIn, MONDAY_18H, ResUserOptIn.class).isValid());
        assertFalse(post("/app/appSettings", request, MONDAY_18H, ResAppSettings.class).isOptOut());

        ReqSocialToken token = new ReqSocialToken();
        token.accountId = accountId;
        token.uid = "fb-user-1";
        token.token = "fb-token-1";
        token.tokenType = "FB";
        assertTrue(post("/app/setSocialToken", token, MONDAY_18H, ResSocialToken.class).isValid());
        // The token is stored on the cloud's account record.
        assertEquals("fb-token-1", cloud.account(accountId).socialToken);
        token.accountId = "ACC-UNKNOWN";
        // An account id the cloud doesn't know gives ST_UNKNOWN_ACCOUNT.
        assertEquals(LocalCloud.ST_UNKNOWN_ACCOUNT, post("/app/setSocialToken", token, MONDAY_18H, ResSocialToken.class).getStatus());
    }
}
