/*
 * Persists SDK settings in the app's default SharedPreferences, one key per value, with each
 * getter falling back to a fixed default when the key is absent or the read throws. Nearly every
 * accessor wraps preference access in try/catch and only logs failures, so callers get defaults
 * rather than exceptions; the TTC counter methods are the exception. The account id and debug flag
 * are also cached in fields: the constructor loads both, their setters update the field and then
 * the preference, and their getters return the field alone. The TTC and discovery parameter sets
 * are stored as Gson JSON, and each getter deserializes the whole object to read a single field.
 */
package com.jalvaren.sdk.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.jalvaren.sdk.PMTLog;
import com.jalvaren.sdk.bluetoothle.IPMTBluetoothDevice;
import com.jalvaren.sdk.model.DiscoveryParams;
import com.jalvaren.sdk.model.TTCParams;

/**
 * Package-private, so only classes in this package can create it or reach the stored settings.
 */
final class DataStorageInter {

    private static final String TAG = "DataStorageInter";

    private static final String APP_KEY_KEY = "app_key_key";
    private static final String APP_ID_KEY = "app_id_key";
    private static final String ACCOUNT_ID_KEY = "account_id_key";
    private static final String BG_MONITOR_STATE_KEY = "bg_monitor_state_key";
    private static final String HOST_ID_KEY = "host_id_key";
    private static final String HOST_PCKG_KEY = "host_pckg_key";
    private static final String MONITORED_LOCATION_ID_KEY = "monitored_location_id_key";
    private static final String DISCOVERY_PARAMS_KEY = "discovery_params_key";
    private static final String TTC_PARAMS_KEY = "ttc_params_key";
    private static final String MONITORING_LAST_SEEN_KEY = "monitoring_last_seen_key";
    private static final String COUNTER_TOKEN_KEY = "counter_token_key";
    private static final String IS_EMBEDDED_KEY = "is_embedded_key";
    private static final String DEBUG_MODE_KEY = "debug_mode_key";
    private static final String EXT_API_KEY = "ext_api_key";
    private static final String QTC_FAST_CHARGE = "qtc_fast_charge";

    /**
     * Defaults are strings because the parameter models hold their values as strings; the same
     * constants seed the default JSON and serve as the getters' initial results.
     */
    static final String DEFAULT_TTC_PARAM_MAX_BEACONS = "5";
    static final String DEAFULT_TTC_PARAM_RSSI_DELTA_TO_MARK_VALID = "10";
    static final String DEFAULT_TTC_PARAM_MIN_BEACON_COUNTS_TO_MARK_VALID = "2";
    static final String DEFAULT_TTC_PARAM_MIN_RSSI = "-100";
    static final String DEFAULT_TTC_PARAM_AVG_FACTOR = "1";
    static final String DEFAULT_TTC_PARAM_SCAN_ITERATION_DURATION_MS = "1000";
    static final String DEFAULT_DISCOVERY_PARAM_MIN_RSSI = "-100";
    static final String DEFAULT_DISCOVERY_MAX_ITERATIONS_TILL_FOUND = "1";
    static final String DEFAULT_DISCOVERY_SCAN_ITERATION_DURATION_MS = "1000";

    /**
     * JSON built once in the constructor from the default constants and passed as the getString
     * fallback, so an unset key deserializes to exactly these defaults.
     */
    private String defaultTtcParams;
    private String defaultDiscoveryParams;

    private Context sdkAppContext;
    private String currentAccountId;
    private boolean isDebugMode;
    private Gson gson;

