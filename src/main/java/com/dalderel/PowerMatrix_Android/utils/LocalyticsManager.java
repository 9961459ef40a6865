/*
 * Sends analytics to Localytics. It has three parts: custom dimensions 0–7 taken from the current
 * location and its venue record, profile attributes and the customer id, and tagged events whose
 * attributes are built in string maps. Two flags in the default SharedPreferences tie the calls
 * together. initCustomerAndProfileData sets the customer flag, and until then almost every tag
 * method returns without doing anything. setShouldSendSessionStart arms a one-shot flag that
 * logSessionStart consumes. The public static reward inbox fields are shared state: callers must
 * fill them before rewardsInboxEvent reads them. Missing values are mostly replaced with "N/A".
 */
package com.dalderel.PowerMatrix_Android.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.anthonycr.grant.PermissionsManager;
import com.localytics.android.Localytics;
import com.dalderel.PowerMatrix_Android.RewardActivity;
import com.dalderel.PowerMatrix_Android.cloud.ResVenueOffers;
import com.dalderel.PowerMatrix_Android.model.IPMTFeedItem;
import com.dalderel.PowerMatrix_Android.model.PMTVenueDetails;
import com.dalderel.PowerMatrix_Android.model.RewardItem;
import com.dalderel.PowerMatrix_Android.realm.DAORealm;
import com.dalderel.PowerMatrix_Android.realm.RealmVenueDetails;
import com.jalvaren.sdk.PMTSdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This hellper class will manage all Localytics event tags, custome dimention and profile attributes - for business intelligence insights
 */

public class LocalyticsManager {

    /**
     * Log tag passed to DebugLog by the location helpers below.
     */
    public static final String TAG = "LocalyticsManager";

    /**
     * Error codes handled by ttcActionErrorEvent: 4 maps to the BLE status, 12 to no proximity,
     * and 10 and 11 both to the misalignment status; any other code is reported as N/A.
     */
    private static final int SDK_BLE = 4;
    private static final int SDK_OCCUPIED = 10;
    private static final int SDK_NOT_READY = 11;
    private static final int SDK_NO_PROXIMITY = 12;

    /**
     * Values written under the "Status" key of the "TTC action" event; the caller's method, not an
     * argument, chooses which one is sent.
     */
    private static final String STATUS_NO_PROXIMITY = "No proximity";
    private static final String STATUS_NO_INTERNET = "Internet off";
    private static final String STATUS_NOT_READY = "Misalignment";
    private static final String STATUS_NO_LOCATION_PERMISSION = "Location permissions off";
    private static final String STATUS_BLE_ERROR = "BLE error";

    /**
     * Event name and attribute keys and values for the session start event built in
     * logSessionStart.
     */
    private static final String SESSION_START = "Session start";
    private static final String CHARGING_STATUS = "Charging status";
    private static final String CHARGING = "Charging";
    private static final String NOT_CHARGING = "Not charging";
    private static final String BATTERY_PERCENTAGE = "Battery percentage";
    /**
     * Placeholder used in dimensions, profile attributes and event attributes wherever a value is
     * null, empty or could not be read.
     */
    private static final String NOT_AVAILABLE = "N/A";

    private static final String LOGIN = "Login";
    private static final String LOG_OUT = "Logout";
    private static final String VENUE_ID = "Venue ID";
    private static final String LOCATION_ID = "Location ID";
    private static final String JALVAREN_CUSTOMER_ID = "Jalvaren customer ID";
    /**
     * The first key is the gate read by isLocalyticsCustomerIdSet; the second is the one-shot
     * session start flag set by setShouldSendSessionStart and cleared by logSessionStart.
     */
    private static final String PREF_KEY_BI_CUSTOMER_SET = "pref_key_bi_customer_set";
    private static final String PREF_KEY_SET_SESSION_START = "pref_key_set_session_start";
    private static final String DEVICE_LOCALE = "Device locale";
    private static final String LOCATION_PERMISSION = "Location permission";
    private static final String ENABLED = "Enabled";
    private static final String DISABLED = "Disabled";
    private static final String CARRIER_CODE = "Carrier code";
    private static final String APP_PUSH_NOTIFICATION = "App push notification";

    /**
     * Keys read as strings by populateLastKnownLatLon to fill dimensions 3, 4 and 5; an absent key
     * yields "N/A".
     */
    private static final String LAST_KNOWN_LAT_KEY = "last_known_lat_key";
    private static final String LAST_KNOWN_LON_KEY = "last_known_lon_key";
    private static final String LAST_KNOWN_ACCURACY_KEY = "last_known_accuracy_key";

    private static final String CHARGING_STARTED = "Charge start";
    private static final String CHARGING_STOPPED = "Charge stop";

    /**
     * Attribute keys for the "Video Impression" event built in triggeredVideoAdEvent.
     */
    private static final String AD_UID = "Ad UID";
    private static final String AD_NAME = "Video name";
    private static final String AD_VIDEO_LENGTH = "Video length";
    private static final String AD_IMPRESSION_LENGTH = "Impression length";
    private static final String AD_FULL_IMPRESSION = "Full impression";

    // Login methods
    public static final String FACEBOOK = "Facebook";
    /**
     * The first three values are the ones allowed by the LoginType StringDef; LOGOUT is written as
     * the login type profile attribute when analyticsLogOutEvents runs.
     */
    public static final String GOOGLE = "Google";
    public static final String EMAIL = "Email";
    public static final String LOGOUT = "Not logged in";

    // Location page open sources
    public static final String SRC_HAMBURGER_MENU = "Menu";
    /**
     * SRC_VENUE_PAGE is also written as the "Source" value of the age verification event whenever
     * the source is not SETTINGS.
     */
    public static final String SRC_VENUE_PAGE = "Venue page";
    public static final String SRC_LOCATIONS_LIST = "Locations list";

