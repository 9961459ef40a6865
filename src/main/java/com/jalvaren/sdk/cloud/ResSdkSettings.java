/*
 * Maps the SDK settings cloud response. It exposes the configuration version as an int and the
 * embedded flag as a boolean, and returns the tap-to-charge and discovery parameter objects as
 * received.
 */
package com.jalvaren.sdk.cloud;

import com.google.gson.annotations.SerializedName;
import com.jalvaren.sdk.PMTLog;
import com.jalvaren.sdk.model.DiscoveryParams;
import com.jalvaren.sdk.model.TTCParams;

final class ResSdkSettings extends BaseCloudResponse {

    private static final String TAG = ResSdkSettings.class.getSimpleName();

    @SerializedName("SETTINGS_CONFIGURATION_VERSION")
    private String settingsConfVersion;

    @SerializedName("EMBEDDED")
    private String treatAsEmbedded;

    @SerializedName("TTC_PARAMS")
    private TTCParams ttcParams;

    @SerializedName("DISCOVERY_PARAMS")
    private DiscoveryParams discoveryParams;

    public int getSettingsConfigVersion() {
        // Any value that does not parse as a decimal int, null included, is logged and reported as
        // -1. For example "12" gives 12 and "v12" gives -1.
        try {
            return Integer.parseInt(settingsConfVersion);
        } catch (Exception e) {
            PMTLog.e(TAG, "Error getting config version from value: " + settingsConfVersion);
            return -1;
        }
    }

    public boolean isTechEmbedded() {
        // True only for "YES" in any letter case; null or any other text gives false.
        return "YES".equalsIgnoreCase(treatAsEmbedded);
    }

    public TTCParams getTtcParams() {
        return ttcParams;
    }

    public DiscoveryParams getDiscoveryParams() {
        return discoveryParams;
    }
}
