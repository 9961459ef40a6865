/*
 * Handles tap-to-charge responses and network errors and drives a Listener that starts counting,
 * restarts it after a delay, stops, or shows an error message. The APP_STATE strings name the app
 * states the SDK reports.
 */
package com.jalvaren.sdk.cloud;

import android.support.annotation.StringDef;

import com.jalvaren.sdk.network.INetworkListeners;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface ITTCResHandler extends INetworkListeners.ResponseListener<ResTapToCharge>, INetworkListeners.ErrorListener
{
	@StringDef({APP_STATE_TAP, APP_STATE_COUNTING, APP_STATE_CRG_INT, APP_STATE_CRG_EXT, APP_STATE_UNDEFINED, APP_STATE_TIMEOUT})
	@Retention(RetentionPolicy.SOURCE)
	@interface APP_STATE {}

	String APP_STATE_TAP = "TAP";
	String APP_STATE_COUNTING = "COUNTING";
	String APP_STATE_CRG_INT = "CRG_INT";
	String APP_STATE_CRG_EXT = "CRG_EXT";
	String APP_STATE_UNDEFINED = "UNDEFINED";
	String APP_STATE_TIMEOUT = "TIMEOUT";

	void resetPostponeTime();

	void setListener(Listener listener);

	interface Listener
	{
		void startCounting();
		void restartCountingForSec(int delayToRestart);
		void stop();
		void notifyError(String errMsg);
	}
}
