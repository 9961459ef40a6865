/*
 * Public contract for a location, implemented by PMTLocation. It covers the id as hex text or as
 * an int, venue data, configuration flags and micro-location ids, and it extends Parcelable so a
 * location can travel in Intents and Bundles.
 */
package com.jalvaren.sdk.model;

import android.os.Parcelable;

public interface IPMTLocation extends Parcelable {
    class Coordinate {
        public double lat;
        public double lon;
    }

    int getLocationIdVal();
    String getLocationIdHex();

    String getVenueId();
    String getCustomerId();

    String getVenueName();

    Coordinate getVenueCoordinates();
    int getVenueDistance();
    boolean updateConfiguration();
    boolean isFastChargeEnabled();
    String getConfigHexVector();

    void addMicroLocation(String microLocationId);
    String[] getMicroLocations();
}
