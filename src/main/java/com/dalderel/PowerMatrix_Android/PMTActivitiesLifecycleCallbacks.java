/*
 * Counts started activities across the app to detect when it goes to the background. When the
 * count falls to zero, a task is posted to run one minute later. It finishes the last stopped
 * activity and those below it with the same affinity. Starting any activity before then cancels
 * the task. A negative count is treated as a normal exit and reset. The class works only when
 * registered as the application's activity lifecycle callbacks.
 */
package com.dalderel.PowerMatrix_Android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.dalderel.PowerMatrix_Android.utils.DebugLog;

/**
 * This class purpose is to implement Java interface ActivityLifecycleCallbacks
 * In order to be able to restart the application after one minute in background
 */
public class PMTActivitiesLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = PMTActivitiesLifecycleCallbacks.class.getSimpleName();
    /**
     * 1000 * 60 = 60000 ms of background time before the finish runs.
     */
    private static final long ONE_MINUTE_MILLIS = 1000 * 60;

    /**
     * Started minus stopped activities; zero means no activity is visible.
     */
    private int activeScreensCounter = 0;
    /**
     * The pending timeout task, or null when none is scheduled. It is kept so a later start or
     * exit can cancel it.
     */
    private Runnable restartAppTask;
    /**
     * Bound to the looper of the thread that constructs this object, so the posted task runs on
     * that thread.
     */
    private Handler restartAppHandler = new Handler();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        DebugLog.d(TAG, "Inside onActivityCreated for activity: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        DebugLog.d(TAG, "Inside onActivityStarted for activity: " + activity.getClass().getSimpleName());
        // Coming back within the minute cancels the pending finish, so the app carries on where it
        // was.
        if (null != restartAppTask) {
            restartAppHandler.removeCallbacks(restartAppTask);
            restartAppTask = null;
        }
        activeScreensCounter++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        DebugLog.d(TAG, "Inside onActivityResumed for activity: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        DebugLog.d(TAG, "Inside onActivityPaused for activity: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(final Activity lastActivity) {
        DebugLog.d(TAG, "Inside onActivityStopped for activity: " + lastActivity.getClass().getSimpleName());
        DebugLog.d(TAG, "Current active screens were: " + activeScreensCounter);
        activeScreensCounter--;
        // Example: A starts (1), B starts over it (2), A stops (1), then B stops (0) and the task
        // is scheduled. Starting B again within 60000 ms cancels it.
        if (activeScreensCounter == 0) {
            DebugLog.d(TAG, "App is in background - count 1 minute to restart");

            // Here we need to set up timer to restart the application after timeout:
            restartAppTask = new Runnable() {
                @Override
                public void run() {
                    // Skips an activity that is already finishing. finishAffinity closes it
                    // together with the activities below it in the task that share its affinity.
                    if (null != lastActivity && !lastActivity.isFinishing()) {
                        lastActivity.finishAffinity();
                    }
                }
            };
            restartAppHandler.postDelayed(restartAppTask, ONE_MINUTE_MILLIS);

        } else if (activeScreensCounter < 0) {
            // A stop without a matching start pushes the count below zero. The pending task is
            // dropped and counting starts again from zero.
            DebugLog.d(TAG, "App is terminating regularly - reset screens counter");
            restartAppHandler.removeCallbacks(restartAppTask);
            restartAppTask = null;
            activeScreensCounter = 0;
        }

        DebugLog.d(TAG, "New got active screens: " + activeScreensCounter);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        DebugLog.d(TAG, "Inside onActivitySaveInstanceState for activity: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        DebugLog.d(TAG, "Inside onActivityDestroyed for activity: " + activity.getClass().getSimpleName());
    }

    public int getActiveScreensCounter() {
        return activeScreensCounter;
    }
}
