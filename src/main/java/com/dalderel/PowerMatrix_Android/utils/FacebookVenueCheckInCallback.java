package com.dalderel.PowerMatrix_Android.utils;

import android.content.Context;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.dalderel.PowerMatrix_Android.model.PMTVenueDetails;

/**
 * Reports the outcome of a venue check-in share to Localytics once. The first callback clears both
 * fields, so any later callback only reaches the warning branch.
 */
public class FacebookVenueCheckInCallback implements FacebookCallback<Sharer.Result> {
    private static final String TAG = FacebookVenueCheckInCallback.class.getSimpleName();

    private Context context;
    private PMTVenueDetails venueDetails;

    /**
     * Keeps the context until the first callback arrives.
     */
    public FacebookVenueCheckInCallback(final Context context, final PMTVenueDetails venueDetails) {
        this.context = context;
        this.venueDetails = venueDetails;
    }

    @Override
    public void onSuccess(Sharer.Result result) {

        // log the result of the share
        if (context != null) {
            DebugLog.d(TAG, "Log success event to Localytics");
            LocalyticsManager.facebookCheckInEvents(context, venueDetails, LocalyticsManager.SUCCESS);

            // set to null, as may live for a long time
            context = null;
            venueDetails = null;
        } else {
            DebugLog.w(TAG, "No context to log event with");
        }
    }

    @Override
    public void onCancel() {

        // log the result of the share
        if (context != null) {
            DebugLog.d(TAG, "Log cancel event to Localytics");
            LocalyticsManager.facebookCheckInEvents(context, venueDetails, LocalyticsManager.CANCELED);

            // set to null, as may live for a long time
            context = null;
            venueDetails = null;
        } else {
            DebugLog.w(TAG, "No context to log event with");
        }
    }

    @Override
    public void onError(FacebookException error) {

        // log the result of the share
        if (context != null) {
            DebugLog.d(TAG, "Log error event to Localytics");
            LocalyticsManager.facebookCheckInEvents(context, venueDetails, LocalyticsManager.FAILED);

            // set to null, as may live for a long time
            context = null;
            venueDetails = null;
        } else {
            DebugLog.w(TAG, "No context to log event with");
        }
    }
}
