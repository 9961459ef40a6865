/*
 * Carries a current-location cloud response: a settings-update flag, an optional nested SDK
 * settings block and an array of raw locations. The raw locations are converted to full location
 * objects each time they are requested.
 */
package com.jalvaren.sdk.cloud;

import com.google.gson.annotations.SerializedName;
import com.jalvaren.sdk.model.DiscoveryParams;
import com.jalvaren.sdk.model.IPMTLocation;
import com.jalvaren.sdk.model.PMTLocationFactory;
import com.jalvaren.sdk.model.PMTLocationInter;
import com.jalvaren.sdk.model.TTCParams;

final class ResCurrentLocationData extends BaseCloudResponse {

    @SerializedName("UPDATE_SETTINGS")
    private String updateSettings;

    @SerializedName("SDK_SETTINGS")
    private SdkSettings sdkSettings;

    @SerializedName("LOCATIONS")
    private PMTLocationInter[] locations;

    boolean needUpdateSettings() {
        // Matches "yes" in any letter case. A null field gives false, because the literal is the
        // receiver of the call.
        return "yes".equalsIgnoreCase(updateSettings);
    }

    SdkSettings getSdkSettings() {
        return sdkSettings;
    }

    IPMTLocation[] getLocations() {
        // Returns null, not an empty array, when the response had no locations. Otherwise each
        // entry is converted in order by the factory, so index i of the result matches index i of
        // the raw array.
        IPMTLocation[] result = null;
        if (locations != null) {
            result = new IPMTLocation[locations.length];
            for (int i = 0; i < locations.length; i++) {
                result[i] = PMTLocationFactory.getFullPMTLocation(locations[i]);
            }
        }
        return result;
    }

    /**
     * The nested settings block uses the same keys as the standalone SDK settings response.
     */
    public static class SdkSettings {
        @SerializedName("TTC_PARAMS")
        public TTCParams ttcParams;

        @SerializedName("DISCOVERY_PARAMS")
        public DiscoveryParams discoveryParams;

        @SerializedName("SETTINGS_CONFIGURATION_VERSION")
        public String settingsConfVersion;

    }
}
