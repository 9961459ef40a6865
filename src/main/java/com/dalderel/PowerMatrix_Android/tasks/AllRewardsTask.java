/*
 * Fetches the user's rewards from the cloud and turns them into an ordered AllUserRewards for the
 * inbox. execute reads an optional customer key, then calls CloudServices.getAllRewards. A network
 * error or an invalid response reaches the listener as AllUserRewards.getInvalidInst(); a valid
 * response goes to InBoxRewardBuilderTask. That AsyncTask copies the items into a temporary Realm
 * database off the main thread, queries them back in display order, empties the database and
 * delivers the result through onPostExecute. The order puts the customer's rewards first when a
 * key is given; within each group, redeemed-not-used rewards come before the rest, each sorted by
 * expiration timestamp.
 */
package com.dalderel.PowerMatrix_Android.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;

import com.dalderel.PowerMatrix_Android.cloud.CloudServices;
import com.dalderel.PowerMatrix_Android.cloud.ResUserRewards;
import com.dalderel.PowerMatrix_Android.model.AllUserRewards;
import com.dalderel.PowerMatrix_Android.model.RewardItem;
import com.dalderel.PowerMatrix_Android.network.INetworkListeners;
import com.dalderel.PowerMatrix_Android.realm.RealmReward;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

/**
 * A task to fetch all reward items for inbox purpose
 */
public class AllRewardsTask implements ITask<AllUserRewards> {

    private static final String TAG = AllRewardsTask.class.getSimpleName();

    /**
     * Optional parameter - if set, then rewards belonging to this customer are to be
     * sorted separately so as to appear above other rewards
     */
    public static final String ARG_CUSTOMER_KEY = "AllRewardsTask.arg_customer_key";

    /**
     * Read from args on each execute that has args; when args is null, the value from an earlier
     * execute stays and is passed to the builder.
     */
    private String customerKey;
    /**
     * Only read when a callback fires, so the listener set at response time, not at execute time,
     * receives the result.
     */
    private Listener<AllUserRewards> listener;
    @Override
    public void setListener(Listener<AllUserRewards> listener) {
        this.listener = listener;
    }

    @Override
    public void setLoaderManager(LoaderManager loaderManager) {
        // Nothing to do
    }

    @Override
    public void execute(Context context, Bundle args) {
        // Without a context no request is made; the listener is told the task was canceled rather
        // than given data.
        if (context == null) {
            DebugLog.e(TAG, "No context supplied");
            if (listener != null) {
                listener.onTaskCanceled();
            }
            return;
        }

        if (args != null) {
            // Get args
            customerKey = args.getString(ARG_CUSTOMER_KEY);
        }

        // Execute the process
        CloudServices.getAllRewards(context.getApplicationContext()
                , null
                , new INetworkListeners.ErrorListener() {
            @Override
            public void onErrorResponse(INetworkListeners.INetworkError error) {
                DebugLog.w(TAG, "We got error from cloud: " + error.getMessage());
                // Anyway - we will notify error using invalid object
                DebugLog.d(TAG, "Notify error using invalid object");
                if (listener != null) {
                    // Errors are reported as data, not as a cancel or as null, so failure shows up
                    // only as the invalid instance.
                    listener.onDataReady(AllUserRewards.getInvalidInst());
                }
            }
        }, new INetworkListeners.ResponseListener<ResUserRewards>() {

            @Override
            public void onResponse(ResUserRewards result) {
                DebugLog.d(TAG, "We got reult from cloud");
                if (result.isValid()) {
                    DebugLog.d(TAG, "And the result is valid - now parse");
                    // Sorting runs on an AsyncTask so the Realm work stays off the main thread;
                    // its onPostExecute then calls the listener.
                    new InBoxRewardBuilderTask(listener, customerKey)
                            .execute(result);
                } else {
                    DebugLog.d(TAG, "But the result is not valid");
                    // Anyway - we will notify error using invalid object
                    DebugLog.d(TAG, "Notify error using invalid object");
                    if (listener != null) {
                        listener.onDataReady(AllUserRewards.getInvalidInst());
                    }
                }
            }
        });
    }

