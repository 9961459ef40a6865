package com.dalderel.PowerMatrix_Android.tasks;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;

import com.dalderel.PowerMatrix_Android.cloud.CloudServices;
import com.dalderel.PowerMatrix_Android.cloud.ResRewardAction;
import com.dalderel.PowerMatrix_Android.model.RewardItem;
import com.dalderel.PowerMatrix_Android.network.INetworkListeners;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;

/**
 * A task to perform an action over a reward
 * The Action and reward to be acted upon will be supplied upon execution
 */
public class RewardActionTask implements ITask<RewardItem.StatusAndAction> {
    
    /**
     * Tags this task's log lines.
     */
    private static final String TAG = RewardActionTask.class.getSimpleName();

    /**
     * A string parameter containing the action description to 
     * be performed over provided reward
     */
    public static final String ARG_ACTION = "RewardActionTask.arg_action";

    /**
     * Required, together with ARG_ACTION and ARG_REWARD_SN. If any of the three is missing, the
     * task cancels without a request.
     */
    public static final String ARG_REWARD_ID = "RewardActionTask.arg_reward_id";

    public static final String ARG_REWARD_SN = "RewardActionTask.arg_reward_sn";

    /**
     * Cleared after a cancel and after a response or an error is delivered, so a reused instance
     * needs setListener again before its next execute.
     */
    private ITask.Listener<RewardItem.StatusAndAction> listener;
    @Override
    public void setListener(ITask.Listener<RewardItem.StatusAndAction> listener) {
        this.listener = listener;
    }

    /**
     * Irrelevant
     */
    @Override
    public void setLoaderManager(LoaderManager loaderManager) {}

    @Override
    public void execute(Context context, Bundle args) {
        // A null context reports onTaskCanceled and sends no request.
        if (context == null) {
            DebugLog.e(TAG, "No context supplied");
            if (listener != null) {
                listener.onTaskCanceled();
                listener = null;
            }
            return;
        }

        // Get required action parameters
        String action = null;
        String rewardId = null;
        String rewardSn = null;
        if (args != null) {
            action = args.getString(ARG_ACTION);
            rewardId = args.getString(ARG_REWARD_ID);
            rewardSn = args.getString(ARG_REWARD_SN);
        }

        // All three strings are required, and an empty string still passes this check.
        if (action == null || rewardId == null || rewardSn == null) {
            DebugLog.e(TAG, "No action requested or no reward details");
            if (listener != null) {
                listener.onTaskCanceled();
                listener = null;
            }
            return;
        }

        CloudServices.rewardAction(context.getApplicationContext(), null
                , rewardId
                , rewardSn
                , action
                , new INetworkListeners.ErrorListener() {
            @Override
            public void onErrorResponse(INetworkListeners.INetworkError error) {
                DebugLog.w(TAG, "We got error from cloud: " + error.getMessage());
                // Anyway - we will notify error using invalid object
                DebugLog.d(TAG, "Notify error using invalid object");
                if (listener != null) {
                    // Errors are reported as data: a StatusAndAction built with no arguments,
                    // rather than a cancel.
                    listener.onDataReady(new RewardItem.StatusAndAction());
                    listener = null;
                }
            }
        }, new INetworkListeners.ResponseListener<ResRewardAction>() {

            @Override
            public void onResponse(ResRewardAction result) {
                DebugLog.d(TAG, "Got result from cloud");
                if (result.isValid()) {
                    DebugLog.d(TAG, "And result is valid");
                    if (listener != null) {
                        // Built from the reward status returned by the cloud and its two
                        // availability flags.
                        listener.onDataReady(new RewardItem.StatusAndAction(result.getRewardStatus()
                                , result.isAvailableNow()
                                , result.isAvailableForRedeem()));
                        // Cleared so this instance does not report a second time without a new
                        // setListener.
                        listener = null;
                    }
                } else {
                    DebugLog.d(TAG, "But result is not valid");
                    // Anyway - we will notify error using invalid object
                    DebugLog.d(TAG, "Notify error using invalid object");
                    if (listener != null) {
                        listener.onDataReady(new RewardItem.StatusAndAction());
                        listener = null;
                    }
                }
            }
        });

    }
}