    // Facebook check-in statuses
    public static final String SUCCESS = "Success";
    /**
     * Allowed values of FbChekInPostStatus; facebookCheckInEvents writes the value it receives
     * unchanged as "Checkin completion".
     */
    public static final String CANCELED = "Canceled";
    public static final String FAILED = "Failed";

    // Age verification
    public static final String AGE_VERIFICATION = "Age Verification";
    /**
     * SETTINGS also selects the branch in ageVerificationEvents: only an exact match uses the
     * venue passed by the caller.
     */
    public static final String EMAIL_POP_UP = "Email Pop Up";
    public static final String SETTINGS = "Settings";

    // Credits
    public static final String CREDITS = "Credits";

    // Help
    public static final String HELP = "Help";

    // Privacy Policy
    public static final String PRIVACY_POLICY = "Privacy Policy";

    // Terms of Use
    public static final String TERMS_OF_USE = "Terms of Use";

    // About
    public static final String ABOUT = "About";

    // More
    public static final String MORE = "More";

    // Tutorial
    public static final String TUTORIAL = "Tutorial";

    // Locations List
    public static final String LOCATION_LIST = "Locations List";

    // Locations Map
    public static final String LOCATION_MAP = "Locations Map";

    // Location Page
    public static final String LOCATION_PAGE = "Location Page";

    // Video Ad
    public static final String VIDEO_AD = "Video Ad";

    // On Boarding
    public static final String ON_BOARDING_WELCOME = "On Boarding Welcome";
    public static final String ON_BOARDING_GET_A_RING = "On Boarding Get a Ring";
    public static final String ON_BOARDING_SPOT_IT = "On Boarding Spot It";

    // Reward action types
    public static final String REWARD_ACTION_REDEEMING = "Redeem";
    /**
     * rewardActionEvent writes whatever action string it receives under "Action"; these are the
     * public labels for it.
     */
    public static final String REWARD_ACTION_USED = "Complete";

    //TTC actions
    private static final String TTC_ACTION = "TTC action";
    /**
     * All five ttcAction methods tag this same event name and differ only in the Status value and
     * its source.
     */
    private static final String TTC_STATUS = "Status";

    // Ad click events tags
    private static final String AD_CLICK = "Ad click";
    /**
     * Ad type is "Video" only for OFFER_VIDEO items in adClickEvents; adVideoClickEvents always
     * sends "Video".
     */
    private static final String AD_TYPE = "Ad type";
    private static final String AD_TYPE_VIDEO = "Video";
    private static final String AD_TYPE_IMAGE = "Image";
    private static final String AD_SOURCE = "Source page";
    private static final String AD_URL = "Click URL";

    /**
     * Chosen by the fromLocationsList flag: true gives "Locations list", false gives "Venue page".
     */
    private static final String AD_SOURCE_LOCATIONS_LIST = "Locations list";
    private static final String AD_SOURCE_VENUE_PAGE = "Venue page";


    // Login profile attributes
    private static final String DATE_OF_BIRTH = "Date of birth";
    /**
     * Profile attribute and event attribute keys used by the login and logout methods;
     * LOG_IN_SCREEN is public.
     */
    private static final String LOGIN_TYPE = "Login type";
    public static final String LOG_IN_SCREEN = "Log In Screen";
    private static final String GENDER = "Gender";
    private static final String LOG_IN_METHOD = "Login method";


    // Reward inbox triggering sources
    static @Retention(RetentionPolicy.SOURCE)
    public @interface RewardInboxTriggerSrc {
    }

    /**
     * Static state read by rewardsInboxEvent; when it is null, the four "Source page" venue
     * attributes become "N/A". This class never resets it, so a value stays until a caller changes
     * it.
     */
    public static PMTVenueDetails rewardInboxEventVenueDetails = null;
    /**
     * Static state read by rewardsInboxEvent as the "Source page" attribute, or "N/A" when null;
     * this class never resets it.
     */
    public static String rewardInboxEventSrc = null;

    // Types of available login methos
    static @Retention(RetentionPolicy.SOURCE)
    @StringDef({FACEBOOK, GOOGLE, EMAIL})
    public @interface LoginType {
    }

    // Facebook check in statuses
    static @Retention(RetentionPolicy.SOURCE)
    @StringDef({SUCCESS, CANCELED, FAILED})
    public @interface FbChekInPostStatus {
    }

