/*
 * Delivers BLE advertising outcomes from BleTransmitService back to the caller on the main thread.
 * The service sends result codes through this ResultReceiver, which it gets as an Intent extra.
 * onReceiveResult maps each code to the optional BleTransmitCallbackReceiver set with
 * setCallbackReceiver.
 */
package com.jalvaren.sdk.bluetoothle;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.jalvaren.sdk.PMTLog;

final class BleTransmitResultReceiver extends ResultReceiver {

    private static final String TAG = BleTransmitResultReceiver.class.getSimpleName();

    static final int TRANSMIT_RESULT_SUCCESS = 0;
    static final int TRANSMIT_RESULT_FAILURE = -1;
    static final int ERROR_UNKNOWN = 0;
    public static final String EXTRA_ERROR_CODE = "EXTRA_ERROR_CODE";

    private BleTransmitCallbackReceiver bleTransmitCallbackReceiver;

    /**
     * Requires a handler on the main looper so that onReceiveResult always runs on the main
     * thread. A handler on any other looper throws at construction.
     */
    BleTransmitResultReceiver(Handler handler) {
        super(handler);

        if (!handler.getLooper().equals(Looper.getMainLooper())) {
            throw new RuntimeException("Given handler is not to main thread!");
        }
    }

    /**
     * The receiver may be null or replaced at any time. Success or failure results that arrive
     * while none is set are dropped without logging.
     */
    void setCallbackReceiver(BleTransmitCallbackReceiver bleTransmitCallbackReceiver) {
        this.bleTransmitCallbackReceiver = bleTransmitCallbackReceiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case TRANSMIT_RESULT_SUCCESS:
                if (bleTransmitCallbackReceiver != null) {
                    bleTransmitCallbackReceiver.onTransmitSuccessfullyStarted();
                }
                break;
            case TRANSMIT_RESULT_FAILURE:
                if (bleTransmitCallbackReceiver != null) {
                    // BleTransmitService sends the advertiser's error code; a bundle without one
                    // falls back to ERROR_UNKNOWN.
                    int errorCode = resultData.getInt(EXTRA_ERROR_CODE, ERROR_UNKNOWN);
                    bleTransmitCallbackReceiver.onTransmitFailed(errorCode);
                }
                break;
            // Codes other than the two the service sends are only logged.
            default:
                PMTLog.w(TAG, "Got invalid resultCode for BLE transmit: " + resultCode);
                break;
        }
    }

    interface BleTransmitCallbackReceiver {

        void onTransmitSuccessfullyStarted();

        void onTransmitFailed(int errorCode);
    }
}
