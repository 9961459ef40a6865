/*
 * Holds a location's hex id, read by Gson from the JSON key LOCATION_ID, and a list of
 * micro-location ids with no duplicates, and carries both across Android Parcels. writeToParcel
 * and the Parcel constructor must keep the same order: the id first, then the list. Subclasses
 * append their own fields after calling these. The copy constructor gives the new object its own
 * list, so adding micro-locations to a copy leaves the source unchanged.
 */
package com.jalvaren.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.jalvaren.sdk.PMTLog;

import java.util.ArrayList;

class BasicPMTLocation implements Parcelable {

    private static final String TAG = BasicPMTLocation.class.getSimpleName();

    @SerializedName("LOCATION_ID")
    protected String locationIdHex;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(locationIdHex);
        dest.writeStringList(microLocationIds);
    }


    @SuppressWarnings("unused")
    public static final Creator<BasicPMTLocation> CREATOR = new Creator<BasicPMTLocation>() {
        @Override
        public BasicPMTLocation createFromParcel(Parcel in) {
            return new BasicPMTLocation(in);
        }

        @Override
        public BasicPMTLocation[] newArray(int size) {
            return new BasicPMTLocation[size];
        }
    };

    protected BasicPMTLocation(Parcel in) {
        locationIdHex = in.readString();
        // createStringArrayList returns null when a null list was written, so microLocationIds can
        // be null after unparcelling, and the methods below allow for that.
        microLocationIds = in.createStringArrayList();
    }

    protected BasicPMTLocation(BasicPMTLocation fromLocation) {
        locationIdHex = fromLocation.locationIdHex;
        microLocationIds = (fromLocation.microLocationIds == null ) ? null : new ArrayList<>(fromLocation.microLocationIds);
    }

    BasicPMTLocation() {
        microLocationIds = new ArrayList<>();
    }

    public String getLocationIdHex() {
        return locationIdHex;
    }

    /**
     * Parses the id as base 16, so "1A" gives 26 and "00FF" gives 255. A null id, non-hex text, or
     * a value beyond int range such as "80000000" is logged and yields 0, so 0 also means the id
     * could not be parsed.
     */
    public int getLocationIdVal() {
        int locationIdVal = 0;
        try {
            locationIdVal = Integer.parseInt(locationIdHex, 16);
        } catch (Exception e) {
            PMTLog.e(TAG, "Cannot parse location id: " + locationIdHex);
        }
        return locationIdVal;
    }

    private ArrayList<String> microLocationIds;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Creates the list lazily if it is null, then skips ids already present by equals, so adding
     * "A" twice keeps one entry.
     */
    public void addMicroLocation(String microLocationId) {
        if (microLocationIds == null)
            microLocationIds = new ArrayList<>();

        if (!microLocationIds.contains(microLocationId))
            microLocationIds.add(microLocationId);
    }

    /**
     * Returns a new array in insertion order, or null when there is no list; an empty list gives
     * an empty array.
     */
    public String[] getMicroLocations() {
        if (microLocationIds == null )
            return null;
        String[] microLocations = new String[microLocationIds.size()];
        for (int i = 0 ; i < microLocations.length ; ++i ) {
            microLocations[i] = microLocationIds.get(i);
        }

        return microLocations;
    }

}
