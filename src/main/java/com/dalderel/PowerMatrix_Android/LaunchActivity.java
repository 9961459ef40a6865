/*
 * Runs the startup screen. onCreate sets up crash reporting, networking, analytics and the saved
 * login, asks the server for settings, and shows the on-boarding fragment only on a first launch.
 * Each start makes sure Bluetooth is on before initializing the SDK. Two flags, boardingDone and
 * sdkInitDone, act as a join: whichever of on-boarding and SDK init finishes second moves on to
 * AppActivity and finishes this screen. A receiver shows the obsolete-app dialog while the
 * activity is registered for it, from creation or restart until stop.
 */
package com.dalderel.PowerMatrix_Android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.dalderel.PowerMatrix_Android.fragments.OnBoardingFragment;
import com.dalderel.PowerMatrix_Android.network.NetworkManager;
import com.dalderel.PowerMatrix_Android.tasks.AppSettingsTask;
import com.dalderel.PowerMatrix_Android.utils.AppLoginManager;
import com.dalderel.PowerMatrix_Android.utils.DataStorage;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;
import com.dalderel.PowerMatrix_Android.utils.LocalyticsManager;

import io.fabric.sdk.android.Fabric;

public class LaunchActivity extends BasePMTActivity {
    private static final String TAG = LaunchActivity.class.getSimpleName();

    private ProgressBar waitIndicator;

    /**
     * Set in onCreate (true unless this is a first launch) and in onBoardingFinish. Both SDK
     * result callbacks read it to decide whether to move on.
     */
    private boolean boardingDone;

