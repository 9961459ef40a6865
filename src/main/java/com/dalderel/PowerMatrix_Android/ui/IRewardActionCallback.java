/*
 * Callbacks a reward action bar sends back for the close, redeem-now and used actions.
 */
package com.dalderel.PowerMatrix_Android.ui;

public interface IRewardActionCallback{
    public void onClose();
    public void onRedeemNow();
    public void onUsed();
}
