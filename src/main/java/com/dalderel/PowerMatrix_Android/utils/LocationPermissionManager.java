/*
 * Tracks whether the app holds coarse or fine location permission through one singleton. It
 * persists the last observed state in the default preferences and broadcasts a local intent when
 * the state turns from not granted to granted. The in-memory state is set only by
 * loadAndGetLastGrantedState and updateByCurrentState, and saveCurrentGrantedState only writes to
 * preferences. One of the first two must therefore run before notifyPermissionNowGranted for any
 * broadcast to happen.
 */
package com.dalderel.PowerMatrix_Android.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.anthonycr.grant.PermissionsManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LocationPermissionManager {

    private static final String TAG = LocationPermissionManager.class.getSimpleName();

    private static final LocationPermissionManager LOCATION_PERMISSION_MANAGER_INST = new LocationPermissionManager();

    public static final String LOCATION_PERMISSION_GRANTED_ACTION = "com.dalderel.PowerMatrix_Android.LOCATION_PERMISSION_GRANTED";

    /**
     * Stored as ints in preferences, so changing a value breaks how earlier saved states are read.
     */
    public static final int PERMISSION_UNKNOWN = 0;
    public static final int PERMISSION_GRANTED = 2;
    public static final int PERMISSION_NOT_GRANTED = 3;

    private static final String LOCATION_PERMISSION_LAST_STATE_KEY = "lplskey";

    /**
     * Starts as PERMISSION_UNKNOWN and stays that way until a load or update runs.
     */
    private int lastKnownGrantedState;

    private LocationPermissionManager() {
        lastKnownGrantedState = PERMISSION_UNKNOWN;
    }

    public static LocationPermissionManager getInstance() {
        return LOCATION_PERMISSION_MANAGER_INST;
    }

    /**
     * Coarse location is checked first, and fine location is queried only when coarse is missing.
     */
    public boolean hasAnyPermissionGranted(final Context context) {
        //check for coarse location first, and if not fine location
        return PermissionsManager.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                || PermissionsManager.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Copies a successful read into the in-memory state as well. It returns PERMISSION_UNKNOWN
     * when nothing is stored; on an exception it also returns PERMISSION_UNKNOWN and leaves the
     * in-memory state unchanged.
     */
    @PermissionState
    public int loadAndGetLastGrantedState(final Context context) {

        @PermissionState int lastKnownState = PERMISSION_UNKNOWN;

        try {

            lastKnownState = PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .getInt(
                            LOCATION_PERMISSION_LAST_STATE_KEY,
                            PERMISSION_UNKNOWN);

            lastKnownGrantedState = lastKnownState;

        } catch (final Exception e) {
            DebugLog.d(TAG, "Cannot get last state from pref");
        }

        return lastKnownState;
    }

    /**
     * Writes either PERMISSION_GRANTED or PERMISSION_NOT_GRANTED from the live check and leaves
     * lastKnownGrantedState untouched.
     */
    public void saveCurrentGrantedState(final Context context) {

        try {

            final SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);

            if (hasAnyPermissionGranted(context)) {
                sharedPreferences
                        .edit()
                        .putInt(
                                LOCATION_PERMISSION_LAST_STATE_KEY,
                                PERMISSION_GRANTED)
                        .apply();
            } else {
                sharedPreferences
                        .edit()
                        .putInt(
                                LOCATION_PERMISSION_LAST_STATE_KEY,
                                PERMISSION_NOT_GRANTED)
                        .apply();
            }

        } catch (final Exception e) {
            DebugLog.w(TAG, "Cannot save current permission state");
        }
    }

    /**
     * Fires only for PERMISSION_NOT_GRANTED followed by a granted check; PERMISSION_UNKNOWN never
     * triggers it. The in-memory state is not updated here, so repeated calls broadcast again
     * until updateByCurrentState runs.
     */
    public void notifyPermissionNowGranted(final Context context) {

        if (PERMISSION_NOT_GRANTED == lastKnownGrantedState && hasAnyPermissionGranted(context)) {

            DebugLog.d(TAG, "User has granted permission - notify");

            final Intent actionGrantedIntent = new Intent(LOCATION_PERMISSION_GRANTED_ACTION);

            // LocalBroadcastManager delivers only to receivers registered inside this app's
            // process.
            LocalBroadcastManager
                    .getInstance(context)
                    .sendBroadcast(actionGrantedIntent);

        } else {
            DebugLog.d(TAG, "Still not granted or no change has been made");
        }
    }

    public void updateByCurrentState(final Context context) {

        if (hasAnyPermissionGranted(context)) {
            lastKnownGrantedState = PERMISSION_GRANTED;
        } else {
            lastKnownGrantedState = PERMISSION_NOT_GRANTED;
        }
    }

    /**
     * Source retention drops the annotation at compile time, and it lists no allowed values, so
     * nothing checks the ints it marks.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PermissionState {
    }
}
