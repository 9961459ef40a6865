/*
 * Callback contract for a current-location lookup: it is started with the nearby devices, then
 * reports found locations or none. When there is no result, the error is non-null only if the
 * lookup failed.
 */
package com.jalvaren.sdk.cloud;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jalvaren.sdk.bluetoothle.IPMTBluetoothDevice;
import com.jalvaren.sdk.model.IPMTLocation;
import com.jalvaren.sdk.network.INetworkListeners;

public interface ICurrentLocationResHandler
{
	void askCloudForLocation(IPMTBluetoothDevice[] nearbyPmtDevices);
	void handlePMTLocationFound(@NonNull IPMTLocation[] pmtLocations);
	void handleNoPMTLocationFound(@Nullable INetworkListeners.INetworkError networkError);
	Context getContext();

}
