/*
 * Opts the user back in to Localytics and tells the cloud, on a new thread. When Localytics
 * reports the user as opted out, run clears the local opt-out, unpauses uploading and calls
 * CloudServices.userOptIn; otherwise it only logs. A network error reruns run once with
 * shouldRetry cleared. Responses are only logged, and no listener receives a result.
 */
package com.dalderel.PowerMatrix_Android.tasks;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;

import com.localytics.android.Localytics;
import com.dalderel.PowerMatrix_Android.cloud.CloudServices;
import com.dalderel.PowerMatrix_Android.cloud.ResUserOptIn;
import com.dalderel.PowerMatrix_Android.network.INetworkListeners;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;

public class OptInUserTask implements ITask<ResUserOptIn> {
    
    @Override
    public void setListener(Listener<ResUserOptIn> listener) {
        // Not needed
    }

    @Override
    public void setLoaderManager(LoaderManager loaderManager) {
        // Not needed
    }

    @Override
    public void execute(Context context, Bundle args) {
        OptInUserRunnable optInTask = new OptInUserRunnable();
        // Requires a non-null context; only the application context is handed to the thread.
        optInTask.appContext = context.getApplicationContext();
        new Thread(optInTask)
        .start();
    }
    
    private final static class OptInUserRunnable implements Runnable {

        private final static String TAG = OptInUserRunnable.class.getSimpleName();
        
        Context appContext;
        /**
         * Allows at most one rerun of run() after a network error. It is cleared before that
         * rerun, which sends the server request again although the user is already opted in
         * locally.
         */
        boolean shouldRetry = true;
        
        @Override
        public void run() {
            // Check if user is indeed opted out of app, or this is the retry
            if (Localytics.isOptedOut() || !shouldRetry) {
                DebugLog.d(TAG, "User tagged as opted out");
                // Opt the user back in locally and enable data uploading
                Localytics.setPrivacyOptedOut(false);
                Localytics.pauseDataUploading(false);
                CloudServices.userOptIn(appContext, null, new INetworkListeners.ErrorListener() {
                    
                    @Override
                    public void onErrorResponse(INetworkListeners.INetworkError networkError) {
                        DebugLog.w(TAG, "Opt in user encounters a problem - retry by policy");
                        // Retry once only
                        if (shouldRetry) {
                            DebugLog.d(TAG, "retry opt in");
                            shouldRetry = false;
                            // The rerun happens inside the error callback, on whatever thread
                            // reports the error, not on the thread started by execute.
                            run();
                        } else {
                            DebugLog.e(TAG, "No more retries");
                        }
                    }
                }, new INetworkListeners.ResponseListener<ResUserOptIn>() {

                    @Override
                    public void onResponse(ResUserOptIn result) {
                        DebugLog.d(TAG, "Got result for opt user in");
                        // Both valid and invalid responses end here with a log entry; only the
                        // error callback calls run again.
                        if (result.isValid()) {
                            DebugLog.d(TAG, "Got valid status");
                        } else {
                            if (shouldRetry) {
                                DebugLog.w(TAG, "Got invalid status, retry opt in");
                            } else {
                                DebugLog.e(TAG, "Got invalid status and no more retries");
                            }
                        }
                    }
                });
            } else {
                DebugLog.d(TAG, "Nothing to do, user tagged as opted IN");
            }
        }
    }
}
