// Stand-in (stubs/): link content for the social share dialog stand-in (see ShareDialog).
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
    private final String contentTitle, contentDescription, quote;
    private final Uri contentUrl, imageUrl;

    private ShareLinkContent(Builder b) {
        contentTitle = b.contentTitle;
        contentDescription = b.contentDescription;
        quote = b.quote;
        contentUrl = b.contentUrl;
        imageUrl = b.imageUrl;
    }

    @Override
    public String toString() {
        return "ShareLinkContent{title=" + contentTitle + ", description=" + contentDescription + ", url=" + contentUrl + ", quote=" + quote + ", image=" + imageUrl + "}";
    }

    public static final class Builder {
        private String contentTitle, contentDescription, quote;
        private Uri contentUrl, imageUrl;

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setQuote(String quote) {
            this.quote = quote;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
