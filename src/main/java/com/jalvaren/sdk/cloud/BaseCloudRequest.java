/*
 * Holds the common fields of a cloud request, which Gson writes under the upper-case names in each
 * SerializedName; the account type defaults to "GOOGLE", and the package-private fields can be set
 * by other classes in the package.
 */
package com.jalvaren.sdk.cloud;

import com.google.gson.annotations.SerializedName;

class BaseCloudRequest {
    @SerializedName(value = "ACCOUNT_TYPE")
    private String accountType = "GOOGLE";
    @SerializedName(value = "ACCOUNT_ID")
    String accountId;
    @SerializedName(value = "TIMESTAMP_UTC")
    String timestampUTC;
    @SerializedName(value = "TIMESTAMP_LOCAL")
    String timestampLocal;
    @SerializedName(value = "MESSAGE_ID")
    String msgId;
    @SerializedName(value = "APP_ID")
    String appId;
    @SerializedName(value = "APP_KEY")
    String appKey;
}
