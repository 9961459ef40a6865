/*
 * Tap-to-charge flow for phones that cannot transmit over BLE; the cloud decides the outcome from
 * scan reports. start resets the state, registers this handler for BLE results, starts a scan and
 * reports the TAP state. While shouldSendCounting is true, each non-empty scan is copied and
 * reported as COUNTING. The cloud response handler starts or restarts a timer, and when it fires
 * the last devices are sent as TIMEOUT. A battery-charging broadcast reports CRG_INT or CRG_EXT,
 * sends RESULT_STATE_CHARGING and stops. Cloud errors reach notifyError, which converts the server
 * reason into an SDK error code.
 */
package com.jalvaren.sdk.handlers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.jalvaren.sdk.PMTLog;
import com.jalvaren.sdk.Utils.DataStorage;
import com.jalvaren.sdk.bluetoothle.BleWrapper;
import com.jalvaren.sdk.bluetoothle.IPMTBluetoothDevice;
import com.jalvaren.sdk.cloud.CloudAPI;
import com.jalvaren.sdk.cloud.ITTCResHandler;

import java.util.ArrayList;

final class TTCWithCloudHandler extends TTCHandler
        implements ITTCResHandler.Listener {
    private static final String TAG = TTCWithCloudHandler.class.getSimpleName();
    /**
     * 15 seconds gives a 15 000 ms delay in startCounting.
     */
    private static final int TIMEOUT_IN_SEC = 15;
    /**
     * Gates COUNTING reports. start and restartCountingForSec set it; the timeout and stop clear
     * it.
     */
    private boolean shouldSendCounting;
    /**
     * The battery receiver may fire many times, and this flag keeps the charging report to one per
     * start.
     */
    private boolean isChargingWasNotified;
    /**
     * Starts as an empty array, so a timeout before any scan result sends null devices.
     */
    private IPMTBluetoothDevice[] lastReceivedDevices;
    private final ITTCResHandler ttcResponseHandler;
    private final Handler monitoringHandler;
    /**
     * Clears the counting flag first, so scans arriving after the timeout send no more COUNTING
     * reports.
     */
    private Runnable timeoutMonitoringTask = new Runnable() {
        @Override
        public void run() {
            shouldSendCounting = false;

            if (tapToChargeResultReceiver != null) {
                CloudAPI.tapToCharge(tapToChargeResultReceiver.getContext(),
                        (lastReceivedDevices.length > 0) ? lastReceivedDevices : null,
                        ITTCResHandler.APP_STATE_TIMEOUT, ttcResponseHandler, ttcResponseHandler);
            }
        }
    };

    TTCWithCloudHandler(TapToChargeResultReceiver tapToChargeResultReceiver) {
        super(tapToChargeResultReceiver);
        // A Handler built without a looper binds to the constructing thread's looper, so this
        // handler must be created on a thread that has one.
        monitoringHandler = new Handler();
        // The cloud response handler gets this object as its listener, which is how startCounting,
        // restartCountingForSec and notifyError get called.
        ttcResponseHandler = CloudAPI.getTTCResHandler(this);
    }

    @Override
    public void start() {
        // Without a context the whole start is skipped: no scan and no TAP report.
        if (getContext() != null) {
            lastReceivedDevices = new IPMTBluetoothDevice[0];
            isChargingWasNotified = false;
            shouldSendCounting = true;
            ttcResponseHandler.resetPostponeTime();

            // Registers as the BLE callback before scanning, so that no results are lost.
            BleWrapper.setCallback(this);
            BleWrapper.scanPMTDevices();

            //Notify that user taps to start proprietary TTC flow
            CloudAPI.tapToCharge(tapToChargeResultReceiver.getContext(), null, ITTCResHandler.APP_STATE_TAP,
                    ttcResponseHandler, ttcResponseHandler);
        }
    }

    @Override
    public void stop() {
        // Must run before the receiver is cleared, because the base stop reaches the context
        // through it; in the reverse order the battery receiver would stay registered.
        super.stop();
        BleWrapper.setCallback(null);
        tapToChargeResultReceiver = null;
        shouldSendCounting = false;
        // Cancels any pending timeout, so no TIMEOUT report follows a stop.
        monitoringHandler.removeCallbacks(timeoutMonitoringTask);
    }

    @Override
    protected void onCharging() {
        if (!isChargingWasNotified && tapToChargeResultReceiver != null) {
            isChargingWasNotified = true;
            Context context = tapToChargeResultReceiver.getContext();

            // Embedded devices report CRG_INT, and all others report CRG_EXT.
            if (DataStorage.getInstance().shouldTreatAsEmbedded()) {
                CloudAPI.tapToCharge(context, null, ITTCResHandler.APP_STATE_CRG_INT,
                    ttcResponseHandler, ttcResponseHandler);
            } else {
                CloudAPI.tapToCharge(context, null, ITTCResHandler.APP_STATE_CRG_EXT,
                    ttcResponseHandler, ttcResponseHandler);
            }

            //Send success callback
            tapToChargeResultReceiver.send(TapToChargeResultReceiver.RESULT_STATE_CHARGING,
                    Bundle.EMPTY);

            // Called after the result is sent, because stop clears tapToChargeResultReceiver.
            stop();
        }
    }

    @Override
    public void startCounting() {
        // Posts the timeout without removing any earlier one; restartCountingForSec is the variant
        // that replaces it.
        monitoringHandler.postDelayed(timeoutMonitoringTask, TIMEOUT_IN_SEC * 1000L);
    }

    @Override
    public void restartCountingForSec(int sec) {
        shouldSendCounting = true;
        monitoringHandler.removeCallbacks(timeoutMonitoringTask);
        // The long multiplication turns seconds into milliseconds, so 20 gives 20 000 ms.
        monitoringHandler.postDelayed(timeoutMonitoringTask, sec * 1000L);
    }

    @Override
    public void onPMTDevicesFound(ArrayList<IPMTBluetoothDevice> devices) {
        // Reads devices.size() before any check, so callers must pass a list, never null.
        PMTLog.d(TAG, "Got " + devices.size() + " PMT devices");

        if (tapToChargeResultReceiver != null) {
            int size = devices.size();

            // An empty scan keeps the previous lastReceivedDevices, so the timeout still sends the
            // last non-empty set.
            if (shouldSendCounting && size > 0) {
                PMTLog.d(TAG, "Updating local TTC cache with devices and sending app state counting");

                Context context = tapToChargeResultReceiver.getContext();

                //Replace last received devices data with new one
                lastReceivedDevices = new IPMTBluetoothDevice[size];

                //Update last received devices from original list
                for (int i = 0; i < size; i++) {
                    // Each entry is stored through BleWrapper.copyDevice rather than taken from
                    // the list directly.
                    lastReceivedDevices[i] = BleWrapper.copyDevice(devices.get(i));
                }

                CloudAPI.tapToCharge(context, lastReceivedDevices, ITTCResHandler.APP_STATE_COUNTING,
                        ttcResponseHandler, ttcResponseHandler);
            }
        } else {
            PMTLog.w(TAG, "No TTC result receiver to work with");
        }
    }

    @Override
    public void notifyError(String reasonState) {
        if (tapToChargeResultReceiver != null) {
            Bundle resBundle = new Bundle();
            int errorCode = TapToChargeResultReceiver.ERROR_CODE_DEFAULT;

            // The conversion is 13 minus the server code, so server code 1 becomes 12 and 3
            // becomes 10. A null or non-numeric reasonState makes parseInt throw and keeps
            // ERROR_CODE_DEFAULT (12).
            try {
                //retrieve in reason state field error code for sdk standard
                int errorCodeFromServer = Integer.parseInt(reasonState);
                PMTLog.d(TAG, "Got from server error code: " + errorCodeFromServer + " need to convert");

                //server gives in descending positive numbers (for app server error codes)
                errorCode = 13 - errorCodeFromServer;
            } catch (Exception e) {
                PMTLog.w(TAG, "Cannot get error code for TTC from: " + reasonState);
            }

            // No reason state goes into the bundle, so the result receiver sends no QTC event for
            // this error.
            resBundle.putInt(TapToChargeResultReceiver.EXTRA_ERROR_CODE, errorCode);
            PMTLog.d(TAG, "Notifying error with code: " + errorCode + " and state unknown");

            tapToChargeResultReceiver.send(TapToChargeResultReceiver.RESULT_STATE_ERROR, resBundle);
        }
    }
}
