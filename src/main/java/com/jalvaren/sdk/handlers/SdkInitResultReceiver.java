/*
 * Relays the outcome of SDK initialisation to an SdkInitCallback. The sender passes one of the
 * RESULT_STATE_ codes, plus an optional EXTRA_ERROR_CODE in the bundle. onReceiveResult maps
 * success to onInitSuccess and both failure codes to onInitFailed. With no callback set, results
 * are dropped and getContext returns null.
 */
package com.jalvaren.sdk.handlers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.jalvaren.sdk.PMTLog;

public class SdkInitResultReceiver extends ResultReceiver {
    private static final String TAG = SdkInitResultReceiver.class.getSimpleName();
    public static final String EXTRA_ERROR_CODE = "extra_error_code";
    /**
     * Error codes travel inside the bundle and are a separate number space from the RESULT_STATE_
     * result codes below.
     */
    public static final int ERROR_CODE_UNKNOWN = 0;
    public static final int ERROR_CODE_INVALID_APP_ID_APP_KEY = 1;
    public static final int ERROR_CODE_GET_ACCOUNT_ID_FAILED = 2;
    public static final int ERROR_ILLEGAL_ANDROID_SDK_VERSION = 3;

    /**
     * Result codes passed to send; only these three are handled, and any other value is just
     * logged.
     */
    public static final int RESULT_STATE_SUCCESS = 0;
    public static final int RESULT_STATE_FAILURE = -1;
    public static final int RESULT_STATE_FAILURE_ERROR_CODE_GET_ACCOUNT_ID_FAILED = -2;

    private SdkInitCallback sdkInitCallback;

    public SdkInitResultReceiver(Handler handler) {
        super(handler);
    }

    public void setSdkInitCallback(SdkInitCallback sdkInitCallback) {
        this.sdkInitCallback = sdkInitCallback;
    }

    public Context getContext(){
        if (sdkInitCallback != null){
            return sdkInitCallback.getContext();
        }

        return null;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode){
            case RESULT_STATE_SUCCESS:
                if (sdkInitCallback != null){
                    sdkInitCallback.onInitSuccess();
                }
                break;
            // When the extra is missing, this failure reports ERROR_ILLEGAL_ANDROID_SDK_VERSION
            // (3), whereas RESULT_STATE_FAILURE reports ERROR_CODE_UNKNOWN (0).
            case RESULT_STATE_FAILURE_ERROR_CODE_GET_ACCOUNT_ID_FAILED:
                if (sdkInitCallback != null){
                    int errorCode = resultData.getInt(EXTRA_ERROR_CODE, ERROR_ILLEGAL_ANDROID_SDK_VERSION);
                    sdkInitCallback.onInitFailed(errorCode);
                }
                break;
            // The error code is read from the bundle, so the sender must supply a bundle for both
            // failure codes.
            case RESULT_STATE_FAILURE:
                if (sdkInitCallback != null){
                    int errorCode = resultData.getInt(EXTRA_ERROR_CODE, ERROR_CODE_UNKNOWN);
                    sdkInitCallback.onInitFailed(errorCode);
                }
                break;
            default:
                PMTLog.e(TAG, "Got invalid resultCode for sdk init state: " + resultCode);
        }
    }

    public interface SdkInitCallback{
        void onInitSuccess();
        void onInitFailed(int errorCode);
        Context getContext();
    }
}
