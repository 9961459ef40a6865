/*
 * Receives scan outcomes sent through ResultReceiver and dispatches them on the main thread to an
 * optional PMTBleScanCallbackReceiver. It understands three result codes: a finished scan carrying
 * a device list, a failed scan, and a single found device. Each payload is read from the Bundle
 * under its own key.
 */
package com.jalvaren.sdk.bluetoothle;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.jalvaren.sdk.PMTLog;

import java.util.ArrayList;

final class PMTBleScanResultReceiver extends ResultReceiver {

    private static final String TAG = PMTBleScanCallbackReceiver.class.getSimpleName();

    static final int SCAN_RESULT_SUCCESS = 0;
    static final int SCAN_RESULT_FAILURE = -1;
    static final int SCAN_RESULT_DEVICE_FOUND = 2;
    static final String SCAN_RESULT_DEVICES = "ble_devices_tag";
    static final String SCAN_DEVICE_FOUND = "ble_device_found_tag";
    private PMTBleScanCallbackReceiver bleScanCallbackReceiver;

    /**
     * Create a new PMTBleScanResultReceiver to receive results.
     *
     * @param handler handler of the main thread
     */
    PMTBleScanResultReceiver(Handler handler) {
        super(handler);

        // A handler not on the main looper throws, so the callback methods always run on the main
        // thread.
        if(!handler.getLooper().equals(Looper.getMainLooper())) {
            throw new RuntimeException("Given handler is not to main thread!");
        }
    }

    /**
     * Null is allowed; results that arrive while no receiver is set are dropped.
     */
    void setCallbackReceiver(PMTBleScanCallbackReceiver bleScanCallbackReceiver) {
        this.bleScanCallbackReceiver = bleScanCallbackReceiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        switch(resultCode) {

            case SCAN_RESULT_SUCCESS:
                if(bleScanCallbackReceiver != null){
                    // Bundle returns null when the key is missing, and that null is handed to
                    // onScanSuccessResult unchecked.
                    ArrayList<PMTBluetoothDevice> bleDevices =  resultData.getParcelableArrayList(SCAN_RESULT_DEVICES);
                    bleScanCallbackReceiver.onScanSuccessResult(bleDevices);
                }
                break;

            case SCAN_RESULT_FAILURE:
                if(bleScanCallbackReceiver != null) {
                    bleScanCallbackReceiver.onScanFailed();
                }

                break;

            case SCAN_RESULT_DEVICE_FOUND:
                if(bleScanCallbackReceiver != null) {
                    // Likewise, a missing SCAN_DEVICE_FOUND entry reaches onDeviceFound as null.
                    PMTBluetoothDevice device =  resultData.getParcelable(SCAN_DEVICE_FOUND);
                    bleScanCallbackReceiver.onDeviceFound(device);
                }
                break;

            // Unknown codes are only logged.
            default:
                PMTLog.w(TAG, "Got invalid resultCode for scan: " + resultCode);
                break;
        }
    }

    interface PMTBleScanCallbackReceiver {
        void onScanFailed();

        void onScanSuccessResult(ArrayList<PMTBluetoothDevice> bleDevices);

        void onDeviceFound(PMTBluetoothDevice device);
    }
}
