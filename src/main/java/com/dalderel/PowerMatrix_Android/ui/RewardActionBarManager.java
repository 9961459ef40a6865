package com.dalderel.PowerMatrix_Android.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.fragments.rewards.AreYouSureStateFragment;
import com.dalderel.PowerMatrix_Android.fragments.rewards.CurrentlyRedeemingStateFragment;
import com.dalderel.PowerMatrix_Android.fragments.rewards.ExpiredStateFragment;
import com.dalderel.PowerMatrix_Android.fragments.rewards.NotAvailableStateFragment;
import com.dalderel.PowerMatrix_Android.fragments.rewards.RedeemStateFragment;
import com.dalderel.PowerMatrix_Android.fragments.rewards.UsedStateFragment;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;

/**
 * Shows exactly one state fragment in the container for the reward's current state, and handles
 * each state fragment's button callbacks.
 */
public class RewardActionBarManager implements IRewardActionBar,
        CurrentlyRedeemingStateFragment.Callback,
        AreYouSureStateFragment.Callback,
        ExpiredStateFragment.Callback,
        NotAvailableStateFragment.Callback,
        RedeemStateFragment.Callback,
        UsedStateFragment.Callback{
    private final static String TAG = RewardActionBarManager.class.getSimpleName();

    private int fragmentContainerId;
    private FragmentManager fragmentManager;
    private IRewardActionCallback callback;

    /**
     * This is set only by onReadyToRedeem and reused by the are-you-sure screen and by going back
     * from it.
     */
    private int counterInSec;

    public RewardActionBarManager(int fragmentContainerId, FragmentManager fragmentManager){
        this.fragmentContainerId = fragmentContainerId;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void setCallback(IRewardActionCallback callback) {
        this.callback = callback;
    }
    @Override
    public void onReadyToRedeem(int counterInSec) {
        // The counter is stored before the fragment is created so that onRedeemNowClicked and
        // onBackClicked can pass it on.
        this.counterInSec = counterInSec;
        RedeemStateFragment frag = new RedeemStateFragment();
        frag.setCallback(this);
        replaceFragment(frag);
    }

    @Override
    public void onNotAvailableNow() {
        NotAvailableStateFragment frag = new NotAvailableStateFragment();
        frag.setCallback(this);
        Bundle bundle = new Bundle();
        // The values are resource ids, not text.
        bundle.putInt("headerText",R.string.reward_is_not_available_at_the_moment);
        bundle.putInt("descriptionText", R.string.it_can_be_used_on_valid_days_hours_only);
        bundle.putInt("buttonText", R.string.close);
        bundle.putInt("image", R.drawable.reward_not_available);
        frag.setArguments(bundle);
        replaceFragment(frag);
    }

    @Override
    public void onNotAvailableNextVisit() {
        // This is the same fragment class as onNotAvailableNow. If that state is already shown,
        // replaceFragment swaps it for this one, as it carries arguments.
        NotAvailableStateFragment frag = new NotAvailableStateFragment();
        frag.setCallback(this);
        Bundle bundle = new Bundle();
        bundle.putInt("headerText", R.string.you_will_be_able_to_use_it_starting_tomorrow);
        bundle.putInt("descriptionText", R.string.visit_us_again_and_redeem_it);
        bundle.putInt("buttonText", R.string.save_for_later);
        bundle.putInt("image", R.drawable.reward_next_visit);
        frag.setArguments(bundle);
        replaceFragment(frag);
    }

    @Override
    public void onRedeeming(int counterInSec) {
        CurrentlyRedeemingStateFragment frag = new CurrentlyRedeemingStateFragment();
        frag.setCallback(this);
        Bundle bundle = new Bundle();
        // This counter is passed only to the fragment. The counterInSec field keeps its previous
        // value.
        bundle.putInt("counterInSec", counterInSec);
        frag.setArguments(bundle);
        replaceFragment(frag);
    }

    @Override
    public void onExpired() {
        ExpiredStateFragment frag = new ExpiredStateFragment();
        frag.setCallback(this);
        replaceFragment(frag);
    }

    @Override
    public void onUsed() {
        UsedStateFragment frag = new UsedStateFragment();
        frag.setCallback(this);
        replaceFragment(frag);
    }
    /**
     * Removes the current fragment and adds the new one in a single transaction.
     */
    private void replaceFragment(Fragment frag){
        Fragment currentFrag = fragmentManager.findFragmentById(fragmentContainerId);
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // if adding the same frag without arguments - do nothing
        boolean addingTheSameFragmentAsCurrent = frag!=null &&
                currentFrag!=null &&
                frag.getClass().equals(currentFrag.getClass()) &&
                frag.getArguments() == null;

        // A fragment of the same class as the current one is dropped unless it carries arguments.
        // For example, onRedeeming with a new counter replaces an already shown redeeming state.
        if(addingTheSameFragmentAsCurrent){
            return;
        }

        // make current fragment desappear - remove from container
        if(currentFrag!=null){
            DebugLog.d(TAG,"Current frag to remove: " + currentFrag.getClass());
            transaction.remove(currentFrag); // clear of all views
        }

        // add new frag
        if(frag!=null) {
            boolean addingNewFragment = currentFrag == null ||
                    !addingTheSameFragmentAsCurrent; // mean we are adding a different fragment or new arguments
            if (addingNewFragment) {
                DebugLog.d(TAG,"New frag to add: " + frag.getClass());
                // The tag is the simple class name, so each state class has one tag.
                transaction.add(fragmentContainerId, frag, frag.getClass().getSimpleName());
            }
        }
        // commit fragments
        try {
            // The commit is allowed after the host saved its state. A change made then can be lost
            // on restore.
            transaction.commitAllowingStateLoss();

            // This runs the commit now so that the next findFragmentById sees the new fragment.
            if(fragmentManager.executePendingTransactions()) {
                DebugLog.d(TAG, "All frag transactions committed successfully");
            } else {
                DebugLog.d(TAG, "Cannot commit frag transation immediately");
            }
        } catch(Exception ex){
            // Failures are only logged, so the container may keep showing the old state.
            DebugLog.e(TAG,"Cannot replace reward action frag deu to: "+ex.getMessage());
        }
    }

    // CALLBACKS from various states
    // Currently redeeming state
    @Override
    public void onUsedClicked() {
        DebugLog.d(TAG,"Should change to used");
        // The view switches to used before the activity is told, so the activity sees the new
        // state already shown.
        onUsed(); // move to used as this component is responsible for the states
        if(callback !=null){
            callback.onUsed(); // let know activity that state changed
        } else {
            DebugLog.w(TAG,"No callback object to receive on used event");
        }
    }

    // Ready to redeem state
    @Override
    public void onRedeemNowClicked() {
        AreYouSureStateFragment frag = new AreYouSureStateFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("counterInSec", counterInSec);
        frag.setArguments(bundle);
        frag.setCallback(this);
        replaceFragment(frag);

    }


    /**
     * Save for later does nothing here.
     */
    @Override
    public void onSaveForLaterClicked() {

    }

    // NON available states
    @Override
    public void onCloseClicked() {
        // consider close as call from user to ok unavailable dialogs
        if(callback !=null){
            callback.onClose();
        } else {
            DebugLog.w(TAG,"No callback object to receive on close event");
        }
    }

    // Are you sure state
    @Override
    public void onOkClicked() {
        if(callback !=null){
            callback.onRedeemNow();
        } else {
            DebugLog.w(TAG,"No callback object to receive on ok clicked event");
        }
    }

    @Override
    public void onBackClicked() {
        // Going back rebuilds the redeem state from the stored counter, not from a fresh value.
        onReadyToRedeem(counterInSec); // go back to ready to redeem state
    }
}
