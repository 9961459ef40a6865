/*
 * Gson body of the tap-to-charge request. It encodes beacons with the same BeaconIdData as the
 * current-location request but sends no CS data. It also carries the app state, the device model
 * and an optional location id.
 */
package com.jalvaren.sdk.cloud;

import com.google.gson.annotations.SerializedName;
import com.jalvaren.sdk.bluetoothle.IPMTBluetoothDevice;

final class ReqTapToCharge extends BaseCloudRequest
{
    @SerializedName("LOCATION_ID")
    private String locationId;
    @SerializedName("BEACON_IDS")
    private ReqCurrentLocationData.BeaconIdData[] beaconIdsData;
    @SerializedName("APP_STATE")
    String appState;
    @SerializedName("DEVICE_TYPE")
    String deviceType;

    ReqTapToCharge(IPMTBluetoothDevice[] nearbyPmtDevices, int currentLocationId)
    {
        // A null array gives an empty BEACON_IDS list. An empty array gives the same through the
        // loop.
        if (nearbyPmtDevices != null)
        {
            beaconIdsData = new ReqCurrentLocationData.BeaconIdData[nearbyPmtDevices.length];
            for (int i = 0; i < nearbyPmtDevices.length; i++)
            {
                beaconIdsData[i] = new ReqCurrentLocationData.BeaconIdData(nearbyPmtDevices[i]);
            }
        }
        else
        {
            beaconIdsData = new ReqCurrentLocationData.BeaconIdData[0];
        }

        // 0 leaves locationId null, so a default Gson omits LOCATION_ID. Otherwise it is six
        // uppercase hex digits: 1193046 becomes "123456".
        if (currentLocationId != 0)
        {
            locationId = String.format("%06X", currentLocationId);
        }
    }
}
