/*
 * Maps a tap-to-charge cloud response: the app state, venue id and response message, plus a wait
 * time in seconds that is parsed when requested.
 */
package com.jalvaren.sdk.cloud;

import com.google.gson.annotations.SerializedName;
import com.jalvaren.sdk.PMTLog;

final class ResTapToCharge extends BaseCloudResponse {

    private static final String TAG = ResTapToCharge.class.getSimpleName();

    @SerializedName("APP_STATE")
    private String appState;

    @SerializedName("VENUE_ID")
    private String venueId;

    @SerializedName("WAIT_S")
    private String waitSec;

    @SerializedName("RESP_MSG")
    private String respMsg;

    public int getWaitSec() {
        // A missing or non-numeric WAIT_S is logged and read as 0, which the TTC response handler
        // treats as no extension.
        try {
            return Integer.parseInt(waitSec);
        } catch (Exception e) {
            PMTLog.e(TAG, "Could not get sec value from: " + waitSec);
            return 0;
        }
    }

    public String getVenueId() {
        return venueId;
    }

    public String getRespMsg() {
        return respMsg;
    }

    public String getAppState() {
        return appState;
    }
}
