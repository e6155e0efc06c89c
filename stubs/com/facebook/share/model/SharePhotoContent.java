// Stand-in for the Facebook SDK: a photo share; the request carries each photo's caption and size.
package com.facebook.share.model;

import android.os.Bundle;

import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.List;

public class SharePhotoContent extends ShareContent {
    private final List<SharePhoto> photos;

    private SharePhotoContent(List<SharePhoto> photos) {
        this.photos = photos;
    }

    @Override
    public Bundle toBundle() {
        ArrayList<String> captions = new ArrayList<>();
        ArrayList<String> sizes = new ArrayList<>();
        for (SharePhoto photo : photos) {
            // Every photo needs a bitmap here, unlike the library, where a photo may be given by
            // an image URL instead.
            if (photo.bitmap == null) {
                throw new FacebookException("A photo to share has no bitmap");
            }
            captions.add(photo.caption);
            sizes.add(photo.bitmap.getWidth() + "x" + photo.bitmap.getHeight());
        }
        Bundle extras = new Bundle();
        extras.putStringArrayList("captions", captions);
        extras.putStringArrayList("bitmap_sizes", sizes);
        return extras;
    }

    public static class Builder {
        private final List<SharePhoto> photos = new ArrayList<>();

        public Builder addPhoto(SharePhoto photo) {
            photos.add(photo);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(photos);
        }
    }
}
