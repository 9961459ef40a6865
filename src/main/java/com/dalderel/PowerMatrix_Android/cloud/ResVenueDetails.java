/*
 * Carries one venue's details in public fields as Gson parses them from the cloud reply, and
 * converts itself into a RealmVenueDetails for local storage.
 */
package com.dalderel.PowerMatrix_Android.cloud;

import com.google.gson.annotations.SerializedName;
import com.dalderel.PowerMatrix_Android.model.PMTVenueOpenedHours;
import com.dalderel.PowerMatrix_Android.realm.RealmVenueDetails;

import java.util.ArrayList;

public class ResVenueDetails extends BaseCloudResponse {


    private static final String TAG = ResVenueDetails.class.getSimpleName();
    /**
     * Values that can appear in requiredActions; AgeRestrictionDialogFragment records
     * AGE_VALIDATE_ACTION as unlocked when it closes.
     */
    public static final String MANDATORY_LOGIN_ACTION = "MANDATORY_LOGIN";
    public static final String AGE_VALIDATE_ACTION = "AGE_VALIDATION";

    @SerializedName("VENUE_ID")
    public String venueId;

    @SerializedName("VENUE_NAME")
    public String venueName;

    @SerializedName("ADDRESS")
    public String venueAdress;

    @SerializedName("CUSTOMER")
    public String customerID;

    @SerializedName("CUSTOMER_NAME")
    public String customerName;

    @SerializedName("LOCATION_ID")
    public String locationID;

    @SerializedName("FB_CHECK_IN_ID")
    public String fbChekInID;

    /**
     * Latitude and longitude are kept as the strings the reply sends, not as numbers.
     */
    @SerializedName("LATITUDE")
    public String latitude;

    @SerializedName("LONGITUDE")
    public String longitude;

    @SerializedName("VENUE_PAGE_URL")
    public String venuePageURL;

    @SerializedName("FAST_CHARGE_POLICY")
    public String fastChargePolicy;

    @SerializedName("REQUIRED_ACTIONS")
    public String[] requiredActions;

    @SerializedName("SOURCE_VENUE_NAME")
    public String storeName;

    @SerializedName("OPEN_NOW")
    public boolean isOpenNow;

    /**
     * An array of lists of opening-hour entries, kept exactly as the OPENING_HOURS JSON nests
     * them.
     */
    @SerializedName("OPENING_HOURS")
    public ArrayList<PMTVenueOpenedHours>[] weekSchedule;

    @SerializedName("BRAND_IMAGE_URL")
    public String imageUrl;


    /**
     * Builds a new Realm object from this reply on every call; the field copying happens in the
     * RealmVenueDetails constructor.
     */
    public RealmVenueDetails getRealmVenueDetails() {
        return new RealmVenueDetails(this);
    }
}
