/*
 * Receives the SDK settings network result. On status 0 it copies the embedded flag, the
 * tap-to-charge parameters and the discovery parameters into the shared DataStorage singleton. Any
 * other status, and any network error, is only logged.
 */
package com.jalvaren.sdk.cloud;

import android.content.Context;

import com.jalvaren.sdk.PMTLog;
import com.jalvaren.sdk.Utils.DataStorage;
import com.jalvaren.sdk.network.INetworkListeners;

final class SDKSettingsResponseHandler
        implements INetworkListeners.ErrorListener, INetworkListeners.ResponseListener<ResSdkSettings> {

    private static final String TAG = SDKSettingsResponseHandler.class.getSimpleName();

    private Context context;

    public SDKSettingsResponseHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onResponse(ResSdkSettings response) {
        int status = response.getStatus();
        // Only status 0 counts as success. A failed response writes nothing, so the settings
        // stored earlier stay in place.
        if (isResponseSuccessByStatus(status)) {
            PMTLog.d(TAG, "Got successful response from sdk settings");
            // The three values are written one after another. A getter returns null if its key was
            // absent from the response, and that null is handed to storage as is.
            DataStorage.getInstance().setTreatAsEmbedded(response.isTechEmbedded());
            DataStorage.getInstance().setTTCParams(response.getTtcParams());
            DataStorage.getInstance().setDiscoveryParams(response.getDiscoveryParams());
        } else {
            PMTLog.d(TAG, "Sdk settings returned error response: " + status);
        }
    }

    @Override
    public void onErrorResponse(INetworkListeners.INetworkError error) {
        PMTLog.w(TAG, "Sdk settings done with an error: " + error.getClass().getSimpleName() + ":" + error.getMessage());
    }

    private boolean isResponseSuccessByStatus(int status) {
        return status == 0;
    }
}
