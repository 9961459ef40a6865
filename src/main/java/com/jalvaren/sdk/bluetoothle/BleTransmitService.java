/*
 * Runs one BLE advertisement per Intent on the IntentService worker thread. onHandleIntent reads
 * the extras and builds AdvertiseData from either manufacturer data or 16-bit service UUIDs;
 * transmitData then starts advertising, busy-waits for the timeout and stops. Start success or
 * failure goes back through the ResultReceiver passed in CALLBACK_RECEIVER. The advertise callback
 * and the loop share broadcastStartTime, and a start failure moves it back to end the loop early.
 * Intents are handled one at a time, so a second request waits until the previous broadcast has
 * stopped.
 */
package com.jalvaren.sdk.bluetoothle;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.os.ResultReceiver;

import com.jalvaren.sdk.PMTLog;
import com.jalvaren.sdk.Utils.BytesUtil;

@TargetApi(21)
public final class BleTransmitService extends IntentService {

    private static final String TAG = BleTransmitService.class.getSimpleName();

    public static final String UUIDS_DATA = "uuids_data";

    public static final String MANUFACTURE_ID = "manufacture_id";
    public static final String MANUFACTURE_DATA = "manufacture_data";

    public static final String TIMEOUT_NANOSEC_FOR_TRNSMIT = "timeout_nanosec_for_trnsmit";

    public static final String CALLBACK_RECEIVER = "callback_receiver";
    /**
     * Each intent overwrites this field, and the advertise callback reads it; null means results
     * are not reported.
     */
    private ResultReceiver resultReceiver;

    private long transmitTimeout;

    /**
     * 10^9 still fits in an int. The default timeout multiplies by 8L so the 8 s product is
     * computed as a long and cannot overflow.
     */
    private static final int SEC_IN_NANOSEC = 1000000000; // 10^9
    private static final long DEFAULT_TRANSMIT_TIMEOUT_NANOSEC = 8L * SEC_IN_NANOSEC;
    /**
     * This is the Bluetooth base UUID template; the four hex digits of a 16-bit UUID replace %s.
     */
    private static final String A16BIT_UUID_WRAPPER_FORMAT = "0000%s-0000-1000-8000-00805F9B34FB";

    /**
     * Written by the advertise callback, which may run on a thread other than the busy-waiting
     * worker. volatile makes that write visible to the loop.
     */
    private volatile long broadcastStartTime;

    public BleTransmitService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        PMTLog.d(TAG, "Started...");

        resultReceiver = intent.getParcelableExtra(CALLBACK_RECEIVER);

        transmitTimeout = intent.getLongExtra(TIMEOUT_NANOSEC_FOR_TRNSMIT, DEFAULT_TRANSMIT_TIMEOUT_NANOSEC);