    /**
     * Arms the one-shot flag. apply() updates the in-memory preferences at once, so a later
     * logSessionStart in the same process sees it.
     */
    public static void setShouldSendSessionStart(final Context context) {
        //Session start
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_KEY_SET_SESSION_START, true).apply();
    }

    /**
     * Fills the custom dimensions by index: 0 location id, 1 customer id, 2 venue id, 3 and 4
     * latitude and longitude, 5 accuracy, 6 store name, 7 customer name. Realm is opened only when
     * a location id exists and is closed again before returning.
     */
    public static void customDimension(final Context context) {
        DAORealm daoRealm = null; //Database will be loaded only after needed so no delays on launch close
        String locationId = DataStorage.getInstance().getCurrentLocationId(context);

        //Init with not available (location ID or venue data not available)
        RealmVenueDetails venueData = null;

        //Save location id if not null
        if (locationId != null) {
            // Dimension 0 is set before the lookup. If no venue record is then found,
            // customDimensionNoVenue overwrites it with "N/A", so a location id is reported only
            // when its venue is found.
            Localytics.setCustomDimension(0, locationId);
            daoRealm = new DAORealm();
            daoRealm.init(context);
            // A null result sends control to customDimensionNoVenue below instead of reading
            // fields from the record.
            venueData = daoRealm.getVenueByLocationID(locationId);
        } else {
            //Location ID not available so set not available value
            Localytics.setCustomDimension(0, NOT_AVAILABLE);
        }

        if (venueData != null) {
            String venueId = venueData.getVenueId();
            String customerID = venueData.getCustomerID();
            String lat = venueData.getLatitude();
            String lon = venueData.getLongitude();
            String storeName = venueData.getStoreName();
            String customerName = venueData.getCustomerName();
            // Each venue field falls back to "N/A" on its own, so a record with a customer id but
            // no store name still reports dimension 1.
            Localytics.setCustomDimension(1, customerID != null ? customerID : NOT_AVAILABLE);
            Localytics.setCustomDimension(2, venueId != null ? venueId : NOT_AVAILABLE);
            Localytics.setCustomDimension(6, storeName != null ? storeName : NOT_AVAILABLE);
            Localytics.setCustomDimension(7, customerName != null ? customerName : NOT_AVAILABLE);

            // Both coordinates must be present. When they come from the venue record, dimension 5
            // is set to "N/A" because that record supplies no accuracy.
            if (lat != null && lon != null) {
                //Valid lat and lon capture
                Localytics.setCustomDimension(3, lat);
                Localytics.setCustomDimension(4, lon);
                Localytics.setCustomDimension(5, NOT_AVAILABLE);
            } else {
                DebugLog.d(TAG, "No venue Lat-Lon so use GPS");
                // Replaces all three of dimensions 3–5 with the stored last-known values, so a
                // venue with only one coordinate reports neither.
                populateLastKnownLatLon(context);
            }
        } else {
            //Venue not available so set all fields to not available
            customDimensionNoVenue(context);
        }

        //Close Realm if opened - realm is only used when a location ID is available
        if (daoRealm != null) {
            // Closes Realm only on the branch that opened it; daoRealm stays null when there is no
            // location id.
            daoRealm.finishOperation();
        }

    }

    /**
     * Marks dimensions 0, 1, 2, 6 and 7 as "N/A", then fills 3–5 from the stored last-known
     * position. customDimension calls it when no venue record is available.
     */
    public static void customDimensionNoVenue(final Context context) {

        //Location ID not available so set not available value
        Localytics.setCustomDimension(0, NOT_AVAILABLE);

        Localytics.setCustomDimension(1, NOT_AVAILABLE);
        Localytics.setCustomDimension(2, NOT_AVAILABLE);
        Localytics.setCustomDimension(6, NOT_AVAILABLE);
        Localytics.setCustomDimension(7, NOT_AVAILABLE);
        populateLastKnownLatLon(context);
    }

    private static void populateLastKnownLatLon(final Context context) {
        try {
            // SharedPreferences.getString throws ClassCastException if a key holds a non-string
            // value; the catch below then sets all three dimensions to "N/A".
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String lastKnownLat = sharedPreferences.getString(LAST_KNOWN_LAT_KEY, NOT_AVAILABLE);
            String lastKnownLon = sharedPreferences.getString(LAST_KNOWN_LON_KEY, NOT_AVAILABLE);
            String lastKnownAccuracy = sharedPreferences.getString(LAST_KNOWN_ACCURACY_KEY, NOT_AVAILABLE);
            // The stored strings are sent unchanged, so a key that was never written shows as
            // "N/A" in its dimension.
            Localytics.setCustomDimension(3, lastKnownLat);
            Localytics.setCustomDimension(4, lastKnownLon);
            Localytics.setCustomDimension(5, lastKnownAccuracy);
        } catch (Exception ex) {
            // Any failure while reading resets all three location dimensions together rather than
            // leaving some from an earlier call.
            DebugLog.w(TAG, "Cannot get last known lat lon data");
            //Set location data to not available as it could not be retrived
            Localytics.setCustomDimension(3, NOT_AVAILABLE);
            Localytics.setCustomDimension(4, NOT_AVAILABLE);
            Localytics.setCustomDimension(5, NOT_AVAILABLE);
        }
    }

    public static void initCustomerAndProfileData(final Context context) {
        // The customer id comes from PMTSdk.getAccountID. The gate flag is written only after this
        // call, so the event methods stay disabled until this method has run.
        Localytics.setCustomerId(PMTSdk.getAccountID(context));
        //Set shared preferences setting to indicate set customer id
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_KEY_BI_CUSTOMER_SET, true).apply();
        //Set device locale and carrier code
        Localytics.setProfileAttribute(DEVICE_LOCALE, Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry(), Localytics.ProfileScope.ORGANIZATION);
        // Carrier code is whatever Utils.getSimOperator returns for this context.
        Localytics.setProfileAttribute(CARRIER_CODE, Utils.getSimOperator(context), Localytics.ProfileScope.ORGANIZATION);

        //Set location permission
        if (PermissionsManager.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) || PermissionsManager.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Localytics.setProfileAttribute(LOCATION_PERMISSION, ENABLED, Localytics.ProfileScope.ORGANIZATION);
        } else {
            Localytics.setProfileAttribute(LOCATION_PERMISSION, DISABLED, Localytics.ProfileScope.ORGANIZATION);
        }

        //Set App push notification state to ORG scope (across all users of the app)
        boolean isNotificationEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        // Uses NotificationManagerCompat.areNotificationsEnabled, the app-wide notification
        // switch, for the "Enabled" or "Disabled" value.
        Localytics.setProfileAttribute(APP_PUSH_NOTIFICATION, isNotificationEnabled ? ENABLED : DISABLED, Localytics.ProfileScope.ORGANIZATION);
    }

    // Log session start with battery details
    public static void logSessionStart(final Context context) {
        // Not gated by the customer flag. It tags only when setShouldSendSessionStart armed the
        // flag and clears it afterwards, so repeated calls log one session start per arming.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences.getBoolean(PREF_KEY_SET_SESSION_START, false)) {
            DataStorage dataStorage = DataStorage.getInstance();
            Map<String, String> attributes = new HashMap<>();
            attributes.put(CHARGING_STATUS, dataStorage.isBatteryCharging() ? CHARGING : NOT_CHARGING);
            // The launch source is always sent as "N/A" here.
            attributes.put("Launch source", NOT_AVAILABLE);
            attributes.put(BATTERY_PERCENTAGE, String.valueOf(DataStorage.getInstance().getBatteryPercentage()));
            Localytics.tagEvent(SESSION_START, attributes);
            // The flag is cleared after tagging, so the event is sent before the flag is reset.
            sharedPreferences.edit().putBoolean(PREF_KEY_SET_SESSION_START, false).apply();
        }
    }

    /**
     * Screens are tagged only after initCustomerAndProfileData has set the gate flag; before that
     * the call is dropped.
     */
    public static void tagScreen(final Context context, final String screenName) {
        if (isLocalyticsCustomerIdSet(context)) {
            Localytics.tagScreen(screenName);
        }
    }

    /**
     * The gate read by nearly every public method; it defaults to false until
     * initCustomerAndProfileData stores true.
     */
    private static boolean isLocalyticsCustomerIdSet(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_BI_CUSTOMER_SET, false);
    }

    public static void updateProfileWithBirthDate(final Context context, final @Nullable String birthDate) {
        if (isLocalyticsCustomerIdSet(context)) {
            // birthDate may be null and is passed through unchanged, with no "N/A" substitution.
            Localytics.setProfileAttribute(DATE_OF_BIRTH, birthDate, Localytics.ProfileScope.ORGANIZATION);
        }
    }

    public static void updateProfileWithLoginState(final Context context, final String loginType, final @Nullable String gender) {
        if (isLocalyticsCustomerIdSet(context)) {
            Localytics.setProfileAttribute(LOGIN_TYPE, loginType, Localytics.ProfileScope.ORGANIZATION);
            // A null gender is written as "N/A"; analyticsLogOutEvents relies on this by passing
            // null.
            if (gender == null) {
                Localytics.setProfileAttribute(GENDER, NOT_AVAILABLE, Localytics.ProfileScope.ORGANIZATION);
            } else {
                Localytics.setProfileAttribute(GENDER, gender, Localytics.ProfileScope.ORGANIZATION);
            }
        }
    }

    /**
     * Tags the "Login" event with the method and battery level, then sets the customer's first
     * name, last name, full name and email. userNameArg becomes the full name. TextUtils.isEmpty
     * is true for both null and "", so either becomes "N/A".
     */
    public static void analyticsLogInEvents(final Context context, @LoginType final String loginMethod, final String firstNameArg, final String lastNameArg, final String userNameArg, final String emailArg) {
        if (isLocalyticsCustomerIdSet(context)) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(LOG_IN_METHOD, loginMethod);
            attributes.put(BATTERY_PERCENTAGE, String.valueOf(DataStorage.getInstance().getBatteryPercentage()));

            Localytics.tagEvent(LOGIN, attributes);
            if (!TextUtils.isEmpty(firstNameArg)) {
                Localytics.setCustomerFirstName(firstNameArg);
            } else {
                Localytics.setCustomerFirstName(NOT_AVAILABLE);
            }
            if (!TextUtils.isEmpty(lastNameArg)) {
                Localytics.setCustomerLastName(lastNameArg);
            } else {
                Localytics.setCustomerLastName(NOT_AVAILABLE);
            }
            if (!TextUtils.isEmpty(userNameArg)) {
                Localytics.setCustomerFullName(userNameArg);
            } else {
                Localytics.setCustomerFullName(NOT_AVAILABLE);
            }
            if (!TextUtils.isEmpty(emailArg)) {
                Localytics.setCustomerEmail(emailArg);
            } else {
                Localytics.setCustomerEmail(NOT_AVAILABLE);
            }
        }
    }

    public static void analyticsLogOutEvents(final Context context, @LoginType final String loginMethod) {
        if (isLocalyticsCustomerIdSet(context)) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(LOG_IN_METHOD, loginMethod);
            attributes.put(BATTERY_PERCENTAGE, String.valueOf(DataStorage.getInstance().getBatteryPercentage()));

            //Update profile with logged in state (now - logged out)
            updateProfileWithLoginState(context, LOGOUT, null);
            Localytics.tagEvent(LOG_OUT, attributes);
        }
    }

    /**
     * offer is dereferenced and must not be null; venueDetails may be null. Battery level,
     * charging state, source page, ad type, UID, click URL and name are always sent.
     */
    public static void adClickEvents(final Context context, final boolean fromLocationsList, final ResVenueOffers.VenueOffer offer, PMTVenueDetails venueDetails) {
        if (isLocalyticsCustomerIdSet(context)) {
            Map<String, String> attributes = new HashMap<>();
            //Attach battery capacity info
            attributes.put(BATTERY_PERCENTAGE, String.valueOf(DataStorage.getInstance().getBatteryPercentage()));
            //attach battery charging status
            attributes.put(CHARGING_STATUS, DataStorage.getInstance().isBatteryCharging() ? CHARGING : NOT_CHARGING);

            //Attach Launch source (Venue Page or location list)
            attributes.put(AD_SOURCE, fromLocationsList ? AD_SOURCE_LOCATIONS_LIST : AD_SOURCE_VENUE_PAGE);

            //attach ad type
            if (offer.getItemType() == IPMTFeedItem.OFFER_VIDEO) {
                // Any item type other than OFFER_VIDEO is reported as "Image".
                attributes.put(AD_TYPE, AD_TYPE_VIDEO);
            } else {
                attributes.put(AD_TYPE, AD_TYPE_IMAGE);
            }

            //Attach offer UID
            attributes.put(AD_UID, offer.getUid());
            //Attach click URL
            attributes.put(AD_URL, offer.getClickEventUrl() != null ? offer.getClickEventUrl() : NOT_AVAILABLE);

            //Attach ad name
            attributes.put("Ad name", offer.getName() != null ? offer.getName() : NOT_AVAILABLE);

            // With no venue the five source venue keys are left out entirely instead of being set
            // to "N/A". With a venue, its getter results go in as they are, including nulls.
            if (venueDetails != null) {
                //Attach venue ID if supported
                attributes.put("Source venue ID", venueDetails.getVenueId());
                //Attach location ID of that offer
                attributes.put("Source venue location ID", venueDetails.getLocationID());
                //Attach Rings customer ID
                attributes.put("Source venue jalvaren customer ID", venueDetails.getCustomerID());
                //Attach store name if supported
                attributes.put("Source venue name", venueDetails.getStoreName());
                //Attach customer name
                attributes.put("Source customer name", venueDetails.getCustomerName());
            }
            Localytics.tagEvent(AD_CLICK, attributes);
        }
    }

    /**
     * Not gated by the customer flag; all five strings are placed in the map exactly as given.
     */
    public static void triggeredVideoAdEvent(final String adUID, final String videoName, final String videoLength, final String impressionLength, final String fullImpression) {
        Map<String, String> attributes = new HashMap<>();

        attributes.put(AD_UID, adUID);
        attributes.put(AD_NAME, videoName);
        attributes.put(AD_VIDEO_LENGTH, videoLength);
        attributes.put(AD_IMPRESSION_LENGTH, impressionLength);
        attributes.put(AD_FULL_IMPRESSION, fullImpression);
        Localytics.tagEvent("Video Impression", attributes);

    }

    /**
     * Mirrors adClickEvents but always reports a video type and sends no click URL. Its customer
     * name key is "Source venue customer name", where adClickEvents uses "Source customer name",
     * so reports that combine the two events must account for both keys.
     */
    public static void adVideoClickEvents(final Context context, final boolean fromLocationsList, final ResVenueOffers.VenueOffer offer, PMTVenueDetails venueDetails) {
        if (isLocalyticsCustomerIdSet(context)) {
            Map<String, String> attributes = new HashMap<>();
            //Attach battery capacity info
            attributes.put(BATTERY_PERCENTAGE, String.valueOf(DataStorage.getInstance().getBatteryPercentage()));
            //attach battery charging status
            attributes.put(CHARGING_STATUS, DataStorage.getInstance().isBatteryCharging() ? CHARGING : NOT_CHARGING);
            //Attach Launch source (Venue Page or location list)
            attributes.put(AD_SOURCE, fromLocationsList ? AD_SOURCE_LOCATIONS_LIST : AD_SOURCE_VENUE_PAGE);
            attributes.put(AD_TYPE, AD_TYPE_VIDEO);
            //Attach offer UID
            attributes.put(AD_UID, offer.getUid());
            //Attach ad name
            attributes.put("Ad name", offer.getName() != null ? offer.getName() : NOT_AVAILABLE);

            // As in adClickEvents, the venue keys are omitted when venueDetails is null and copied
            // without null checks otherwise.
            if (venueDetails != null) {
                //Attach venue ID if supported
                attributes.put("Source venue ID", venueDetails.getVenueId());
                //Attach location ID of that offer
                attributes.put("Source venue location ID", venueDetails.getLocationID());
                //Attach Rings customer ID
                attributes.put("Source venue jalvaren customer ID", venueDetails.getCustomerID());
                //Attach store name if supported
                attributes.put("Source venue name", venueDetails.getStoreName());
                //Attach customer name
                attributes.put("Source venue customer name", venueDetails.getCustomerName());
            }
            Localytics.tagEvent("Ad video view", attributes);
        }
    }

    // For action when No Tx connectivity error on trying to charge. Action = internet issue
    public static void ttcActionNoInternetEvent(final Context context) {
        // Tags "TTC action" with the "Internet off" status and the current battery percentage.
        if (isLocalyticsCustomerIdSet(context)) {
            Map<String, String> errorMap = new HashMap<>();
            errorMap.put(BATTERY_PERCENTAGE, String.valueOf(DataStorage.getInstance().getBatteryPercentage()));
            errorMap.put(TTC_STATUS, STATUS_NO_INTERNET);
            Localytics.tagEvent(TTC_ACTION, errorMap);
        }
    }

    // For action when trying to charge without location permission. Action = location permission issue
    public static void ttcActionNoLocationPermission(final Context context) {
        // Tags "TTC action" with the "Location permissions off" status and the current battery
        // percentage.
        if (isLocalyticsCustomerIdSet(context)) {
            Map<String, String> errorMap = new HashMap<>();
            errorMap.put(BATTERY_PERCENTAGE, String.valueOf(DataStorage.getInstance().getBatteryPercentage()));
            errorMap.put(TTC_STATUS, STATUS_NO_LOCATION_PERMISSION);
            Localytics.tagEvent(TTC_ACTION, errorMap);
        }
    }

    /**
     * Reports a successful charge attempt as Status "Charging".
     */
    public static void ttcActionChargingEvent(final Context context) {
        if (isLocalyticsCustomerIdSet(context)) {
            Map<String, String> chargingMap = new HashMap<>();
            chargingMap.put(BATTERY_PERCENTAGE, String.valueOf(DataStorage.getInstance().getBatteryPercentage()));
            chargingMap.put(TTC_STATUS, CHARGING);
            Localytics.tagEvent(TTC_ACTION, chargingMap);
        }
    }

    /**
     * Reports Status "Not charging" on the shared TTC action event.
     */
    public static void ttcActionNotChargingEvent(final Context context) {
        if (isLocalyticsCustomerIdSet(context)) {
            Map<String, String> chargingMap = new HashMap<>();
            chargingMap.put(BATTERY_PERCENTAGE, String.valueOf(DataStorage.getInstance().getBatteryPercentage()));
            chargingMap.put(TTC_STATUS, NOT_CHARGING);
            Localytics.tagEvent(TTC_ACTION, chargingMap);
        }
    }

    /**
     * Maps an SDK error code to a status string. For example, 10 and 11 both give "Misalignment",
     * 4 gives "BLE error", and an unlisted code such as 7 gives "N/A".
     */
    public static void ttcActionErrorEvent(final Context context, final int errorCode) {
        if (isLocalyticsCustomerIdSet(context)) {
            Map<String, String> errorMap = new HashMap<>();
            errorMap.put(BATTERY_PERCENTAGE, String.valueOf(DataStorage.getInstance().getBatteryPercentage()));
            switch (errorCode) {
                case SDK_BLE:
                    errorMap.put(TTC_STATUS, STATUS_BLE_ERROR);
                    break;
                case SDK_NO_PROXIMITY:
                    errorMap.put(TTC_STATUS, STATUS_NO_PROXIMITY);
                    break;
                case SDK_NOT_READY:
                // Intentional fall-through: both codes share one status.
                case SDK_OCCUPIED:
                    errorMap.put(TTC_STATUS, STATUS_NOT_READY);
                    break;
                default:
                    errorMap.put(TTC_STATUS, NOT_AVAILABLE);
                    break;
            }
            Localytics.tagEvent(TTC_ACTION, errorMap);
        }
    }

    public static void chargingEvents(final Context context, final boolean isChargingStarted) {
        if (isLocalyticsCustomerIdSet(context)) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(BATTERY_PERCENTAGE, String.valueOf(DataStorage.getInstance().getBatteryPercentage()));
            // One method serves both transitions: true tags "Charge start", false tags "Charge
            // stop", each with only the battery percentage.
            Localytics.tagEvent(isChargingStarted ? CHARGING_STARTED : CHARGING_STOPPED, attributes);
        }
    }

    /**
     * venueInfo must not be null because it is dereferenced directly; each field that is null,
     * including the venue page URL, is sent as "N/A".
     */
    public static void visitUsClickEvents(final Context context, final PMTVenueDetails venueInfo) {
        if (isLocalyticsCustomerIdSet(context)) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(BATTERY_PERCENTAGE, String.valueOf(DataStorage.getInstance().getBatteryPercentage()));
            attributes.put("Visit us venue ID", venueInfo.getVenueId() != null ? venueInfo.getVenueId() : NOT_AVAILABLE);
            attributes.put("Visit us venue location ID", venueInfo.getLocationID() != null ? venueInfo.getLocationID() : NOT_AVAILABLE);
            attributes.put("Visit us venue jalvaren customer ID", venueInfo.getCustomerID() != null ? venueInfo.getCustomerID() : NOT_AVAILABLE);
            attributes.put("Visit us URL", venueInfo.getVenuePageURL() != null ? venueInfo.getVenuePageURL() : NOT_AVAILABLE);
            attributes.put("Visit us venue name", venueInfo.getStoreName() != null ? venueInfo.getStoreName() : NOT_AVAILABLE);
            attributes.put("Visit us venue customer name", venueInfo.getCustomerName() != null ? venueInfo.getCustomerName() : NOT_AVAILABLE);
            Localytics.tagEvent("Visit us click", attributes);
        }
    }

    /**
     * Same venue fields as the visit-us event but with "Navigated" key prefixes and no URL;
     * venueInfo must not be null.
     */
    public static void navigationClickEvents(final Context context, final PMTVenueDetails venueInfo) {
        if (isLocalyticsCustomerIdSet(context)) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(BATTERY_PERCENTAGE, String.valueOf(DataStorage.getInstance().getBatteryPercentage()));
            attributes.put("Navigated venue ID", venueInfo.getVenueId() != null ? venueInfo.getVenueId() : NOT_AVAILABLE);
            attributes.put("Navigated venue location ID", venueInfo.getLocationID() != null ? venueInfo.getLocationID() : NOT_AVAILABLE);
            attributes.put("Navigated venue jalvaren customer ID", venueInfo.getCustomerID() != null ? venueInfo.getCustomerID() : NOT_AVAILABLE);
            attributes.put("Navigated venue name", venueInfo.getStoreName() != null ? venueInfo.getStoreName() : NOT_AVAILABLE);
            attributes.put("Navigated venue customer name", venueInfo.getCustomerName() != null ? venueInfo.getCustomerName() : NOT_AVAILABLE);

            Localytics.tagEvent("Navigation click", attributes);
        }
    }

    /**
     * Sends the venue's Facebook page id and venue fields, each null becoming "N/A", plus the
     * caller's result string unchanged; venueInfo must not be null.
     */
    public static void facebookCheckInEvents(final Context context, final PMTVenueDetails venueInfo, @FbChekInPostStatus String result) {
        if (isLocalyticsCustomerIdSet(context)) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(BATTERY_PERCENTAGE, String.valueOf(DataStorage.getInstance().getBatteryPercentage()));
            attributes.put("Facebook page ID", venueInfo.getFbChekInID() != null ? venueInfo.getFbChekInID() : NOT_AVAILABLE);
            attributes.put("FB check in location ID", venueInfo.getLocationID() != null ? venueInfo.getLocationID() : NOT_AVAILABLE);
            attributes.put("FB check in jalvaren customer ID", venueInfo.getCustomerID() != null ? venueInfo.getCustomerID() : NOT_AVAILABLE);
            attributes.put("FB check in venue ID", venueInfo.getVenueId() != null ? venueInfo.getVenueId() : NOT_AVAILABLE);
            attributes.put("FB check in venue name", venueInfo.getStoreName() != null ? venueInfo.getStoreName() : NOT_AVAILABLE);
            attributes.put("FB check in venue customer name", venueInfo.getCustomerName() != null ? venueInfo.getCustomerName() : NOT_AVAILABLE);
            attributes.put("Checkin completion", result);
            Localytics.tagEvent("Facebook Checkin", attributes);
        }
    }

    /**
     * Sends the clicked venue's ids and names, each null becoming "N/A"; venueInfo must not be
     * null.
     */
    public static void venueClickEvents(final Context context, final PMTVenueDetails venueInfo) {
        if (isLocalyticsCustomerIdSet(context)) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(BATTERY_PERCENTAGE, String.valueOf(DataStorage.getInstance().getBatteryPercentage()));
            attributes.put("Clicked venue ID", venueInfo.getVenueId() != null ? venueInfo.getVenueId() : NOT_AVAILABLE);
            attributes.put("Clicked venue location ID", venueInfo.getLocationID() != null ? venueInfo.getLocationID() : NOT_AVAILABLE);
            attributes.put("Clicked venue jalvaren customer ID", venueInfo.getCustomerID() != null ? venueInfo.getCustomerID() : NOT_AVAILABLE);
            attributes.put("Clicked venue name", venueInfo.getStoreName() != null ? venueInfo.getStoreName() : NOT_AVAILABLE);
            attributes.put("Clicked venue customer name", venueInfo.getCustomerName() != null ? venueInfo.getCustomerName() : NOT_AVAILABLE);
            Localytics.tagEvent("Venue click", attributes);
        }
    }

    /**
     * source must not be null, since equals is called on it. Only "Settings" is reported as the
     * source; any other value becomes "Venue page". The Settings branch reads the venue passed in,
     * where null gives "N/A" for every field; the other branch ignores that argument.
     */
    public static void ageVerificationEvents(final Context context, final String source, final boolean isAgeSet, PMTVenueDetails venue) {
        if (isLocalyticsCustomerIdSet(context)) {
            Map<String, String> ageVerificationMap = new HashMap<>();

            ageVerificationMap.put("Source", source.equals(SETTINGS) ? SETTINGS : SRC_VENUE_PAGE);
            ageVerificationMap.put("Result", isAgeSet ? "Age set" : "Age removed");
            if (source.equals(SETTINGS)) {
                ageVerificationMap.put(BATTERY_PERCENTAGE, String.valueOf(DataStorage.getInstance().getBatteryPercentage()));
                ageVerificationMap.put("Source venue ID", venue != null && venue.getVenueId() != null ? venue.getVenueId() : NOT_AVAILABLE);
                ageVerificationMap.put("Source venue location ID", venue != null && venue.getLocationID() != null ? venue.getLocationID() : NOT_AVAILABLE);
                ageVerificationMap.put("Source venue jalvaren customer ID", venue != null && venue.getCustomerID() != null ? venue.getCustomerID() : NOT_AVAILABLE);
                ageVerificationMap.put("Source venue name", venue != null && venue.getStoreName() != null ? venue.getStoreName() : NOT_AVAILABLE);
                ageVerificationMap.put("Source venue customer name", venue != null && venue.getCustomerName() != null ? venue.getCustomerName() : NOT_AVAILABLE);
            } else {
                // This branch reads the venue for the current location from Realm and also adds
                // the Location ID, Venue ID and customer ID keys that the Settings branch does not
                // send.
                DataStorage dataStorage = DataStorage.getInstance();
                String locationId = dataStorage.getCurrentLocationId(context);
                // A new Realm session is opened on each call and closed at the end of this branch.
                DAORealm daoRealm = new DAORealm();
                daoRealm.init(context);
                RealmVenueDetails venueData = daoRealm.getVenueByLocationID(locationId);
                ageVerificationMap.put(LOCATION_ID, locationId != null ? locationId : NOT_AVAILABLE);
                ageVerificationMap.put(VENUE_ID, venueData != null && venueData.getVenueId() != null ? venueData.getVenueId() : NOT_AVAILABLE);
                ageVerificationMap.put(JALVAREN_CUSTOMER_ID, venueData != null && venueData.getCustomerID() != null ? venueData.getCustomerID() : NOT_AVAILABLE);
                ageVerificationMap.put(BATTERY_PERCENTAGE, "" + dataStorage.getBatteryPercentage());
                ageVerificationMap.put("Source venue ID", venueData != null && venueData.getVenueId() != null ? venueData.getVenueId() : NOT_AVAILABLE);
                ageVerificationMap.put("Source venue location ID", venueData != null && venueData.getLocationID() != null ? venueData.getLocationID() : NOT_AVAILABLE);
                ageVerificationMap.put("Source venue jalvaren customer ID", venueData != null && venueData.getCustomerID() != null ? venueData.getCustomerID() : NOT_AVAILABLE);
                ageVerificationMap.put("Source venue name", venueData != null && venueData.getStoreName() != null ? venueData.getStoreName() : NOT_AVAILABLE);
                ageVerificationMap.put("Source venue customer name", venueData != null && venueData.getCustomerName() != null ? venueData.getCustomerName() : NOT_AVAILABLE);
                // Realm is closed before tagging; all values have already been copied into the map
                // as strings.
                daoRealm.finishOperation();
            }
            Localytics.tagEvent("Age verification", ageVerificationMap);
        }
    }

    //Ring store click events
    public static void ringsStoreEvent(final Context context) {
        // Tags a store visit carrying only the battery percentage.
        if (isLocalyticsCustomerIdSet(context)) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(BATTERY_PERCENTAGE, String.valueOf(DataStorage.getInstance().getBatteryPercentage()));
            Localytics.tagEvent("Rings store visit", attributes);
        }
    }

    //Enabled / disabled map - list view switch
    public static void venuesListMapToggleEvent(final Context context, final boolean isMapEnabled) {
        // true reports "Map" as the target view, false reports "List".
        if (isLocalyticsCustomerIdSet(context)) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(BATTERY_PERCENTAGE, String.valueOf(DataStorage.getInstance().getBatteryPercentage()));
            attributes.put("Target view", isMapEnabled ? "Map" : "List");
            Localytics.tagEvent("Locations view toggle", attributes);
        }
    }

    /**
     * Reads the two static fields set by callers. The count is stringified, for example 3 becomes
     * "3". When a venue is set, its four getter results are copied without null checks; otherwise
     * all four become "N/A".
     */
    public static void rewardsInboxEvent(final Context context, final int rewardsCount) {
        if (isLocalyticsCustomerIdSet(context)) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(BATTERY_PERCENTAGE, String.valueOf(DataStorage.getInstance().getBatteryPercentage()));
            attributes.put("Rewards count", String.valueOf(rewardsCount));
            attributes.put("Source page", rewardInboxEventSrc != null ? rewardInboxEventSrc : NOT_AVAILABLE);

            if (rewardInboxEventVenueDetails != null) {
                attributes.put("Source page venue ID", rewardInboxEventVenueDetails.getVenueId());
                attributes.put("Source page customer ID", rewardInboxEventVenueDetails.getCustomerID());
                attributes.put("Source page venue name", rewardInboxEventVenueDetails.getStoreName());
                attributes.put("Source page customer name", rewardInboxEventVenueDetails.getCustomerName());
            } else {
                attributes.put("Source page venue ID", NOT_AVAILABLE);
                attributes.put("Source page customer ID", NOT_AVAILABLE);
                attributes.put("Source page venue name", NOT_AVAILABLE);
                attributes.put("Source page customer name", NOT_AVAILABLE);
            }

            Localytics.tagEvent("Inbox view", attributes);
        }
    }

    //Reward view event
    public static void rewardViewEvent(final Context context, final RewardItem referenceRewardItem) {
        // referenceRewardItem and its customer are dereferenced directly and must not be null. The
        // status code is mapped to a label, and any unlisted status is sent as "N/A".
        if (isLocalyticsCustomerIdSet(context)) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(BATTERY_PERCENTAGE, String.valueOf(DataStorage.getInstance().getBatteryPercentage()));
            attributes.put("Reward ID", referenceRewardItem.getId());
            attributes.put("Reward name", referenceRewardItem.getNiceName());

            switch (referenceRewardItem.getCurrentStatus()) {
                case RewardItem.StatusAndAction.STATUS_NEW:
                    attributes.put("Reward status", "New");
                    break;
                case RewardItem.StatusAndAction.STATUS_SAVED:
                    attributes.put("Reward status", "Saved");
                    break;
                case RewardItem.StatusAndAction.STATUS_REDEEMED_NOT_USED:
                    attributes.put("Reward status", "Redeeming");
                    break;
                case RewardItem.StatusAndAction.STATUS_REDEEMED_AND_USED:
                    attributes.put("Reward status", "Used");
                    break;
                case RewardItem.StatusAndAction.STATUS_EXPIRED:
                    attributes.put("Reward status", "Expired");
                    break;
                default:
                    attributes.put("Reward status", NOT_AVAILABLE);
                    break;
            }

            attributes.put("Is available", referenceRewardItem.isAvailableNow() ? "Yes" : "No");
            // A null or empty serial number is sent as "N/A".
            attributes.put("User reward SN", TextUtils.isEmpty(referenceRewardItem.getSerialNumber()) ? NOT_AVAILABLE : referenceRewardItem.getSerialNumber());
            attributes.put("Rewarding customer name", referenceRewardItem.getCustomer().getName());
            attributes.put("Rewarding customer ID", referenceRewardItem.getCustomer().getKey());
            // Epoch milliseconds are formatted as month/day/year in the device's default time
            // zone. For example, 0 ms gives "01/01/1970" in UTC, but may give the previous day in
            // zones west of UTC.
            Date netDate = new Date(referenceRewardItem.getExpirationTimestampMS());
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            attributes.put("Reward expiration date", sdf.format(netDate));
            Localytics.tagEvent("Reward view", attributes);
        }
    }

    /**
     * Fields of RewardItemData are read directly and sent as they are, except a null or empty
     * serial number, which becomes "N/A"; rewardItem must not be null.
     */
    public static void rewardActionEvent(final Context context, final RewardActivity.RewardItemData rewardItem, final String rewardActionType) {
        if (isLocalyticsCustomerIdSet(context)) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(BATTERY_PERCENTAGE, String.valueOf(DataStorage.getInstance().getBatteryPercentage()));
            attributes.put("Reward ID", rewardItem.itemId);
            attributes.put("Reward name", rewardItem.name);
            attributes.put("Action", rewardActionType);
            attributes.put("User reward SN", TextUtils.isEmpty(rewardItem.itemSN) ? NOT_AVAILABLE : rewardItem.itemSN);
            attributes.put("Rewarding customer name", rewardItem.customerName);
            attributes.put("Rewarding customer ID", rewardItem.customerId);
            Localytics.tagEvent("Reward action", attributes);
        }
    }
}
