package com.dalderel.PowerMatrix_Android.model;

/**
 * This item represent all user rewards.
 */


public class MyRewardsListItem implements IPMTFeedItem {
    /**
     * One feed row standing for all of the user's rewards. It carries no data.
     */
    @Override
    public int getItemType() {
        return ALL_MY_REWARDS;
    }
}
