/*
 * Keeps a venue's details as a Realm object built from a cloud response. The constructor copies
 * the scalar fields, wraps each required action string in a RealmString, and splits a seven-entry
 * week schedule array into seven per-day RealmLists. The getters turn the stored lists back into
 * plain ArrayLists: required actions become strings again, and each day's opening intervals become
 * PMTVenueSchedulePerDay objects. Each getter call builds a new list, so changes to a returned
 * list do not touch the stored data.
 */
package com.dalderel.PowerMatrix_Android.realm;

import com.dalderel.PowerMatrix_Android.cloud.ResVenueDetails;
import com.dalderel.PowerMatrix_Android.model.PMTVenueOpenedHours;
import com.dalderel.PowerMatrix_Android.model.PMTVenueSchedulePerDay;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;

public class RealmVenueDetails extends RealmObject {

    public static final String TAG = "RealmVenueDetails";

    /**
     * These are positions in the response's weekSchedule array, with Monday at 0 and Sunday at 6.
     * This order differs from the field order below, which starts with Sunday.
     */
    public static final int MONDAY_INDEX = 0, TUESDAY_INDEX = 1, WEDNESDAY_INDEX = 2, THURSDAY_INDEX = 3, FRIDAY_INDEX = 4, SATURDAY_INDEX = 5, SUNDAY_INDEX = 6;

    String venueId, customerID, storeName, customerName, venueAdress, longitude, latitude, imageUrl, fbChekInID, fastChargePolicy, venuePageURL;

    /**
     * Each action string is stored wrapped in a RealmString. getRequiredActions unwraps them in
     * the same order.
     */
    RealmList<RealmString> requiredActions;
    boolean isOpenNow;

    //Opening hours per day with the list of open time intervals.
    //Index 0 = Monday, 1 = Tuesday, 2 = Wednesday, 3 = Thursday, 4 = Friday, 5 = Saturday, 6 = Sunday
    public static final int OPENING_HOURS_LIST_SIZE = 7;
    /**
     * Each list is filled from weekSchedule using the matching *_INDEX constant. For example,
     * sundaySchedule is declared first but is read from index 6.
     */
    RealmList<PMTVenueOpenedHours> sundaySchedule, mondaySchedule, tuesdaySchedule, wednesdaySchedule, thursdaySchedule, fridaySchedule, saturdaySchedule;

    /**
     * locationID, not venueId, is the primary key, so it identifies the stored row.
     */
    @PrimaryKey
    String locationID;
    String venueName;

    /**
     * Realm creates instances through this public no-argument constructor, which leaves every list
     * field null.
     */
    public RealmVenueDetails(){}

