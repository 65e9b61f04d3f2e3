// Stand-in for the Facebook SDK's SharePhoto (social sign-in and sharing, not served by Maven
// Central): a bitmap to share and whether the user made it.
package com.facebook.share.model;

import android.graphics.Bitmap;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public final class SharePhoto {
    private final Bitmap bitmap;
    private final boolean userGenerated;

    private SharePhoto(Builder builder) {
        bitmap = builder.bitmap;
        userGenerated = builder.userGenerated;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static final class Builder {
        private Bitmap bitmap;
        private boolean userGenerated;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Builder setUserGenerated(boolean userGenerated) {
            this.userGenerated = userGenerated;
            return this;
        }

        public Builder readFrom(SharePhoto model) {
            return model == null ? this : setBitmap(model.bitmap).setUserGenerated(model.userGenerated);
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }

        // Reached by reflection (MySharedPhotoContent): the photos of a list, each as its bitmap and flag.
        private static void writePhotoListTo(Parcel out, int flags, List<SharePhoto> photos) {
            out.writeInt(photos.size());
            for (SharePhoto photo : photos) {
                out.writeParcelable(photo.bitmap, flags);
                out.writeInt(photo.userGenerated ? 1 : 0);
            }
        }

        private static List<SharePhoto> readPhotoListFrom(Parcel in) {
            List<SharePhoto> photos = new ArrayList<>();
            for (int i = in.readInt(); i > 0; --i) {
                Bitmap bitmap = in.readParcelable(Bitmap.class.getClassLoader());
                photos.add(new Builder().setBitmap(bitmap).setUserGenerated(in.readInt() != 0).build());
            }
            return photos;
        }
    }
}
