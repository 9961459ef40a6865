/*
 * Body of the reward action call: base fields plus the reward ID, user reward serial number and
 * action string.
 */
package com.dalderel.PowerMatrix_Android.cloud;

import com.google.gson.annotations.SerializedName;

final class ReqRewardAction extends BaseCloudRequest {
    @SerializedName("REWARD_ID")
    public String id;
    @SerializedName("USER_REWARD_SN")
    public String serialNumber;
    @SerializedName("ACTION")
    public String action;
}
