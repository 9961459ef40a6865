/*
 * Gson body of the add-account request: the shared base fields plus the package name and its
 * first-install time as UTC and local strings.
 */
package com.jalvaren.sdk.cloud;

import com.google.gson.annotations.SerializedName;

final class ReqAddAccount extends BaseCloudRequest
{
	@SerializedName("BUNDLE_ID")
	String packageId;
	@SerializedName("DOWNLOAD_TIMESTAMP_UTC")
	String downloadTimestampUTC;
	@SerializedName("DOWNLOAD_TIMESTAMP_LOCAL")
	String downloadTimestampLocal;
}
