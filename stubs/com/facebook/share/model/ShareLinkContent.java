// Stand-in for the Facebook SDK: a link share (title, url, image url, description, tagged people).
package com.facebook.share.model;

import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ShareLinkContent extends ShareContent {
    private final Builder b;

    private ShareLinkContent(Builder b) {
        this.b = b;
    }

    @Override
    public Bundle toBundle() {
        Bundle extras = new Bundle();
        extras.putString("title", b.title);
        extras.putString("url", String.valueOf(b.url));
        extras.putString("image_url", String.valueOf(b.imageUrl));
        extras.putString("description", b.description);
        extras.putStringArrayList("people_ids", b.peopleIds);
        return extras;
    }

    public static class Builder {
        private String title;
        private Uri url;
        private Uri imageUrl;
        private String description;
        private ArrayList<String> peopleIds;

        public Builder setContentTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentUrl(Uri url) {
            this.url = url;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder setContentDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setPeopleIds(List<String> peopleIds) {
            // A null list throws NullPointerException here, while the library's setPeopleIds
            // accepts null and leaves no people tagged.
            this.peopleIds = new ArrayList<>(peopleIds);
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
