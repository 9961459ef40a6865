/*
 * Handles the reply to the add-account cloud call and reports the outcome of SDK initialization
 * through the SdkInitResultReceiver it is given. One instance serves as both the error listener
 * and the response listener. On status 0 it stores the account id, the extended-API flag and the
 * host id in DataStorage. It then starts an SDK settings request, sets BLE background monitoring
 * on Lollipop and later, and sends success. Any other status, or a network error, sends failure
 * with an error code.
 */
package com.jalvaren.sdk.cloud;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.jalvaren.sdk.PMTLog;
import com.jalvaren.sdk.Utils.DataStorage;
import com.jalvaren.sdk.bluetoothle.BleWrapper;
import com.jalvaren.sdk.handlers.SdkInitResultReceiver;
import com.jalvaren.sdk.network.INetworkListeners;

final class AddAccountResponseHandler implements INetworkListeners.ErrorListener, INetworkListeners.ResponseListener<ResAddAccount> {
    private static final String TAG = "AddAccountResponseHandler";

    private SdkInitResultReceiver initResultReceiver;

    public AddAccountResponseHandler(SdkInitResultReceiver initResultReceiver) {
        this.initResultReceiver = initResultReceiver;
    }

    @Override
    public void onErrorResponse(INetworkListeners.INetworkError e) {
        PMTLog.e(TAG, "Add account done with an error: " + e.getClass().getSimpleName() + ":" + e.getMessage());
        Bundle extras = new Bundle();
        // A transport-level error is always reported as the generic account-id failure, never as a
        // credentials error, because no reply status is available here.
        extras.putInt(SdkInitResultReceiver.EXTRA_ERROR_CODE, SdkInitResultReceiver.ERROR_CODE_GET_ACCOUNT_ID_FAILED);
        initResultReceiver.send(SdkInitResultReceiver.RESULT_STATE_FAILURE, extras);
    }

    @Override
    public void onResponse(ResAddAccount response) {
        final int status = response.getStatus();
        if (isResponseSuccessByStatus(status)) {
            PMTLog.d(TAG, "Got successful response from add account");
            DataStorage.getInstance().setAccountId(response.getAccountId());
            DataStorage.getInstance().setIsExtendedApi(response.isExtendedApiEnabled());
            SDKSettingsResponseHandler resHandler = new SDKSettingsResponseHandler(initResultReceiver.getContext());
            // The settings request only starts here and its handler runs on its own later, so the
            // success result below can be sent before the settings arrive.
            CloudAPI.sdkSettings(initResultReceiver.getContext(), resHandler, resHandler);
            int hostId = response.getHostId();
            PMTLog.d(TAG, "Setting host id: " + hostId);
            DataStorage.getInstance().setHostId(hostId);
            // handleMonitoring is annotated for Lollipop, so this check keeps the BLE monitoring
            // calls off older devices.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                handleMonitoring();
            }
            initResultReceiver.send(SdkInitResultReceiver.RESULT_STATE_SUCCESS, Bundle.EMPTY);
        } else {
            final int errorCode;
            // Example: status -102 maps to ERROR_CODE_INVALID_APP_ID_APP_KEY, while -1 maps to
            // ERROR_CODE_GET_ACCOUNT_ID_FAILED; -1 is also what getStatus returns for an
            // unparseable status.
            if (isAppCredentialsError(status)) {
                errorCode = SdkInitResultReceiver.ERROR_CODE_INVALID_APP_ID_APP_KEY;
            } else {
                errorCode = SdkInitResultReceiver.ERROR_CODE_GET_ACCOUNT_ID_FAILED;
            }
            PMTLog.d(TAG, "Add account returned error response: " + status);
            Bundle extras = new Bundle();
            extras.putInt(SdkInitResultReceiver.EXTRA_ERROR_CODE, errorCode);
            initResultReceiver.send(SdkInitResultReceiver.RESULT_STATE_FAILURE, extras);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleMonitoring() {
        // Monitoring is started or stopped to match the stored request flag on each successful
        // add-account, whichever way the flag points.
        if (DataStorage.getInstance().isBgMonitoringRequested()) {
            BleWrapper.startMonitoringPMT(initResultReceiver.getContext());
        } else {
            BleWrapper.stopMonitoringPMT(initResultReceiver.getContext());
        }
    }

    private boolean isAppCredentialsError(final int responseStatus) {
        return (responseStatus == -101) ||
                (responseStatus == -102) ||
                (responseStatus == -103);
    }

    private boolean isResponseSuccessByStatus(int status) {
        return (status == 0);
    }
}
