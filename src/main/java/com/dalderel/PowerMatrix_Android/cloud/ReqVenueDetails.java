/*
 * Body of the venue details call: base fields plus one location ID.
 */
package com.dalderel.PowerMatrix_Android.cloud;

import com.google.gson.annotations.SerializedName;

final class ReqVenueDetails extends BaseCloudRequest {
    @SerializedName("LOCATION_ID")
    String locationID;
}
