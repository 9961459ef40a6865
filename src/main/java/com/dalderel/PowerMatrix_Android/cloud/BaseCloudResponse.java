/*
 * Base class for cloud replies, holding the account, message ID and status fields that every
 * response type inherits, with a validity check on the status.
 */
package com.dalderel.PowerMatrix_Android.cloud;

import com.google.gson.annotations.SerializedName;

class BaseCloudResponse {
    private static final String TAG = BaseCloudResponse.class.getSimpleName();

    @SerializedName("ACCOUNT_ID")
    String accountId;
    @SerializedName("MESSAGE_ID")
    int msgId;
    @SerializedName("STATUS")
    int status;

    public int getStatus() {
        return status;
    }

    public String getAccountId() {
        return accountId;
    }

    public int getMsgId() {
        return msgId;
    }

    public boolean isValid() {
        // A status of zero or above counts as valid, so 0 passes and -1 fails. A reply with no
        // STATUS key keeps the int default of 0 and also passes.
        return status >= 0;
    }
}
