/*
 * Holds a title and a background image URL, set by the constructor and read through getters.
 */
package com.dalderel.PowerMatrix_Android.model;

public class PMTVenueFeedItem  {
    String title, bgUrl;

    public PMTVenueFeedItem(String title, String bgUrl) {
        this.title = title;
        this.bgUrl = bgUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getBgUrl() {
        return bgUrl;
    }
}
