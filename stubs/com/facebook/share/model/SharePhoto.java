// Stand-in for the Facebook SDK: one photo of a photo share.
package com.facebook.share.model;

import android.graphics.Bitmap;

/**
 * Only a bitmap and caption; the SDK's photo can also take an image URL.
 */
public class SharePhoto {
    final Bitmap bitmap;
    final String caption;

    private SharePhoto(Builder b) {
        bitmap = b.bitmap;
        caption = b.caption;
    }

    public static class Builder {
        private Bitmap bitmap;
        private String caption;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Builder setCaption(String caption) {
            this.caption = caption;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
