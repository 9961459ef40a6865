/*
 * Body of the reward detail call: base fields plus the reward ID and an optional user reward
 * serial number.
 */
package com.dalderel.PowerMatrix_Android.cloud;

import com.google.gson.annotations.SerializedName;

final class ReqRewardDetail extends BaseCloudRequest {
    @SerializedName("REWARD_ID")
    public String id;

    @SerializedName("USER_REWARD_SN")
    public String serialNumber;
}
