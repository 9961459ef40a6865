/*
 * Application subclass that sets up Localytics when the process starts and installs a messaging
 * listener that can take over in-app campaigns. Data uploading is paused before autoIntegrate
 * runs. When a campaign's attributes set skip_inapp to "true", the listener hides the message and
 * does one of two things: it opens AppActivity with a reward URI, or it fetches a triggered video
 * ad for the current location and launches VideoTriggeredAdActivity with the first offer. onCreate
 * registers an activity lifecycle callback, and appIsInForground reads its counter, so onCreate
 * must run first. Every launch here adds FLAG_ACTIVITY_NEW_TASK because the activities are started
 * from the application context.
 */
package com.dalderel.PowerMatrix_Android;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.localytics.android.InAppCampaign;
import com.localytics.android.Localytics;
import com.localytics.android.MessagingListenerV2Adapter;
import com.dalderel.PowerMatrix_Android.cloud.CloudServices;
import com.dalderel.PowerMatrix_Android.cloud.ResVenueOffers;
import com.dalderel.PowerMatrix_Android.network.INetworkListeners;
import com.dalderel.PowerMatrix_Android.utils.DataStorage;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;

import java.util.Map;

public class PMTApp extends Application {

    private static final String TAG = PMTApp.class.getSimpleName();

    private PMTActivitiesLifecycleCallbacks activitiesLifecycleCallbacks;

    @Override
    public void onCreate() {
        super.onCreate();

        // Pausing comes before autoIntegrate, so nothing collected during integration is uploaded
        // while the pause holds.
        Localytics.pauseDataUploading(true);
        Localytics.autoIntegrate(this);

        Localytics.setMessagingListener(new MessagingListenerV2Adapter() {
            @Override
            public boolean localyticsShouldShowInAppMessage(@NonNull InAppCampaign campaign) {
                // A missing attribute comes back from get as null, which is why each branch below
                // checks for null before comparing.
                Map<String, String> attributes = campaign.getAttributes();

                DebugLog.d(TAG, "====> localytics ShouldShowInAppMessage: " + campaign);

                String rewardId = attributes.get("reward_id");
                String videoAd = attributes.get("video_ad");
                String skipInapp = attributes.get("skip_inapp");
                // campaigns flagged with skip_inapp are handled by the app instead of the in-app message
                if (rewardId != null && skipInapp != null && skipInapp.equalsIgnoreCase("true")) {
                    startLocationActivityWithReward(rewardId);
                    return false;
                } else if (videoAd != null && skipInapp != null && skipInapp.equalsIgnoreCase("true") && videoAd.equalsIgnoreCase("true")) {
                    startDisplayVideoFromScheme();
                    return false;
                }

                // Returning true lets Localytics show its own message; both handled cases above
                // return false to hide it.
                return true;
            }

        });

        activitiesLifecycleCallbacks = new PMTActivitiesLifecycleCallbacks();
        registerActivityLifecycleCallbacks(activitiesLifecycleCallbacks);

    }

    private void startLocationActivityWithReward(String rewardId) {
        Intent appLaunchingIntent = new Intent(this, AppActivity.class);
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("jalvaren").authority("reward").appendQueryParameter("reward_id", rewardId);
        appLaunchingIntent.setData(uriBuilder.build());
        appLaunchingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(appLaunchingIntent);
    }

    private void startDisplayVideoFromScheme() {

        // Start time, used only to log how long the fetch took.
        final long tStart = System.currentTimeMillis();
        // The ad is looked up for the location id stored in DataStorage. Errors are only logged,
        // so the user sees nothing when the fetch fails.
        CloudServices.fetchTriggeredVideoAdForLocationID(this, null, DataStorage.getInstance().getCurrentLocationId(this),
                new INetworkListeners.ErrorListener() {
                    @Override
                    public void onErrorResponse(INetworkListeners.INetworkError error) {
                        DebugLog.d(TAG, "Error while fetching triggered video ad from cloud: " + error.getMessage());
                    }
                },
                new INetworkListeners.ResponseListener<ResVenueOffers>() {
                    @Override
                    public void onResponse(ResVenueOffers response) {
                        DebugLog.d(TAG, "onResponse: " + (response != null ? response.toJson() : null));
                        // The ad is shown only for a non-null, valid response with at least one
                        // offer, and only the first offer is used.
                        if (response != null && response.isValid() && response.getOffers() != null && response.getOffers().length > 0) {
                            // Elapsed milliseconds become seconds; for example, 1530 ms logs as
                            // 1.53.
                            double executionTime = (System.currentTimeMillis() - tStart) / 1000.0;
                            DebugLog.d(TAG, "====> [Triggered video_ad] fetchTriggeredVideoAd executionTime = " + executionTime);
                            showTriggeredVideoAd(response.getOffers()[0].getResUrl(), response.getOffers()[0].getUid(), response.getOffers()[0].getName());
                        }

                    }
                });
    }

    public void showTriggeredVideoAd(String resUrl, String uid, String name) {
        DebugLog.d(TAG, "Show Triggered Video Ad");
        Intent videoTriggeredIntent = new Intent(this, VideoTriggeredAdActivity.class);
        videoTriggeredIntent.putExtra(VideoTriggeredAdActivity.VIDEO_URL, resUrl);
        videoTriggeredIntent.putExtra(VideoTriggeredAdActivity.VIDEO_UID, uid);
        videoTriggeredIntent.putExtra(VideoTriggeredAdActivity.VIDEO_NAME, name);
        // This flag tells VideoTriggeredAdActivity that the video came from a triggered ad.
        videoTriggeredIntent.putExtra(VideoTriggeredAdActivity.IS_TRIGGERED_VIDEO_AD, true);

        videoTriggeredIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(videoTriggeredIntent);
    }

    public void showReward(String rewardId) {
        DebugLog.d(TAG, "Start reward");
        Intent rewardIntent = new Intent(this, RewardActivity.class);
        rewardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        rewardIntent.putExtra(RewardActivity.EXTRA_REWARD_ID, rewardId);
        startActivity(rewardIntent);
    }

    /**
     * True while the lifecycle callback counts at least one active screen. The field is set in
     * onCreate.
     */
    public boolean appIsInForground() {
        return activitiesLifecycleCallbacks.getActiveScreensCounter() > 0;
    }

    @Override
    public void onTerminate() {
        // Removes the callback registered in onCreate before the base class tears down.
        unregisterActivityLifecycleCallbacks(activitiesLifecycleCallbacks);
        super.onTerminate();
    }
}
