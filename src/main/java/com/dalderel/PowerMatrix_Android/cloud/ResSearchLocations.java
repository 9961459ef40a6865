/*
 * Wraps a location search reply, exposing the DATA_FEED array as parsed, or null when that key is
 * absent.
 */
package com.dalderel.PowerMatrix_Android.cloud;

import com.google.gson.annotations.SerializedName;
import com.dalderel.PowerMatrix_Android.model.GenLocationItem;

public class ResSearchLocations extends BaseCloudResponse {

    @SerializedName("DATA_FEED")
    GenLocationItem[] locationItems;

    public GenLocationItem[] getLocationItems() {
        return locationItems;
    }
}