    /**
     * resVenueDetails is dereferenced without a check, so it must be non-null.
     */
    public RealmVenueDetails(ResVenueDetails resVenueDetails){
        this.venueId = resVenueDetails.venueId;
        this.locationID = resVenueDetails.locationID;
        this.venueName = resVenueDetails.venueName;
        this.customerID = resVenueDetails.customerID;
        this.storeName = resVenueDetails.storeName;
        this.customerName = resVenueDetails.customerName;
        this.venueAdress = resVenueDetails.venueAdress;
        this.longitude = resVenueDetails.longitude;
        this.latitude = resVenueDetails.latitude;
        this.isOpenNow = resVenueDetails.isOpenNow;
        this.imageUrl = resVenueDetails.imageUrl;
        // The list is created before the null check, so a response without actions still gives an
        // empty list rather than null.
        this.requiredActions = new RealmList<>();

        if (resVenueDetails.requiredActions != null) {
            for (String action : resVenueDetails.requiredActions) {
                this.requiredActions.add(new RealmString(action));
            }
        }
        this.fbChekInID = resVenueDetails.fbChekInID;
        this.fastChargePolicy = resVenueDetails.fastChargePolicy;
        this.venuePageURL = resVenueDetails.venuePageURL;
        this.isOpenNow = resVenueDetails.isOpenNow;

        ArrayList<PMTVenueOpenedHours>[] weekSchedule = resVenueDetails.weekSchedule;

        // All seven day lists are created before the length check. When that check returns early,
        // every day stays empty rather than null, and the day getters return empty lists.
        sundaySchedule = new RealmList<>();
        mondaySchedule = new RealmList<>();
        tuesdaySchedule = new RealmList<>();
        wednesdaySchedule = new RealmList<>();
        thursdaySchedule = new RealmList<>();
        fridaySchedule = new RealmList<>();
        saturdaySchedule = new RealmList<>();

        // The array must have exactly OPENING_HOURS_LIST_SIZE entries. For example, a six-entry
        // array is logged as an error and leaves all seven days empty, while the other fields
        // copied above are kept. Each of the seven entries is iterated directly below, so each
        // must also be non-null.
        if (weekSchedule == null || weekSchedule.length != OPENING_HOURS_LIST_SIZE) {
            DebugLog.e(TAG, "Error: The opening hours data is not formatted as 7 days");
            return;
        }

        // Intervals are added in their response order, and that order is what the matching getter
        // later returns.
        for (PMTVenueOpenedHours openedHours : weekSchedule[SUNDAY_INDEX]) {
            sundaySchedule.add(openedHours);
        }

        for (PMTVenueOpenedHours openedHours : weekSchedule[MONDAY_INDEX]) {
            mondaySchedule.add(openedHours);
        }

        for (PMTVenueOpenedHours openedHours : weekSchedule[TUESDAY_INDEX]) {
            tuesdaySchedule.add(openedHours);
        }

        for (PMTVenueOpenedHours openedHours : weekSchedule[WEDNESDAY_INDEX]) {
            wednesdaySchedule.add(openedHours);
        }

        for (PMTVenueOpenedHours openedHours : weekSchedule[THURSDAY_INDEX]) {
            thursdaySchedule.add(openedHours);
        }

        for (PMTVenueOpenedHours openedHours : weekSchedule[FRIDAY_INDEX]) {
            fridaySchedule.add(openedHours);
        }

        for (PMTVenueOpenedHours openedHours : weekSchedule[SATURDAY_INDEX]) {
            saturdaySchedule.add(openedHours);
        }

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

    /**
     * This returns null only when requiredActions is null, as on an object made with the
     * no-argument constructor. Objects from the response constructor give at least an empty list.
     * The capacity is sized to the stored count, since exactly one string is added per stored
     * element.
     */
    public ArrayList<String> getRequiredActions() {
        ArrayList<String> arrayList = null;
        if (requiredActions != null) {
            arrayList = new ArrayList<>(requiredActions.size());
            for (RealmString realmString : requiredActions) {
                arrayList.add(realmString.getString());
            }
        }
        return arrayList;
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

    /**
     * Each stored interval is wrapped in a new PMTVenueSchedulePerDay, keeping the stored order.
     * The result is null if the day list is null and empty if the day has no intervals. The other
     * six day getters follow the same steps for their own list.
     */
    public ArrayList<PMTVenueSchedulePerDay> getSundaySchedule() {
        ArrayList<PMTVenueSchedulePerDay> arrayList = null;
        if (sundaySchedule != null) {
            arrayList = new ArrayList<>();
            for (PMTVenueOpenedHours openedHours : sundaySchedule) {
                arrayList.add(new PMTVenueSchedulePerDay(openedHours));
            }
        }
        return arrayList;
    }

    /**
     * Same conversion as getSundaySchedule, applied to the Monday list read from weekSchedule
     * index 0.
     */
    public ArrayList<PMTVenueSchedulePerDay> getMondaySchedule() {
        ArrayList<PMTVenueSchedulePerDay> arrayList = null;
        if (mondaySchedule != null) {
            arrayList = new ArrayList<>();
            for (PMTVenueOpenedHours openedHours : mondaySchedule) {
                arrayList.add(new PMTVenueSchedulePerDay(openedHours));
            }
        }
        return arrayList;
    }

    public ArrayList<PMTVenueSchedulePerDay> getTuesdaySchedule() {
        ArrayList<PMTVenueSchedulePerDay> arrayList = null;
        if (tuesdaySchedule != null) {
            arrayList = new ArrayList<>();
            for (PMTVenueOpenedHours openedHours : tuesdaySchedule) {
                arrayList.add(new PMTVenueSchedulePerDay(openedHours));
            }
        }
        return arrayList;
    }

    public ArrayList<PMTVenueSchedulePerDay> getWednesdaySchedule() {
        ArrayList<PMTVenueSchedulePerDay> arrayList = null;
        if (wednesdaySchedule != null) {
            arrayList = new ArrayList<>();
            for (PMTVenueOpenedHours openedHours : wednesdaySchedule) {
                arrayList.add(new PMTVenueSchedulePerDay(openedHours));
            }
        }
        return arrayList;
    }

    public ArrayList<PMTVenueSchedulePerDay> getThursdaySchedule() {
        ArrayList<PMTVenueSchedulePerDay> arrayList = null;
        if (thursdaySchedule != null) {
            arrayList = new ArrayList<>();
            for (PMTVenueOpenedHours openedHours : thursdaySchedule) {
                arrayList.add(new PMTVenueSchedulePerDay(openedHours));
            }
        }
        return arrayList;
    }

    public ArrayList<PMTVenueSchedulePerDay> getFridaySchedule() {
        ArrayList<PMTVenueSchedulePerDay> arrayList = null;
        if (fridaySchedule != null) {
            arrayList = new ArrayList<>();
            for (PMTVenueOpenedHours openedHours : fridaySchedule) {
                arrayList.add(new PMTVenueSchedulePerDay(openedHours));
            }
        }
        return arrayList;
    }

    /**
     * Same conversion applied to the Saturday list, which came from weekSchedule index 5.
     */
    public ArrayList<PMTVenueSchedulePerDay> getSaturdaySchedule() {
        ArrayList<PMTVenueSchedulePerDay> arrayList = null;
        if (saturdaySchedule != null) {
            arrayList = new ArrayList<>();
            for (PMTVenueOpenedHours openedHours : saturdaySchedule) {
                arrayList.add(new PMTVenueSchedulePerDay(openedHours));
            }
        }
        return arrayList;
    }

}
