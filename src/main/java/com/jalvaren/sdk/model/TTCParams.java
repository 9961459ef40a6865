/*
 * Gson holder for the TTC_ tuning values: beacon counts, averaging factor, RSSI limits and
 * foreground scan interval. Each stays a raw JSON string that the user must parse.
 */
package com.jalvaren.sdk.model;

import com.google.gson.annotations.SerializedName;

public class TTCParams {

    @SerializedName("TTC_MAX_SIGNIFICANT_BEACONS")
    public String maxSignificantBeacons;
    @SerializedName("TTC_AVG_FACTOR")
    public String avgFactor;
    @SerializedName("TTC_SIGNIFICANT_BEACON_READINGS")
    public String beaconsReadingCounts;
    @SerializedName("TTC_SIGNIFICANT_BEACONS_MIN_NRSSI")
    public String beaconsMinRssi;
    @SerializedName("TTC_SIGNIFICANT_BEACONS_NRSSI_DELTA")
    public String beaconsNormalisedRssiDelta;
    @SerializedName("TTC_FOREGROUND_SCAN_INTERVAL")
    public String scanIntervalDurationMs;

}
