/*
 * Holds the common fields Gson reads from a cloud reply; the status arrives as a string and
 * getStatus turns it into the int that the response handlers compare.
 */
package com.jalvaren.sdk.cloud;

import com.google.gson.annotations.SerializedName;
import com.jalvaren.sdk.PMTLog;

class BaseCloudResponse {
    private static final String TAG = "BaseCloudResponse";

    @SerializedName(value = "STATUS")
    String status;
    @SerializedName(value = "ACCOUNT_ID")
    String accountId;
    @SerializedName(value = "MESSAGE_ID")
    String msgId;

    /**
     * Returns -1 when status is null or not a number (for example "abc" logs an error and yields
     * -1), and no handler treats -1 as success.
     */
    public int getStatus() {
        int res = -1;
        try {
            res = Integer.parseInt(status);
        } catch (Exception e) {
            PMTLog.e(TAG, "Cannot get response status from value: " + status);
        }
        return res;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getMsgId() {
        return msgId;
    }
}
