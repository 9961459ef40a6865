/*
 * Body shared by the venue offers and triggered video ad calls: base fields plus restriction tags,
 * location ID and birth date.
 */
package com.dalderel.PowerMatrix_Android.cloud;

import com.google.gson.annotations.SerializedName;

public class ReqVenueOffers extends BaseCloudRequest {
    @SerializedName("ADS_TAGS")
    String[] adRestrictions;
    @SerializedName("LOCATION_ID")
    String locationId;
    @SerializedName("DOB")
    String dateOfBirth;
}
