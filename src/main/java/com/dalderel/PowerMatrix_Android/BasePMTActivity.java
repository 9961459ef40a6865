package com.dalderel.PowerMatrix_Android;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;

import com.anthonycr.grant.PermissionsManager;
import com.dalderel.PowerMatrix_Android.fragments.ObsoleteAppDialogFragment;
import com.dalderel.PowerMatrix_Android.realm.PMTRealmDefines;
import com.dalderel.PowerMatrix_Android.utils.DataStorage;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;
import com.dalderel.PowerMatrix_Android.utils.LocalyticsManager;
import com.jalvaren.sdk.PMTSdk;
import com.jalvaren.sdk.cloud.CloudAPI;
import com.jalvaren.sdk.handlers.SdkInitResultReceiver;

import io.realm.Realm;

/**
 * Abstract class that include some common Jalvaren functions for an Activity
 *
 */
abstract class BasePMTActivity extends AppCompatActivity implements SdkInitResultReceiver.SdkInitCallback {
    /**
     * The receiver, the listener and the SDK result receiver are all created per activity instance
     * in onCreate, so none of them outlive it.
     */
    private static final String TAG = BasePMTActivity.class.getSimpleName();

    /**
     * In onCreate() we don't know yet if BT is on/off - so we defined here an interface for
     * listening to Bluetooth changed state event. Typically we will want this in case BT state is off and
     * our scenario continues only after the user turned it on.
     */
    public interface BluetoothChangedListener {
        /**
         * Called at most once per turnBTOn() call, on the main thread, when the adapter first
         * reports STATE_ON. The listener is then cleared.
         */
        void onBTHasTurnedOn();
    }

    private BluetoothAdapter bluetoothAdapter;
    private BroadcastReceiver btStateChangedReceiver;
    private BluetoothChangedListener bluetoothChangedListener;
    private SdkInitResultReceiver sdkInitResultReceiver;

    /**
     * This class only resets it to false; subclasses set it to true once either init callback
     * arrives, success or failure.
     */
    protected boolean sdkInitDone;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Every runtime permission result is forwarded to Grant so its pending requests get
        // notified. A subclass overriding this must keep the call.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init Realm:
        Realm.init(getApplicationContext());
        // Runs on every activity creation, before any subclass code in onCreate can open the
        // default Realm.
        Realm.setDefaultConfiguration(PMTRealmDefines.DEFAULT_CONFIG); // Create default config.

        // The Handler is bound to the looper of the calling thread (the main thread here), so
        // results posted through it run there.
        sdkInitResultReceiver = new SdkInitResultReceiver(new Handler());

        // We must say for sure that we waiting for SDK init return from our side now:
        sdkInitDone = false;

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        btStateChangedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // ERROR is the fallback for a missing extra, so such an intent never matches
                // STATE_ON.
                int currentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                if (BluetoothAdapter.STATE_ON == currentState) {
                    DebugLog.d(TAG, "Bluetooth has turned on");

                    // With no pending listener the receiver stays registered; onStop unregisters
                    // it.
                    if (null != bluetoothChangedListener) {
                        bluetoothChangedListener.onBTHasTurnedOn();
                        // Cleared right after the call so a later STATE_ON broadcast cannot fire
                        // the same callback twice.
                        bluetoothChangedListener = null;
                        // Unregister BT receiver as we don't need listening
                        // no more to BT change event:
                        context.unregisterReceiver(btStateChangedReceiver);
                    }
                }
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only now that we are in start state we can define sdkInitResultReceiver to listen to SDK init.
        // results. This is since SdkInitResultReceiver.SdkInitCallback is a sub-interface of interface
        // ResultsReceiver and we should define it AFTER onCreate() - here in on onStart().
        sdkInitResultReceiver.setSdkInitCallback(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This is important so no memory leaks in activity lifecycle.
        // Please note that this might happen if user went to BG when still BT is off.
        // In this case we should unregister listening to BT change on BG. If user will come back
        // to foreground all scenarios should check if BT turned ON:
        if (null != btStateChangedReceiver) {
            DebugLog.d(TAG, "Going to BG while listening to BT change event, so abort listening");
            // Note that in case that BT was turned on this receiver already unregistered,
            // so in this case using try{}-catch{} for this:
            try {
                // Throws if the receiver is not registered: either turnBTOn was never called, or
                // the receiver already unregistered itself when BT came on.
                unregisterReceiver(btStateChangedReceiver);
            } catch (Exception e) {
                DebugLog.w(TAG, "Unable to unregister BT change listener");
            }
        }
        // This is to prevent memory leaks - to release strong references to the SdkInitCallback object.
        sdkInitResultReceiver.setSdkInitCallback(null);
    }

