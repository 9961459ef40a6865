package com.dalderel.PowerMatrix_Android.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * This class holds the opened hours schedule for a day.
 * Each day can have several chunks of time that contain
 * opening and closing hours. A day can be defined without any
 * available time. For example, a day with two available time chunks:
 * 1- open: 00:00 - close: 12:00
 * 2- open: 15:00 - close: 00:00
 */

public class PMTVenueOpenedHours extends RealmObject {
    /**
     * Open and close times stay as the raw JSON strings. Nothing here parses or checks them.
     */
    @SerializedName("OPEN")
    String open;
    @SerializedName("CLOSE")
    String close;
    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    public PMTVenueOpenedHours(){

    }

    public String getOpen() {
        return open;
    }

    public void setOpen(String open) {
        this.open = open;
    }

    public String getClose() {
        return close;
    }

    public void setClose(String close) {
        this.close = close;
    }
}
