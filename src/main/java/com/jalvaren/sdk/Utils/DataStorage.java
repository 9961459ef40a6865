/*
 * Keeps one process-wide instance that forwards reads and writes of SDK settings to a
 * DataStorageInter built from a Context. These settings cover app and host identity, account,
 * flags, TTC and discovery parameters, a counter and a last-seen time. The backing object is
 * created by init, refresh or getAccountId(Context). Until then each setter only logs and drops
 * its value, and most getters log and return a fallback such as null, false, 0, -1 or a
 * DataStorageInter default. Callers should therefore run init before storing anything they expect
 * to read back.
 */
package com.jalvaren.sdk.Utils;

import android.content.Context;
import android.util.Log;

import com.jalvaren.sdk.PMTLog;
import com.jalvaren.sdk.bluetoothle.IPMTBluetoothDevice;
import com.jalvaren.sdk.model.DiscoveryParams;
import com.jalvaren.sdk.model.TTCParams;

/**
 * Stores some of the data required.
 */
public final class DataStorage {
    public static final String TAG = "DataStorage";

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final DataStorage DATA_STORAGE_INST = new DataStorage();

    /**
     * Stays null until init, refresh or getAccountId(Context) runs; every accessor checks it
     * before delegating.
     */
    private DataStorageInter dataStorageInter;

    private DataStorage() {
        Log.d(TAG, "Initializing data storage wrapper");
        dataStorageInter = null;
    }

    public static DataStorage getInstance() {
        return DATA_STORAGE_INST;
    }

    /**
     * Builds the backing object only on the first call, so a later Context is ignored, but it runs
     * the backing init on every call.
     */
    public void init(Context ctx) {
        if (dataStorageInter == null) {
            dataStorageInter = new DataStorageInter(ctx);
        }
        dataStorageInter.init();
    }

    /**
     * Creates the backing object if missing but, unlike init, never runs its init step; an
     * existing object is left unchanged.
     */
    public void refresh(Context ctx) {
        if (dataStorageInter == null) {
            dataStorageInter = new DataStorageInter(ctx);
        }
    }

    /**
     * Without a backing object the key is not kept anywhere, so a later getAppKey still returns
     * null.
     */
    public void setAppKey(String appKey) {
        if (dataStorageInter != null) {
            dataStorageInter.setAppKey(appKey);
        }
        else {
            PMTLog.e(TAG, "Data storage is not initialized");
        }
    }

    public String getAppKey() {
        if (dataStorageInter != null) {
            return dataStorageInter.getAppKey();
        }

        PMTLog.e(TAG, "Data storage is not initialized");
        return null;
    }

    public void setAppId(String appId) {
        if (dataStorageInter != null) {
            dataStorageInter.setAppId(appId);
        }
        else {
            PMTLog.e(TAG, "Data storage is not initialized");
        }
    }


    public String getAppId() {
        if (dataStorageInter != null) {
            return dataStorageInter.getAppId();
        }

        PMTLog.e(TAG, "Data storage is not initialized");
        return null;
    }

    public void setBgMonitoringReqState(boolean state) {
        if (dataStorageInter != null) {
            dataStorageInter.setBgMonitoringReqState(state);
        }
        else {
            PMTLog.e(TAG, "Data storage is not initialized");
        }
    }

    public boolean isBgMonitoringRequested() {
        if (dataStorageInter != null) {
            return dataStorageInter.isBgMonitoringRequested();
        }

        PMTLog.e(TAG, "Data storage is not initialized");
        return false;
    }

    public void setHostId(int id) {
        if (dataStorageInter != null) {
            dataStorageInter.setHostId(id);
        }
        else {
            PMTLog.e(TAG, "Data storage is not initialized");
        }
    }

    /**
     * Falls back to the Bluetooth layer's undefined host id rather than 0, so callers can tell
     * that no host is known.
     */
    public int getHostId() {
        if (dataStorageInter != null) {
            return dataStorageInter.getHostId();
        }

        PMTLog.e(TAG, "Data storage is not initialized");
        return IPMTBluetoothDevice.UNDEFINED_HOST_ID;
    }

    public void setHostPackage(String pkgName) {
        if (dataStorageInter != null) {
            dataStorageInter.setHostPckg(pkgName);
        }
        else {
            PMTLog.e(TAG, "Data storage is not initialized");
        }
    }

