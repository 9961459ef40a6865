/*
 * Declares realmGet$ and realmSet$ accessor pairs for the stored properties of a venue record:
 * identifying and naming strings, location, an open-now flag, links, a required-actions list and
 * one opening-hours list per weekday. Implementing classes must provide every method with the
 * exact signature shown, so renaming a property here means changing each implementer too.
 */
package io.realm;

import com.dalderel.PowerMatrix_Android.model.PMTVenueOpenedHours;
import com.dalderel.PowerMatrix_Android.realm.RealmString;

public interface RealmVenueDetailsRealmProxyInterface {
    public String realmGet$venueId();
    public void realmSet$venueId(String value);
    public String realmGet$venueAdress();
    public void realmSet$venueAdress(String value);
    /**
     * Longitude and latitude are held as Strings, so any map or distance use must parse them
     * first, and a non-numeric value would fail there.
     */
    public String realmGet$longitude();
    public void realmSet$longitude(String value);
    public String realmGet$latitude();
    public void realmSet$latitude(String value);
    public String realmGet$storeName();
    public void realmSet$storeName(String value);
    public String realmGet$customerName();
    public void realmSet$customerName(String value);
    /**
     * isOpenNow is stored apart from the weekday schedules below; nothing shown derives one from
     * the other.
     */
    public boolean realmGet$isOpenNow();
    public void realmSet$isOpenNow(boolean value);
    public String realmGet$locationID();
    public void realmSet$locationID(String value);
    public String realmGet$customerID();
    public void realmSet$customerID(String value);
    public String realmGet$venueName();
    public void realmSet$venueName(String value);
    public String realmGet$imageUrl();
    public void realmSet$imageUrl(String value);
    public String realmGet$fbChekInID();
    public void realmSet$fbChekInID(String value);
    public String realmGet$venuePageURL();
    public void realmSet$venuePageURL(String value);
    public String realmGet$fastChargePolicy();
    public void realmSet$fastChargePolicy(String value);
    /**
     * Required actions are RealmString elements rather than bare Strings.
     */
    public RealmList<RealmString> realmGet$requiredActions();
    public void realmSet$requiredActions(RealmList<RealmString> value);
    /**
     * Each weekday has its own list of PMTVenueOpenedHours entries, so one day can carry several
     * opening ranges; all seven pairs share this shape.
     */
    public RealmList<PMTVenueOpenedHours> realmGet$mondaySchedule();
    public void realmSet$mondaySchedule(RealmList<PMTVenueOpenedHours> value);
    public RealmList<PMTVenueOpenedHours> realmGet$tuesdaySchedule();
    public void realmSet$tuesdaySchedule(RealmList<PMTVenueOpenedHours> value);
    public RealmList<PMTVenueOpenedHours> realmGet$wednesdaySchedule();
    public void realmSet$wednesdaySchedule(RealmList<PMTVenueOpenedHours> value);
    public RealmList<PMTVenueOpenedHours> realmGet$thursdaySchedule();
    public void realmSet$thursdaySchedule(RealmList<PMTVenueOpenedHours> value);
    public RealmList<PMTVenueOpenedHours> realmGet$fridaySchedule();
    public void realmSet$fridaySchedule(RealmList<PMTVenueOpenedHours> value);
    public RealmList<PMTVenueOpenedHours> realmGet$saturdaySchedule();
    public void realmSet$saturdaySchedule(RealmList<PMTVenueOpenedHours> value);
    public RealmList<PMTVenueOpenedHours> realmGet$sundaySchedule();
    public void realmSet$sundaySchedule(RealmList<PMTVenueOpenedHours> value);
}
