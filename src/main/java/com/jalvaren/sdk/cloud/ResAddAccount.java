/*
 * Holds the fields of an add-account cloud response, which Gson fills through the serialized
 * names, and turns them into an extended-API flag and a numeric host id.
 */
package com.jalvaren.sdk.cloud;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.jalvaren.sdk.bluetoothle.IPMTBluetoothDevice;

final class ResAddAccount extends BaseCloudResponse {

    @SerializedName("HOST_ID")
    private String hostId;

    @SerializedName("EXTENDED_API")
    private String extendedApi;

    boolean isExtendedApiEnabled() {
        return extendedApi != null && extendedApi.equalsIgnoreCase("YES");
    }

    int getHostId() {
        // Only a two-character value is parsed, as hex, so "1F" gives 31. Null, empty or any other
        // length gives the undefined host id.
        if (TextUtils.isEmpty(hostId) || hostId.length() != 2) return IPMTBluetoothDevice.UNDEFINED_HOST_ID;
        return Integer.parseInt(hostId, 16);
    }
}
