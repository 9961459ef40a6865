/*
 * Holds the offers shown for a venue. Gson fills the OFFERS array, each VenueOffer doubles as a
 * feed item through IPMTFeedItem, and toJson() turns the whole reply back into JSON.
 */
package com.dalderel.PowerMatrix_Android.cloud;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.dalderel.PowerMatrix_Android.model.IPMTFeedItem;

public class ResVenueOffers extends BaseCloudResponse {

    @SerializedName("OFFERS")
    VenueOffer[] offers;

    public VenueOffer[] getOffers() {
        return offers;
    }

    /**
     * A fresh default Gson writes the fields under their annotated names, so the output uses the
     * same OFFERS and OFFER_* keys as the reply it was parsed from.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }


    public static final class VenueOffer implements IPMTFeedItem {

        /**
         * The one OFFER_SOURCE value that getItemType() treats as video.
         */
        public static final String VIDEO = "VIDEO";

        @SerializedName("OFFER_UID")
        String uid;

        @SerializedName("OFFER_SOURCE")
        String type;

        @SerializedName("OFFER_URL")
        String resUrl;

        @SerializedName("CLICK_URL")
        String clickEventUrl;

        @SerializedName("HEADING")
        String textContent;

        @SerializedName("OFFER_NAME")
        String name;


        /**
         * The setters let code fill or change an offer outside Gson parsing.
         */
        public void setUid(String uid) {
            this.uid = uid;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setResUrl(String resUrl) {
            this.resUrl = resUrl;
        }

        public void setClickEventUrl(String clickEventUrl) {
            this.clickEventUrl = clickEventUrl;
        }

        public void setTextContent(String textContent) {
            this.textContent = textContent;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUid() {
            return uid;
        }

        public String getType() {
            return type;
        }

        public String getResUrl() {
            return resUrl;
        }

        public String getClickEventUrl() {
            return clickEventUrl;
        }

        public String getTextContent() {
            return textContent;
        }

        public String getName() {
            return name;
        }

        // 2 = video feed item, 3 = text feed item
        @Override
        public int getItemType() {
            // The match is exact and case-sensitive: a type of "VIDEO" gives OFFER_VIDEO, while
            // "video" or any other source gives OFFER_IMAGE.
            return getType().equals(VIDEO) ? OFFER_VIDEO : OFFER_IMAGE;
        }
    }

}
