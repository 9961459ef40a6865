/*
 * Static entry point of the cloud layer: it forwards requests to the CloudServices singleton and
 * chooses the listener objects that handle each reply. init optionally overrides service URLs from
 * a Bundle, and addAccount starts SDK initialization with an AddAccountResponseHandler. The
 * factory methods hand out location and tap-to-charge handlers. URLs set by init apply to requests
 * later made through the same CloudServices instance.
 */
package com.jalvaren.sdk.cloud;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.jalvaren.sdk.bluetoothle.IPMTBluetoothDevice;
import com.jalvaren.sdk.handlers.PMTLocationResultReceiver;
import com.jalvaren.sdk.handlers.SdkInitResultReceiver;
import com.jalvaren.sdk.handlers.TTCHandler;
import com.jalvaren.sdk.handlers.TapToChargeResultReceiver;
import com.jalvaren.sdk.network.INetworkListeners;

public class CloudAPI {
    private static final String TAG = "CloudAPI";

    /**
     * A null Bundle leaves all URLs unchanged, and each key is applied only if present; a Bundle
     * holding just the settings URL overrides that one service and keeps the rest.
     */
    public static void init(Bundle initParams) {
        if (initParams != null) {
            CloudServices instance = CloudServices.getInstance();
            String url = initParams.getString(CloudServices.ADD_ACCOUNT_SERVICE);
            if (url != null) {
                instance.setAddAccountUrl(url);
            }
            url = initParams.getString(CloudServices.SDK_SETTINGS_SERVICE);
            if (url != null) {
                instance.setSdkSettingsUrl(url);
            }
            url = initParams.getString(CloudServices.CURRENT_LOCATION_DATA_SERVICE);
            if (url != null) {
                instance.setCurrentLocationUrl(url);
            }
            url = initParams.getString(CloudServices.TAP_TO_CHARGE_SERVICE);
            if (url != null) {
                instance.setTapToChargeUrl(url);
            }
            url = initParams.getString(CloudServices.LOG_EVENT_URL_SERVICE);
            if (url != null) {
                instance.setLogsUrl(url);
            }
        }
    }

    public static void addAccount(SdkInitResultReceiver initResultReceiver, @Nullable String appUserName) {
        // The same handler object is passed as both the error listener and the response listener.
        AddAccountResponseHandler resHandler = new AddAccountResponseHandler(initResultReceiver);
        CloudServices.getInstance().addAccount(initResultReceiver.getContext(), appUserName, resHandler, resHandler);
    }

    /**
     * Package-private; AddAccountResponseHandler calls it to fetch settings after a successful
     * add-account.
     */
    static void sdkSettings(Context context, INetworkListeners.ErrorListener errorListener, INetworkListeners.ResponseListener<ResSdkSettings> responseListener) {
        CloudServices.getInstance().sdkSettings(context, errorListener, responseListener);
    }

    static void getCurrentLocation(Context context, IPMTBluetoothDevice[] btDevices, INetworkListeners.ErrorListener errorListener, INetworkListeners.ResponseListener<ResCurrentLocationData> responseListener) {
        CloudServices.getInstance().getCurrentLocation(context, btDevices, errorListener, responseListener);
    }

    /**
     * This overload does not call the cloud itself but delegates to TTCHandler, while the overload
     * below sends the devices and app state to the tap-to-charge service.
     */
    public static void tapToCharge(TapToChargeResultReceiver catcher) {
        TTCHandler.startTapToCharge(catcher);
    }

    public static void tapToCharge(Context context, IPMTBluetoothDevice[] btDevices, String appState, INetworkListeners.ErrorListener errorListener, INetworkListeners.ResponseListener<ResTapToCharge> responseListener) {
        CloudServices.getInstance().tapToCharge(context, btDevices, appState, errorListener, responseListener);
    }

    public static void sendQTCEvent(Context context, String type) {
        CloudServices.getInstance().sendQTCEvent(context, type);
    }

    /**
     * Returns a new handler on each call; found locations go only to the cache.
     */
    public static ICurrentLocationResHandler getCurrentLocationNoNotificationResHandler(PMTLocationResultReceiver pmtLocationResultReceiver) {
        return new CacheOnlyLocationResponseHandler(pmtLocationResultReceiver);
    }

    /**
     * Returns a new handler on each call; results are cached and also sent to the receiver.
     */
    public static ICurrentLocationResHandler getCurrentLocationWithNotificationResHandler(PMTLocationResultReceiver pmtLocationResultReceiver) {
        return new CacheAndNotifyLocationResponseHandler(pmtLocationResultReceiver);
    }

    /**
     * Each call builds a new TTCResponseHandler and sets the listener on it before returning it.
     */
    public static ITTCResHandler getTTCResHandler(ITTCResHandler.Listener listener) {
        TTCResponseHandler ttcResHandler = new TTCResponseHandler();
        ttcResHandler.setListener(listener);
        return ttcResHandler;
    }
}
