/*
 * Plain fields shared by every cloud request, which Gson writes into the JSON body under
 * upper-case keys.
 */
package com.dalderel.PowerMatrix_Android.cloud;

import com.google.gson.annotations.SerializedName;

class BaseCloudRequest {
    @SerializedName("ACCOUNT_ID")
    String accountId;
    @SerializedName("TIMESTAMP_UTC")
    String timestampUTC;
    @SerializedName("TIMESTAMP_LOCAL")
    String timestampLocal;
    @SerializedName("MESSAGE_ID")
    int msgId;
}
