/*
 * Contract for a reward action bar: a presenter registers an IRewardActionCallback, then calls one
 * state method per reward state, two of them carrying a redeem counter.
 */
package com.dalderel.PowerMatrix_Android.ui;

public interface IRewardActionBar{
    void setCallback(IRewardActionCallback callback);
    /**
     * Expired
     */
    void onExpired();

    /**
     * Used
     */
    void onUsed();

    /**
     * States
     */
    void onReadyToRedeem(int redeemCounter);

    void onRedeeming(int redeemCounter);

    void onNotAvailableNow();

    void onNotAvailableNextVisit();
}
