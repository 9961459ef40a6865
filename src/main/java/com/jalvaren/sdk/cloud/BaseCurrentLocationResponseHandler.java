/*
 * Sends nearby PMT BLE devices to the cloud's current-location service and turns the reply into a
 * call on one of two hooks that concrete subclasses implement: handlePMTLocationFound with the
 * location array, or handleNoPMTLocationFound with an error or null. A reply counts as found only
 * when its status is in the accepted set, the array is non-empty and every location id is
 * positive. After a found result, the reply may also replace the stored TTC and discovery
 * settings. It may also trigger a BLE broadcast of a configuration vector taken from the first
 * location. The receiver passed in supplies the Context for the network and BLE calls.
 */
package com.jalvaren.sdk.cloud;

import android.content.Context;
import android.os.Handler;

import com.jalvaren.sdk.PMTLog;
import com.jalvaren.sdk.Utils.BytesUtil;
import com.jalvaren.sdk.Utils.DataStorage;
import com.jalvaren.sdk.bluetoothle.BleWrapper;
import com.jalvaren.sdk.bluetoothle.IPMTBluetoothDevice;
import com.jalvaren.sdk.handlers.PMTLocationResultReceiver;
import com.jalvaren.sdk.model.IPMTLocation;
import com.jalvaren.sdk.network.INetworkListeners;

abstract class BaseCurrentLocationResponseHandler implements ICurrentLocationResHandler {
    private static final String TAG = "BaseCurrentLocationResponseHandler";

    protected PMTLocationResultReceiver pmtLocationResultReceiver;

    BaseCurrentLocationResponseHandler(PMTLocationResultReceiver pmtLocationResultReceiver) {
        this.pmtLocationResultReceiver = pmtLocationResultReceiver;
    }

    @Override
    public Context getContext() {
        return pmtLocationResultReceiver.getContext();
    }

    @Override
    public void askCloudForLocation(IPMTBluetoothDevice[] btDevices) {
        // btDevices must not be null, because its length is read before the request is made.
        PMTLog.d(TAG, "Requesting cloud for location with " + btDevices.length + " PMT BLE devices");
        CloudAPI.getCurrentLocation(pmtLocationResultReceiver.getContext(), btDevices, new INetworkListeners.ErrorListener() {
            @Override
            public void onErrorResponse(INetworkListeners.INetworkError error) {
                // Transport failures reach the same not-found hook as rejected replies, with the
                // network error passed through unchanged.
                handleNoPMTLocationFound(error);
            }
        }, new INetworkListeners.ResponseListener<ResCurrentLocationData>() {
            @Override
            public void onResponse(ResCurrentLocationData response) {
                final int status = response.getStatus();
                if (isResponseSuccessByStatus(status)) {
                    PMTLog.d(TAG, "Got successful response from get current location");
                    final IPMTLocation[] pmtLocArr = response.getLocations();
                    //Validate locations array returned a connected PMT device
                    if ((pmtLocArr == null) || (pmtLocArr.length <= 0)) {
                        handleNoPMTLocationFound(null);
                        return;
                    }
                    boolean validLocation = true;
                    // The loop stops at the first non-positive id; for example, ids {5, 0, 7} stop
                    // at index 1, and the whole reply is then rejected.
                    for (int i = 0; ((i < pmtLocArr.length) && validLocation); i++) {
                        if (pmtLocArr[i].getLocationIdVal() <= 0) {
                            validLocation = false;
                        }
                    }
                    if (!validLocation) {
                        //Any non-positive location id makes the whole response unusable
                        handleNoPMTLocationFound(new NoRelevantLocationError());
                        return;
                    }
                    // The subclass hook runs first, and the settings and configuration steps below
                    // happen only after a valid found result.
                    handlePMTLocationFound(pmtLocArr);
                    if (response.needUpdateSettings()) {
                        PMTLog.d(TAG, "Updating with new settings");
                        // Both fields are read from getSdkSettings(), so that object must be
                        // present whenever needUpdateSettings() is true.
                        DataStorage.getInstance().setTTCParams(response.getSdkSettings().ttcParams);
                        DataStorage.getInstance().setDiscoveryParams(response.getSdkSettings().discoveryParams);
                    }
                    // Only the first location's flag and vector are consulted, even when several
                    // locations come back.
                    if (pmtLocArr[0].updateConfiguration()) {
                        PMTLog.d(TAG, "Need to broadcast new CS configuration");
                        updateConfiguration(pmtLocArr[0].getConfigHexVector());
                    }
                } else {
                    // A non-success status is wrapped so that the hook's error carries the number
                    // through getStatusCode.
                    handleNoPMTLocationFound(new HttpStatusCodeError(status));
                }
            }
        });
    }

