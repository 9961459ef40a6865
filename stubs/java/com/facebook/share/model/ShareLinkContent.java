// Stand-in for Facebook's ShareLinkContent: a check-in post's place, hashtag and link.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Content of a link post.
 */
public final class ShareLinkContent {

    /**
     * The library's class inherits place id, hashtag and link from ShareContent; this stub has no
     * superclass and holds them itself.
     */
    private final String placeId;

    private final ShareHashtag shareHashtag;

    private final Uri contentUrl;

    private ShareLinkContent(final Builder builder) {
        placeId = builder.placeId;
        shareHashtag = builder.shareHashtag;
        contentUrl = builder.contentUrl;
    }

    public String getPlaceId() {
        return placeId;
    }

    public ShareHashtag getShareHashtag() {
        return shareHashtag;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }

    public static final class Builder {

        private String placeId;

        private ShareHashtag shareHashtag;

        private Uri contentUrl;

        public Builder setPlaceId(final String placeId) {
            this.placeId = placeId;
            return this;
        }

        public Builder setShareHashtag(final ShareHashtag shareHashtag) {
            this.shareHashtag = shareHashtag;
            return this;
        }

        public Builder setContentUrl(final Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