    DataStorageInter(Context context) {
        // Stores the application context, so the preferences are tied to the whole application
        // rather than to the object that created this instance.
        sdkAppContext = context.getApplicationContext();
        gson = new Gson();
        // Loads the persisted debug flag and account id into their cached fields before any getter
        // can return them; each failure is logged and leaves the field at its Java default (false
        // or null).
        initDebugMode();
        loadAndGetAccountId();
        // defaults
        TTCParams tmpParam = new TTCParams();
        tmpParam.maxSignificantBeacons = DEFAULT_TTC_PARAM_MAX_BEACONS;
        tmpParam.beaconsReadingCounts = DEFAULT_TTC_PARAM_MIN_BEACON_COUNTS_TO_MARK_VALID;
        tmpParam.beaconsMinRssi = DEFAULT_TTC_PARAM_MIN_RSSI;
        tmpParam.avgFactor = DEFAULT_TTC_PARAM_AVG_FACTOR;
        tmpParam.scanIntervalDurationMs = DEFAULT_TTC_PARAM_SCAN_ITERATION_DURATION_MS;
        tmpParam.beaconsNormalisedRssiDelta = DEAFULT_TTC_PARAM_RSSI_DELTA_TO_MARK_VALID;
        // Snapshot of the default TTC values as JSON, for example with maxSignificantBeacons "5"
        // and scanIntervalDurationMs "1000".
        defaultTtcParams = gson.toJson(tmpParam);

        DiscoveryParams defaultParams = new DiscoveryParams();
        defaultParams.beaconsMinRssi = DEFAULT_DISCOVERY_PARAM_MIN_RSSI;
        defaultParams.beaconMaxIterations = DEFAULT_DISCOVERY_MAX_ITERATIONS_TILL_FOUND;
        defaultParams.scanIntervalDurationMs = DEFAULT_DISCOVERY_SCAN_ITERATION_DURATION_MS;
        defaultDiscoveryParams = gson.toJson(defaultParams);
    }

    void init() {
        // Overrides the debug flag loaded by the constructor and writes false back, so calling
        // init discards a previously persisted debug setting.
        setDebugMode(false);
    }

    void setAppKey(String appKey) {
        try {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background; only exceptions thrown here are logged.
            PreferenceManager.getDefaultSharedPreferences(sdkAppContext).edit().putString(APP_KEY_KEY, appKey).apply();
        } catch (Exception e) {
            PMTLog.e(TAG,"Error trying save app key data");
        }
    }

    String getAppKey() {
        String result = null;
        try {
            // Returns null when no key was ever saved or when the read fails.
            result = PreferenceManager.getDefaultSharedPreferences(sdkAppContext).getString(APP_KEY_KEY, null);
        } catch (Exception e) {
            PMTLog.e(TAG,"Error retrieving app key data");
        }
        return result;
    }

    void setAppId(String appId) {
        try {
            PreferenceManager.getDefaultSharedPreferences(sdkAppContext).edit().putString(APP_ID_KEY, appId).apply();
        } catch (Exception e) {
            PMTLog.e(TAG,"Error trying save app id data");
        }
    }

    String getAppId() {
        String result = null;
        try {
            result = PreferenceManager.getDefaultSharedPreferences(sdkAppContext).getString(APP_ID_KEY, null);
        } catch (Exception e) {
            PMTLog.e(TAG,"Error retrieving app id data");
        }
        return result;
    }

    void setBgMonitoringReqState(boolean isRequested) {
        try {
            // Stored as a request flag only; reading it back returns false until it is set.
            PreferenceManager.getDefaultSharedPreferences(sdkAppContext).edit().putBoolean(BG_MONITOR_STATE_KEY, isRequested).apply();
        } catch (Exception e) {
            PMTLog.e(TAG,"Error saving bg monitor state");
        }
    }

    boolean isBgMonitoringRequested() {
        boolean result = false;
        try {
            result = PreferenceManager.getDefaultSharedPreferences(sdkAppContext).getBoolean(BG_MONITOR_STATE_KEY, false);
        } catch (Exception e) {
            PMTLog.e(TAG,"Error retrieving bg monitor state");
        }
        return result;
    }

    void setHostId(int hostId) {
        try {
            PreferenceManager.getDefaultSharedPreferences(sdkAppContext).edit().putInt(HOST_ID_KEY, hostId).apply();
        } catch (Exception e) {
            PMTLog.e(TAG,"Error saving host id");
        }
    }

    int getHostId() {
        // Starts from UNDEFINED_HOST_ID so that both a missing key and a failed read yield that
        // sentinel.
        int result = IPMTBluetoothDevice.UNDEFINED_HOST_ID;
        try {
            result = PreferenceManager.getDefaultSharedPreferences(sdkAppContext).getInt(HOST_ID_KEY, IPMTBluetoothDevice.UNDEFINED_HOST_ID);
        } catch (Exception e) {
            PMTLog.e(TAG,"Error retrieving host id");
        }
        return result;
    }

    void setHostPckg(String hostPckg) {
        try {
            PreferenceManager.getDefaultSharedPreferences(sdkAppContext).edit().putString(HOST_PCKG_KEY, hostPckg).apply();
        } catch (Exception e) {
            PMTLog.e(TAG,"Error saving host packg");
        }
    }

    String getHostPckg() {
        String result = null;
        try {
            result = PreferenceManager.getDefaultSharedPreferences(sdkAppContext).getString(HOST_PCKG_KEY, null);
        } catch (Exception e) {
            PMTLog.e(TAG,"Error retrieving host packg");
        }
        return result;
    }

