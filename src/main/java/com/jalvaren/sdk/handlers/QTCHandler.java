/*
 * Runs a BLE-only tap-to-charge attempt. start broadcasts the token over BLE, locks transmission
 * and runs a once-per-second countdown. Scan results seen along the way decide which error is
 * reported if no charging is seen before the countdown ends. Two seconds before the end, the lock
 * is released and a scan is run; at zero the chosen error is sent and the handler stops. A
 * charging notification sends the charging result once and stops. A failed advertisement passes
 * the same result receiver to a cloud-based handler as a fallback. A second start while started,
 * or a second stop while stopped, returns at once.
 */
package com.jalvaren.sdk.handlers;

import android.os.Bundle;
import android.os.Handler;

import com.jalvaren.sdk.PMTLog;
import com.jalvaren.sdk.Utils.DataStorage;
import com.jalvaren.sdk.bluetoothle.BleWrapper;
import com.jalvaren.sdk.bluetoothle.IPMTBluetoothDevice;

import java.util.ArrayList;

final class QTCHandler extends TTCHandler {

    private static final String TAG = QTCHandler.class.getSimpleName();

    /**
     * The task is posted at once and rescheduled every second, so the counter runs from 15 down to
     * 0 and the error is sent about 15 seconds after start.
     */
    private static final int TIMEOUT_IN_SEC = 15;
    private static final int NOTIFY_NO_CHARGE_ON_SEC_LEFT = 0;
    /**
     * With 2 seconds left, the task releases the transmit lock and scans, so fresh device states
     * can arrive before the error is sent at 0.
     */
    private static final int INVESTIGATE_NO_CHARGE_ON_SEC_LEFT = 2;
    private static final long ONE_SEC_IN_MS = 1000;

    private static final int UNDEFINED = 0;
    private static final int STARTED = 1;
    private static final int STOPED = 2;

    private int timeoutCounter;
    /**
     * Created in the constructor with no Looper argument, so the Handler binds to the constructing
     * thread's Looper; that thread must have one.
     */
    private final Handler monitoringHandler;
    private final Runnable qtcMonitoringTask = new Runnable() {
        @Override
        public void run() {
            // decide what to do when it's time to check for charge start
            if (timeoutCounter == NOTIFY_NO_CHARGE_ON_SEC_LEFT) {
                timeoutCounter = TIMEOUT_IN_SEC;
                // The error must be sent before stop, because stop clears
                // tapToChargeResultReceiver and notifyError would then send nothing.
                notifyError();
                stop();
            } else if (timeoutCounter == INVESTIGATE_NO_CHARGE_ON_SEC_LEFT) {
                BleWrapper.unLockTransmit();
                BleWrapper.scanPMTDevices();
                timeoutCounter--;
                // Rescheduling keeps the one-second tick going after the scan.
                monitoringHandler.postDelayed(qtcMonitoringTask, ONE_SEC_IN_MS);
            } else {
                timeoutCounter--;
                monitoringHandler.postDelayed(qtcMonitoringTask, ONE_SEC_IN_MS);
            }
        }
    };
    /**
     * The error code and reason state to send at timeout. start resets them to no-proximity, and
     * scan results update them.
     */
    private int timeoutErrorCode;
    private String doneReasonState;
    /**
     * Keeps the charging result from being sent more than once.
     */
    private boolean isChargingWasNotified;
    private int currentState = UNDEFINED;

    QTCHandler(TapToChargeResultReceiver tapToChargeResultReceiver) {
        super(tapToChargeResultReceiver);
        monitoringHandler = new Handler();
    }

    @Override
    public void start() {
        // A second start while running returns, so the countdown and the broadcast are not
        // doubled.
        if (currentState == STARTED) {
            return;
        }
        currentState = STARTED;
        isChargingWasNotified = false;
        timeoutCounter = TIMEOUT_IN_SEC;
        timeoutErrorCode = TapToChargeResultReceiver.ERROR_CODE_NO_PROXIMITY;
        doneReasonState = TapToChargeResultReceiver.STATE_NO_PROXIMITY;

        // Registers this handler for BLE callbacks before broadcasting, so transmit results from
        // the broadcast reach it.
        BleWrapper.setCallback(this);

        PMTLog.d(TAG, "Going to broadcast over BLE with token:" + DataStorage.getInstance().getTTCCounter());
        BleWrapper.broadcastQTC();
        // The lock is released when the countdown reaches 2 seconds left or the advertisement
        // fails.
        BleWrapper.lockTransmit();

        monitoringHandler.post(qtcMonitoringTask);
    }

    @Override
    public void stop() {
        if (currentState == STOPED) {
            return;
        }
        // The state is set before cleanup, so a nested stop call, for example from onCharging or
        // the countdown, returns at once.
        currentState = STOPED;

        super.stop();
        // Once the receiver is null, notifyError and onCharging send nothing.
        tapToChargeResultReceiver = null;
        // Removing the pending task ends the countdown, and removing the callback keeps further
        // BLE events away from this handler.
        monitoringHandler.removeCallbacks(qtcMonitoringTask);
        BleWrapper.removeCallback(this);
    }

