package com.jalvaren.sdk.bluetoothle;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.jalvaren.sdk.Utils.BytesUtil;

import java.util.Arrays;

/**
 * The object that encapsulates and parses every specific element of Jalvaren protocol in the advertisement data
 */
final class PMTBluetoothDevice implements IPMTBluetoothDevice, Parcelable {
    /**
     * Rebuilds instances with the private Parcel constructor, which must read fields in the order
     * writeToParcel writes them.
     */
    public static final Creator<PMTBluetoothDevice> CREATOR = new Creator<PMTBluetoothDevice>() {
        @Override
        public PMTBluetoothDevice createFromParcel(Parcel in) {
            return new PMTBluetoothDevice(in);
        }

        @Override
        public PMTBluetoothDevice[] newArray(int size) {
            return new PMTBluetoothDevice[size];
        }
    };
    /**
     * Selects bits 5-6 of byte 0x1B; shifted right by 5 this gives a step of 0 to 3.
     */
    private static final int MICRO_LOCATION_MIN_RSSI_BIT_MASK = 0x60;
    /**
     * Low five bits of byte 0x1B, so micro location ids range from 0 to 31.
     */
    private static final int MICRO_LOCATION_ID_BIT_MASK = 0x1F;

    private static final int ROUT_HOP_INDEX = 0x30;
    private static final int TECH_SUPPORT_INDEX = 0x28;
    private static final int FAST_CHARGE_BIT_MASK = 0x80;
    private static final int LOCATION_ID_MSB_INDEX = 0x10;
    private static final int LOCATION_ID_LSB_INDEX = 0x11;

    private final BluetoothDevice device;
    private final int rssi;
    private final byte[] ad;
    /**
     * Not final because setNormalizedRssi reassigns it; every constructor except the no-arg one
     * starts it equal to rssi.
     */
    private float normalizedRssi;

    /**
     * With no advertisement data, every accessor returns its fallback: null tx id, host id 256,
     * threshold -100.
     */
    PMTBluetoothDevice() {
        this.device = null;
        this.rssi = 0;
        this.ad = null;
    }

    PMTBluetoothDevice(BluetoothDevice interfaceDevice, int rssi, byte[] adv) {
        this.device = interfaceDevice;
        this.rssi = rssi;
        this.normalizedRssi = rssi;
        this.ad = adv;
    }

    /**
     * Shares the same advertisement array reference, and resets the normalized RSSI to the
     * original value instead of copying it.
     */
    PMTBluetoothDevice(PMTBluetoothDevice device) {
        this.device = device.device;
        this.rssi = device.getOriginalRssi();
        this.normalizedRssi = rssi;
        this.ad = device.ad;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the reads in the Parcel constructor, or fields come back
        // swapped.
        dest.writeByteArray(ad);
        dest.writeInt(rssi);
        dest.writeFloat(normalizedRssi);
        dest.writeParcelable(device, 0);
    }

    private PMTBluetoothDevice(Parcel in) {
        ad = in.createByteArray();
        rssi = in.readInt();
        normalizedRssi = in.readFloat();
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is the transmitter id alone, so an instance without advertisement data is not
        // even equal to itself.
        if (!(obj instanceof PMTBluetoothDevice) || this.ad == null)
            return false;
        PMTBluetoothDevice dev = (PMTBluetoothDevice) obj;
        if (dev.ad == null)
            return false;
        byte[] txId = this.getTxId();
        byte[] otherTxId = dev.getTxId();
        if (txId == null || otherTxId == null)
            return false;
        return Arrays.equals(txId, otherTxId);
    }

    /**
     * @param otherDevice other device to compare to
     * @return 1 or -1 or 0 if greater, less or equal to other device
     * based on the normalized rssi
     */
    @Override
    public int compareTo(IPMTBluetoothDevice otherDevice) {
        // Orders by normalized RSSI only, so a result of 0 does not imply equals, which compares
        // tx ids.
        float otherRssi = otherDevice.getNormalizedRssi();
        if (this.normalizedRssi > otherRssi)
            return 1;
        if (this.normalizedRssi < otherRssi)
            return -1;
        return 0;
    }

    /**
     * Returns the transmitter id - 3 octets of the advertisement data
     * @return transmitter id bytes, or null if the advertisement data is missing or too short
     */
    @Nullable
    @Override
    public byte[] getTxId() {
        // Needs at least 11 bytes; returns a new array on each call.
        if (hasByteAt(0x0a))
            return new byte[]{this.ad[0x08], this.ad[0x09], this.ad[0x0a]};
        else
            return null;
    }

    /**
     * Returns the major for the transmitter
     * @return the MAJOR for the transmitter
     */
    @Override
    public int getMajor() {
        // Unsigned, 0 to 255; 0 also when the data is too short.
        return hasByteAt(0x08) ? this.ad[0x08] & 0xff : 0;
    }

    /**
     * Returns the minor for the transmitter
     * @return the MINOR for the transmitter
     */
    @Override
    public int getMinor() {
        // Byte 0x09 is the high byte and 0x0a the low byte: 0x12, 0x34 gives 0x1234 = 4660.
        return hasByteAt(0x0a) ? ((this.ad[0x09]& 0xff) << 8 | this.ad[0x0a] & 0xff) & 0xffff : 0;
    }

