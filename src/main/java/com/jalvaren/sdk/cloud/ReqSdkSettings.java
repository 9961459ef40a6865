/*
 * Gson body of the SDK settings request: the SDK version, settings configuration version, push
 * flag and device model on top of the base request fields.
 */
package com.jalvaren.sdk.cloud;

import com.google.gson.annotations.SerializedName;

final class ReqSdkSettings extends BaseCloudRequest
{
	@SerializedName("SDK_VERSION")
	String sdkVersion;
	@SerializedName("SETTINGS_CONFIGURATION_VERSION")
	String settingsConfVersion;
	@SerializedName("PUSH_NOTIFICATION_ENABLED")
	String pushNotificationEnabled;
	@SerializedName("DEVICE_TYPE")
	String deviceType;
}
