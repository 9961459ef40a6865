/*
 * Venue record shown as a VENUE entry in the feed, built by copying each field of a
 * RealmVenueDetails once, at construction. Logo URL and distance are not taken from that source.
 * They are filled in afterwards, through setLogoUrl and setDistance or by direct writes from the
 * same package. buildInvalidInst gives an empty placeholder with isValid false, so readers check
 * isValid before trusting any getter's value.
 */
package com.dalderel.PowerMatrix_Android.model;

import com.dalderel.PowerMatrix_Android.realm.RealmVenueDetails;

import java.util.ArrayList;

/**
 * Holds all the venue details.
 */

public class PMTVenueDetails implements IPMTFeedItem {
    private static final String TAG = "PMTVenueDetails";
    private String venueId;
    private String locationID;
    private String venueName;
    private String customerID;
    private String storeName;
    private String customerName;
    private String venueAdress;
    private String longitude;
    private String latitude;
    private String imageUrl;
    private ArrayList<String> requiredActions;
    private String fbChekInID;
    private String fastChargePolicy;
    private String venuePageURL;
    /**
     * Copied once in the constructor, so it holds the source's value at that moment and is not
     * recomputed later.
     */
    private boolean isOpenNow;
    /* One list per day. Each venue can have multiple time schedules per day. */

    private ArrayList<PMTVenueSchedulePerDay> sundaySchedule ;
    private ArrayList<PMTVenueSchedulePerDay> mondaySchedule ;
    private ArrayList<PMTVenueSchedulePerDay> tuesdaySchedule ;
    private ArrayList<PMTVenueSchedulePerDay> wednesdaySchedule ;
    private ArrayList<PMTVenueSchedulePerDay> thursdaySchedule ;
    private ArrayList<PMTVenueSchedulePerDay> fridaySchedule ;
    private ArrayList<PMTVenueSchedulePerDay> saturdaySchedule ;
    /**
     * True only for instances made by the public constructor; buildInvalidInst leaves it false,
     * with every other field null or zero.
     */
    private boolean isValid;
    /**
     * Not set by any constructor: it stays 0.0 until setDistance or a same-package write gives it
     * a value.
     */
    double distanceInKM;
    /**
     * Kept apart from imageUrl, which comes from the realm source; it stays null unless setLogoUrl
     * is called.
     */
    String logoUrl;

    /**
     * Used only by buildInvalidInst, leaving every field at its Java default.
     */
    private PMTVenueDetails(){

    }

    public PMTVenueDetails(RealmVenueDetails realmHighlightedVenue){
        venueId = realmHighlightedVenue.getVenueId();
        locationID = realmHighlightedVenue.getLocationID();
        venueName = realmHighlightedVenue.getVenueName();
        customerID = realmHighlightedVenue.getCustomerID();
        storeName = realmHighlightedVenue.getStoreName();
        customerName = realmHighlightedVenue.getCustomerName();
        venueAdress = realmHighlightedVenue.getVenueAdress();
        longitude = realmHighlightedVenue.getLongitude();
        latitude = realmHighlightedVenue.getLatitude();
        imageUrl = realmHighlightedVenue.getImageUrl();
        // Lists are kept as the references the source getters return; the constructor makes no
        // copy of its own, and the getters below hand out those same lists.
        requiredActions = realmHighlightedVenue.getRequiredActions();
        fbChekInID = realmHighlightedVenue.getFbChekInID();
        fastChargePolicy = realmHighlightedVenue.getFastChargePolicy();
        venuePageURL = realmHighlightedVenue.getVenuePageURL();
        isOpenNow = realmHighlightedVenue.isOpenNow();
        sundaySchedule = realmHighlightedVenue.getSundaySchedule();
        mondaySchedule = realmHighlightedVenue.getMondaySchedule();
        tuesdaySchedule = realmHighlightedVenue.getTuesdaySchedule();
        wednesdaySchedule= realmHighlightedVenue.getWednesdaySchedule();
        thursdaySchedule = realmHighlightedVenue.getThursdaySchedule();
        fridaySchedule = realmHighlightedVenue.getFridaySchedule();
        saturdaySchedule = realmHighlightedVenue.getSaturdaySchedule();
        isValid = true;
    }

    public static PMTVenueDetails buildInvalidInst(){
        final PMTVenueDetails rtn = new PMTVenueDetails();
        rtn.isValid = false;
        return rtn;
    }

    public String getVenueId() {
        return venueId;
    }

    public String getLocationID() {
        return locationID;
    }

    public String getVenueName() {
        return venueName;
    }

    public String getCustomerID() {
        return customerID;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getVenueAdress() {
        return venueAdress;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public ArrayList<String> getRequiredActions() {
        return requiredActions;
    }

    public String getFbChekInID() {
        return fbChekInID;
    }

    public String getFastChargePolicy() {
        return fastChargePolicy;
    }

    public String getVenuePageURL() {
        return venuePageURL;
    }

    public boolean isOpenNow() {
        return isOpenNow;
    }

    public ArrayList<PMTVenueSchedulePerDay> getSundaySchedule() {
        return sundaySchedule;
    }

    public ArrayList<PMTVenueSchedulePerDay> getMondaySchedule() {
        return mondaySchedule;
    }

    public ArrayList<PMTVenueSchedulePerDay> getTuesdaySchedule() {
        return tuesdaySchedule;
    }

    public ArrayList<PMTVenueSchedulePerDay> getWednesdaySchedule() {
        return wednesdaySchedule;
    }

    public ArrayList<PMTVenueSchedulePerDay> getThursdaySchedule() {
        return thursdaySchedule;
    }

    public ArrayList<PMTVenueSchedulePerDay> getFridaySchedule() {
        return fridaySchedule;
    }

    public ArrayList<PMTVenueSchedulePerDay> getSaturdaySchedule() {
        return saturdaySchedule;
    }

    /**
     * Takes whole kilometres only: setDistance(3) stores 3.0, so a fractional distance such as 2.7
     * has to be written to the field directly, as GenLocationItem does.
     */
    public void setDistance(int distInKM){
        distanceInKM = distInKM;
    }

    public double getDistanceInKM() {
        return distanceInKM;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public boolean isValid() {
        return isValid;
    }

    /**
     * Reports VENUE whatever the isValid state, so the placeholder is typed the same as a real
     * venue.
     */
    @Override
    public int getItemType() {
        return VENUE;
    }
}