    /**
     * Keeps its own copies of the callback and customer key, so after it starts it reads nothing
     * from the outer task.
     */
    private static final class InBoxRewardBuilderTask extends AsyncTask<ResUserRewards, Void
            , AllUserRewards> {

        private Listener<AllUserRewards> callback;
        private String customerKey;

        public InBoxRewardBuilderTask(Listener<AllUserRewards> callback, String customerKey) {
            this.callback = callback;
            this.customerKey = customerKey;
        }

        @Override
        protected AllUserRewards doInBackground(ResUserRewards... results) {
            Realm realm;
            // Returned unchanged when the response has no items or the task is cancelled before
            // sorting, so the listener gets an object built from a null array rather than null.
            AllUserRewards finalResult = new AllUserRewards(null);

            // There's only 1 result - let's take it
            ResUserRewards userRewards = results[0];
            // Only a non-empty response opens the temporary database; an empty one skips straight
            // to returning the default result.
            if (userRewards.size() > 0) {
                DebugLog.d(TAG, "We have rewards for user");

                // Temporary in-box DB used for sorting
                realm = Realm.getInstance(new RealmConfiguration.Builder()
                        .name("rewardinbox.realm")
                        .build());

                if (!isCancelled()) {

                    // First for loop - store all rewards in realm object
                    ResUserRewards.UserRewardItem item = userRewards.getItemAtPlace(0);

                    realm.beginTransaction();
                    // Copies items by position until getItemAtPlace returns null or the task is
                    // cancelled; the transaction is committed either way, since the cleanup below
                    // opens a transaction of its own.
                    for (int i = 0; !isCancelled() && item != null; i++) {
                        realm.insert(new RealmReward(item));
                        item = userRewards.getItemAtPlace(i + 1);
                    }
                    realm.commitTransaction();

                    if (!isCancelled()) {
                        // With a customer key, the stored rewards are split into that customer's
                        // and everyone else's, and getOrderedRewards orders each group separately.
                        if (customerKey != null) {
                            DebugLog.d(TAG, "Order rewards by customer");
                            // First get all reward items of the requested customer
                            RealmResults<RealmReward> byCustomer = realm
                                    .where(RealmReward.class)
                                    .equalTo("customerKey", customerKey)
                                    .findAll();

                            // Now - get al the rest
                            RealmResults<RealmReward> notByCustomer = realm
                                    .where(RealmReward.class)
                                    .notEqualTo("customerKey", customerKey)
                                    .findAll();

                            // now update final result array to be passed eventually
                            RewardItem[] tmpArr = getOrderedRewards(byCustomer);
                            RewardItem[] tmpArr2 = getOrderedRewards(notByCustomer);

                            // Concatenates the two ordered arrays: with 2 customer rewards and 3
                            // others, slots 0-1 hold the customer's, and j continues from 2 to
                            // fill slots 2-4.
                            RewardItem[] rslts = new RewardItem[tmpArr.length + tmpArr2.length];
                            int j;
                            for (j = 0; j < tmpArr.length; j++) {
                                rslts[j] = tmpArr[j];
                            }
                            for (int i = 0; i < tmpArr2.length; i++, j++) {
                                rslts[j] = tmpArr2[i];
                            }
                            finalResult = new AllUserRewards(rslts);
                        } else {
                            DebugLog.d(TAG, "Order rewards with no customer aspect");
                            RealmResults<RealmReward> all = realm
                                    .where(RealmReward.class)
                                    .findAll();

                            finalResult = new AllUserRewards(getOrderedRewards(all));
                        }
                    }
                }

                // Housekeeping - clear the temporary DB
                realm.beginTransaction();
                // Runs even after cancellation, so each run starts from an empty database and rows
                // from earlier runs never mix into the queries.
                realm.deleteAll();
                realm.commitTransaction();
                realm.close();

            } else {
                DebugLog.d(TAG, "Got no rewards for user");
            }


            return finalResult;
        }

        /**
         * Splits the given results with two Realm queries on currentStatus and copies them out as
         * RewardItem objects, redeemed-not-used ones first. For example, A (redeemed, expiry 300),
         * B (other, expiry 100) and C (redeemed, expiry 200) come out as C, A, B.
         */
        private RewardItem[] getOrderedRewards(RealmResults<RealmReward> allOrdinaryRewards) {

            // Sorting algo -
            // 1. First all rewards of REDEEMING status sorted by expiration date
            // 2. All the rest - sorted by expiration date

            RealmResults<RealmReward> redeeming = allOrdinaryRewards.where()
                    .equalTo("currentStatus", RewardItem.StatusAndAction.STATUS_REDEEMED_NOT_USED)
                    .findAllSorted("expirationTimestampMS");

            RealmResults<RealmReward> notRedeeming = allOrdinaryRewards.where()
                    .notEqualTo("currentStatus", RewardItem.StatusAndAction.STATUS_REDEEMED_NOT_USED)
                    .findAllSorted("expirationTimestampMS");

            // Now prepare output
            RewardItem[] result = new RewardItem[redeeming.size() + notRedeeming.size()];
            int i, j;
            for (i = 0, j = 0; i < redeeming.size(); i++, j++) {
                result[j] = new RewardItem(redeeming.get(i));
            }
            for (i = 0; i < notRedeeming.size(); i++, j++) {
                result[j] = new RewardItem(notRedeeming.get(i));
            }

            return result;
        }

        /**
         * The callback is dropped after delivery, so the builder keeps no reference to the
         * listener.
         */
        @Override
        protected void onPostExecute(AllUserRewards result) {
            DebugLog.d(TAG, "We got in-box user rewards");
            if (callback != null) {
                callback.onDataReady(result);
                callback = null;
            } else {
                DebugLog.e(TAG, "No callback listener to serve result");
            }
        }

        /**
         * Called instead of onPostExecute when the task is cancelled, and reports onTaskCanceled
         * in place of data.
         */
        @Override
        protected void onCancelled() {
            DebugLog.w(TAG, "Building user in-box rewards got canceled");
            if (callback != null) {
                callback.onTaskCanceled();
                callback = null;
            }
        }
    }
}
