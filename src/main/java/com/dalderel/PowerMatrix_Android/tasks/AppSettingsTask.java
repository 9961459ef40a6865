/*
 * Refreshes app settings from the cloud on a new thread and applies them. On success the settings
 * are stored through DataStorage, the opt-out flag is passed to Localytics, and an opted-out user
 * is logged out. An intent whose action is OBSOLETE is then broadcast, carrying isVersionObsolete
 * under the same key. Failures are only logged, and no listener or loader is used.
 */
package com.dalderel.PowerMatrix_Android.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.util.Log;

import com.localytics.android.Localytics;
import com.dalderel.PowerMatrix_Android.cloud.CloudServices;
import com.dalderel.PowerMatrix_Android.cloud.ResAppSettings;
import com.dalderel.PowerMatrix_Android.network.INetworkListeners;
import com.dalderel.PowerMatrix_Android.utils.AppLoginManager;
import com.dalderel.PowerMatrix_Android.utils.DataStorage;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;

public class AppSettingsTask implements ITask<ResAppSettings> {

    /**
     * Serves as both the broadcast action and the boolean extra key, so receivers register for
     * this action and read the extra with the same string.
     */
    public static final String OBSOLETE = "com.dalderel.PowerMatrix_Android.tasks.obsolete";

    private static final String TAG = AppSettingsTask.class.getSimpleName();

    @Override
    public void setListener(Listener<ResAppSettings> listener) {
        // Not needed
    }

    @Override
    public void setLoaderManager(LoaderManager loaderManager) {
        // Not needed
    }

    @Override
    public void execute(Context context, Bundle args) {
        FetchDataAndUpdateRunnable fetchDataTask = new FetchDataAndUpdateRunnable();
        // Requires a non-null context; only the application context is handed to the thread.
        fetchDataTask.appContext = context.getApplicationContext();
        new Thread(fetchDataTask)
        .start();
    }
    
    private static class FetchDataAndUpdateRunnable implements Runnable {

        Context appContext;

        @Override
        public void run() {
            CloudServices.appSettings(
                    appContext,
                    null,
                    new INetworkListeners.ErrorListener() {

                        @Override
                        public void onErrorResponse(INetworkListeners.INetworkError networkError) {
                            DebugLog.w(TAG, "Fetching app settings data encounters a problem");
                        }
                    }, 
                    new INetworkListeners.ResponseListener<ResAppSettings>() {

                        @Override
                        public void onResponse(ResAppSettings settings) {
                            DebugLog.d(TAG, "Done fetching app settings data successfully, now store");
                            DataStorage.getInstance().setAppSettings(appContext, settings);
                            // The server's opt-out value is applied to Localytics before any
                            // logout, and uploading is unpaused in either case.
                            boolean optOut = settings.isOptOut();
                            Log.d(TAG, "Updating by user opt out state:" + optOut);
                            Localytics.setPrivacyOptedOut(optOut);
                            Localytics.pauseDataUploading(false);
                            if(optOut) {
                                AppLoginManager.getInstance().logOut();
                            }
                            Localytics.pauseDataUploading(false);

                            Intent upperIntent = new Intent(OBSOLETE);
                            upperIntent.putExtra(OBSOLETE, settings.isVersionObsolete());
                            // Sent after every successful fetch, whether or not the version is
                            // obsolete; receivers decide from the extra.
                            appContext.sendBroadcast(upperIntent);
                        }
                    });
        }
    }
}
