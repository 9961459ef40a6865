/*
 * Fetches the details of one reward from the cloud and reports the outcome to a single listener.
 * execute() checks the context and reward id, then calls CloudServices.getRewardDetails with the
 * application context; a valid response is wrapped in a RealmReward and then a RewardItem. A
 * failed or invalid response is reported through onDataReady with RewardItem.getInvalidInst(), not
 * through onTaskCanceled, so the listener must check validity. The listener is cleared after each
 * notification, so it hears at most once per setListener, and it must be set before execute.
 */
package com.dalderel.PowerMatrix_Android.tasks;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;

import com.dalderel.PowerMatrix_Android.cloud.CloudServices;
import com.dalderel.PowerMatrix_Android.cloud.ResRewardDetail;
import com.dalderel.PowerMatrix_Android.model.RewardItem;
import com.dalderel.PowerMatrix_Android.network.INetworkListeners;
import com.dalderel.PowerMatrix_Android.realm.RealmReward;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;

/**
 * Task responsible for retrieving the details of a specific reward
 */

public class RewardDetailsTask implements ITask<RewardItem> {
    private static final String TAG = "RewardDetailsTask";

    /**
     * Required argument: a missing or empty value cancels the task before any request is made.
     */
    public static final String ARG_REWARD_ID = "RewardDetailsLoader.arg_reward_id";
    /**
     * used only for existing rewards
     */
    public static final String ARG_REWARD_SN = "RewardDetailsLoader.arg_reward_sn";
    /**
     * Cleared after the first notification so later callbacks for the same run are dropped.
     */
    private Listener<RewardItem> listener;


    /**
     * No loader is used here, so the manager is ignored.
     */
    @Override
    public void setLoaderManager(LoaderManager manager) {

    }

    @Override
    public void setListener(Listener<RewardItem> listener) {
        this.listener = listener;
    }

    @Override
    public void execute(Context ctx, Bundle args) {
        // A null context cancels the task, and the listener is cleared like after any other
        // notification.
        if (ctx == null) {
            DebugLog.e(TAG, "No context supplied");
            if(this.listener != null) {
                this.listener.onTaskCanceled();
                this.listener = null;
            }
            return;
        }

        String rewardId = null;
        String rewardSn = null;
        // With null args both values stay null, which leads to the missing-id branch below.
        if(args != null) {
            rewardId = args.getString(ARG_REWARD_ID);
            rewardSn = args.getString(ARG_REWARD_SN);
        }

        Context appCtx = ctx.getApplicationContext();

        // An empty serial number means a new reward and a present one means an existing reward;
        // only the log differs, since both go to the same request with rewardSn passed as-is.
        if(!TextUtils.isEmpty(rewardId)) {
            if(TextUtils.isEmpty(rewardSn)) {
                DebugLog.d(TAG, "Going to request details of NEW reward");
            } else {
                DebugLog.d(TAG, "Going to query details of EXISTING reward");
            }
        } else {
            // Covers a missing key, a null bundle and an empty string alike.
            DebugLog.e(TAG, "No reward id supplied");
            if(this.listener != null) {
                this.listener.onTaskCanceled();
                this.listener = null;
            }
            return;
        }

        CloudServices.getRewardDetails(appCtx, null, rewardId, rewardSn, new INetworkListeners.ErrorListener() {
            @Override
            public void onErrorResponse(INetworkListeners.INetworkError e) {
                // A network error still yields a result object, the invalid instance, so callers
                // have one path for both outcomes.
                DebugLog.w(TAG, "Fetching reward details from cloud failed with error: " + e.getMessage());
                DebugLog.d(TAG, "Notify error using invalid object");

                if(listener != null) {
                    listener.onDataReady(RewardItem.getInvalidInst());
                    listener = null;
                }
            }
        }, new INetworkListeners.ResponseListener<ResRewardDetail>() {
            @Override
            public void onResponse(ResRewardDetail result) {
                DebugLog.d(TAG, "We got a result from cloud");

                RealmReward realm = null;
                // A null response and one whose isValid() is false are both treated as a failure.
                if(result != null && result.isValid()) {
                    if(listener != null) {
                        realm = new RealmReward(result);
                        listener.onDataReady(new RewardItem(realm));
                        // Clearing here makes any repeated response callback a no-op.
                        listener = null;
                    }
                } else {
                    DebugLog.d(TAG, "Fetching reward details returned null object");
                    DebugLog.d(TAG, "Notify error using invalid object");
                    if(listener != null) {
                        listener.onDataReady(RewardItem.getInvalidInst());
                        listener = null;
                    }
                }

            }
        });
    }
}
