/*
 * Gson body of the current-location request. Each nearby device gives one BeaconIdData in
 * BEACON_IDS and its monitoring string in CS_DATA at the same index, so the two arrays always have
 * equal length. The settings configuration version is sent next to them.
 */
package com.jalvaren.sdk.cloud;

import com.google.gson.annotations.SerializedName;
import com.jalvaren.sdk.bluetoothle.IPMTBluetoothDevice;

final class ReqCurrentLocationData extends BaseCloudRequest
{
	/**
	 * Wire form of one device's identity, signal strength and charging state. ReqTapToCharge
	 * reuses it.
	 */
	static class BeaconIdData
	{
		static final String IDLE     = "IDLE";
		static final String NOT_READY     = "N_READY";
		static final String CHARGING = "CHARGING";
		static final String OCCUPIED = "OCCUPIED";

		@SerializedName("MAJOR")
		private String major;
		@SerializedName("MINOR")
		private String minor;
		@SerializedName("RSSI")
		private String rssi;
		@SerializedName("STATE")
		private String state;

		BeaconIdData(IPMTBluetoothDevice pmtBluetoothDevice)
		{
			// Always "01" followed by at least two uppercase hex digits: major 42 becomes "012A".
			// A major above 255 produces more digits.
			major = String.format("01%02X", pmtBluetoothDevice.getMajor());
			// Four uppercase hex digits, zero padded: minor 300 becomes "012C".
			minor = String.format("%04X", pmtBluetoothDevice.getMinor());
			rssi = String.valueOf(pmtBluetoothDevice.getOriginalRssi());
			switch (pmtBluetoothDevice.getCSState())
			{
				case IPMTBluetoothDevice.CS_OCCUPIED:
					state = OCCUPIED;
					break;
				case IPMTBluetoothDevice.CS_CHARGING:
					state = CHARGING;
					break;
				case IPMTBluetoothDevice.CS_NOT_READY:
					state = NOT_READY;
					break;
				// Any state not listed, including unknown values, is reported as IDLE.
				default:
					state = IDLE;
					break;
			}
		}
	}

	@SerializedName("SETTINGS_CONFIGURATION_VERSION")
	private String settingConfVersion;
	@SerializedName("CS_DATA")
	private String [] csData;
	@SerializedName("BEACON_IDS")
	private BeaconIdData[] beaconIdsData;

	void setSettingConfVersion(String settingConfVersion)
	{
		this.settingConfVersion = settingConfVersion;
	}

	ReqCurrentLocationData(IPMTBluetoothDevice [] nearbyPmtDevices)
	{
		// With no devices, both arrays are set to length 0, so the JSON holds empty lists rather
		// than leaving the keys out.
		if (nearbyPmtDevices != null && nearbyPmtDevices.length > 0)
		{
			setDetectedByBeacons(nearbyPmtDevices);
		}
		else
		{
			//no devices to scan
			beaconIdsData = new BeaconIdData[0];
			csData = new String[0];
		}
		// Empty until setSettingConfVersion is called, which CloudServices does before
		// serializing.
		settingConfVersion = "";
	}

	private void setDetectedByBeacons(IPMTBluetoothDevice [] nearbyPmtDevices)
	{
		beaconIdsData = new BeaconIdData[nearbyPmtDevices.length];
		csData = new String[nearbyPmtDevices.length];
		for (int i = 0; i < nearbyPmtDevices.length; i++)
		{
			IPMTBluetoothDevice pmtBluetoothDevice = nearbyPmtDevices[i];
			beaconIdsData[i] = new BeaconIdData(pmtBluetoothDevice);
			csData[i] = pmtBluetoothDevice.getMonitoringData();
		}
	}
}
