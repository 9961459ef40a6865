/*
 * Reply to a reward action, holding the reward's ID, serial number, status text, a countdown and
 * two availability flags. Gson fills the private fields and the getters only read them.
 */
package com.dalderel.PowerMatrix_Android.cloud;

import com.google.gson.annotations.SerializedName;

public final class ResRewardAction extends BaseCloudResponse {

    @SerializedName("USER_REWARD_SN")
    private String serialNumber;

    @SerializedName("VALIDITY_COUNTDOWN")
    private int validityCounterSec;

    @SerializedName("REWARD_ID")
    private String id;

    @SerializedName("REWARD_STATUS")
    private String rewardStatus;

    @SerializedName("AVAILABLE_NOW")
    private boolean availableNow;

    @SerializedName("AVAILABLE_FOR_REDEEM")
    private boolean availableForRedeem;

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getValidityCounterSec() {
        return validityCounterSec;
    }

    public String getId() {
        return id;
    }

    public String getRewardStatus() {
        return rewardStatus;
    }

    public boolean isAvailableNow() {
        return availableNow;
    }

    public boolean isAvailableForRedeem() {
        return availableForRedeem;
    }
}
