/*
 * Checks the local cloud's answers to each SDK endpoint by building the SDK's own request objects,
 * filling their shared fields in post, serializing them with Gson and reading fields from the JSON
 * reply. The cloud is started and reset once for the class, and the single test makes its calls in
 * order with one account: addAccount yields the account id that settings, currentLocationData and
 * tapToCharge then use. Station is a minimal IPMTBluetoothDevice whose beacon ids, RSSI and state
 * vary, with every other getter returning a fixed value.
 */
package com.jalvaren.sdk.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvaren.sdk.bluetoothle.IPMTBluetoothDevice;

import org.junit.BeforeClass;
import org.junit.Test;

import localcloud.LocalCloud;

/**
 * The local cloud's rules for the SDK's calls, fed the SDK's own request classes serialized as its
 * CloudServices does.
 */
public class LocalCloudSdkTest {
    private static LocalCloud cloud;
    private final Gson gson = new Gson();

    /** What a scanned charging station reports about itself: its beacon, signal and state. */
    private static final class Station implements IPMTBluetoothDevice {
        final int major, minor, rssi, state;

        Station(int major, int minor, int rssi, int state) {
            this.major = major;
            this.minor = minor;
            this.rssi = rssi;
            this.state = state;
        }

        @Override public int getMajor() { return major; }
        @Override public int getMinor() { return minor; }
        @Override public int getOriginalRssi() { return rssi; }
        @Override public int getCSState() { return state; }
        @Override public int getMicroLocRssiThreshold() { return UNDEFINED_RSSI_THRESHOLD; }
        @Override public String getMicroLocationId() { return null; }
        @Override public String getPMTLocationIdHex() { return null; }
        @Override public boolean isFastChargeSupported() { return false; }
        @Override public boolean isPMTIndicationOn() { return true; }
        @Override public byte[] getTxId() { return null; }
        @Override public int getHostId() { return UNDEFINED_HOST_ID; }
        /**
         * The raw RSSI is returned unchanged, as a float.
         */
        @Override public float getNormalizedRssi() { return rssi; }
        @Override public String getMonitoringData() { return null; }
        @Override public int describeContents() { return 0; }
        @Override public void writeToParcel(Parcel dest, int flags) { }
        /**
         * Louder first: for this at -50 and o at -70, Integer.compare(-70, -50) is -1, so the -50
         * station sorts ahead.
         */
        @Override public int compareTo(IPMTBluetoothDevice o) { return Integer.compare(o.getOriginalRssi(), rssi); }
    }

    @BeforeClass
    public static void startCloud() {
        cloud = LocalCloud.start();
        cloud.reset();
    }

    /**
     * Overwrites appId, appKey, accountId, msgId and both timestamps on every call, so a request
     * can be reused and keeps no values from an earlier post.
     */
    private JsonObject post(String path, BaseCloudRequest request, String accountId) throws Exception {
        request.appId = "powermatrix-android";
        request.appKey = "local-app-key-1";
        request.accountId = accountId;
        request.msgId = "1";
        // Fixed timestamps keep each request the same from run to run.
        request.timestampLocal = request.timestampUTC = "2024-05-06T18:00:00Z";
        return JsonParser.parseString(LocalCloud.post(path, gson.toJson(request))).getAsJsonObject();
    }

    private static String status(JsonObject res) {
        return res.get("STATUS").getAsString();
    }