    /**
     * Acts only when the action is OBSOLETE and the boolean extra under the same key is true; a
     * false or missing extra is ignored.
     */
    private BroadcastReceiver obsoleteAppBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AppSettingsTask.OBSOLETE) &&
                    intent.getBooleanExtra(AppSettingsTask.OBSOLETE, false)) {
                showObsoleteAppDialogFragment();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class sets up Realm, the SDK result receiver and the Bluetooth state receiver
        // here, so this call must come before the rest.
        super.onCreate(savedInstanceState);

        // Init crashlytics as soon as possible for tracking crashes:
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_launch);
        waitIndicator = (ProgressBar) findViewById(R.id.activity_launch_wait_indicator);

        // Initialize NetworkManager:
        NetworkManager.getInstance().init(getApplicationContext(), true);
        // Reset previous data on launch:
        DataStorage.getInstance().setCurrentLocationId(this, null);

        // Localytics:
        LocalyticsManager.setShouldSendSessionStart(getApplicationContext());

        // Register a broadcast receiver for app obsolete:
        registerReceiver(obsoleteAppBroadcastReceiver,
                new IntentFilter(AppSettingsTask.OBSOLETE));

        // Try to login with the same credentials which are saved in the app:
        AppLoginManager.getInstance().initByState(getApplicationContext());
        // Getting settings from server:
        new AppSettingsTask().execute(this, null);

        // Reset before the first-launch check so the join with SDK init starts from a known state.
        // On a repeat launch nothing waits for on-boarding, so it is marked done at once.
        boardingDone = false;

        // Await end of boarding if this is a first launch:
        if (DataStorage.getInstance().isFirstLaunch(this)) {
            // Show the on-boarding only for a first launch:
            showOnBoardingFragment();
        } else {
            boardingDone = true;
        }
    }

    public void showOnBoardingFragment() {
        replaceFragmentByClass(OnBoardingFragment.class);
    }

    /**
     * Both permission outcomes end on-boarding the same way, so the choice itself does not change
     * the flow here.
     */
    public void continueWithPermission() {
        onBoardingFinish();
    }

    public void continueWithoutPermission() {
        onBoardingFinish();
    }

    /**
     * Swaps the fragment in the launch container for a new instance of the given class, which
     * needs a public no-argument constructor. If instantiation fails, the failure is only logged
     * and the old fragment stays. The old fragment is removed in its own transaction, then the new
     * one is added, tagged with its simple class name.
     */
    private void replaceFragmentByClass(Class<? extends Fragment> fragmentClass) {

        try {

            Fragment fragment = fragmentClass.newInstance();

            if (null != fragment) {
                FragmentManager fm = getSupportFragmentManager();
                Fragment oldFragment = fm.findFragmentById(R.id.activity_launch_fragment_container);

                if (null != oldFragment) {
                    fm.beginTransaction()
                            .remove(oldFragment)
                            .commit();
                }

                fm.beginTransaction().add(R.id.activity_launch_fragment_container,
                        fragment, fragmentClass.getSimpleName()).commit();
            } else {
                DebugLog.d(TAG, "No fragment instance for type %s",
                        fragmentClass.getSimpleName());
            }

        } catch (Exception e) {
            DebugLog.d(TAG, "Cannot make new fragment of type %s\nDue to error %s",
                    fragmentClass.getSimpleName(), e.getMessage());
        }
    }

    @Override
    protected void onStart() {
        DebugLog.d(TAG, "Inside onStart");
        // super.onStart must come first, because the base class attaches this activity as the SDK
        // init callback there. Only then do the results of the init below reach
        // onPMTSdkInitSucceed or onPMTSdkInitFailed.
        super.onStart();

        // This is in order to ensure that bluetooth is on since this is a must for PMT SDK:
        if (isBTOn()) {
            initJalvarenSDK();
        } else {
            // With Bluetooth off, the base class registers a state receiver and asks the adapter
            // to enable. The SDK is initialized once STATE_ON arrives. With no adapter, neither
            // branch initializes the SDK on this start.
            turnBTOn(new BasePMTActivity.BluetoothChangedListener() {
                @Override
                public void onBTHasTurnedOn() {
                    DebugLog.d(TAG, "BT is now ON - init SDK");
                    initJalvarenSDK();
                }
            });
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Register a broadcast receiver for app obsolete:
        registerReceiver(obsoleteAppBroadcastReceiver,
                new IntentFilter(AppSettingsTask.OBSOLETE));
    }

    @Override
    protected void onStop() {
        DebugLog.d(TAG, "Inside onStop");
        super.onStop();

        // Unregister broadcast receiver for an app obsolete:
        try {
            // Wrapped because unregistering a receiver that is not registered throws
            // IllegalArgumentException; here the exception is printed and otherwise ignored.
            unregisterReceiver(obsoleteAppBroadcastReceiver);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    protected void onPMTSdkInitSucceed() {
        DebugLog.d(TAG, "SDK init finish successfully - now check if first launch");
        // Marks SDK init as finished, so a later onBoardingFinish can go on at once.
        sdkInitDone = true;

        // Check if this is a first launch (we want to start once the sdk init. and the onboard if necessary):
        if (DataStorage.getInstance().isFirstLaunch(this)) {
            // On a first launch both tasks must finish. If on-boarding is still open,
            // onBoardingFinish does the navigation later.
            if (boardingDone) {
                DebugLog.d(TAG, "First launch and launch process done so continue");
                waitIndicator.setVisibility(View.GONE);
                nextToMainActivity();
            } else {
                DebugLog.d(TAG, "First launch, still waiting for launch process to finish");
            }
        } else {
            DebugLog.d(TAG, "This is not first launch - can continue");
            nextToMainActivity();
        }
    }

    @Override
    protected void onPMTSdkInitFailed(int errorCode) {
        DebugLog.d(TAG, "Jalvaren SDK init failed with error: " + errorCode);
        // A failure still counts as finished, so the flow goes on to AppActivity without the SDK
        // instead of waiting behind the indicator.
        sdkInitDone = true;
        waitIndicator.setVisibility(View.GONE);
        if (boardingDone){
            nextToMainActivity();
        }
    }


    /**
     * Reached through continueWithPermission or continueWithoutPermission. If the SDK is not done
     * yet, the wait indicator is shown above the on-boarding fragment, and the SDK callback
     * navigates later.
     */
    public void onBoardingFinish() {
        // Boarding is done, check if can continue:
        boardingDone = true;
        if (sdkInitDone) {
            DebugLog.d(TAG, "After SDK init - we can continue");
            nextToMainActivity();
        } else {
            waitIndicator.setVisibility(View.VISIBLE);
            waitIndicator.bringToFront();
        }

    }

    public void nextToMainActivity() {
        startActivity(new Intent(LaunchActivity.this, AppActivity.class));
        // Finishing takes the launch screen off the back stack, so Back from AppActivity does not
        // return here.
        finish();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.activity_launch_fragment_container);
        // While on-boarding is shown, that fragment handles Back; otherwise the default behaviour
        // applies.
        if (fragment instanceof OnBoardingFragment){
            ((OnBoardingFragment)fragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

}