    public String getHostPackage() {
        if (dataStorageInter != null) {
            return dataStorageInter.getHostPckg();
        }

        PMTLog.e(TAG, "Data storage is not initialized");
        return null;
    }

    public void setMonitoredLocationId(int locId) {
        if (dataStorageInter != null) {
            dataStorageInter.setMonitoredLocationId(locId);
        }
        else {
            PMTLog.e(TAG, "Data storage is not initialized");
        }
    }

    /**
     * The fallback 0 cannot be told apart from a stored location id of 0.
     */
    public int getMonitoredLocationId() {
        if (dataStorageInter != null) {
            return dataStorageInter.getMonitoredLocationId();
        }

        PMTLog.e(TAG, "Data storage is not initialized");
        return 0;
    }

    public void setAccountId(String accId) {
        if (dataStorageInter != null) {
            dataStorageInter.setAccountId(accId);
        }
        else {
            PMTLog.e(TAG, "Data storage is not initialized");
        }
    }

    /**
     * Unlike the other getters, this one repairs a missing backing object from the given Context
     * instead of returning a fallback. It does not run the backing init step, so it matches
     * refresh rather than init.
     */
    public String getAccountId(Context ctx) {
        if (dataStorageInter != null) {
            return dataStorageInter.getAccountId();
        }

        PMTLog.e(TAG, "Trying to get account id while data storage is not initialized - so try to initialise it");
        dataStorageInter = new DataStorageInter(ctx);
        return dataStorageInter.getAccountId();
    }

    /**
     * Has no Context to recover with, so it returns null when the backing object is missing.
     */
    public String loadAndGetAccountId() {
        if (dataStorageInter != null) {
           return dataStorageInter.loadAndGetAccountId();
        }

        PMTLog.e(TAG, "Data storage is not initialized");
        return null;
    }

    public void setIsExtendedApi(boolean state) {
        if (dataStorageInter != null) {
            dataStorageInter.setIsExtendedApi(state);
        }
        else {
            PMTLog.e(TAG, "Data storage is not initialized");
        }
    }

    public void setIsFastChargeEnabled(boolean state) {
        if (dataStorageInter != null) {
            dataStorageInter.setIsFastChargeEnabled(state);
        }
        else {
            PMTLog.e(TAG, "Data storage is not initialized");
        }
    }

    public boolean isFastChargeEnabled() {
        if (dataStorageInter != null) {
            return dataStorageInter.isFastChargeEnabled();
        }

        PMTLog.e(TAG, "Data storage is not initialized");
        return false;
    }


    public boolean isExtendedApi() {
        if (dataStorageInter != null) {
            return dataStorageInter.isExtendedApi();
        }

        PMTLog.e(TAG, "Data storage is not initialized");
        return false;
    }

    public void setTreatAsEmbedded(boolean state) {
        if (dataStorageInter != null) {
            dataStorageInter.setTreatAsEmbedded(state);
        }
        else {
            PMTLog.e(TAG, "Data storage is not initialized");
        }
    }

    public boolean shouldTreatAsEmbedded() {
        if (dataStorageInter != null) {
            return dataStorageInter.shouldTreatAsEmbedded();
        }

        PMTLog.e(TAG, "Data storage is not initialized");
        return false;
    }

    public void setTTCParams(TTCParams ttcParams) {
        if (dataStorageInter != null) {
            dataStorageInter.setTTCParams(ttcParams);
        }
        else {
            PMTLog.e(TAG, "Data storage is not initialized");
        }
    }

    /**
     * Each TTC getter returns a string and, when uninitialized, falls back to the same named
     * default constant that DataStorageInter defines, so callers parse the result the same way in
     * both cases.
     */
    public String getTTCMaxBeacons() {
        if (dataStorageInter != null) {
            return dataStorageInter.getTTCMaxBeacons();
        }

        PMTLog.e(TAG, "Data storage is not initialized");
        return DataStorageInter.DEFAULT_TTC_PARAM_MAX_BEACONS;
    }

    public String getTTCBeaconMinCountsTillValid() {
        if (dataStorageInter != null) {
            return dataStorageInter.getTTCBeaconMinCountsTillValid();
        }

        PMTLog.e(TAG, "Data storage is not initialized");
        return DataStorageInter.DEFAULT_TTC_PARAM_MIN_BEACON_COUNTS_TO_MARK_VALID;
    }