    @Test
    public void sdkAccountSettingsLocationAndTapToCharge() throws Exception {
        ReqAddAccount add = new ReqAddAccount();
        add.packageId = "com.dalderel.PowerMatrix_Android";
        add.downloadTimestampUTC = "2024-01-01T00:00:00Z";
        JsonObject res = post("/sdk/addAccount", add, null);
        assertEquals("0", status(res));
        // The host id "12" is the leading part of location ids such as "120004" that the later
        // calls return.
        assertEquals("12", res.get("HOST_ID").getAsString());
        String accountId = res.get("ACCOUNT_ID").getAsString();
        // The same install gets the same account; another app key gets -101.
        assertEquals(accountId, post("/sdk/addAccount", add, null).get("ACCOUNT_ID").getAsString());
        add.appKey = "other-key";
        // Posted through LocalCloud.post directly, since post would set appKey back to the valid
        // key before sending.
        assertEquals("-101", status(JsonParser.parseString(LocalCloud.post("/sdk/addAccount", gson.toJson(add)))
                .getAsJsonObject()));

        res = post("/sdk/settings", new ReqSdkSettings(), accountId);
        assertEquals("0", status(res));
        // TTC_PARAMS values come back as strings, so the number is compared as text.
        assertEquals("5", res.getAsJsonObject("TTC_PARAMS").get("TTC_MAX_SIGNIFICANT_BEACONS").getAsString());

        // The pub's station (1/2) and, heard louder, the mall's (2/1); 9/9 belongs to no venue.
        ReqCurrentLocationData where = new ReqCurrentLocationData(new IPMTBluetoothDevice[]{
                new Station(1, 2, -70, IPMTBluetoothDevice.CS_IDLE), new Station(2, 1, -50, IPMTBluetoothDevice.CS_IDLE),
                new Station(9, 9, -40, IPMTBluetoothDevice.CS_IDLE)});
        where.setSettingConfVersion("1.0");
        // Three stations are sent, but only two locations come back, which leaves out the station
        // at 9/9 that no venue owns.
        res = post("/sdk/currentLocationData", where, accountId);
        assertEquals("0", status(res));
        assertEquals(2, res.getAsJsonArray("LOCATIONS").size());
        // The first location is the one for the station at -50, the loudest of the two that belong
        // to venues.
        assertEquals("120004", res.getAsJsonArray("LOCATIONS").get(0).getAsJsonObject().get("LOCATION_ID").getAsString());
        // With the settings version sent as "1.0", the cloud asks for no settings update.
        assertEquals("no", res.get("UPDATE_SETTINGS").getAsString());

        IPMTBluetoothDevice[] pubStation = {new Station(1, 2, -60, IPMTBluetoothDevice.CS_IDLE)};
        // A TAP request with no stations, for the pub's location 0x120002.
        ReqTapToCharge tap = new ReqTapToCharge(null, 0x120002);
        tap.appState = "TAP";
        res = post("/sdk/tapToCharge", tap, accountId);
        assertEquals("TAP", res.get("APP_STATE").getAsString());
        assertEquals("V-MILL", res.get("VENUE_ID").getAsString());
        // An idle station heard at timeout earns one extension, the second timeout ends it.
        ReqTapToCharge timeout = new ReqTapToCharge(pubStation, 0x120002);
        timeout.appState = "TIMEOUT";
        // The first TIMEOUT with an idle station heard gives a wait of five seconds.
        assertEquals("5", post("/sdk/tapToCharge", timeout, accountId).get("WAIT_S").getAsString());
        res = post("/sdk/tapToCharge", timeout, accountId);
        // The same TIMEOUT sent a second time gives no more wait and a response message of "1".
        assertEquals("0", res.get("WAIT_S").getAsString());
        assertEquals("1", res.get("RESP_MSG").getAsString());
        timeout = new ReqTapToCharge(new IPMTBluetoothDevice[]{new Station(1, 2, -60, IPMTBluetoothDevice.CS_OCCUPIED)}, 0x120002);
        timeout.appState = "TIMEOUT";
        // The same station reported OCCUPIED at timeout gives a response message of "3" instead.
        assertEquals("3", post("/sdk/tapToCharge", timeout, accountId).get("RESP_MSG").getAsString());

        // 0x12FFFF is not a location returned above, and a tap there gets a negative STATUS.
        tap = new ReqTapToCharge(null, 0x12FFFF);
        tap.appState = "TAP";
        assertTrue(Integer.parseInt(status(post("/sdk/tapToCharge", tap, accountId))) < 0);
        // An account id the cloud never issued gets a non-zero STATUS from settings.
        assertFalse("0".equals(status(post("/sdk/settings", new ReqSdkSettings(), "ACC-UNKNOWN"))));
    }
}
