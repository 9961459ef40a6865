/*
 * Holds one process-wide in-memory cache of locations and micro-location ids, and picks a cached
 * location by the strongest transmitter signal. storeLocations fills the array and sets the
 * current location id from its first entry, getLocations matches scanned devices against that
 * array, storeMicroLocations rebuilds the micro-location map, and refresh with isFresh tracks a
 * one-minute validity window.
 */
package com.jalvaren.sdk.cache;

import android.support.annotation.NonNull;

import com.jalvaren.sdk.PMTLog;
import com.jalvaren.sdk.bluetoothle.IPMTBluetoothDevice;
import com.jalvaren.sdk.model.IPMTLocation;
import com.jalvaren.sdk.model.PMTLocationFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

final class LocationCache {
    /**
     * Created eagerly at class load; the private constructor keeps it the only instance.
     */
    private static final LocationCache LOCATION_CACHE_INST = new LocationCache();
    private static final long MINUTE_IN_NANO_SEC = 1000000000L * 60;
    private static final String TAG = LocationCache.class.getSimpleName();
    /**
     * False until refresh is first called, so isFresh cannot report fresh from the default zero
     * timestamp.
     */
    private boolean isTimeStampValid = false;
    private long timestamp;
    private IPMTLocation[] locations;
    private HashMap<String, ArrayList<String>> microLocationsByLocationId; // key is locationId, value is array list of micro location ids
    /**
     * Set from the first stored location or by storeLocationId; stays 0 until either runs.
     */
    private int currentLocationId = 0;

    private LocationCache() { }

    static LocationCache getInstance() {
        return LOCATION_CACHE_INST;
    }

    /**
     * Retrieve cached location info for detected transmitters
     * @param devices - array of PMT power transmitters found in last round of scanning
     * @return array containing the cached location whose locationId is that of the transmitter
     * with the highest rssi, or null if there is no such location
     */
    IPMTLocation[] getLocations(@NonNull IPMTBluetoothDevice[] devices) {
        if (this.locations != null && this.locations.length > 0 && devices.length > 0) {
            PMTLog.d(TAG, "Have PMT locations in cache - start search");
            this.logLocationCache();
            // Collapses devices to one entry per location id holding that id's strongest RSSI,
            // e.g. A -70, A -60, B -65 gives A:-60, B:-65.
            HighRssiByLocationIdMap highRssiByLocationIdMap = new HighRssiByLocationIdMap();
            for(IPMTBluetoothDevice device : devices) {
                highRssiByLocationIdMap.put(device.getPMTLocationIdHex(), device.getOriginalRssi());
            }
            String topRankedLocationId;
            // A null location id (short advertisement) can be a map key; if it ranks top, null
            // comes back and no location is searched.
            if((topRankedLocationId = this.getTopRankLocationId(highRssiByLocationIdMap)) != null) {
                for(IPMTLocation loc : this.locations) {
                    // Match ignores hex letter case, and only the first matching cached location
                    // is returned.
                    if(topRankedLocationId.equalsIgnoreCase(loc.getLocationIdHex())) {
                        return new IPMTLocation[]{loc};
                    }
                }
            }
            else {
                PMTLog.d(TAG, "No top ranked location id to search for");
            }
        }
        else {
            PMTLog.d(TAG, "NO PMT locations in cache");
        }
        PMTLog.d(TAG, "No PMT location to return from cache");
        return null;
    }

    private void logLocationCache() {
        PMTLog.d(TAG, "**** PMT LOCATIONS CACHE START DUMP ****");
        PMTLog.d(TAG, "USED LOCATION ID: "+this.currentLocationId);
        if(this.locations != null) {
            for (IPMTLocation location : this.locations)
                PMTLog.d(TAG, "LOCATION_ID:" + location.getLocationIdHex() + "(" + location.getLocationIdVal() + ")|VENUE_NAME:" + location.getVenueName() + "|VENUE_ID:" + location.getVenueId() + "|CUSTOMER:" + location.getCustomerId());
            PMTLog.d(TAG, "**** PMT LOCATIONS CACHE END DUMP ****");
        }
    }

