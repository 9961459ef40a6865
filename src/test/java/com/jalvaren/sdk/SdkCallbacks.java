package com.jalvaren.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.jalvaren.sdk.cloud.CloudAPI;
import com.jalvaren.sdk.handlers.PrepareForTapResultReceiver;
import com.jalvaren.sdk.handlers.QuickDiscoverLocationResultReceiver;
import com.jalvaren.sdk.handlers.SdkInitResultReceiver;
import com.jalvaren.sdk.handlers.TapToChargeResultReceiver;
import com.jalvaren.sdk.model.IPMTLocation;

import java.time.Duration;

import testsupport.Idle;

/**
 * The host app's side of the SDK in tests: the app's callbacks, recording what the SDK reports as
 * a short text ("init ok", "found 120001", "charge failed 12", ...), and the app's calls.
 */
final class SdkCallbacks implements SdkInitResultReceiver.SdkInitCallback,
        QuickDiscoverLocationResultReceiver.QuickDiscoverLocationCallback,
        PrepareForTapResultReceiver.PrepareForTapCallback, TapToChargeResultReceiver.TapToChargeCallback {

    static final String SDK_URLS = "http://localhost:18080/sdk/";

    private final Context context;
    volatile String result;
    /** The location the last "found" report carried. */
    volatile IPMTLocation found;

    SdkCallbacks(Context context) {
        this.context = context;
    }

    /** CloudAPI's URLs as BasePMTActivity sets them, on the given base. */
    static void cloudAt(String base) {
        Bundle urls = new Bundle();
        urls.putString("SDK_ADD_ACCOUNT", base + "addAccount");
        urls.putString("SDK_SETTINGS", base + "settings");
        urls.putString("SDK_CURRENT_LOCATION_DATA", base + "currentLocationData");
        urls.putString("SDK_TAP_TO_CHARGE", base + "tapToCharge");
        urls.putString("LOG_EVENT_URL", base + "logEvent");
        CloudAPI.init(urls);
    }

    /** PMTSdk.init as BasePMTActivity calls it; returns what the SDK reported. */
    String init(String appKey) {
        return init(appKey, null);
    }

    /** init for an app that had an account id before (BasePMTActivity's old app account id). */
    String init(String appKey, String oldAccountId) {
        return init(appKey, oldAccountId, true);
    }

    /** init for an app that asks for background monitoring or not. */
    String init(String appKey, String oldAccountId, boolean isBgMonitoringRequested) {
        SdkInitResultReceiver receiver = new SdkInitResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.setSdkInitCallback(this);
        PMTSdk.init(receiver, appKey, "powermatrix-android", oldAccountId, isBgMonitoringRequested);
        PMTSdk.setDebugMode(true);
        return await();
    }

    void quickDiscover() {
        QuickDiscoverLocationResultReceiver receiver = new QuickDiscoverLocationResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.setQuickDiscoverLocationCallback(this);
        PMTSdk.quickDiscoverLocation(receiver);
    }

    void prepareForTap() {
        PrepareForTapResultReceiver receiver = new PrepareForTapResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.setPrepareForTapCallback(this);
        PMTSdk.prepareForTap(receiver);
    }

    void userTap() {
        TapToChargeResultReceiver receiver = new TapToChargeResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.setTapToChargeCallback(this);
        PMTSdk.userTap(receiver, false);
    }

    /** Waits for the SDK's next report and returns it. */
    String await() {
        Idle.until(() -> result != null, 10000);
        String reported = result;
        result = null;
        return reported;
    }

    /**
     * Waits for the SDK's next report while time passes in one-second steps (the SDK's timers run,
     * the cloud's answers arrive between steps); returns it, or null after that many seconds.
     */
    String awaitWhileTimePasses(int seconds) {
        for (int i = 0; i < seconds && result == null; i++) {
            Idle.until(() -> result != null, 200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return await();
    }

    @Override public void onInitSuccess() { result = "init ok"; }
    @Override public void onInitFailed(int errorCode) { result = "init failed " + errorCode; }
    @Override public void onPMTLocationFound(IPMTLocation location) {
        found = location;
        result = "found " + location.getLocationIdHex();
    }
    @Override public void onPMTLocationNotFound() { result = "not found"; }
    @Override public void onDiscoveryFailed(int errorCode) { result = "discovery failed " + errorCode; }
    @Override public void onReadyForTap() { result = "ready"; }
    @Override public void onNotReadyForTap() { result = "not ready"; }
    @Override public void onPrepareFailed(int errorCode) { result = "prepare failed " + errorCode; }
    @Override public void onChargeSucceeded() { result = "charging"; }
    @Override public void onChargeFailed(int errorCode) { result = "charge failed " + errorCode; }
    @Override public Context getContext() { return context; }
}
