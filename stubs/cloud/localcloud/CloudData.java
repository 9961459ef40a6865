// Local stand-in for the app's and the SDK's clouds, which can't be had here: its data.
package localcloud;

import java.util.List;
import java.util.Map;

/**
 * The local cloud's data, read from cloud-data.json: the registered app, app and SDK settings,
 * customers, venues with their stations' beacons, offers and rewards. Tests may change it through
 * LocalCloud.data(); LocalCloud.reset() reads it afresh.
 */
public final class CloudData {
    public List<App> apps;
    public AppSettings appSettings;
    public SdkSettings sdkSettings;
    public List<Customer> customers;
    public List<Venue> venues;
    public List<Offer> offers;
    public List<Reward> rewards;

    /** An app id/key pair the SDK cloud accepts, with the host id its stations carry. */
    public static final class App {
        public String appId, appKey, hostId, extendedApi;
    }

    /** Answers of the app-settings call; APP_VERSION below minAppVersion is obsolete. */
    public static final class AppSettings {
        public String minAppVersion;
        public boolean embeddedCharging, fastChargeEnabled;
        public int pushPermissionSessionNum, showHowToCnt, showTtcPopupCnt;
    }

    /** SDK settings; ttcWaitSec is the one extension granted on a first tap-to-charge TIMEOUT. */
    public static final class SdkSettings {
        public String settingsConfigurationVersion, embedded;
        public Map<String, String> ttcParams, discoveryParams;
        public int ttcWaitSec;
    }

    public static final class Customer {
        public String key, name, logoUrl;
    }

    /**
     * A venue; openingHours holds 7 days, Monday first, of {OPEN, CLOSE} "HH:mm" spans (a CLOSE
     * ending in "+1" closes after midnight). beaconMajor/beaconMinor identify its station; a
     * latitude or longitude of NaN is an unknown position.
     */
    public static final class Venue {
        public String venueId, locationId, name, sourceVenueName, address, customer, logoUrl,
                brandImageUrl, fbCheckInId, venuePageUrl;
        public double latitude, longitude;
        public boolean fastCharge;
        public List<String> requiredActions;
        public List<List<Map<String, String>>> openingHours;
        public int beaconMajor, beaconMinor;
    }

    /** An offer shown at the venues in locationIds; source is "VIDEO" or "IMAGE". */
    public static final class Offer {
        public String uid, source, url, clickUrl, heading, name;
        public List<String> locationIds;
        public boolean ageRestricted;
    }

    /**
     * A reward of a customer, issued to every account. availabilityTime is "HH:mm-HH:mm";
     * expirationDate is ISO-8601 UTC.
     */
    public static final class Reward {
        public String id, name, header, subHeader, pictureUrl, customer, type, bodyText,
                expirationDate, availabilityTime;
        public List<String> availabilityDays;
        public int validityCountdown;
    }
}
