/*
 * Maps location scan results onto a prepare-for-tap callback. Found means ready for tap and not
 * found means not ready. Error passes on the bundle's error code, defaulting to
 * ERROR_CODE_UNKNOWN. Unlike discovery, no location data is read from the bundle, and success on a
 * fresh cache is requested.
 */
package com.jalvaren.sdk.handlers;

import android.os.Bundle;
import android.os.Handler;

import com.jalvaren.sdk.PMTLog;

public class PrepareForTapResultReceiver extends PMTLocationResultReceiver {

    public static final String TAG = PrepareForTapResultReceiver.class.getSimpleName();

    public PrepareForTapResultReceiver(Handler handler) {
        super(handler);
    }

    public void setPrepareForTapCallback(PrepareForTapCallback pmtLocationCallback) {
        this.pmtLocationCallback = pmtLocationCallback;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Each branch checks the callback for null, so results that arrive before
        // setPrepareForTapCallback is called are dropped without notice.
        switch (resultCode) {
            case RESULT_STATE_FOUND:
                if (pmtLocationCallback != null) {
                    ((PrepareForTapCallback) pmtLocationCallback).onReadyForTap();
                }
                break;
            case RESULT_STATE_NOT_FOUND:
                if (pmtLocationCallback != null) {
                    ((PrepareForTapCallback) pmtLocationCallback).onNotReadyForTap();
                }
                break;
            case RESULT_STATE_ERROR:
                if (pmtLocationCallback != null) {
                    ((PrepareForTapCallback) pmtLocationCallback).onPrepareFailed(resultData.getInt(EXTRA_ERROR_CODE, ERROR_CODE_UNKNOWN));
                }
                break;
            default:
                // An unknown result code is only logged, and no callback runs.
                PMTLog.e(TAG, "Got invalid resultCode for prepare for tap callback: " + resultCode);
                break;
        }
    }

    @Override
    public boolean shouldNotifySuccessOnFreshCache() {
        // Returns true, unlike the discovery receiver, which returns false.
        return true;
    }

    public interface PrepareForTapCallback extends PMTLocationCallback {
        void onReadyForTap();

        void onNotReadyForTap();

        void onPrepareFailed(int errorCode);
    }
}
