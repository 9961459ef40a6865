// Stand-in for the Localytics analytics and in-app messaging service: keeps the privacy opt-out,
// the messaging listener and the push id; every other call is only logged.
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import java.util.Map;

/**
 * Static front of the analytics service. Nothing is uploaded: events, screens, dimensions and
 * profile values are written to the log.
 */
public final class Localytics {

    private static final String TAG = "Localytics";

    public enum ProfileScope {
        ORGANIZATION
    }

    private static volatile boolean optedOut;

    private static volatile MessagingListenerV2Adapter messagingListener;

    private static volatile String pushRegistrationId;

    private Localytics() {
    }

    public static void autoIntegrate(final Application application) {
        Log.d(TAG, "autoIntegrate " + application.getPackageName());
    }

    public static void pauseDataUploading(final boolean pause) {
        Log.d(TAG, "pauseDataUploading " + pause);
    }

    public static void setPrivacyOptedOut(final boolean optOut) {
        optedOut = optOut;
        Log.d(TAG, "setPrivacyOptedOut " + optOut);
    }

    public static boolean isOptedOut() {
        return optedOut;
    }

    public static void setMessagingListener(final MessagingListenerV2Adapter listener) {
        messagingListener = listener;
    }

    /**
     * The listener the service asks before it shows a campaign's in-app message; null until one
     * is set.
     */
    public static MessagingListenerV2Adapter getMessagingListener() {
        return messagingListener;
    }

    public static void onNewIntent(final Activity activity, final Intent intent) {
        Log.d(TAG, "onNewIntent " + activity.getClass().getSimpleName() + " " + intent);
    }

    public static void setPushRegistrationId(final String registrationId) {
        pushRegistrationId = registrationId;
        Log.d(TAG, "setPushRegistrationId " + registrationId);
    }

    public static String getPushRegistrationId() {
        return pushRegistrationId;
    }

    public static void tagScreen(final String screen) {
        Log.d(TAG, "tagScreen " + screen);
    }

    public static void tagEvent(final String event, final Map<String, String> attributes) {
        Log.d(TAG, "tagEvent " + event + " " + attributes);
    }

    public static void setCustomDimension(final int dimension, final String value) {
        Log.d(TAG, "setCustomDimension " + dimension + "=" + value);
    }

    public static void setCustomerId(final String customerId) {
        Log.d(TAG, "setCustomerId " + customerId);
    }

    public static void setProfileAttribute(final String attribute, final String value, final ProfileScope scope) {
        Log.d(TAG, "setProfileAttribute " + scope + " " + attribute + "=" + value);
    }

    public static void setCustomerFirstName(final String firstName) {
        Log.d(TAG, "setCustomerFirstName " + firstName);
    }

    public static void setCustomerLastName(final String lastName) {
        Log.d(TAG, "setCustomerLastName " + lastName);
    }

    public static void setCustomerFullName(final String fullName) {
        Log.d(TAG, "setCustomerFullName " + fullName);
    }

    public static void setCustomerEmail(final String email) {
        Log.d(TAG, "setCustomerEmail " + email);
    }
}