        byte[] mfData = intent.getByteArrayExtra(MANUFACTURE_DATA);
        // Bytes are signed, so the default 0xFF reads as -1 and fails the check below, as do id 0
        // and ids 0x80 and up. Only ids 1 to 127 with data present take the manufacturer path; all
        // others fall back to UUIDS_DATA, and with neither extra nothing is transmitted.
        byte mfId = intent.getByteExtra(MANUFACTURE_ID, (byte) 0xFF);
        if(mfData != null && mfId > 0) {

            transmitManufactureData(mfId, mfData);

        } else {

            byte[] uuidsData = intent.getByteArrayExtra(UUIDS_DATA);
            if(uuidsData != null) {
                transmitUUIDs(uuidsData);
            }
        }
    }

    private void transmitManufactureData(byte id, byte[] data) {
        PMTLog.d(TAG, "Start building data to transmit - manufacture");

        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        dataBuilder.addManufacturerData(id, data);

        transmitData(dataBuilder.build());
    }

    private void transmitUUIDs(byte[] data) {
        PMTLog.d(TAG, "Start building data to transmit - uuids");

        int dataLen = data.length;
        // Each UUID takes two bytes, so an odd length is rejected with only a log. An empty array
        // passes and advertises no UUIDs.
        if(dataLen % 2 == 0) {
            AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
            for (int i = 0; i < dataLen ; i+=2) {
                byte[] aUuidBytes = {data[i], data[i + 1]};

                String aUuidWrappedHexString = String.format(A16BIT_UUID_WRAPPER_FORMAT, BytesUtil.byteArrayToHexString(aUuidBytes));
                PMTLog.d(TAG, "Adding UUID #" + (i / 2 + 1));
                dataBuilder.addServiceUuid(ParcelUuid.fromString(aUuidWrappedHexString));
            }

            transmitData(dataBuilder.build());

        } else {
            PMTLog.e(TAG, "Got invalid num of bytes to broadcast as uuids: " + dataLen);
        }
    }

    /**
     * With no adapter or no advertiser, only an error is logged and the ResultReceiver is never
     * told.
     */
    private void transmitData(AdvertiseData dataToTransmit) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter != null) {

            BluetoothLeAdvertiser advertiser =
                    adapter.getBluetoothLeAdvertiser();

            if (advertiser != null) {

                PMTLog.d(TAG, "Asking BLE layer to start broadcast");
                AdvertiseSettings advSettings = getAdSettings();
                AdvertiseCallback adCallback = getAdCallback();
                advertiser.startAdvertising(advSettings, dataToTransmit, adCallback);

                broadcastStartTime = System.nanoTime();
                long now = broadcastStartTime;

                // busy-wait until the timeout passes (or a start failure moves broadcastStartTime back)
                while (now < (broadcastStartTime + transmitTimeout)) {
                    long nanosFromAdStart = (now - broadcastStartTime);
                    if (nanosFromAdStart % SEC_IN_NANOSEC == 0) {
                        PMTLog.d(TAG, "On BLE transmit for " + (nanosFromAdStart / SEC_IN_NANOSEC) + " sec");
                    }
                    now = System.nanoTime();
                }

                // After a start failure the shifted start makes this about timeout plus one second
                // whatever the real time spent. With the default 8 s it logs 9.
                long broadcastTime = now - broadcastStartTime;
                PMTLog.d(TAG, "BLE transmit passed " + (broadcastTime / SEC_IN_NANOSEC) + " sec");

                PMTLog.d(TAG, "Asking BLE layer to stop broadcast");
                // Stopping must be explicit because getAdSettings sets no advertiser time limit.
                // The same callback object identifies the advertisement to stop.
                advertiser.stopAdvertising(adCallback);

            } else {
                PMTLog.e(TAG, "Cannot transmit - no BLE advertiser");
            }
        } else {
            PMTLog.e(TAG, "Cannot transmit - no BLE to work with");
        }
    }

    private AdvertiseSettings getAdSettings() {
        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();

        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        settingsBuilder.setConnectable(true);

        // 0 disables the platform's advertising time limit, leaving the duration to the busy loop
        // in transmitData.
        settingsBuilder.setTimeout(0);
        settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);

        return settingsBuilder.build();
    }

    private AdvertiseCallback getAdCallback() {
        return new AdvertiseCallback() {
            @Override
            public void onStartSuccess(final AdvertiseSettings settingsInEffect) {
                PMTLog.d(TAG, "Ad started ok");
                if(resultReceiver != null) {
                    resultReceiver.send(BleTransmitResultReceiver.TRANSMIT_RESULT_SUCCESS, Bundle.EMPTY);
                }
            }

            @Override
            public void onStartFailure(final int errorCode) {
                // Moving the start back by the timeout plus one second makes the loop test false.
                // With an 8 s timeout and a failure at 2 s, the start becomes -7 s and start +
                // timeout = 1 s, which is already past.
                PMTLog.d(TAG, "Ad failed to start with code: " + errorCode);

                // make sure will be false in next loop
                broadcastStartTime = System.nanoTime() - transmitTimeout - SEC_IN_NANOSEC;

                if(resultReceiver != null) {
                    Bundle errorData = new Bundle();
                    errorData.putInt(BleTransmitResultReceiver.EXTRA_ERROR_CODE, errorCode);
                    resultReceiver.send(BleTransmitResultReceiver.TRANSMIT_RESULT_FAILURE, errorData);
                }
            }
        };
    }
}
