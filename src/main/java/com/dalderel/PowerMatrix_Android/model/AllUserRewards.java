/*
 * Pairs a user's reward array with a validity flag: getInvalidInst gives isValid false and a null
 * array, while the public constructor always marks the result valid, even when the array passed in
 * is null.
 */
package com.dalderel.PowerMatrix_Android.model;

public class AllUserRewards {

    private boolean isValid;

    private RewardItem[] allRewards;

    public static AllUserRewards getInvalidInst(){
        AllUserRewards instance = new AllUserRewards();
        instance.isValid = false;
        return instance;
    }

    private AllUserRewards(){
        allRewards = null;
    }

    public AllUserRewards(RewardItem[] allRewards) {
        this.allRewards = allRewards;
        isValid = true;
    }

    public boolean isValid() {
        return isValid;
    }

    public RewardItem[] getAllRewards() {
        return allRewards;
    }
}
