// Stand-in for Facebook's ShareHashtag: a hashtag attached to shared content.
package com.facebook.share.model;

/**
 * A hashtag such as "#tag".
 */
public final class ShareHashtag {

    private final String hashtag;

    private ShareHashtag(final String hashtag) {
        this.hashtag = hashtag;
    }

    public String getHashtag() {
        return hashtag;
    }

    public static final class Builder {

        private String hashtag;

        public Builder setHashtag(final String hashtag) {
            this.hashtag = hashtag;
            return this;
        }

        public ShareHashtag build() {
            return new ShareHashtag(hashtag);
        }
    }
}
