/*
 * Passes current-location results straight to a PMTLocationResultReceiver without caching them.
 * Found locations are sent as a parcelable array under EXTRA_PMT_LOCATIONS_ARRAY with
 * RESULT_STATE_FOUND. A failed lookup and an empty one both end in RESULT_STATE_NOT_FOUND.
 */
package com.jalvaren.sdk.cloud;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jalvaren.sdk.PMTLog;
import com.jalvaren.sdk.handlers.PMTLocationResultReceiver;
import com.jalvaren.sdk.model.IPMTLocation;
import com.jalvaren.sdk.network.INetworkListeners;

final class NotifyOnlyLocationResponseHandler extends BaseCurrentLocationResponseHandler
{
	private static final String TAG = NotifyOnlyLocationResponseHandler.class.getSimpleName();

	/**
	 * The receiver is stored by the base class, and both handlers below send through it.
	 */
	NotifyOnlyLocationResponseHandler(PMTLocationResultReceiver pmtLocationResultReceiver)
	{
		super(pmtLocationResultReceiver);
	}

	@Override
	public void handlePMTLocationFound(@NonNull IPMTLocation[] pmtLocations)
	{
		PMTLog.d(TAG, "Got locations so notify (no cache)");
		Bundle bundle = new Bundle();
		bundle.putParcelableArray(PMTLocationResultReceiver.EXTRA_PMT_LOCATIONS_ARRAY, pmtLocations);
		pmtLocationResultReceiver.send(PMTLocationResultReceiver.RESULT_STATE_FOUND, bundle);
	}

	@Override
	public void handleNoPMTLocationFound(@Nullable INetworkListeners.INetworkError networkError)
	{
		if (networkError != null)
		{
			// The log line carries the error's simple class name and its message.
			PMTLog.e(TAG, "Current location done with an error: " + networkError.getClass().getSimpleName() + "\n" + networkError.getMessage() + " - notify no location");

		}
		else
		{
			PMTLog.d(TAG, "Got no location - notify");
		}
		// Not found is sent whether the lookup failed or found nothing. The error itself is only
		// logged, not passed on.
		pmtLocationResultReceiver.send(PMTLocationResultReceiver.RESULT_STATE_NOT_FOUND, Bundle.EMPTY);
	}
}
