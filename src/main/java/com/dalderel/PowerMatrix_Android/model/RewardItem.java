/*
 * Reward for the UI, built once from a RealmReward. The constructor turns the source's list of day
 * names into a seven-slot boolean array. It also groups the status and availability flags into a
 * StatusAndAction, and the customer key, name and logo into a Customer. getInvalidInst gives a
 * placeholder with isValid false, whose status reads N/A and whose customer and day array are
 * null.
 */
package com.dalderel.PowerMatrix_Android.model;

import com.dalderel.PowerMatrix_Android.realm.RealmReward;
import com.dalderel.PowerMatrix_Android.realm.RealmString;

import io.realm.RealmList;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This is a UI layer reward object/holder
 * it gets info from underlying structures, and wraps it with simple
 * getters methods.
 */

public class RewardItem {

    /**
     * True only for instances made by the RealmReward constructor.
     */
    private boolean isValid;

    /**
     * A global unique identifier, that let us globally identify a reward.
     */
    private String uuid;
    /**
     * A number that the local venue will use
     * this value might be back ended by an external system.
     */
    private String snId;
    /**
     * The name the venue use to describe the nature of the offer.
     */
    private String niceName;

    private String title, subTitle, longDescription;

    private String iconUrl;

    /**
     * Copied as given from the source; nothing in this class compares it with the current time.
     */
    private long expirationTimestampMS;

    private String rewardType;

    private String hoursOfAvailability;

    /**
     * Copied from the source and not counted down here; 0 in the invalid placeholder.
     */
    private int validityCounterSec;

    private StatusAndAction currentStatus;

    private Customer customer;

    /**
     * Seven slots indexed by dayIndexByStr; null in the invalid placeholder, so check isValid
     * before indexing.
     */
    private boolean[] daysAvailables;

    public static RewardItem getInvalidInst(){
        RewardItem instance = new RewardItem();
        instance.isValid = false;
        return instance;
    }

    /**
     * A default StatusAndAction is set instead of null, so on a placeholder getCurrentStatus
     * returns N/A and both availability checks return false rather than throwing; customer stays
     * null, so getCustomer does return null.
     */
    private RewardItem(){
        uuid = null;
        snId = null;
        niceName = null;
        title = null;
        subTitle = null;
        longDescription = null;
        iconUrl = null;
        expirationTimestampMS = 0;
        rewardType = null;
        hoursOfAvailability = null;
        validityCounterSec = 0;
        currentStatus = new StatusAndAction();
        customer = null;
        daysAvailables = null;
    }


    public RewardItem(RealmReward rew){
        uuid = rew.getUuid();
        snId = rew.getSnId();
        niceName = rew.getNiceName();
        title = rew.getTitle();
        subTitle = rew.getSubTitle();
        longDescription = rew.getLongDescription();
        iconUrl = rew.getIconUrl();
        expirationTimestampMS = rew.getExpirationTimestampMS();
        rewardType = rew.getRewardType();

        hoursOfAvailability = rew.getHoursOfAvailability();

        RealmList<RealmString> availsDays = rew.getDaysOfAvailability();
        // All slots start false and only named days are set, so an empty list leaves the reward
        // available on no day.
        daysAvailables = new boolean[7];
        for (RealmString avails : availsDays) {
            // Example: entries "mon", "Sun" and "xyz" give indices 0, 6 and -1, so slots 0 and 6
            // become true and the unknown entry is skipped; a repeated day just sets the same slot
            // again.
            int index = dayIndexByStr(avails.getString());
            if (index >=0)
                daysAvailables[index] = true;
        }
        validityCounterSec = rew.getValidityCounterSec();

        // The status string is stored as given, with no mapping onto the STATUS_ constants, so an
        // unrecognised value comes back unchanged from getCurrentStatus.
        currentStatus = new StatusAndAction(rew.getCurrentStatus(), rew.isAvailableNow(), rew.isAvailableForRedeem());

        // Writing Customer's private fields directly works because an outer class may access
        // private members of its nested class; the empty-string defaults are replaced by whatever
        // the source returns.
        customer = new Customer();
        customer.key = rew.getCustomerKey();
        customer.name = rew.getCustomerName();
        customer.logoUrl = rew.getCustomerLogoUrl();

        isValid = true;
    }

