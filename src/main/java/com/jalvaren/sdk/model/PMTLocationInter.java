/*
 * Gson target for a location as received in JSON, with every value kept as a string. PMTLocation's
 * constructor copies its id, name, coordinates and venue fields across, and the two classes use
 * the same JSON keys for those fields.
 */
package com.jalvaren.sdk.model;

import com.google.gson.annotations.SerializedName;

public final class PMTLocationInter {

    @SerializedName("LOCATION_ID")
    String locationId;

    @SerializedName("VENUE_NAME")
    String name;

    @SerializedName("LATITUDE")
    String lat;

    @SerializedName("LONGITUDE")
    String lon;

    @SerializedName("VENUE_ID")
    String venueId;

    @SerializedName("CUSTOMER")
    String customerId;

    @SerializedName("DISTANCE")
    String distance;

    @SerializedName("SEND_CONFIGURATION")
    String sendConfiguration;

    @SerializedName("CS_CONFIG_VECTOR")
    String configHexVector;

    @SerializedName("FAST_CHARGE_ENABLE")
    String supportFastCharge;

    @SerializedName("SURFACE_DET_MIN_RSSI")
    String microLocationMinRssi;

    @SerializedName("QTC_SUPPORT")
    String supportQtc;
}