    private String getTopRankLocationId(HighRssiByLocationIdMap map) {
        // The TreeSet sorts the distinct RSSI values ascending, so the last element is the
        // highest; the map is non-empty here because the caller checked devices.length > 0.
        Integer[] values = new TreeSet<>(map.values()).toArray(new Integer[]{});
        Integer highestVal = values[values.length-1];
        String res = null;
        // Ties go to whichever key HashMap iteration reaches first, so the choice among equal
        // RSSIs has no defined order.
        for(String key : map.keySet()) {
            if(map.get(key).intValue() == highestVal.intValue()) {
                res = key;
                break;
            }
        }
        return res;
    }

    void storeLocationId(int locationId) {
        PMTLog.d(TAG, "Storing locaiton id: "+locationId+ " in cache");
        this.currentLocationId = locationId;
        this.logLocationCache();
    }

    void storeLocations(IPMTLocation[] locations) {
        PMTLog.d(TAG, "Storing PMT locations in cache");
        // A null array leaves the cache unchanged; an empty one clears the locations but keeps
        // currentLocationId.
        if(locations != null) {
            this.locations = new IPMTLocation[locations.length];
            for (int i = 0; i < locations.length; ++i)
                this.locations[i] = PMTLocationFactory.copyLocation(locations[i]);
            if (this.locations.length > 0) {
                this.currentLocationId = this.locations[0].getLocationIdVal();
            }
            this.logLocationCache();
        }
    }

    void storeMicroLocations(IPMTBluetoothDevice[] devices) {
        // Replaced on every call, so only micro locations from the latest device batch are kept.
        this.microLocationsByLocationId = new HashMap<>();
        ArrayList<String> microLocationIds = null;
        String locationId, microLocationId;
        for(IPMTBluetoothDevice device : devices) {
            // The threshold comes from each device's advertisement; for PMTBluetoothDevice it is
            // -52 to -82 in steps of 10, and devices below it contribute nothing.
            if (device.getOriginalRssi() >= device.getMicroLocRssiThreshold()) {
                locationId = device.getPMTLocationIdHex();
                microLocationId = device.getMicroLocationId();
                if(locationId != null && microLocationId != null) {
                    microLocationIds = this.microLocationsByLocationId.get(locationId);
                    if (microLocationIds == null)
                        microLocationIds = new ArrayList<>();
                    // Duplicate micro-location ids for one location are kept once; the put also
                    // stores a newly created list.
                    if (!microLocationIds.contains(microLocationId)) {
                        microLocationIds.add(microLocationId);
                        this.microLocationsByLocationId.put(locationId, microLocationIds);
                    } else
                        PMTLog.d(TAG, "We already holds micro location " + microLocationId + " for location " + locationId);
                }
            }
            else {
                PMTLog.d(TAG, "This device RSSI: " + device.getOriginalRssi() + " is too low for micro locations");
            }
        }
    }

    int getCurrentLocationId() {
        return this.currentLocationId;
    }

    IPMTLocation getCurrentLocation() {
        // The first entry of the last stored array, not the location getLocations picked.
        return (this.locations != null && this.locations.length > 0) ? this.locations[0] : null;
    }

    ArrayList<String> getKnownMicroLocationsForLocation(String locationHexId) {
        if(this.microLocationsByLocationId != null) {
            PMTLog.d(TAG, "Searching micro locations for location id: "+locationHexId);
            // Null when no device with that location id passed the RSSI filter in the latest
            // storeMicroLocations call.
            return this.microLocationsByLocationId.get(locationHexId);
        }
        else {
            PMTLog.d(TAG, "We have location id but no micro location was found earlier");
        }
        return null;
    }

    void refresh() {
        this.isTimeStampValid = true;
        this.timestamp = System.nanoTime();
    }

    boolean isFresh() {
        final long currentTime = System.nanoTime();
        // Subtracting nanoTime values stays correct across numeric overflow; fresh means at most
        // one minute since refresh.
        final long diffTime = currentTime - this.timestamp;
        return isTimeStampValid && (diffTime <= MINUTE_IN_NANO_SEC);
    }

    private static class HighRssiByLocationIdMap extends HashMap<String, Integer> {
        @Override
        public Integer put(String locationId, Integer rssi) {
            Integer currentRssiForLocationId = this.get(locationId);
            // Keeps the stronger RSSI: a lower or equal existing value is overwritten, a higher
            // one is left in place and returned.
            return ((currentRssiForLocationId != null) && (currentRssiForLocationId > rssi)) ? currentRssiForLocationId : super.put(locationId, rssi);
        }
    }
}
