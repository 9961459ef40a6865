// Local stand-in for the app's and the SDK's clouds, which can't be had here: one HTTP server.
package localcloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Local stand-in for the two clouds the code calls, the app's and the SDK's: one HTTP server on
 * localhost:18080. Each endpoint takes a POSTed JSON body and answers a JSON object computed from
 * the request, cloud-data.json and per-account state. /pages/NAME serves plain HTML pages,
 * /media/NAME.jpg or .png a small picture of a colour of its own (the cloud's media; no video). The
 * tap-to-charge endpoint commands no station; it answers the SDK's states.
 */
public final class LocalCloud {
    public static final int PORT = 18080;

    /** STATUS values of failed calls. -101 is what the SDK reads as bad app credentials. */
    public static final int ST_BAD_REQUEST = -1, ST_UNKNOWN_ACCOUNT = -20, ST_UNKNOWN_LOCATION = -21,
            ST_UNKNOWN_REWARD = -22, ST_NOT_ALLOWED = -23, ST_BAD_APP = -101;

    private static final int ADULT_AGE = 18;
    private static final List<String> DAYS = Arrays.asList("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN");
    private static LocalCloud instance;

    private final Gson gson = new Gson();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<JsonObject> logEvents = new ArrayList<>();
    private final List<String> tapStates = new ArrayList<>();
    private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
    private CloudData data = load();
    private HttpServer server;
    private int lastAccount = 1000;

    /** What the cloud keeps for one account: login token, opt-out, its rewards, a TTC session. */
    public static final class Account {
        public final String id;
        final String installKey;
        public String uniqueId, socialToken, tokenType;
        public boolean optOut;
        public final List<UserReward> rewards = new ArrayList<>();
        boolean ttcExtended;

        Account(String id, String installKey) {
            this.id = id;
            this.installKey = installKey;
        }
    }

    /** One reward held by an account: NEW, SAVED, REDEEMING, USED or EXPIRED. */
    public static final class UserReward {
        public final String sn;
        public final CloudData.Reward reward;
        public String status = "NEW";
        long redeemStartMs;

        UserReward(String sn, CloudData.Reward reward) {
            this.sn = sn;
            this.reward = reward;
        }
    }

    /** One endpoint: fills the answer from the request and returns its STATUS. */
    private interface Endpoint {
        int answer(JsonObject req, Map<String, Object> res);
    }

    private LocalCloud() {
        endpoints.put("/app/appSettings", this::appSettings);
        endpoints.put("/app/venueDetails", this::venueDetails);
        endpoints.put("/app/venueOffers", (req, res) -> venueOffers(req, res, false));
        endpoints.put("/app/triggeredVideoAd", (req, res) -> venueOffers(req, res, true));
        endpoints.put("/app/searchLocations", this::searchLocations);
        endpoints.put("/app/setSocialToken", this::setSocialToken);
        endpoints.put("/app/rewardDetails", this::rewardDetails);
        endpoints.put("/app/userRewards", this::userRewards);
        endpoints.put("/app/rewardAction", this::rewardAction);
        endpoints.put("/app/userOptIn", this::userOptIn);
        endpoints.put("/sdk/addAccount", this::addAccount);
        endpoints.put("/sdk/settings", this::sdkSettings);
        endpoints.put("/sdk/currentLocationData", this::currentLocationData);
        endpoints.put("/sdk/tapToCharge", this::tapToCharge);
        endpoints.put("/sdk/logEvent", (req, res) -> logEvents.add(req) ? 0 : ST_BAD_REQUEST);
    }

    /** Starts the server once per JVM (see serve) and returns it. */
    public static synchronized LocalCloud start() {
        if (instance == null) {
            instance = new LocalCloud();
        }
        instance.serve();
        return instance;
    }

    /**
     * Serves on the port unless this instance serves already. Each Robolectric sandbox loads its
     * own LocalCloud class: a cloud that another class loader of this JVM started hands the port
     * over (it stops on /control/stop) and keeps its state for when its own tests start it again.
     */
    private synchronized void serve() {
        for (int attempt = 0; server == null; attempt++) {
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
                s.createContext("/", this::handle);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "local-cloud");
                    t.setDaemon(true);
                    return t;
                }));
                s.start();
                server = s;
            } catch (BindException e) {
                if (attempt == 100) {
                    throw new IllegalStateException("Port " + PORT + " stays taken", e);
                }
                try {
                    if (attempt == 0) {
                        post("/control/stop", "{}");
                    }
                    Thread.sleep(20);
                } catch (IOException | InterruptedException ignored) {
                    // try binding again
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("Local cloud listening on http://localhost:" + PORT);
    }

    /** The data the answers come from; changes show in the next answers. */
    public synchronized CloudData data() {
        return data;
    }

    /** The account with this id, or null. */
    public synchronized Account account(String id) {
        return accounts.get(id);
    }

    /** The log events received so far. */
    public synchronized List<JsonObject> logEvents() {
        return new ArrayList<>(logEvents);
    }

    /** The APP_STATE of each tap-to-charge request received so far (TAP, COUNTING, ...). */
    public synchronized List<String> tapStates() {
        return new ArrayList<>(tapStates);
    }

    /** Reads the data file again and returns every account to its first state; ids stay issued. */
    public synchronized void reset() {
        data = load();
        logEvents.clear();
        tapStates.clear();
        for (Account acc : accounts.values()) {
            acc.uniqueId = acc.socialToken = acc.tokenType = null;
            acc.optOut = acc.ttcExtended = false;
            issueRewards(acc);
        }
    }

    /** POSTs a JSON body to a path of this cloud as the clients do; returns the answer's body. */
    public static String post(String path, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + PORT + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private CloudData load() {
        try (InputStream in = LocalCloud.class.getResourceAsStream("cloud-data.json")) {
            return gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), CloudData.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String type = "application/json; charset=utf-8";
        String out;
        byte[] picture = null;
        int code = 200;
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/control/stop")) {
                out = "{}";
                new Thread(this::stop).start();
            } else if (path.startsWith("/pages/")) {
                type = "text/html; charset=utf-8";
                out = page(path.substring("/pages/".length()));
            } else if (path.matches("/media/[^/]+\\.(jpg|png)")) {
                type = "image/png";
                picture = picture(path);
                out = "";
            } else {
                Map<String, Object> res = answer(path, body);
                out = res == null ? null : gson.toJson(res);
            }
            if (out == null) {
                code = 404;
                out = "Not found";
            }
        } catch (RuntimeException e) {
            code = 500;
            out = "{\"STATUS\":-1}";
        }
        byte[] bytes = picture != null && code == 200 ? picture : out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The answer to one call: ACCOUNT_ID and MESSAGE_ID echoed, STATUS (a string for the SDK). */
    private synchronized Map<String, Object> answer(String path, String body) {
        Endpoint endpoint = endpoints.get(path);
        if (endpoint == null) {
            return null;
        }
        JsonObject req;
        try {
            req = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            req = null;
        }
        Map<String, Object> res = new LinkedHashMap<>();
        int status = ST_BAD_REQUEST;
        if (req != null) {
            res.put("ACCOUNT_ID", req.get("ACCOUNT_ID"));
            res.put("MESSAGE_ID", req.get("MESSAGE_ID"));
            status = endpoint.answer(req, res);
        }
        res.put("STATUS", path.startsWith("/sdk/") ? String.valueOf(status) : status);
        return res;
    }

    // ---- the app's cloud

    private int appSettings(JsonObject req, Map<String, Object> res) {
        String id = str(req, "ACCOUNT_ID");
        Account acc = accounts.get(id);
        if (id != null && !id.isEmpty() && acc == null) {
            return ST_UNKNOWN_ACCOUNT;
        }
        CloudData.AppSettings s = data.appSettings;
        res.put("OBSOLETE_VERSION", compareVersions(str(req, "APP_VERSION"), s.minAppVersion) < 0);
        res.put("EMBEDDED_CHARGING", s.embeddedCharging);
        res.put("USER_OPT_OUT", acc != null && acc.optOut);
        res.put("FAST_CHARGE_ENABLED", s.fastChargeEnabled);
        res.put("PUSH_PERMISSION_SESSION_NUM", s.pushPermissionSessionNum);
        res.put("SHOW_HOW_TO_CNT", s.showHowToCnt);
        res.put("SHOW_TTC_POPUP_CNT", s.showTtcPopupCnt);
        return 0;
    }

    private int venueDetails(JsonObject req, Map<String, Object> res) {
        CloudData.Venue v = venue(str(req, "LOCATION_ID"));
        if (v == null) {
            return ST_UNKNOWN_LOCATION;
        }
        res.put("VENUE_ID", v.venueId);
        res.put("VENUE_NAME", v.name);
        res.put("ADDRESS", v.address);
        res.put("CUSTOMER", v.customer);
        res.put("CUSTOMER_NAME", customer(v.customer).name);
        res.put("LOCATION_ID", v.locationId);
        res.put("FB_CHECK_IN_ID", v.fbCheckInId);
        res.put("LATITUDE", coordinate(v.latitude));
        res.put("LONGITUDE", coordinate(v.longitude));
        res.put("VENUE_PAGE_URL", v.venuePageUrl);
        res.put("FAST_CHARGE_POLICY", v.fastCharge ? "ENABLED" : "DISABLED");
        res.put("REQUIRED_ACTIONS", v.requiredActions);
        res.put("SOURCE_VENUE_NAME", v.sourceVenueName);
        res.put("OPEN_NOW", openAt(v, localTime(req)));
        res.put("BRAND_IMAGE_URL", v.brandImageUrl);
        res.put("OPENING_HOURS", v.openingHours);
        return 0;
    }

    private int venueOffers(JsonObject req, Map<String, Object> res, boolean videoOnly) {
        CloudData.Venue v = venue(str(req, "LOCATION_ID"));
        if (v == null) {
            return ST_UNKNOWN_LOCATION;
        }
        res.put("OFFERS", offers(v, req, videoOnly, false));
        return 0;
    }

    /** Offers of the venue the user is in, then the venues found, nearest first given GPS. */
    private int searchLocations(JsonObject req, Map<String, Object> res) {
        String text = str(req, "SEARCH_TEXT");
        text = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        boolean openOnly = strings(req, "SEARCH_FILTER").stream().anyMatch("Open now"::equalsIgnoreCase);
        LocalDateTime time = localTime(req);
        double[] gps;
        try {
            gps = new double[]{Double.parseDouble(str(req, "LATITUDE")), Double.parseDouble(str(req, "LONGITUDE"))};
        } catch (RuntimeException e) {
            gps = null;
        }
        List<CloudData.Venue> found = new ArrayList<>();
        for (CloudData.Venue v : data.venues) {
            String words = (v.name + " " + v.sourceVenueName + " " + v.address + " " + customer(v.customer).name)
                    .toLowerCase(Locale.ROOT);
            if (words.contains(text) && (!openOnly || openAt(v, time))) {
                found.add(v);
            }
        }
        final double[] from = gps;
        if (from != null) {
            found.sort(Comparator.comparingDouble(v -> km(from[0], from[1], v.latitude, v.longitude)));
        }
        List<Object> feed = new ArrayList<>();
        CloudData.Venue here = venue(str(req, "LOCATION_ID"));
        if (found.contains(here)) {
            feed.addAll(offers(here, req, false, true));
        }
        for (CloudData.Venue v : found) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("OBJECT_TYPE", "VENUE");
            row.put("VENUE_ID", v.venueId);
            row.put("LOGO_URL", v.logoUrl);
            row.put("VENUE_NAME", v.name);
            row.put("LOCATION_ID", v.locationId);
            row.put("ADDRESS", v.address);
            row.put("LATITUDE", coordinate(v.latitude));
            row.put("LONGITUDE", coordinate(v.longitude));
            row.put("CUSTOMER", v.customer);
            // Without GPS the distance is unknown: 0, which the venues list shows as "0 m".
            row.put("DISTANCE", from == null ? 0.0 : Math.round(km(from[0], from[1], v.latitude, v.longitude) * 1000) / 1000.0);
            row.put("OPEN_NOW", openAt(v, time));
            row.put("SOURCE_VENUE_NAME", v.sourceVenueName);
            row.put("CUSTOMER_NAME", customer(v.customer).name);
            feed.add(row);
        }
        res.put("DATA_FEED", feed);
        return 0;
    }

    /** The venue's offers; age-restricted ones only with AGE_VALIDATION unlocked and an adult DOB. */
    private List<Map<String, Object>> offers(CloudData.Venue v, JsonObject req, boolean videoOnly, boolean asRows) {
        boolean adult = strings(req, "ADS_TAGS").contains("AGE_VALIDATION")
                && isAdult(str(req, "DOB"), localTime(req).toLocalDate());
        List<Map<String, Object>> list = new ArrayList<>();
        for (CloudData.Offer o : data.offers) {
            if (o.locationIds.contains(v.locationId) && (adult || !o.ageRestricted)
                    && (!videoOnly || "VIDEO".equals(o.source))) {
                Map<String, Object> row = new LinkedHashMap<>();
                if (asRows) {
                    row.put("OBJECT_TYPE", "OFFER");
                }
                row.put("OFFER_UID", o.uid);
                row.put("OFFER_SOURCE", o.source);
                row.put("OFFER_URL", o.url);
                row.put("CLICK_URL", o.clickUrl);
                row.put("HEADING", o.heading);
                row.put("OFFER_NAME", o.name);
                list.add(row);
            }
        }
        return list;
    }

    private int setSocialToken(JsonObject req, Map<String, Object> res) {
        Account acc = accounts.get(str(req, "ACCOUNT_ID"));
        if (acc == null) {
            return ST_UNKNOWN_ACCOUNT;
        }
        String token = str(req, "TOKEN"), type = str(req, "TOKEN_TYPE");
        if (token == null || token.isEmpty() || !Arrays.asList("FB", "GOOGLE").contains(type)) {
            return ST_BAD_REQUEST;
        }
        acc.uniqueId = str(req, "UNIQUE_ID");
        acc.socialToken = token;
        acc.tokenType = type;
        return 0;
    }

    private int userOptIn(JsonObject req, Map<String, Object> res) {
        Account acc = accounts.get(str(req, "ACCOUNT_ID"));
        if (acc == null) {
            return ST_UNKNOWN_ACCOUNT;
        }
        acc.optOut = false;
        return 0;
    }

    private int userRewards(JsonObject req, Map<String, Object> res) {
        Account acc = accounts.get(str(req, "ACCOUNT_ID"));
        if (acc == null) {
            return ST_UNKNOWN_ACCOUNT;
        }
        List<Object> list = new ArrayList<>();
        for (UserReward ur : acc.rewards) {
            list.add(rewardData(ur, req, false));
        }
        res.put("REWARDS", list);
        return 0;
    }

    /**
     * A reward's details, by id and serial number, or by id alone (no or an empty serial number: a
     * campaign's reward); a NEW reward counts as seen afterwards (SAVED).
     */
    private int rewardDetails(JsonObject req, Map<String, Object> res) {
        Account acc = accounts.get(str(req, "ACCOUNT_ID"));
        if (acc == null) {
            return ST_UNKNOWN_ACCOUNT;
        }
        String sn = str(req, "USER_REWARD_SN");
        UserReward ur = userReward(acc, str(req, "REWARD_ID"), sn == null || sn.isEmpty() ? null : sn);
        if (ur == null) {
            return ST_UNKNOWN_REWARD;
        }
        res.put("REWARD_DATA", rewardData(ur, req, true));
        if ("NEW".equals(ur.status)) {
            ur.status = "SAVED";
        }
        return 0;
    }

    /** REDEEMING from NEW/SAVED when available now (else unchanged); USED from REDEEMING. */
    private int rewardAction(JsonObject req, Map<String, Object> res) {
        Account acc = accounts.get(str(req, "ACCOUNT_ID"));
        if (acc == null) {
            return ST_UNKNOWN_ACCOUNT;
        }
        String sn = str(req, "USER_REWARD_SN");
        UserReward ur = sn == null ? null : userReward(acc, str(req, "REWARD_ID"), sn);
        if (ur == null) {
            return ST_UNKNOWN_REWARD;
        }
        Instant now = utcTime(req);
        refresh(ur, now);
        String action = str(req, "ACTION");
        if ("REDEEMING".equals(action)) {
            if ((ur.status.equals("NEW") || ur.status.equals("SAVED")) && availableAt(ur.reward, localTime(req))) {
                ur.status = "REDEEMING";
                ur.redeemStartMs = now.toEpochMilli();
            } else if (!ur.status.matches("NEW|SAVED|REDEEMING")) {
                return ST_NOT_ALLOWED;
            }
        } else if ("USED".equals(action)) {
            if (ur.status.equals("REDEEMING")) {
                ur.status = "USED";
            } else if (!ur.status.equals("USED")) {
                return ST_NOT_ALLOWED;
            }
        } else {
            return ST_BAD_REQUEST;
        }
        Map<String, Object> d = rewardData(ur, req, true);
        for (String key : Arrays.asList("REWARD_ID", "USER_REWARD_SN", "VALIDITY_COUNTDOWN", "REWARD_STATUS",
                "AVAILABLE_NOW", "AVAILABLE_FOR_REDEEM")) {
            res.put(key, d.get(key));
        }
        return 0;
    }

    private Map<String, Object> rewardData(UserReward ur, JsonObject req, boolean full) {
        Instant now = utcTime(req);
        refresh(ur, now);
        CloudData.Reward r = ur.reward;
        CloudData.Customer c = customer(r.customer);
        boolean availableNow = availableAt(r, localTime(req));
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("REWARD_ID", r.id);
        d.put("USER_REWARD_SN", ur.sn);
        d.put("NAME", r.name);
        d.put("HEADER", r.header);
        d.put("SUB_HEADER", r.subHeader);
        d.put("PICTURE_URL", r.pictureUrl);
        d.put("REWARD_STATUS", ur.status);
        d.put("CUSTOMER_NAME", c.name);
        d.put("CUSTOMER_LOGO_URL", c.logoUrl);
        d.put("CUSTOMER_KEY", c.key);
        d.put("REWARD_TYPE", r.type);
        d.put("EXPIRATION_DATE", r.expirationDate);
        d.put("AVAILABLE_NOW", availableNow);
        d.put("AVAILABLE_FOR_REDEEM", availableNow && ur.status.matches("NEW|SAVED|REDEEMING"));
        if (full) {
            long left = r.validityCountdown;
            if (ur.status.equals("REDEEMING")) {
                left = Math.max(0, r.validityCountdown - (now.toEpochMilli() - ur.redeemStartMs) / 1000);
            }
            d.put("VALIDITY_COUNTDOWN", left);
            d.put("AVAILABILITY_DAYS", r.availabilityDays);
            d.put("AVAILABILITY_TIME", r.availabilityTime);
            d.put("BODY_TEXT", r.bodyText);
        }
        return d;
    }

    /** A redeeming reward is used once its countdown has run out; any unused one expires by date. */
    private static void refresh(UserReward ur, Instant now) {
        if (ur.status.equals("REDEEMING")
                && now.toEpochMilli() - ur.redeemStartMs >= ur.reward.validityCountdown * 1000L) {
            ur.status = "USED";
        }
        if (!ur.status.equals("USED") && now.isAfter(Instant.parse(ur.reward.expirationDate))) {
            ur.status = "EXPIRED";
        }
    }

    /** On one of its AVAILABILITY_DAYS and inside its AVAILABILITY_TIME "HH:mm-HH:mm". */
    private static boolean availableAt(CloudData.Reward r, LocalDateTime t) {
        if (!r.availabilityDays.contains(DAYS.get(t.getDayOfWeek().getValue() - 1))) {
            return false;
        }
        String[] span = r.availabilityTime.split("-");
        int from = minutes(span[0]), to = minutes(span[1]), now = t.getHour() * 60 + t.getMinute();
        return to > from ? now >= from && now < to : now >= from || now < to;
    }

    private UserReward userReward(Account acc, String id, String sn) {
        for (UserReward ur : acc.rewards) {
            if (ur.reward.id.equals(id) && (sn == null || ur.sn.equals(sn))) {
                return ur;
            }
        }
        return null;
    }

    // ---- the SDK's cloud

    /** An account for the registered app id/key pair: the given id, or one per install. */
    private int addAccount(JsonObject req, Map<String, Object> res) {
        CloudData.App app = app(req);
        if (app == null) {
            return ST_BAD_APP;
        }
        String id = str(req, "ACCOUNT_ID");
        boolean given = id != null && !id.isEmpty();
        String install = app.appId + "|" + str(req, "BUNDLE_ID") + "|" + str(req, "DOWNLOAD_TIMESTAMP_UTC");
        Account acc = given ? accounts.get(id) : null;
        for (Account a : accounts.values()) {
            if (!given && install.equals(a.installKey)) {
                acc = a;
            }
        }
        if (acc == null) {
            acc = new Account(given ? id : String.format("%024X", ++lastAccount), install);
            issueRewards(acc);
            accounts.put(acc.id, acc);
        }
        res.put("ACCOUNT_ID", acc.id);
        res.put("HOST_ID", app.hostId);
        res.put("EXTENDED_API", app.extendedApi);
        return 0;
    }

    private int sdkSettings(JsonObject req, Map<String, Object> res) {
        if (app(req) == null) {
            return ST_BAD_APP;
        }
        if (accounts.get(str(req, "ACCOUNT_ID")) == null) {
            return ST_UNKNOWN_ACCOUNT;
        }
        CloudData.SdkSettings s = data.sdkSettings;
        res.put("SETTINGS_CONFIGURATION_VERSION", s.settingsConfigurationVersion);
        res.put("EMBEDDED", s.embedded);
        res.put("TTC_PARAMS", s.ttcParams);
        res.put("DISCOVERY_PARAMS", s.discoveryParams);
        return 0;
    }

    /** The venues whose stations' beacons were heard, strongest first; new settings if newer. */
    private int currentLocationData(JsonObject req, Map<String, Object> res) {
        if (app(req) == null) {
            return ST_BAD_APP;
        }
        if (accounts.get(str(req, "ACCOUNT_ID")) == null) {
            return ST_UNKNOWN_ACCOUNT;
        }
        Map<CloudData.Venue, Integer> heard = new LinkedHashMap<>();
        for (JsonObject beacon : beacons(req)) {
            CloudData.Venue v = venueByBeacon(beacon, null);
            if (v != null) {
                heard.merge(v, rssi(beacon), Math::max);
            }
        }
        List<Object> locations = new ArrayList<>();
        heard.entrySet().stream().sorted((a, b) -> Integer.compare(b.getValue(), a.getValue())).forEach(e -> {
            CloudData.Venue v = e.getKey();
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("LOCATION_ID", v.locationId);
            row.put("VENUE_NAME", v.name);
            row.put("LATITUDE", coordinate(v.latitude));
            row.put("LONGITUDE", coordinate(v.longitude));
            row.put("VENUE_ID", v.venueId);
            row.put("CUSTOMER", v.customer);
            row.put("DISTANCE", "0");
            row.put("SEND_CONFIGURATION", "no");
            row.put("FAST_CHARGE_ENABLE", v.fastCharge ? "yes" : "no");
            locations.add(row);
        });
        CloudData.SdkSettings s = data.sdkSettings;
        boolean update = compareVersions(str(req, "SETTINGS_CONFIGURATION_VERSION"), s.settingsConfigurationVersion) < 0;
        res.put("UPDATE_SETTINGS", update ? "yes" : "no");
        if (update) {
            Map<String, Object> settings = new LinkedHashMap<>();
            settings.put("TTC_PARAMS", s.ttcParams);
            settings.put("DISCOVERY_PARAMS", s.discoveryParams);
            settings.put("SETTINGS_CONFIGURATION_VERSION", s.settingsConfigurationVersion);
            res.put("SDK_SETTINGS", settings);
        }
        res.put("LOCATIONS", locations);
        return 0;
    }

    /**
     * Acknowledges TAP, COUNTING, CRG_INT and CRG_EXT. On TIMEOUT: no station of the venue heard
     * gives RESP_MSG "1" (no proximity), an occupied one "3", a not-ready one "2"; an idle one
     * gets one extension of WAIT_S seconds per tap, then "1".
     */
    private int tapToCharge(JsonObject req, Map<String, Object> res) {
        if (app(req) == null) {
            return ST_BAD_APP;
        }
        Account acc = accounts.get(str(req, "ACCOUNT_ID"));
        if (acc == null) {
            return ST_UNKNOWN_ACCOUNT;
        }
        String locationId = str(req, "LOCATION_ID");
        CloudData.Venue v = venue(locationId);
        if (locationId != null && v == null) {
            return ST_UNKNOWN_LOCATION;
        }
        String state = str(req, "APP_STATE");
        if (state == null) {
            return ST_BAD_REQUEST;
        }
        tapStates.add(state);
        res.put("APP_STATE", state);
        res.put("VENUE_ID", v == null ? null : v.venueId);
        res.put("WAIT_S", "0");
        switch (state) {
            case "TAP":
                acc.ttcExtended = false;
                break;
            case "COUNTING":
            case "CRG_INT":
            case "CRG_EXT":
                break;
            case "TIMEOUT":
                JsonObject station = null;
                for (JsonObject beacon : beacons(req)) {
                    if (venueByBeacon(beacon, v) != null && (station == null || rssi(beacon) > rssi(station))) {
                        station = beacon;
                    }
                }
                String stationState = station == null ? "" : String.valueOf(str(station, "STATE"));
                if (stationState.equals("OCCUPIED")) {
                    res.put("RESP_MSG", "3");
                } else if (stationState.equals("N_READY")) {
                    res.put("RESP_MSG", "2");
                } else if (station != null && !acc.ttcExtended) {
                    acc.ttcExtended = true;
                    res.put("WAIT_S", String.valueOf(data.sdkSettings.ttcWaitSec));
                } else {
                    res.put("RESP_MSG", "1");
                }
                break;
            default:
                return ST_BAD_REQUEST;
        }
        return 0;
    }

    // ---- pages

    private String page(String name) {
        String title, text;
        CloudData.Venue v = name.startsWith("venue-") ? venue(name.substring("venue-".length())) : null;
        if (v != null) {
            title = v.name;
            text = v.address + ". Charging stations at every table.";
        } else if (name.equals("help")) {
            title = "Help";
            text = "Tap your phone on a charging station to charge it. Questions? Write to "
                    + "<a href=\"mailto:support@localhost\">support</a>.";
        } else if (name.equals("terms")) {
            title = "Terms and conditions";
            text = "Use the charging stations with care and at your own risk.";
        } else if (name.equals("privacy")) {
            title = "Privacy policy";
            text = "We keep your account id, your login token and the rewards you hold.";
        } else if (name.equals("store")) {
            title = "Rings store";
            text = "Charging rings for phones that cannot charge without wires.";
        } else {
            return null;
        }
        return "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + text + "</p></body></html>";
    }

    /** A 16x9 PNG in one colour, taken from the name, so two media never look alike. */
    private static byte[] picture(String name) throws IOException {
        BufferedImage image = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 9; y++) {
                image.setRGB(x, y, name.hashCode() & 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    // ---- helpers

    private void issueRewards(Account acc) {
        acc.rewards.clear();
        for (CloudData.Reward r : data.rewards) {
            acc.rewards.add(new UserReward(acc.id + "-" + (acc.rewards.size() + 1), r));
        }
    }

    private CloudData.App app(JsonObject req) {
        for (CloudData.App app : data.apps) {
            if (app.appId.equals(str(req, "APP_ID")) && app.appKey.equals(str(req, "APP_KEY"))) {
                return app;
            }
        }
        return null;
    }

    private CloudData.Venue venue(String locationId) {
        for (CloudData.Venue v : data.venues) {
            if (v.locationId.equalsIgnoreCase(locationId)) {
                return v;
            }
        }
        return null;
    }

    /** The venue whose station sends this beacon (MAJOR "01" + 2 hex digits, MINOR 4 hex digits). */
    private CloudData.Venue venueByBeacon(JsonObject beacon, CloudData.Venue only) {
        try {
            int major = Integer.parseInt(str(beacon, "MAJOR"), 16) & 0xFF;
            int minor = Integer.parseInt(str(beacon, "MINOR"), 16);
            for (CloudData.Venue v : data.venues) {
                if (v.beaconMajor == major && v.beaconMinor == minor && (only == null || only == v)) {
                    return v;
                }
            }
        } catch (RuntimeException e) {
            // not a station's beacon
        }
        return null;
    }

    private CloudData.Customer customer(String key) {
        for (CloudData.Customer c : data.customers) {
            if (c.key.equals(key)) {
                return c;
            }
        }
        return new CloudData.Customer();
    }

    private static List<JsonObject> beacons(JsonObject req) {
        List<JsonObject> list = new ArrayList<>();
        if (req.get("BEACON_IDS") instanceof JsonArray) {
            for (JsonElement e : req.getAsJsonArray("BEACON_IDS")) {
                if (e.isJsonObject()) {
                    list.add(e.getAsJsonObject());
                }
            }
        }
        return list;
    }

    private static int rssi(JsonObject beacon) {
        try {
            return Integer.parseInt(str(beacon, "RSSI"));
        } catch (RuntimeException e) {
            return Integer.MIN_VALUE;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        if (o.get(key) instanceof JsonArray) {
            for (JsonElement e : o.getAsJsonArray(key)) {
                list.add(e.isJsonNull() ? null : e.getAsString());
            }
        }
        return list;
    }

    /** TIMESTAMP_LOCAL, "yyyy-MM-dd'T'HH:mm:ss'Z'" in the phone's zone; the server's clock without. */
    private static LocalDateTime localTime(JsonObject req) {
        try {
            return LocalDateTime.parse(str(req, "TIMESTAMP_LOCAL").substring(0, 19));
        } catch (RuntimeException e) {
            return LocalDateTime.now();
        }
    }

    private static Instant utcTime(JsonObject req) {
        try {
            return LocalDateTime.parse(str(req, "TIMESTAMP_UTC").substring(0, 19)).toInstant(ZoneOffset.UTC);
        } catch (RuntimeException e) {
            return Instant.now();
        }
    }

    /** Open at t: inside one of today's spans, or in yesterday's span that closes after midnight. */
    static boolean openAt(CloudData.Venue v, LocalDateTime t) {
        int day = t.getDayOfWeek().getValue() - 1, now = t.getHour() * 60 + t.getMinute();
        return openIn(v.openingHours.get(day), now) || openIn(v.openingHours.get((day + 6) % 7), now + 1440);
    }

    private static boolean openIn(List<Map<String, String>> spans, int minute) {
        for (Map<String, String> span : spans) {
            int open = minutes(span.get("OPEN")), close = minutes(span.get("CLOSE"));
            if (span.get("CLOSE").endsWith("+1") || close <= open) {
                close += 1440;
            }
            if (minute >= open && minute < close) {
                return true;
            }
        }
        return false;
    }

    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
    }

    private static boolean isAdult(String dob, LocalDate today) {
        try {
            return !LocalDate.parse(dob.substring(0, 10)).plusYears(ADULT_AGE).isAfter(today);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Dotted versions compared number by number ("2.1.3.06" > "2.0"); a missing one is oldest. */
    static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\."), y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(number(x, i), number(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A coordinate as the cloud sends it: empty for a venue whose position is unknown (NaN). */
    static String coordinate(double value) {
        return Double.isNaN(value) ? "" : String.valueOf(value);
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
