/*
 * Holds the cloud reply for a single reward as Gson parses it: the JSON object under REWARD_DATA
 * lands in the nested RewardData, and the outer class exposes each of its fields through a getter.
 * Every getter first checks whether that object arrived at all. A reply without REWARD_DATA
 * therefore reads as null for objects and strings, 0 for the countdown and false for the two
 * flags, instead of throwing. Callers can query any field right after parsing without checking the
 * payload themselves.
 */
package com.dalderel.PowerMatrix_Android.cloud;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public final class ResRewardDetail extends BaseCloudResponse {

    private static final String TAG = ResRewardDetail.class.getSimpleName();

    /**
     * Null when the reply has no REWARD_DATA key or sends it as JSON null; every getter below
     * guards on this.
     */
    @SerializedName("REWARD_DATA")
    private RewardData rewardData;


    public String getId() {
        if (rewardData == null) {
            return null;
        }

        return rewardData.id;
    }

    public String getSerialNumber() {
        if (rewardData == null) {
            return null;
        }

        return rewardData.serialNumber;
    }

    public String getName() {
        if (rewardData == null) {
            return null;
        }

        return rewardData.name;
    }

    public String getHeader() {
        if (rewardData == null) {
            return null;
        }

        return rewardData.header;
    }
    public String getSubHeader() {
        if (rewardData == null) {
            return null;
        }

        return rewardData.subHeader;
    }

    public String getImg() {
        if (rewardData == null) {
            return null;
        }

        return rewardData.img;
    }

    public String getRewardStatus() {
        if (rewardData == null) {
            return null;
        }

        return rewardData.rewardStatus;
    }

    public String getCustomerName() {
        if (rewardData == null) {
            return null;
        }

        return rewardData.customerName;
    }

    public String getCustomerLogo() {
        if (rewardData == null) {
            return null;
        }

        return rewardData.customerLogo;
    }

    public String getCustomerKey() {
        if (rewardData == null) {
            return null;
        }

        return rewardData.customerKey;
    }

    /**
     * Returns VALIDITY_COUNTDOWN as Gson parsed it into an int; a missing payload and a missing
     * key both give 0, so 0 cannot tell the two apart.
     */
    public int getValidityCounterSec() {
        if (rewardData == null) {
            return 0;
        }

        return rewardData.validityCounterSec;
    }

    /**
     * Returns the parsed array itself, not a copy, so a caller that writes into it changes what
     * later calls see.
     */
    public String[] getDaysOfAvailability() {
        if (rewardData == null) {
            return null;
        }

        return rewardData.daysOfAvailability;
    }

    public String getHoursOfAvailability() {
        if (rewardData == null) {
            return null;
        }

        return rewardData.hoursOfAvailability;
    }

    public String getRewardType() {
        if (rewardData == null) {
            return null;
        }

        return rewardData.rewardType;
    }

    public String getLongDescription() {
        if (rewardData == null) {
            return null;
        }

        return rewardData.longDescription;
    }

    public Date getExpirationDate() {
        if (rewardData == null) {
            return null;
        }

        return rewardData.expirationDay;
    }

    /**
     * A missing payload reads as not available, and so does a payload without AVAILABLE_NOW, since
     * the primitive default is false.
     */
    public boolean isAvailableNow() {
        if (rewardData == null) {
            return false;
        }

        return rewardData.availableNow;
    }

    public boolean isAvailableForRedeem() {
        if (rewardData == null) {
            return false;
        }

        return rewardData.availableForRedeem;
    }


    /**
     * Gson fills each field from the JSON key in its annotation; keys absent from the reply leave
     * Java defaults: null for objects, 0 for the int and false for the booleans.
     */
    final class RewardData {

        @SerializedName("REWARD_ID")
        private String id;

        @SerializedName("USER_REWARD_SN")
        private String serialNumber;

        @SerializedName("NAME")
        private String name;

        @SerializedName("HEADER")
        private String header;

        @SerializedName("SUB_HEADER")
        private String subHeader;

        @SerializedName("PICTURE_URL")
        private String img;

        @SerializedName("REWARD_STATUS")
        private String rewardStatus;

        @SerializedName("CUSTOMER_NAME")
        private String customerName;

        @SerializedName("CUSTOMER_LOGO_URL")
        private String customerLogo;

        @SerializedName("CUSTOMER_KEY")
        private String customerKey;

        @SerializedName("VALIDITY_COUNTDOWN")
        private int validityCounterSec;

        @SerializedName("AVAILABILITY_DAYS")
        private String[] daysOfAvailability;

        @SerializedName("AVAILABILITY_TIME")
        private String hoursOfAvailability;

        @SerializedName("REWARD_TYPE")
        private String rewardType;

        @SerializedName("BODY_TEXT")
        private String longDescription;

        @SerializedName("EXPIRATION_DATE")
        private Date expirationDay;

        @SerializedName("AVAILABLE_NOW")
        private boolean availableNow;

        @SerializedName("AVAILABLE_FOR_REDEEM")
        private boolean availableForRedeem;

    }

}