    @Override
    public int getCSState() {
        // Returns the raw signed byte, so values from 0x80 up come back negative.
        return hasByteAt(0x14) ? this.ad[0x14] : 0;
    }

    /**
     * Location id for the block that is attached to the transmitter
     * @return location id for the transmitter
     */
    @Override
    public String getPMTLocationIdHex() {
        // Bytes 0x0F, 0x10 and 0x11 as six uppercase hex digits: 0x01, 0x02, 0xAB gives "0102AB";
        // null below 18 bytes.
        return hasByteAt(LOCATION_ID_LSB_INDEX) ? String.format("%06X", ((ad[0x0F] & 0xFF) << 16 | (ad[LOCATION_ID_MSB_INDEX] & 0xFF) << 8 | ad[LOCATION_ID_LSB_INDEX] & 0xff) & 0xffffff) : null;
    }

    @Override
    public int getHostId() {
        // 256 lies outside the byte range 0-255, so it marks a missing host id.
        return hasByteAt(HOST_ID_INDEX) ? ((ad[HOST_ID_INDEX] & 0xFF)) : UNDEFINED_HOST_ID;
    }

    /**
     * Returns the id of the micro location transmission if any
     * @return the id of the micro location for the transmitter if any, else null
     */
    @Override
    public String getMicroLocationId() {
        // Checking index 0x30 also guarantees that 0x1B is in range; a nonzero byte whose low five
        // bits are zero, such as 0x80, yields "0".
        if((hasByteAt(ROUT_HOP_INDEX) && ad[ROUT_HOP_INDEX] == 0x00) && (ad[MICRO_LOCATION_DATA_INDEX] != 0x00))
            return String.valueOf(ad[MICRO_LOCATION_DATA_INDEX] & MICRO_LOCATION_ID_BIT_MASK);
        else
            return null;
    }

    @Nullable
    @Override
    public String getMonitoringData() {
        // Needs 62 bytes; copies 26 bytes (0x05-0x1E) plus 29 bytes (0x21-0x3D) = 55, skipping
        // 0x1F and 0x20.
        if(ad != null && ad.length >= 0x3e) {
            // only bytes 0x5-0x1E and 0x21-0x3D are filled
            byte[] res = new byte[(0x1E-0x05)+1+(0x3D-0x21)+1];
            int j = 0;
            for(int i = 0x05 ; i <= 0x1E ; i++)
                res[j++] = ad[i];
            for(int i = 0x21 ; i < 0x3E ; i++)
                res[j++] = ad[i];
            return BytesUtil.byteArrayToHexString(res);
        }
        else
            return null;
    }

    /**
     * normalized this device RSSI based on previous rssi
     * and given number of samples n
     * using this equation:
     * new rssi = (this.rssi + n * (this.rssi-prevRssi)) / (n+1)
     * for a negative n the new rssi is this.rssi-prevRssi
     * @param prevRssi the previous rssi for this device
     * @param n number of previous samples to be added
     */
    void setNormalizedRssi(int prevRssi, int n) {
        // Example: rssi -60, prevRssi -70, n 2 gives (-60 + 2*10) / 3 ≈ -13.33; n 0 leaves the
        // rssi unchanged.
        if (n > -1)
            this.normalizedRssi = (float)(this.rssi+(n*(this.rssi-prevRssi))) / (float)(n+1);
        else
            this.normalizedRssi = this.rssi-prevRssi;
    }

    @Override
    public float getNormalizedRssi() {
        return this.normalizedRssi;
    }

    @Override
    public int getOriginalRssi() {
        return this.rssi;
    }

    @Override
    public boolean isPMTIndicationOn() {
        // Bit 7 of byte 0x1B.
        return hasByteAt(MICRO_LOCATION_DATA_INDEX) ? (ad[MICRO_LOCATION_DATA_INDEX] & PMT_STATE_BIT_MASK) != 0 : false;
    }

    @Override
    public int getMicroLocRssiThreshold() {
        // Subtracts 10 per step of bits 5-6: 0x45 has step 2, giving -72; a zero byte gives -100.
        return (hasByteAt(MICRO_LOCATION_DATA_INDEX) && (ad[MICRO_LOCATION_DATA_INDEX] != 0x00)) ? -52 - (((ad[MICRO_LOCATION_DATA_INDEX] & MICRO_LOCATION_MIN_RSSI_BIT_MASK) >>> 5) * 10) : UNDEFINED_RSSI_THRESHOLD;
    }

    @Override
    public boolean isFastChargeSupported() {
        // Bit 7 of byte 0x28.
        return hasByteAt(TECH_SUPPORT_INDEX) ? (ad[TECH_SUPPORT_INDEX] & FAST_CHARGE_BIT_MASK) != 0 : false;
    }

    private boolean hasByteAt(int index) {
        // False for null data and for any index at or beyond the length.
        return this.ad != null && this.ad.length > index;
    }
}
