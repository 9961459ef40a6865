/*
 * Body of the app settings call: base fields plus account type, app version and device model.
 */
package com.dalderel.PowerMatrix_Android.cloud;

import com.google.gson.annotations.SerializedName;

final class ReqAppSettings extends BaseCloudRequest {
    @SerializedName("ACCOUNT_TYPE")
    String accountType;
    @SerializedName("APP_VERSION")
    String appVersion;
    @SerializedName("DEVICE_MODEL")
    String deviceModel;
}
