/*
 * Gives each feed entry a view-type code, returned from getItemType.
 */
package com.dalderel.PowerMatrix_Android.model;

public interface IPMTFeedItem {
    int HEADER = 0;
    int VENUE = 1;
    int OFFER_VIDEO = 2;
    int OFFER_IMAGE = 3;
    int ALL_MY_REWARDS = 5;
    int getItemType();
}
