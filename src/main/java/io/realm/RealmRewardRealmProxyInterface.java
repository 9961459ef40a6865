/*
 * Declares paired realmGet$ and realmSet$ accessors, one getter and one setter for each stored
 * property of a reward record, which implementing classes must supply so callers can read and
 * write every value through this interface. Each pair uses the same type on both sides, so a
 * getter returns what its setter accepts.
 */
package io.realm;

import com.dalderel.PowerMatrix_Android.realm.RealmString;

public interface RealmRewardRealmProxyInterface {
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
    public String realmGet$snId();
    public void realmSet$snId(String value);
    public boolean realmGet$availableNow();
    public void realmSet$availableNow(boolean value);
    /**
     * The expiration timestamp is a long, while validityCounterSec below is an int.
     */
    public long realmGet$expirationTimestampMS();
    public void realmSet$expirationTimestampMS(long value);
    /**
     * Days of availability are a list of RealmString elements, not plain Strings, so each entry is
     * read through that element type.
     */
    public RealmList<RealmString> realmGet$daysOfAvailability();
    public void realmSet$daysOfAvailability(RealmList<RealmString> value);
    public String realmGet$hoursOfAvailability();
    public void realmSet$hoursOfAvailability(String value);
    public String realmGet$customerLogoUrl();
    public void realmSet$customerLogoUrl(String value);
    public String realmGet$customerName();
    public void realmSet$customerName(String value);
    public String realmGet$customerKey();
    public void realmSet$customerKey(String value);
    public String realmGet$niceName();
    public void realmSet$niceName(String value);
    public int realmGet$validityCounterSec();
    public void realmSet$validityCounterSec(int value);
    /**
     * availableForRedeem is a separate flag from availableNow; nothing shown ties one to the
     * other.
     */
    public boolean realmGet$availableForRedeem();
    public void realmSet$availableForRedeem(boolean value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$subTitle();
    public void realmSet$subTitle(String value);
    public String realmGet$iconUrl();
    public void realmSet$iconUrl(String value);
    public String realmGet$currentStatus();
    public void realmSet$currentStatus(String value);
    public String realmGet$rewardType();
    public void realmSet$rewardType(String value);
    public String realmGet$longDescription();
    public void realmSet$longDescription(String value);
}