    void setMonitoredLocationId(int locId) {
        try {
            PreferenceManager.getDefaultSharedPreferences(sdkAppContext).edit().putInt(MONITORED_LOCATION_ID_KEY, locId).apply();
        } catch (Exception e) {
            PMTLog.e(TAG,"Error saving monitored location id");
        }
    }

    int getMonitoredLocationId() {
        // 0 is returned when no location id was ever stored or the read fails.
        int result = 0;
        try {
            result = PreferenceManager.getDefaultSharedPreferences(sdkAppContext).getInt(MONITORED_LOCATION_ID_KEY, 0);
        } catch (Exception e) {
            PMTLog.e(TAG,"Error retrieving monitored host id");
        }
        return result;
    }

    void setAccountId(String accountId) {
        try {
            // The cache is updated before the write, so getAccountId reflects the new value even
            // if persisting it throws.
            currentAccountId = accountId;
            PreferenceManager.getDefaultSharedPreferences(sdkAppContext).edit().putString(ACCOUNT_ID_KEY, accountId).apply();
        } catch (Exception e) {
            PMTLog.e(TAG,"Error trying save account id data");
        }
    }

    String getAccountId() {
        // Reads only the cached field; stored changes made without setAccountId are not seen until
        // loadAndGetAccountId runs.
        return currentAccountId;
    }

    String loadAndGetAccountId() {
        try {
            // On an exception the field keeps its previous value, which is then returned
            // unchanged.
            currentAccountId = PreferenceManager.getDefaultSharedPreferences(sdkAppContext).getString(ACCOUNT_ID_KEY, null);
        } catch (Exception e) {
            PMTLog.e(TAG,"Error initializing account id by kept data");
        }
        return currentAccountId;
    }

    void setIsExtendedApi(boolean isExtended) {
        try {
            PreferenceManager.getDefaultSharedPreferences(sdkAppContext).edit().putBoolean(EXT_API_KEY, isExtended).apply();
        } catch (Exception e) {
            PMTLog.e(TAG,"Error trying save extended api data");
        }
    }

    /**
     * Defaults to false when the preference was never set.
     */
    boolean isFastChargeEnabled() {
        boolean result = false;
        try {
            result = PreferenceManager.getDefaultSharedPreferences(sdkAppContext).getBoolean(QTC_FAST_CHARGE, false);
        } catch (Exception e) {
            PMTLog.e(TAG,"Error retrieving fast charging pref");
        }
        return result;
    }

    void setIsFastChargeEnabled(boolean isEnabled) {
        try {
            PreferenceManager.getDefaultSharedPreferences(sdkAppContext).edit().putBoolean(QTC_FAST_CHARGE, isEnabled).apply();
        } catch (Exception e) {
            PMTLog.e(TAG,"Error trying save fast charging pref");
        }
    }

    boolean isExtendedApi() {
        boolean result = false;
        try {
            result = PreferenceManager.getDefaultSharedPreferences(sdkAppContext).getBoolean(EXT_API_KEY, false);
        } catch (Exception e) {
            PMTLog.e(TAG,"Error retrieving account id data");
        }
        return result;
    }

    void setTreatAsEmbedded(boolean treat) {
        try {
            PreferenceManager.getDefaultSharedPreferences(sdkAppContext).edit().putBoolean(IS_EMBEDDED_KEY, treat).apply();
        } catch (Exception e) {
            PMTLog.e(TAG,"Error trying save embedded data");
        }
    }

    boolean shouldTreatAsEmbedded() {
        boolean result = false;
        try {
            result = PreferenceManager.getDefaultSharedPreferences(sdkAppContext).getBoolean(IS_EMBEDDED_KEY, false);
        } catch (Exception e) {
            PMTLog.e(TAG,"Error retrieving embedded data");
        }
        return result;
    }

    void setTTCParams(TTCParams params) {
        // Only scanIntervalDurationMs is checked; when it is null the call returns silently and
        // the previously stored parameters (or the defaults) stay in effect.
        if (params.scanIntervalDurationMs == null) { // user should provide correct parameters
            return;
        }
        try {
            SharedPreferences shrPref = PreferenceManager.getDefaultSharedPreferences(sdkAppContext);
            // The whole object is stored as one JSON string, so every later getter deserializes it
            // in full to read one field.
            String jsonParams = gson.toJson(params);
            shrPref.edit().putString(TTC_PARAMS_KEY, jsonParams).apply();
        } catch (Exception e) {
            PMTLog.e(TAG,"Error trying save TTC params data");
        }
    }