    // Monday is index 0, Sunday is index 6.
    private int dayIndexByStr(String daysAvail){
        if (daysAvail.equalsIgnoreCase("SUN"))
            return 6;
        if (daysAvail.equalsIgnoreCase("MON"))
            return 0;
        if (daysAvail.equalsIgnoreCase("TUE"))
            return 1;
        if (daysAvail.equalsIgnoreCase("WED"))
            return 2;
        if (daysAvail.equalsIgnoreCase("THU"))
            return 3;
        if (daysAvail.equalsIgnoreCase("FRI"))
            return 4;
        if (daysAvail.equalsIgnoreCase("SAT"))
            return 5;
        return -1;
    }

    public boolean isValid() {
        return isValid;
    }

    public String getId() { return uuid; }

    public String getSerialNumber() { return snId; }

    public String getNiceName() { return niceName; }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getHoursOfAvailability(){
        return hoursOfAvailability;
    }

    public boolean[] getDaysAvailables(){
        return daysAvailables;
    }

    public Customer getCustomer() {
        return customer;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public int getValidityCounterSec(){
        return validityCounterSec;
    }

    public long getExpirationTimestampMS() { return expirationTimestampMS; }

    public String getRewardType() {
        return rewardType;
    }

    public String getCurrentStatus(){
        return currentStatus.getStatus();
    }

    /**
     * @return If the reward is declared as available now by the source.
     */
    public boolean isAvailableNow(){
        return currentStatus.isAvailableNow();
    }

    public boolean isAvailableForRedeem() {
        return currentStatus.isAvailableForRedeem();
    }

    /**
     * Has no setters, so only RewardItem fills it; a fresh Customer holds empty strings rather
     * than null.
     */
    public static class Customer{
        private String key, name, logoUrl;
        public Customer(){
            key = "";
            name = "";
            logoUrl = "";
        }

        public String getName(){
            return name;
        }

        public String getLogoUrl(){
            return logoUrl;
        }

        public String getKey(){
            return key;
        }

    }

    /**
     * Holds a reward's status string and its two availability flags; the no-argument instance has
     * status N/A and both flags false.
     */
    public static class StatusAndAction{

        public static final String STATUS_NEW = "NEW";
        public static final String STATUS_SAVED = "SAVED";
        public static final String STATUS_REDEEMED_NOT_USED = "REDEEMING";
        public static final String STATUS_REDEEMED_AND_USED = "USED";
        public static final String STATUS_EXPIRED = "EXPIRED";
        public static final String STATUS_UNKNOWN = "N/A";

        /**
         * Action names reuse the status strings, so ACTION_REDEEM is "REDEEMING" and ACTION_USED
         * is "USED", and comparing an action with a status compares identical text.
         */
        public static final String ACTION_REDEEM = STATUS_REDEEMED_NOT_USED;
        public static final String ACTION_USED = STATUS_REDEEMED_AND_USED;

        /**
         * With source retention the marker is dropped at compile time; it documents what getStatus
         * returns, but nothing checks that at run time.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface Status {
        }

        private String statusAction = STATUS_UNKNOWN;

        private boolean availableNow = false;

        private boolean availableForRedeem;

        public StatusAndAction(){

        }

        /**
         * Nothing checks the status against the STATUS_ constants; a null status is stored as
         * null.
         */
        public StatusAndAction(String status, boolean isAvailableNow, boolean isAvailableForRedeem){
            this.statusAction = status;
            this.availableNow = isAvailableNow;
            this.availableForRedeem = isAvailableForRedeem;
        }

        private String statusByString(String strStatus){
            switch (strStatus){
                case STATUS_NEW:
                    return STATUS_NEW;
                case STATUS_SAVED:
                    return STATUS_SAVED;
                case STATUS_REDEEMED_NOT_USED:
                    return STATUS_REDEEMED_NOT_USED;
                case STATUS_REDEEMED_AND_USED:
                    return STATUS_REDEEMED_AND_USED;
                case STATUS_EXPIRED:
                    return STATUS_EXPIRED;
                default:
                    return STATUS_UNKNOWN;
            }
        }

        public boolean isAvailableNow(){
            return availableNow;
        }

        public boolean isAvailableForRedeem() {
            return availableForRedeem;
        }

        public
        @Status String getStatus(){
            return statusAction;
        }

        /**
         * Valid means anything other than the exact text N/A, so an unrecognised or null status
         * still counts as valid.
         */
        public boolean isValid() {
            return !STATUS_UNKNOWN.equals(statusAction);
        }
    }
}
