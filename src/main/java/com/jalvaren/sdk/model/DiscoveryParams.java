/*
 * Gson holder for beacon-discovery settings; each value stays the raw JSON string, so callers
 * parse the numbers themselves.
 */
package com.jalvaren.sdk.model;

import com.google.gson.annotations.SerializedName;

public class DiscoveryParams {
    @SerializedName("BEACON_MIN_ITERATIONS")
    public String beaconMaxIterations;
    @SerializedName("BEACON_MIN_THRESHOLD")
    public String beaconsMinRssi;
    @SerializedName("BEACON_SCAN_INTERVAL")
    public String scanIntervalDurationMs;
}