    private void updateConfiguration(String configHexVector) {
        // At least five characters are needed because the first four are dropped; for example,
        // "0A0B1122" leaves "1122" to transmit.
        if ((configHexVector == null) || configHexVector.length() < 5) {
            PMTLog.e(TAG, "No valid config vector to use");
            return;
        }
        final String hexStringToTransmit = configHexVector.substring(4);
        // The broadcast is skipped when the device cannot transmit BLE or Bluetooth is off.
        if (!BleWrapper.isTransmitSupported(pmtLocationResultReceiver.getContext()) || !BleWrapper.isBTEnabled(pmtLocationResultReceiver.getContext())) {
            PMTLog.w(TAG, "BLE transmit is not supported");
            return;
        }
        // If a transmit is in progress, one retry is scheduled after 1500 ms; if it is still
        // locked then, the configuration is dropped with no further attempt.
        if (BleWrapper.isTransmitLocked()) {
            PMTLog.d(TAG, "Transmission is locked - try again in 1.5 sec");
            // new Handler() binds to the calling thread's Looper, so this path needs a thread that
            // has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!BleWrapper.isTransmitLocked()) {
                        PMTLog.d(TAG, "Second try succeeded - we can broadcast config");
                        BleWrapper.broadcastData((byte) 0xFF, BytesUtil.hexStringToByteArray(hexStringToTransmit));
                    }
                }
            }, 1500);
        } else {
            PMTLog.d(TAG, "All is clear - we can broadcast");
            BleWrapper.broadcastData((byte) 0xFF, BytesUtil.hexStringToByteArray(hexStringToTransmit));
        }
    }

    /**
     * Statuses 0, -27, -31, -32, -33 and -36 all count as success; any other value, including -1
     * from an unparseable status, goes to the error path.
     */
    private boolean isResponseSuccessByStatus(int status) {
        return ((status == 0) || (status == -27) || (status == -36) ||
                (status == -33) || (status == -32) || (status == -31));
    }

    /**
     * Adapts a non-success reply status into the network error type, with no cause and zero
     * network time.
     */
    private static class HttpStatusCodeError implements INetworkListeners.INetworkError {
        int responseCode;

        HttpStatusCodeError(int responseCode) {
            this.responseCode = responseCode;
        }

        @Override
        public String getMessage() {
            return ("Get current location returned error response: " + this.responseCode);
        }

        @Override
        public String getLocalizedMessage() {
            return ("Get current location returned error response: " + this.responseCode);
        }

        @Override
        public int getStatusCode() {
            return this.responseCode;
        }

        @Override
        public Throwable getCause() {
            return null;
        }

        @Override
        public long getNetworkTimeMs() {
            return 0;
        }
    }

    /**
     * Error passed when the reply's locations include a non-positive id; its status code is 0.
     */
    private static class NoRelevantLocationError implements INetworkListeners.INetworkError {
        @Override
        public String getMessage() {
            return "Got locations response from cloud with NON VALID location id";
        }

        @Override
        public String getLocalizedMessage() {
            return "Got locations response from cloud with NON VALID location id";
        }

        @Override
        public int getStatusCode() {
            return 0;
        }

        @Override
        public Throwable getCause() {
            return null;
        }

        @Override
        public long getNetworkTimeMs() {
            return 0;
        }
    }
}