    String getTTCMaxBeacons() {
        String result = DEFAULT_TTC_PARAM_MAX_BEACONS;
        try {
            // When nothing is stored, the default JSON is parsed, so the result equals the default
            // constant; the initial value only survives if parsing or the read throws.
            String jsonParams = PreferenceManager.getDefaultSharedPreferences(sdkAppContext).getString(TTC_PARAMS_KEY, defaultTtcParams);
            // For example, if setTTCParams stored maxSignificantBeacons "8", this returns "8";
            // with no stored JSON it returns "5".
            result = gson.fromJson(jsonParams, TTCParams.class).maxSignificantBeacons;
        } catch (Exception e) {
            PMTLog.e(TAG,"Error retrieving ttc param max beacons");
        }
        return result;
    }

    String getTTCBeaconMinCountsTillValid() {
        String result = DEFAULT_TTC_PARAM_MIN_BEACON_COUNTS_TO_MARK_VALID;
        try {
            String jsonParams = PreferenceManager.getDefaultSharedPreferences(sdkAppContext).getString(TTC_PARAMS_KEY, defaultTtcParams);
            result = gson.fromJson(jsonParams, TTCParams.class).beaconsReadingCounts;
        } catch (Exception e) {
            PMTLog.e(TAG,"Error retrieving ttc param beacon's min counts till valid");
        }
        return result;
    }

    String getTTCMinRssi() {
        String result = DEFAULT_TTC_PARAM_MIN_RSSI;
        try {
            String jsonParams = PreferenceManager.getDefaultSharedPreferences(sdkAppContext).getString(TTC_PARAMS_KEY, defaultTtcParams);
            result = gson.fromJson(jsonParams, TTCParams.class).beaconsMinRssi;
        } catch (Exception e) {
            PMTLog.e(TAG,"Error retrieving ttc param min rssi");
        }
        return result;
    }

    String getTTCAvgFactor() {
        String result = DEFAULT_TTC_PARAM_AVG_FACTOR;
        try {
            String jsonParams = PreferenceManager.getDefaultSharedPreferences(sdkAppContext).getString(TTC_PARAMS_KEY, defaultTtcParams);
            result = gson.fromJson(jsonParams, TTCParams.class).avgFactor;
        } catch (Exception e) {
            PMTLog.e(TAG,"Error retrieving ttc param avg factor");
        }
        return result;
    }

    String getTTCIterationDurationMs() {
        String result = DEFAULT_TTC_PARAM_SCAN_ITERATION_DURATION_MS;
        try {
            String jsonParams = PreferenceManager.getDefaultSharedPreferences(sdkAppContext).getString(TTC_PARAMS_KEY, defaultTtcParams);
            result = gson.fromJson(jsonParams, TTCParams.class).scanIntervalDurationMs;
        } catch (Exception e) {
            PMTLog.e(TAG,"Error retrieving ttc param iteration duration");
        }
        return result;
    }

    /**
     * Reads the same stored JSON as the other TTC getters; beaconsNormalisedRssiDelta defaults to
     * "10".
     */
    String getTTCGroupingRssiDelta() {
        String result = DEAFULT_TTC_PARAM_RSSI_DELTA_TO_MARK_VALID;
        try {
            String jsonParams = PreferenceManager.getDefaultSharedPreferences(sdkAppContext).getString(TTC_PARAMS_KEY, defaultTtcParams);
            result = gson.fromJson(jsonParams, TTCParams.class).beaconsNormalisedRssiDelta;
        } catch (Exception e) {
            PMTLog.e(TAG,"Error retrieving ttc param rssi normalization delta");
        }
        return result;
    }

    void setDiscoveryParams(DiscoveryParams params) {
        // Same rule as setTTCParams: a null scanIntervalDurationMs leaves the stored discovery
        // parameters untouched.
        if (params.scanIntervalDurationMs == null) { // user should provide correct parameters
            return;
        }
        try {
            SharedPreferences shrPref = PreferenceManager.getDefaultSharedPreferences(sdkAppContext);
            String jsonParams = gson.toJson(params);
            shrPref.edit().putString(DISCOVERY_PARAMS_KEY, jsonParams).apply();
        } catch (Exception e) {
            PMTLog.e(TAG,"Error trying save discovery params data");
        }
    }