    public String getTTCMinRssi() {
        if (dataStorageInter != null) {
            return dataStorageInter.getTTCMinRssi();
        }

        PMTLog.e(TAG, "Data storage is not initialized");
        return DataStorageInter.DEFAULT_TTC_PARAM_MIN_RSSI;
    }

    public String getTTCAvgFactor() {
        if (dataStorageInter != null) {
            return dataStorageInter.getTTCAvgFactor();
        }

        PMTLog.e(TAG, "Data storage is not initialized");
        return DataStorageInter.DEFAULT_TTC_PARAM_AVG_FACTOR;
    }

    public String getTTCIterationDurationMs() {
        if (dataStorageInter != null) {
            return dataStorageInter.getTTCIterationDurationMs();
        }

        PMTLog.e(TAG, "Data storage is not initialized");
        return DataStorageInter.DEFAULT_TTC_PARAM_SCAN_ITERATION_DURATION_MS;
    }

    public String getTTCGroupingRssiDelta() {
        if (dataStorageInter != null) {
            return dataStorageInter.getTTCGroupingRssiDelta();
        }

        PMTLog.e(TAG, "Data storage is not initialized");
        return DataStorageInter.DEAFULT_TTC_PARAM_RSSI_DELTA_TO_MARK_VALID;
    }

    /**
     * Parameters set before initialization are lost, and the discovery getters below then report
     * DataStorageInter defaults.
     */
    public void setDiscoveryParams(DiscoveryParams params) {
        if (dataStorageInter != null) {
            dataStorageInter.setDiscoveryParams(params);
        }
        else {
            PMTLog.e(TAG, "Data storage is not initialized");
        }
    }

    public String getDiscoveryMinRssi() {
        if (dataStorageInter != null) {
            return dataStorageInter.getDiscoveryMinRssi();
        }

        PMTLog.e(TAG, "Data storage is not initialized");
        return DataStorageInter.DEFAULT_DISCOVERY_PARAM_MIN_RSSI;
    }

    public String getDiscoveryMaxIterationTillFound() {
        if (dataStorageInter != null) {
            return dataStorageInter.getDiscoveryMaxIterationTillFound();
        }

        PMTLog.e(TAG, "Data storage is not initialized");
        return DataStorageInter.DEFAULT_DISCOVERY_MAX_ITERATIONS_TILL_FOUND;
    }

    public String getDiscoveryIterationDurationMs() {
        if (dataStorageInter != null) {
            return dataStorageInter.getDiscoveryIterationDurationMs();
        }

        PMTLog.e(TAG, "Data storage is not initialized");
        return DataStorageInter.DEFAULT_DISCOVERY_SCAN_ITERATION_DURATION_MS;
    }

    /**
     * Returns 0 when uninitialized, while getTTCCounter returns -1 in the same state.
     */
    public short increaseAndGetTTCCounter() {
        if (dataStorageInter != null) {
            return dataStorageInter.increaseAndGetTTCCounter();
        }

        PMTLog.e(TAG, "Data storage is not initialized");
        return 0;
    }

    public short getTTCCounter() {
        if (dataStorageInter != null) {
            return dataStorageInter.getTTCCounter();
        }

        PMTLog.e(TAG, "Data storage is not initialized");
        return -1;
    }

    public void setMonitoringLastSeen(long time) {
        if (dataStorageInter != null) {
            dataStorageInter.setMonitoringLastSeen(time);
        }
        else {
            PMTLog.e(TAG, "Data storage is not initialized");
        }
    }

    /**
     * The -1 fallback can mark that no time is available, as long as stored times are never
     * negative.
     */
    public long getMonitoringLastSeen() {
        if (dataStorageInter != null) {
            return dataStorageInter.getMonitoringLastSeen();
        }

        PMTLog.e(TAG, "Data storage is not initialized");
        return -1;
    }

    /**
     * Logs through the Android Log class directly instead of PMTLog, unlike the other accessors.
     */
    public void setDebugMode(boolean state) {
        if (dataStorageInter != null) {
            dataStorageInter.setDebugMode(state);
        }
        else {
            Log.e(TAG, "Data storage is not initialized");
        }
    }

    /**
     * Reports debug mode as off whenever the backing object is missing.
     */
    public boolean isDebugMode() {
        if (dataStorageInter != null) {
            return dataStorageInter.isDebugMode();
        }

        Log.e(TAG, "Data storage is not initialized");
        return false;
    }
}
