/*
 * Feed header row with a public title and subtitle, typed as HEADER.
 */
package com.dalderel.PowerMatrix_Android.model;

public class LocationsListHeaderItem implements IPMTFeedItem {
    public String title, subTitle;

    @Override
    public int getItemType() {
        return HEADER;
    }
}
