/*
 * Holds the cloud list of a user's rewards. Gson fills the REWARDS array, and callers walk it by
 * index, using size() as the bound and getItemAtPlace() to fetch each entry. Each UserRewardItem
 * is a read-only summary whose getters return the parsed values directly, with no null guards.
 */
package com.dalderel.PowerMatrix_Android.cloud;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public final class ResUserRewards extends BaseCloudResponse {

    private static final String TAG = ResUserRewards.class.getSimpleName();

    @SerializedName("REWARDS")
    private UserRewardItem[] rewards;

    /**
     * A reply without REWARDS counts as empty, so a loop bounded by this runs zero times.
     */
    public int size() {
        if (rewards != null) {
            return rewards.length;
        }

        return 0;
    }

    /**
     * Indexes at or past the end give null rather than an exception; with three rewards, pos 2
     * returns the last one and pos 3 returns null.
     */
    public UserRewardItem getItemAtPlace(int pos) {
        if (pos >= rewards.length) {
            return null;
        }

        return rewards[pos];
    }



    /**
     * Uses the same JSON keys as the single-reward detail reply but carries fewer of them: there
     * is no validity countdown, no availability days or time, and no body text. Absent keys leave
     * null, or false for the two flags.
     */
    public final class UserRewardItem {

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

        @SerializedName("REWARD_TYPE")
        private String rewardType;

        @SerializedName("EXPIRATION_DATE")
        private Date expirationDay;

        @SerializedName("AVAILABLE_NOW")
        private boolean availableNow;

        @SerializedName("AVAILABLE_FOR_REDEEM")
        private boolean availableForRedeem;


        public String getId() {
            return id;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public String getName() {
            return name;
        }

        public String getHeader() {
            return header;
        }

        public String getSubHeader() {
            return subHeader;
        }

        public String getImg() {
            return img;
        }

        public String getRewardStatus() {
            return rewardStatus;
        }

        public String getCustomerName() {
            return customerName;
        }

        public String getCustomerLogo() {
            return customerLogo;
        }

        public String getCustomerKey() {
            return customerKey;
        }

        public String getRewardType() {
            return rewardType;
        }

        public Date getExpirationDate() {
            return expirationDay;
        }

        public boolean isAvailableNow() {
            return availableNow;
        }

        public boolean isAvailableForRedeem() {
            return availableForRedeem;
        }
    }

}
