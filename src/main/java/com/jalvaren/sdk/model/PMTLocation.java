/*
 * Full location record that adds venue fields to the inherited id and micro-location list. Each
 * field keeps the raw string Gson read under the JSON key named on it, and the getters turn these
 * into numbers or booleans on every call. Instances come from a PMTLocationInter, from a Bluetooth
 * device, by copy, or from a Parcel. Parcelling writes the base part first and then nine strings,
 * and the Parcel constructor reads them back in the same order, so adding a field means changing
 * both in step.
 */
package com.jalvaren.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.jalvaren.sdk.PMTLog;
import com.jalvaren.sdk.bluetoothle.IPMTBluetoothDevice;

final class PMTLocation extends BasicPMTLocation implements IPMTLocation {
    private static final String TAG = PMTLocation.class.getSimpleName();

    @SerializedName("VENUE_NAME")
    protected String name;

    @SerializedName("LATITUDE")
    protected String lat;

    @SerializedName("LONGITUDE")
    protected String lon;

    @SerializedName("VENUE_ID")
    String venueId;

    @SerializedName("CUSTOMER")
    String customerId;

    @SerializedName("DISTANCE")
    String distance;

    @SerializedName("SEND_CONFIGURATION")
    String sendConfiguration;

    @SerializedName("CS_CONFIG_VECTOR")
    String configHexVector;

    @SerializedName("FAST_CHARGE_ENABLE")
    String supportFastCharge;


    PMTLocation(Parcel in) {
        super(in);
        name = in.readString();
        lat = in.readString();
        lon = in.readString();
        venueId = in.readString();
        customerId = in.readString();
        distance = in.readString();
        sendConfiguration = in.readString();
        configHexVector = in.readString();
        supportFastCharge = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(lat);
        dest.writeString(lon);
        dest.writeString(venueId);
        dest.writeString(customerId);
        dest.writeString(distance);
        dest.writeString(sendConfiguration);
        dest.writeString(configHexVector);
        dest.writeString(supportFastCharge);
    }

    /**
     * Has its own CREATOR so that unparcelling yields a PMTLocation with its venue fields; the
     * base class CREATOR reads only the id and the list.
     */
    public static final Creator<PMTLocation> CREATOR = new Creator<PMTLocation>() {
        @Override
        public PMTLocation createFromParcel(Parcel in) {
            return new PMTLocation(in);
        }

        @Override
        public PMTLocation[] newArray(int size) {
            return new PMTLocation[size];
        }
    };

    /**
     * Copies the id, name, coordinates and venue fields from the intermediate object; the
     * micro-location list starts empty from the base constructor.
     */
    PMTLocation(PMTLocationInter interL) {
        super();

        PMTLog.d(TAG, "Construct base parts");
        locationIdHex = interL.locationId;
        name = interL.name;
        lat = interL.lat;
        lon = interL.lon;

        PMTLog.d(TAG, "Construct extension parts");
        venueId = interL.venueId;
        customerId = interL.customerId;
        distance = interL.distance;
        sendConfiguration = interL.sendConfiguration;
        configHexVector = interL.configHexVector;
        supportFastCharge = interL.supportFastCharge;
    }

    /**
     * Shares the immutable strings, while the base copy constructor gives the copy its own
     * micro-location list.
     */
    PMTLocation(PMTLocation fromLocation) {
        super(fromLocation);
        name = fromLocation.name;
        lat = fromLocation.lat;
        lon = fromLocation.lon;

        venueId = fromLocation.venueId;
        customerId = fromLocation.customerId;
        distance = fromLocation.distance;
        sendConfiguration = fromLocation.sendConfiguration;
        configHexVector = fromLocation.configHexVector;
        supportFastCharge = fromLocation.supportFastCharge;
    }

    /**
     * Sets only the id and, when the device reports fast charge, the "yes" flag. Venue fields stay
     * null, so getVenueName returns null, getVenueDistance returns 0 and getVenueCoordinates
     * returns -1 for both values.
     */
    PMTLocation(IPMTBluetoothDevice pmtDevice) {
        super();

        PMTLog.d(TAG, "Construct location by BLE data");
        locationIdHex = pmtDevice.getPMTLocationIdHex();

        if(pmtDevice.isFastChargeSupported())
            supportFastCharge = "yes";
    }


    @Override public String getVenueName() {
        return name;
    }

    @Override
    public boolean updateConfiguration() {
        // Matches "yes" without regard to case, so "YES" gives true, while null, "no" or "true"
        // give false; isFastChargeEnabled follows the same rule.
        return "yes".equalsIgnoreCase(sendConfiguration);
    }

    @Override
    public boolean isFastChargeEnabled() {
        return "yes".equalsIgnoreCase(supportFastCharge);
    }

    @Override
    public String getConfigHexVector() {
        return configHexVector;
    }

    @Override
    public String getCustomerId() {
        return customerId;
    }

    @Override
    public String getVenueId() {
        return venueId;
    }

    /**
     * Both values become -1 if either string is null or not a number. For example, lat "12.5" with
     * lon "abc" gives (-1, -1), so the result is never a half-filled pair.
     */
    @Override public Coordinate getVenueCoordinates() {
        Coordinate coordinates = new Coordinate();
        try {
            coordinates.lat = Double.parseDouble(lat);
            coordinates.lon = Double.parseDouble(lon);
        }
        catch (NumberFormatException | NullPointerException e) {
            coordinates.lat = -1;
            coordinates.lon = -1;
        }

        return coordinates;
    }

    /**
     * Integer.valueOf also throws NumberFormatException for null, so missing text, or non-integer
     * text such as "12.5", yields 0.
     */
    @Override public int getVenueDistance() {
        int distanceVal = 0;
        try {
             distanceVal = Integer.valueOf(distance);
        } catch (NumberFormatException e) {

        }
        return distanceVal;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