    String getDiscoveryMinRssi() {
        String result = DEFAULT_DISCOVERY_PARAM_MIN_RSSI;
        try {
            // Discovery getters fall back to defaultDiscoveryParams, so an empty store yields min
            // RSSI "-100", max iterations "1" and duration "1000".
            String jsonParams = PreferenceManager.getDefaultSharedPreferences(sdkAppContext).getString(DISCOVERY_PARAMS_KEY, defaultDiscoveryParams);
            result = gson.fromJson(jsonParams, DiscoveryParams.class).beaconsMinRssi;
        } catch (Exception e) {
            PMTLog.e(TAG,"Error retrieving discovery param min rssi");
        }
        return result;
    }

    String getDiscoveryMaxIterationTillFound() {
        String result = DEFAULT_DISCOVERY_MAX_ITERATIONS_TILL_FOUND;
        try {
            String jsonParams = PreferenceManager.getDefaultSharedPreferences(sdkAppContext).getString(DISCOVERY_PARAMS_KEY, defaultDiscoveryParams);
            result = gson.fromJson(jsonParams, DiscoveryParams.class).beaconMaxIterations;
        } catch (Exception e) {
            PMTLog.e(TAG,"Error retrieving discovery param max iterations till found");
        }
        return result;
    }

    String getDiscoveryIterationDurationMs() {
        String result = DEFAULT_DISCOVERY_SCAN_ITERATION_DURATION_MS;
        try {
            String jsonParams = PreferenceManager.getDefaultSharedPreferences(sdkAppContext).getString(DISCOVERY_PARAMS_KEY, defaultDiscoveryParams);
            result = gson.fromJson(jsonParams, DiscoveryParams.class).scanIntervalDurationMs;
        } catch (Exception e) {
            PMTLog.e(TAG,"Error retrieving discovery param iteration duration");
        }
        return result;
    }

    /**
     * Unlike the other accessors this has no try/catch, so preference errors reach the caller.
     */
    short increaseAndGetTTCCounter() {
        // Wraps at the short range: 32767 + 1 becomes -32768. With nothing stored, getTTCCounter
        // returns -1, so the first value produced is 0.
        short resCount = (short)(getTTCCounter() + 1);
        // commit() writes synchronously before returning, so the next read sees the incremented
        // value.
        PreferenceManager.getDefaultSharedPreferences(sdkAppContext).edit().putInt(COUNTER_TOKEN_KEY, resCount).commit();
        return resCount;
    }

    short getTTCCounter() {
        // -1 is the default when the key is absent.
        int count = PreferenceManager.getDefaultSharedPreferences(sdkAppContext).getInt(COUNTER_TOKEN_KEY, -1);
        // Masking to 16 bits and casting maps any stored int into a short; for example, the
        // default -1 becomes 0xFFFF, which casts back to -1.
        return (short)(count & 0xFFFF);
    }

    void setMonitoringLastSeen(long statusTime) {
        try {
            PreferenceManager.getDefaultSharedPreferences(sdkAppContext).edit().putLong(MONITORING_LAST_SEEN_KEY, statusTime).apply();
        } catch(Exception e) {
            PMTLog.e(TAG,"Error saving monitoring beacons last seen data");
        }
    }

    long getMonitoringLastSeen() {
        // -1 means no last-seen time has been stored or the read failed.
        long result = -1;
        try {
            result = PreferenceManager.getDefaultSharedPreferences(sdkAppContext).getLong(MONITORING_LAST_SEEN_KEY, -1);
        } catch(Exception e) {
            PMTLog.e(TAG,"Error retrieving monitoring beacons last seen data");
        }
        return result;
    }

    void initDebugMode() {
        try {
            // On failure the field keeps its current value, which is false when called from the
            // constructor.
            isDebugMode = PreferenceManager.getDefaultSharedPreferences(sdkAppContext).getBoolean(DEBUG_MODE_KEY, false);
        } catch (Exception e) {
            PMTLog.e(TAG,"Error initializing debug mode by kept data");
        }
    }

    void setDebugMode(boolean isDebug) {
        // The field is set first, so isDebugMode reflects the call even if saving throws.
        isDebugMode = isDebug;
        try {
            PreferenceManager.getDefaultSharedPreferences(sdkAppContext).edit().putBoolean(DEBUG_MODE_KEY, isDebug).apply();
        } catch (Exception e) {
            PMTLog.e(TAG,"Error saving debug mode data");
        }
    }

    boolean isDebugMode() {
        // Returns the cached flag without reading preferences.
        return isDebugMode;
    }
}
