/*
 * Turns the cloud's two reward shapes into one stored model. The list-item constructor fills the
 * summary fields. The detail constructor fills those and also the long description, hours,
 * validity counter and days. Both turn the expiry date into epoch milliseconds through toMillis.
 * Any field that a constructor does not set keeps its Java default, or the empty list for the
 * days.
 */
package com.dalderel.PowerMatrix_Android.realm;

import com.dalderel.PowerMatrix_Android.cloud.ResRewardDetail;
import com.dalderel.PowerMatrix_Android.cloud.ResUserRewards;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Date;

/**
 * Realm copy of a user's reward, built from the cloud's reward list item or reward details. It has
 * no primary key: the in-box sort stores every item of the list as it comes.
 */
public class RealmReward extends RealmObject {

    String uuid, snId, niceName, title, subTitle, iconUrl, currentStatus, rewardType, longDescription,
            hoursOfAvailability, customerKey, customerName, customerLogoUrl;

    /**
     * Milliseconds since the epoch; 0 when the cloud sent no expiration date.
     */
    long expirationTimestampMS;
    /**
     * Set only from reward details, so a reward built from a list item holds 0 here, the same as a
     * detail that sent 0.
     */
    int validityCounterSec;
    boolean availableNow, availableForRedeem;

    /**
     * Never null; empty when the cloud sent no days (the list item carries none).
     */
    RealmList<RealmString> daysOfAvailability = new RealmList<>();

    /**
     * Realm needs a public no-argument constructor to build objects it reads back.
     */
    public RealmReward() {
    }

    /**
     * Summary form: longDescription and hoursOfAvailability stay null, validityCounterSec stays 0,
     * and daysOfAvailability stays empty.
     */
    public RealmReward(ResUserRewards.UserRewardItem item) {
        uuid = item.getId();
        snId = item.getSerialNumber();
        niceName = item.getName();
        title = item.getHeader();
        subTitle = item.getSubHeader();
        iconUrl = item.getImg();
        currentStatus = item.getRewardStatus();
        rewardType = item.getRewardType();
        customerKey = item.getCustomerKey();
        customerName = item.getCustomerName();
        customerLogoUrl = item.getCustomerLogo();
        // A missing expiration date is stored as 0 instead of failing on getTime.
        expirationTimestampMS = toMillis(item.getExpirationDate());
        availableNow = item.isAvailableNow();
        availableForRedeem = item.isAvailableForRedeem();
    }

    /**
     * Full form: it reads every field the list-item constructor reads, plus the description,
     * hours, counter and days.
     */
    public RealmReward(ResRewardDetail detail) {
        uuid = detail.getId();
        snId = detail.getSerialNumber();
        niceName = detail.getName();
        title = detail.getHeader();
        subTitle = detail.getSubHeader();
        iconUrl = detail.getImg();
        currentStatus = detail.getRewardStatus();
        rewardType = detail.getRewardType();
        longDescription = detail.getLongDescription();
        hoursOfAvailability = detail.getHoursOfAvailability();
        customerKey = detail.getCustomerKey();
        customerName = detail.getCustomerName();
        customerLogoUrl = detail.getCustomerLogo();
        expirationTimestampMS = toMillis(detail.getExpirationDate());
        validityCounterSec = detail.getValidityCounterSec();
        availableNow = detail.isAvailableNow();
        availableForRedeem = detail.isAvailableForRedeem();
        // A null day list is skipped and leaves the list empty. Otherwise each day string is
        // wrapped in order, so two days from the cloud give two RealmString entries in the same
        // sequence.
        if (detail.getDaysOfAvailability() != null) {
            for (String day : detail.getDaysOfAvailability()) {
                daysOfAvailability.add(new RealmString(day));
            }
        }
    }

    /**
     * Shared by both constructors, so a null date gives 0 on either path.
     */
    private static long toMillis(Date date) {
        return date != null ? date.getTime() : 0;
    }

    public String getUuid() {
        return uuid;
    }

    public String getSnId() {
        return snId;
    }

    public String getNiceName() {
        return niceName;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public String getRewardType() {
        return rewardType;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public String getHoursOfAvailability() {
        return hoursOfAvailability;
    }

    public String getCustomerKey() {
        return customerKey;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerLogoUrl() {
        return customerLogoUrl;
    }

    public long getExpirationTimestampMS() {
        return expirationTimestampMS;
    }

    public int getValidityCounterSec() {
        return validityCounterSec;
    }

    public boolean isAvailableNow() {
        return availableNow;
    }

    public boolean isAvailableForRedeem() {
        return availableForRedeem;
    }

    public RealmList<RealmString> getDaysOfAvailability() {
        return daysOfAvailability;
    }
}