    @Override
    public void onTransmitFailed() {
        PMTLog.e(TAG, "Advertisement start failed");

        BleWrapper.unLockTransmit();

        // switch to fallback TTC-with-cloud
        PMTLog.e(TAG, "Switch to TTC-with-server as fallback");
        // The receiver is saved before stop sets the field to null, so the fallback handler still
        // gets it.
        TapToChargeResultReceiver receiver = tapToChargeResultReceiver;
        stop();

        new TTCWithCloudHandler(receiver).start();
    }

    @Override
    public void onTransmitSuccessfullyStarted() {
        PMTLog.d(TAG, "Advertisement succeeded");
    }

    @Override
    public void onScanFailed() {
        PMTLog.e(TAG, "Scan of BLE devices failed");

        // A scan failure leaves the current error code and state as they are, and the countdown
        // goes on.
        PMTLog.d(TAG, "Waiting till timeout");
        // wait till timeout to see if charging starts
    }

    @Override
    public void onPMTDevicesFound(ArrayList<IPMTBluetoothDevice> pmtDevices) {
        int size = pmtDevices.size();
        PMTLog.d(TAG, "Got PMT devices in amount of: " + size);
        // The first device in OCCUPIED or NOT READY sets the matching error. Another such device,
        // found while that error is already set, switches to the no-proximity code with the
        // ambiguity state and ends the loop. For example, OCCUPIED then NOT READY gives
        // ERROR_CODE_NO_PROXIMITY with STATE_AMBIGUITY. Because ambiguity restores the
        // no-proximity code, a later scan can set a single-device state again.
        boolean isLookingForAmbiguity = true;
        for (int i = 0; i < size && isLookingForAmbiguity; i++) {
            IPMTBluetoothDevice device = pmtDevices.get(i);
            // timeoutErrorCode doubles as the marker of whether a busy device has already been
            // seen.
            if (timeoutErrorCode != TapToChargeResultReceiver.ERROR_CODE_NO_PROXIMITY) {
                // a device in OCCUPIED or NOT READY state was already found
                if (device.getCSState() == IPMTBluetoothDevice.CS_OCCUPIED || device.getCSState() == IPMTBluetoothDevice.CS_NOT_READY) {
                    PMTLog.d(TAG, "Got another PMT device which is under OCCUPIED or NOT READY");
                    timeoutErrorCode = TapToChargeResultReceiver.ERROR_CODE_NO_PROXIMITY;
                    doneReasonState = TapToChargeResultReceiver.STATE_AMBIGUITY;
                    isLookingForAmbiguity = false;
                }
            } else if (device.getCSState() == IPMTBluetoothDevice.CS_OCCUPIED) {
                PMTLog.d(TAG, "The PMT device is under OCCUPIED state");
                timeoutErrorCode = TapToChargeResultReceiver.ERROR_CODE_OCCUPIED;
                doneReasonState = TapToChargeResultReceiver.STATE_OCCUPIED;
            } else if (device.getCSState() == IPMTBluetoothDevice.CS_NOT_READY) {
                PMTLog.d(TAG, "The PMT device is under NOT READY state");
                timeoutErrorCode = TapToChargeResultReceiver.ERROR_CODE_RETRY_NOT_READY;
                doneReasonState = TapToChargeResultReceiver.STATE_NOT_READY;
            }
        }
    }

    @Override
    protected void onCharging() {
        // Sends the result only the first time, and only while a receiver is set; stop is called
        // on every call.
        if (!isChargingWasNotified && tapToChargeResultReceiver != null) {
            isChargingWasNotified = true;
            Bundle bundle = new Bundle();
            bundle.putString(TapToChargeResultReceiver.EXTRA_REASON_STATE, TapToChargeResultReceiver.STATE_CHARGING);
            tapToChargeResultReceiver.send(TapToChargeResultReceiver.RESULT_STATE_CHARGING, bundle);
        }
        stop();
    }

    private void notifyError() {
        // Does nothing once stop has cleared the receiver.
        if (tapToChargeResultReceiver != null) {
            Bundle bundle = new Bundle();
            // The bundle carries both the error code and the reason state chosen during scanning.
            bundle.putInt(TapToChargeResultReceiver.EXTRA_ERROR_CODE, timeoutErrorCode);
            bundle.putString(TapToChargeResultReceiver.EXTRA_REASON_STATE, doneReasonState);
            PMTLog.d(TAG, "Notifying error with code: " + timeoutErrorCode + " and state: " + doneReasonState);
            tapToChargeResultReceiver.send(TapToChargeResultReceiver.RESULT_STATE_ERROR, bundle);
        }
    }
}
