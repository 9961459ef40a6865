/*
 * Handles cloud answers to a tap-to-charge request and drives a listener. On a success status, TAP
 * starts counting, and TIMEOUT either extends the countdown once by the server's wait seconds or
 * ends the flow with an error. The stored postponement persists between responses, so a second
 * TIMEOUT after an extension stops the flow. resetPostponeTime clears it so that a new session can
 * extend again. Failed statuses and network errors notify an error and stop.
 */
package com.jalvaren.sdk.cloud;

import com.jalvaren.sdk.PMTLog;
import com.jalvaren.sdk.network.INetworkListeners;

final class TTCResponseHandler implements ITTCResHandler {

    private static final String TAG = TTCResponseHandler.class.getSimpleName();

    private Listener listener;
    private int postponeTimeoutSec;

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(ResTapToCharge response) {
        PMTLog.d(TAG, "Got TTC response with result for cloud");
        // Without a listener the response is dropped and postponeTimeoutSec is left unchanged.
        if (listener == null) {
            PMTLog.w(TAG, "No listener to work with");
            return;
        }
        if (isResponseSuccessByStatus(response.getStatus())) {
            String appState = response.getAppState();

            if (APP_STATE_TIMEOUT.equals(appState)) {
                PMTLog.d(TAG, "Got ack for TIMEOUT so check");
                // A positive stored value means an extension was already granted, so this TIMEOUT
                // is final.
                if (postponeTimeoutSec > 0) {
                    PMTLog.d(TAG, "This is a second ack for TIMEOUT so stop");
                    listener.notifyError(response.getRespMsg());
                    listener.stop();
                } else {
                    PMTLog.d(TAG, "First timeout so check wait sec value");
                    // For example, WAIT_S "30" stores 30 and restarts counting for 30 seconds. A
                    // missing, zero or negative value gives no extension and ends the flow at
                    // once.
                    postponeTimeoutSec = response.getWaitSec();
                    if (postponeTimeoutSec > 0) {
                        PMTLog.d(TAG, "Extending timeout in: " + postponeTimeoutSec + " seconds");
                        listener.restartCountingForSec(postponeTimeoutSec);
                    } else {
                        PMTLog.d(TAG, "No wait sec to work with");
                        listener.notifyError(response.getRespMsg());
                        listener.stop();
                    }
                }
            } else if (APP_STATE_TAP.equals(appState)) {
                PMTLog.d(TAG, "Got ack for TAP so start counting");
                listener.startCounting();
            } else {
                // Any other state, null included, is a success that needs no action.
                PMTLog.d(TAG, "All's good, Nothing special to do for state: " + response.getAppState());
            }
        } else {
            listener.notifyError("No code");
            listener.stop();
        }
    }

    private boolean isResponseSuccessByStatus(int status) {
        // Statuses -34 and -36 are handled like 0, so they also reach the app-state checks.
        return status == 0 || status == -34 || status == -36;
    }

    @Override
    public void onErrorResponse(INetworkListeners.INetworkError error) {
        PMTLog.w(TAG, "Got TTC response from cloud with error: " + error);
        if (listener != null) {
            listener.notifyError("No code");
            listener.stop();
        }
    }

    @Override
    public void resetPostponeTime() {
        postponeTimeoutSec = 0;
    }
}
