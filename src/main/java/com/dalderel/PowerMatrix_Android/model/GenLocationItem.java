/*
 * Flat Gson record for one cloud location-feed entry, which getItem turns into a feed item
 * according to its OBJECT_TYPE. For a VENUE entry, the venue fields are copied into a
 * ResVenueDetails, wrapped in a RealmVenueDetails, built into a PMTVenueDetails, and then given a
 * logo and a distance. For an OFFER entry, the offer fields are copied into a
 * ResVenueOffers.VenueOffer. Both kinds share this one class, and each conversion reads only its
 * own group of fields.
 */
package com.dalderel.PowerMatrix_Android.model;

import com.google.gson.annotations.SerializedName;
import com.dalderel.PowerMatrix_Android.cloud.ResVenueDetails;
import com.dalderel.PowerMatrix_Android.cloud.ResVenueOffers;
import com.dalderel.PowerMatrix_Android.realm.RealmVenueDetails;

/**
 * A place holer from cloud.
 */

public class GenLocationItem {
    /**
     * Gson fills each field from the JSON key in its annotation; a key missing from the payload
     * leaves the field null, or false for OPEN_NOW.
     */
    @SerializedName("VENUE_ID")
    String venueID ;
    @SerializedName("LOGO_URL")
    String logoUrl;
    @SerializedName("VENUE_NAME")
    String venueName;
    @SerializedName("LOCATION_ID")
    String locationID;
    @SerializedName("ADDRESS")
    String address;
    @SerializedName("LATITUDE")
    String latitude;
    @SerializedName("LONGITUDE")
    String longitude;
    @SerializedName("CUSTOMER")
    String customerId;
    @SerializedName("DISTANCE")
    Double distanceInKM;
    @SerializedName("OPEN_NOW")
    boolean isOpenNow;
    @SerializedName("SOURCE_VENUE_NAME")
    String storeName;
    @SerializedName("CUSTOMER_NAME")
    String customerName;
    @SerializedName("OBJECT_TYPE")
    String objectType;
    @SerializedName("OFFER_UID")
    String offerUid;
    @SerializedName("CLICK_URL")
    String offerClickEventUrl;
    @SerializedName("OFFER_URL")
    String offerResUrl;
    @SerializedName("HEADING")
    String offerTextContent;
    @SerializedName("OFFER_SOURCE")
    String offerType;
    @SerializedName("OFFER_NAME")
    String offerName;

    public String getObjectType() {
        return objectType;
    }

    /**
     * Matching is exact and case-sensitive, so "venue" or any unknown type returns null, and a
     * null objectType makes the switch itself throw NullPointerException.
     */
    public IPMTFeedItem getItem(){
        IPMTFeedItem retItem;
        switch (objectType){
            case "VENUE":
                retItem = this.asVenueDetails();
                break;
            case "OFFER":
                retItem = this.asOffer();
                break;
            default:
                retItem = null;
        }
        return retItem;
    }

    private PMTVenueDetails asVenueDetails(){
        ResVenueDetails resVenueDetails = new ResVenueDetails();
        resVenueDetails.venueName = this.venueName;
        resVenueDetails.venueId = this.venueID;
        resVenueDetails.locationID = this.locationID;
        resVenueDetails.venueAdress = this.address;
        resVenueDetails.latitude = this.latitude;
        resVenueDetails.longitude = this.longitude;
        resVenueDetails.customerID = this.customerId;
        resVenueDetails.isOpenNow = this.isOpenNow;
        resVenueDetails.storeName = this.storeName;
        resVenueDetails.customerName = this.customerName;
        RealmVenueDetails rvd = new RealmVenueDetails(resVenueDetails);
        PMTVenueDetails pmtvd = new PMTVenueDetails(rvd);
        // Logo and distance have no place in ResVenueDetails, so they are set on the finished
        // object.
        pmtvd.setLogoUrl(this.logoUrl);
        // Unboxing the Double into the primitive field means a payload without DISTANCE throws
        // NullPointerException here; a value such as 2.7 keeps its fraction.
        pmtvd.distanceInKM = this.distanceInKM;
        return pmtvd;
    }

    private ResVenueOffers.VenueOffer asOffer(){
        ResVenueOffers.VenueOffer venueOffer = new ResVenueOffers.VenueOffer();
        venueOffer.setUid(offerUid);
        venueOffer.setClickEventUrl(offerClickEventUrl);
        venueOffer.setResUrl(offerResUrl);
        venueOffer.setTextContent(offerTextContent);
        venueOffer.setType(offerType);
        venueOffer.setName(offerName);
        return venueOffer;
    }
}
