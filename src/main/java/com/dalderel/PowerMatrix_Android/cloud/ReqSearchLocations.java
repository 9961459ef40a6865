/*
 * Body of the location search call: base fields plus tags, location, birth date, filters, search
 * text and optional GPS position. The GPS values are copied in once, when the request is built.
 */
package com.dalderel.PowerMatrix_Android.cloud;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public class ReqSearchLocations extends BaseCloudRequest {
    @SerializedName("ADS_TAGS")
    String[] restrictionTags;
    @SerializedName("LOCATION_ID")
    String locationId;
    @SerializedName("DOB")
    String dateOfBirth;
    @SerializedName("SEARCH_FILTER")
    String[] searchFilters;
    @SerializedName("SEARCH_TEXT")
    String searchText;

    @SerializedName("LATITUDE")
    private String lat;
    @SerializedName("LONGITUDE")
    private String lon;
    @SerializedName("ACCURACY")
    private float accuracyInMeters;

    /**
     * Copies the GPS values in when present. With null gpsData, latitude and longitude stay null
     * and are left out of the JSON, while accuracy stays 0.0 and is still sent because it is a
     * primitive.
     */
    ReqSearchLocations(final @Nullable GPSData gpsData) {
        if (gpsData != null) {
            this.lat = gpsData.lat;
            this.lon = gpsData.lon;
            this.accuracyInMeters = gpsData.accuracyInMeters;
        }
    }

    /**
     * Caller-side holder for a GPS fix. Its own key names never reach the request body, since only
     * its values are copied into LATITUDE, LONGITUDE and ACCURACY.
     */
    public static final class GPSData {
        @SerializedName("GPSDATA_LAT")
        String lat;
        @SerializedName("GPSDATA_LON")
        String lon;
        @SerializedName("GPSDATA_ACCU")
        float accuracyInMeters;

        public void setLat(double lat) {
            // Stores the coordinate as text via String.valueOf, so 51.5 becomes "51.5".
            this.lat = String.valueOf(lat);
        }

        public void setLon(double lon) {
            this.lon = String.valueOf(lon);
        }

        public void setAccuracyInMeters(float accuracyInMeters) {
            this.accuracyInMeters = accuracyInMeters;
        }
    }
}
