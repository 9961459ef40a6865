/*
 * Body of the social token call: base fields plus a unique ID, the token and its type label.
 */
package com.dalderel.PowerMatrix_Android.cloud;

import com.google.gson.annotations.SerializedName;

public class ReqSocialToken extends BaseCloudRequest {
    @SerializedName("UNIQUE_ID")
    String uid;
    @SerializedName("TOKEN")
    String token;
    @SerializedName("TOKEN_TYPE")
    String tokenType;
}
