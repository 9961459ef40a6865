/*
 * Delivers tap-to-charge results to a TapToChargeCallback and supplies that callback's context to
 * the handlers. RESULT_STATE_CHARGING calls onChargeSucceeded. RESULT_STATE_ERROR calls
 * onChargeFailed with EXTRA_ERROR_CODE, which defaults to ERROR_CODE_UNKNOWN. In both cases a
 * string under EXTRA_REASON_STATE, if present, is forwarded to the cloud via sendQTCEvent. With no
 * callback set, nothing happens, and no event is sent either.
 */
package com.jalvaren.sdk.handlers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.jalvaren.sdk.PMTLog;
import com.jalvaren.sdk.cloud.CloudAPI;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class TapToChargeResultReceiver extends ResultReceiver {
    public static final String TAG = TapToChargeResultReceiver.class.getSimpleName();
    public static final String EXTRA_ERROR_CODE = "extra_error_code";
    /**
     * The bundle key for the reason state is "extra_reason_code".
     */
    public static final String EXTRA_REASON_STATE = "extra_reason_code";

    public static final int ERROR_CODE_UNKNOWN = 0;
    /**
     * DEFAULT and NO_PROXIMITY are both 12, so a callback cannot tell the two apart by value.
     */
    public static final int ERROR_CODE_DEFAULT = 12;
    public static final int ERROR_CODE_NO_PROXIMITY = 12;
    public static final int ERROR_CODE_SDK_NOT_INITIALIZED = 3;
    public static final int ERROR_CODE_BLE_OFF = 4;
    public static final int ERROR_CODE_NOT_READY_FOR_TAP = 6;
    public static final int ERROR_CODE_OCCUPIED = 10;
    public static final int ERROR_CODE_RETRY_NOT_READY = 11;

    /**
     * Result codes for send; any other value is only logged.
     */
    public static final int RESULT_STATE_ERROR = 2;
    public static final int RESULT_STATE_CHARGING = 1;

    /**
     * Text reason states, a separate set from the integer error codes above.
     */
    public static final String STATE_UNKNOWN = "UNKNOWN";
    public static final String STATE_AMBIGUITY = "AMBIGUITY";
    public static final String STATE_NO_PROXIMITY = "NO_PROXIMITY";
    public static final String STATE_NOT_READY = "NOT_READY";
    public static final String STATE_OCCUPIED = "OCCUPIED";
    public static final String STATE_CHARGING = "CHARGING";

    private TapToChargeCallback tapToChargeCallback;

    public TapToChargeResultReceiver(Handler handler) {
        super(handler);
    }

    public void setTapToChargeCallback(TapToChargeCallback tapToChargeCallback) {
        this.tapToChargeCallback = tapToChargeCallback;
    }

    /**
     * Returns null when no callback is set, which makes the TTC handlers skip registration and
     * start.
     */
    public Context getContext(){
        if (tapToChargeCallback != null){
            return tapToChargeCallback.getContext();
        }

        return null;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode){
            case RESULT_STATE_CHARGING:
                if (tapToChargeCallback != null){
                    tapToChargeCallback.onChargeSucceeded();

                    //Send reason state event to server if present
                    String reasonState = resultData.getString(EXTRA_REASON_STATE);
                    if (reasonState != null){
                        CloudAPI.sendQTCEvent(
                                tapToChargeCallback.getContext(), reasonState);
                    }
                }
                break;
            case RESULT_STATE_ERROR:
                if (tapToChargeCallback != null){
                    tapToChargeCallback.onChargeFailed(
                            resultData.getInt(EXTRA_ERROR_CODE, ERROR_CODE_UNKNOWN));

                    //Send reason state event to server if present
                    String reasonState = resultData.getString(EXTRA_REASON_STATE);
                    if (reasonState != null){
                        CloudAPI.sendQTCEvent(
                                tapToChargeCallback.getContext(), reasonState);
                    }
                }
                break;
            default:
                PMTLog.e(TAG, "Got invalid resultCode for tap to charge callback: " + resultCode);
        }
    }

    public interface TapToChargeCallback {
        void onChargeSucceeded();
        void onChargeFailed(int errorCode);
        Context getContext();
    }

    /**
     * Has no members, and source retention keeps it out of the class files.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ReasonState {}
}
