package com.jalvaren.sdk;

import android.content.Context;
import android.os.Bundle;

import com.jalvaren.sdk.Utils.DataStorage;
import com.jalvaren.sdk.bluetoothle.BleWrapper;
import com.jalvaren.sdk.cache.LocationCacheWrapper;
import com.jalvaren.sdk.cloud.CloudAPI;
import com.jalvaren.sdk.handlers.PMTLocationResultReceiver;
import com.jalvaren.sdk.handlers.PrepareForTapResultReceiver;
import com.jalvaren.sdk.handlers.QuickDiscoverLocationResultReceiver;
import com.jalvaren.sdk.handlers.SdkInitResultReceiver;
import com.jalvaren.sdk.handlers.TapToChargeResultReceiver;
import com.jalvaren.sdk.model.IPMTLocation;

/**
 * The SDK's entry point for the host app. Results come back through the given receivers, whose
 * callbacks also supply the context.
 */
public final class PMTSdk {
    private static final String TAG = PMTSdk.class.getSimpleName();

    private PMTSdk() {
    }

    /**
     * Stores the app's credentials and the background-monitoring request, then registers the
     * account with the cloud: the given account id (an earlier app's), else the one this SDK
     * stored last time, else none (the cloud issues one). Call CloudAPI.init first for the URLs.
     */
    public static void init(SdkInitResultReceiver initResultReceiver, String appKey, String appId,
                            String existingAccountId, boolean isBgMonitoringRequested) {
        DataStorage dataStorage = DataStorage.getInstance();
        dataStorage.init(initResultReceiver.getContext());
        dataStorage.setAppKey(appKey);
        dataStorage.setAppId(appId);
        dataStorage.setBgMonitoringReqState(isBgMonitoringRequested);

        String accountId = (existingAccountId != null) ? existingAccountId : dataStorage.loadAndGetAccountId();
        PMTLog.d(TAG, "Adding account for app id: " + appId);
        CloudAPI.addAccount(initResultReceiver, accountId);
    }

    /**
     * Debug mode turns the SDK's logs on. init resets it, so call this after init.
     */
    public static void setDebugMode(boolean isDebugMode) {
        DataStorage.getInstance().setDebugMode(isDebugMode);
    }

    public static String getAccountID(Context context) {
        return DataStorage.getInstance().getAccountId(context);
    }

    /**
     * One BLE scan: the strongest station gives the location at once, then the cloud's data for
     * it is cached.
     */
    public static void quickDiscoverLocation(QuickDiscoverLocationResultReceiver resultReceiver) {
        discover(resultReceiver);
    }

    /**
     * Ready once a location was found within the last minute.
     */
    public static boolean isReadyToTap(Context context) {
        return isInitialized(context) && LocationCacheWrapper.isFresh()
                && LocationCacheWrapper.getCurrentLocationId() != 0;
    }

    /**
     * Finds the location from the fresh cache, else by a BLE scan and the cloud.
     */
    public static void prepareForTap(PrepareForTapResultReceiver resultReceiver) {
        discover(resultReceiver);
    }

    /**
     * Starts tap to charge: a BLE broadcast to the station where the phone can transmit, else the
     * cloud flow. isFastCharge asks the station for fast charging.
     */
    public static void userTap(TapToChargeResultReceiver resultReceiver, boolean isFastCharge) {
        Context context = resultReceiver.getContext();
        int errorCode = 0;
        if (!isInitialized(context)) {
            errorCode = TapToChargeResultReceiver.ERROR_CODE_SDK_NOT_INITIALIZED;
        } else if (!BleWrapper.isBTEnabled(context)) {
            errorCode = TapToChargeResultReceiver.ERROR_CODE_BLE_OFF;
        } else if (!isReadyToTap(context)) {
            errorCode = TapToChargeResultReceiver.ERROR_CODE_NOT_READY_FOR_TAP;
        }
        if (errorCode != 0) {
            PMTLog.w(TAG, "Cannot start tap to charge, error: %d", errorCode);
            Bundle bundle = new Bundle();
            bundle.putInt(TapToChargeResultReceiver.EXTRA_ERROR_CODE, errorCode);
            resultReceiver.send(TapToChargeResultReceiver.RESULT_STATE_ERROR, bundle);
            return;
        }
        DataStorage.getInstance().setIsFastChargeEnabled(isFastCharge);
        CloudAPI.tapToCharge(resultReceiver);
    }

    private static boolean isInitialized(Context context) {
        return context != null && DataStorage.getInstance().getAccountId(context) != null;
    }

    /**
     * A fresh cached location answers at once when the receiver wants it; otherwise the receiver's
     * BLE consumer scans.
     */
    private static void discover(PMTLocationResultReceiver resultReceiver) {
        Context context = resultReceiver.getContext();
        int errorCode = 0;
        if (!isInitialized(context)) {
            errorCode = PMTLocationResultReceiver.ERROR_CODE_SDK_NOT_INITIALIZED;
        } else if (!BleWrapper.isBTEnabled(context)) {
            errorCode = PMTLocationResultReceiver.ERROR_CODE_BLE_OFF;
        }
        if (errorCode != 0) {
            PMTLog.w(TAG, "Cannot discover location, error: %d", errorCode);
            Bundle bundle = new Bundle();
            bundle.putInt(PMTLocationResultReceiver.EXTRA_ERROR_CODE, errorCode);
            resultReceiver.send(PMTLocationResultReceiver.RESULT_STATE_ERROR, bundle);
            return;
        }

        IPMTLocation currentLocation = LocationCacheWrapper.getCurrentLocation();
        if (resultReceiver.shouldNotifySuccessOnFreshCache() && LocationCacheWrapper.isFresh() && currentLocation != null) {
            PMTLog.d(TAG, "Using fresh cached location");
            Bundle bundle = new Bundle();
            bundle.putParcelableArray(PMTLocationResultReceiver.EXTRA_PMT_LOCATIONS_ARRAY, new IPMTLocation[]{currentLocation});
            resultReceiver.send(PMTLocationResultReceiver.RESULT_STATE_FOUND, bundle);
            return;
        }

        BleWrapper.setCallback(resultReceiver.getBleConsumer());
        BleWrapper.scanPMTDevices();
    }
}