    // This function is responsible for presenting the updating app to user:
    public void showObsoleteAppDialogFragment() {
        ObsoleteAppDialogFragment dialogFragment = new ObsoleteAppDialogFragment();
        dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreenWhiteBackground);
        dialogFragment.show(getSupportFragmentManager(), ObsoleteAppDialogFragment.class.getSimpleName());
    }

    protected void initJalvarenSDK() {
        // These keys are what CloudAPI receives, and it is configured before PMTSdk.init runs
        // below.
        Bundle cloudConfig = new Bundle();
        // sdk setup add account url:
        cloudConfig.putString("SDK_ADD_ACCOUNT", getString(R.string.url_sdk_add_account));
        // sdk setup update account url:
        cloudConfig.putString("SDK_SETTINGS", getString(R.string.url_sdk_settings));
        // sdk setup location url:
        cloudConfig.putString("SDK_CURRENT_LOCATION_DATA", getString(R.string.url_sdk_location));
        // sdk setup taptocharge url:
        cloudConfig.putString("SDK_TAP_TO_CHARGE", getString(R.string.url_sdk_tap_to_charge));
        // sdk log events url:
        cloudConfig.putString("LOG_EVENT_URL", getString(R.string.url_sdk_logs));
        CloudAPI.init(cloudConfig);

        String oldAppAccountId = DataStorage.getInstance().getOldAppAccountId(this);
        // The SDK callback is attached only between onStart and onStop, so this should be called
        // while the activity is started.
        PMTSdk.init(sdkInitResultReceiver, getString(R.string.app_key), getString(R.string.app_id), oldAppAccountId, true);
        PMTSdk.setDebugMode(true);
    }

    /**
     * Boolean function indicating if the BT is on
     * @return true iff on
     */
    protected boolean isBTOn() {
        // False when the device has no Bluetooth, because getDefaultAdapter() returns null there.
        return (null != bluetoothAdapter && bluetoothAdapter.isEnabled());
    }

    /**
     * Function responsible to turn BT on in case it is turned off
     * @param callback - interface listening to BT event - turned on
     */
    protected void turnBTOn(BluetoothChangedListener callback) {
        // The listener is stored even with no adapter. In that case nothing is registered and the
        // callback never fires.
        bluetoothChangedListener = callback;

        if (null != bluetoothAdapter) {
            IntentFilter btFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Registered before enable() so that the STATE_ON broadcast cannot be missed.
            registerReceiver(btStateChangedReceiver, btFilter);
            // enable() returns before BT is on; the STATE_ON broadcast arrives later.
            bluetoothAdapter.enable();
        }
    }

    @Override
    public void onInitSuccess() {
        onPMTSdkInitSucceed();

        // The subclass hook runs first, then the Localytics customer data is set.
        LocalyticsManager.initCustomerAndProfileData(this);
    }

    @Override
    public void onInitFailed(int errorCode) {
        onPMTSdkInitFailed(errorCode);
    }

    @Override
    public Context getContext() {
        // Hands the SDK the activity itself, not the application context.
        return this;
    }

    /***
     * Those two functions are delegation of onInitSuccess() and onInitFailed()
     * for derived classes. It is made in order to encapsulate sdkInitResultReceiver object
     * inside this abstract class for easy maintenance
     */
    protected abstract void onPMTSdkInitSucceed();
    protected abstract void onPMTSdkInitFailed(int errorCode);

}
