/*
 * Carries a title, a list of photos and a quote as share content for the Facebook share SDK; it is
 * built through a Builder and passed between components as a Parcelable. The builder collects
 * rebuilt photos, and build() hands them to the private constructor. writeToParcel and the Parcel
 * constructor must keep the same field order: base fields, title, photo list, quote. The photo
 * list is written and read by calling SharePhoto.Builder's non-public static list methods through
 * reflection.
 */
package com.cyvitec.Sazan.psychology;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhoto;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class MySharedPhotoContent
        extends ShareContent<MySharedPhotoContent, MySharedPhotoContent.Builder> {
    private final String contentTitle;
    private List<SharePhoto> photos = null;
    private final String quote;

    private MySharedPhotoContent(MySharedPhotoContent.Builder builder) {
        super(builder);
        this.contentTitle = builder.contentTitle;
        // Wraps the builder's own list in a read-only view rather than copying it, so photos added
        // to the same builder after build() also show up here.
        this.photos = Collections.unmodifiableList(builder.photos);
        this.quote = builder.quote;
    }

    MySharedPhotoContent(Parcel in) {
        super(in);
        this.contentTitle = in.readString();
        try {
            // Reflection on a non-public method: if it is not found or its call fails, the
            // exception is printed and photos stays null.
            final Method deserialize = SharePhoto.Builder.class.getDeclaredMethod("readPhotoListFrom", Parcel.class);
            deserialize.setAccessible(true);
            final Object list = deserialize.invoke(null, in);
            this.photos = Collections.unmodifiableList((List<SharePhoto>) list);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Read last to match writeToParcel, which writes the quote after the photo list.
        quote = in.readString();
    }
    @Nullable
    public String getContentTitle() {
        return this.contentTitle;
    }

    @Nullable
    public List<SharePhoto> getPhotos() {
        return this.photos;
    }

    @Nullable
    public String getQuote() {
        return quote;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets the platform recreate instances from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<MySharedPhotoContent> CREATOR =
            new Parcelable.Creator<MySharedPhotoContent>() {
                @Override
                public MySharedPhotoContent createFromParcel(Parcel in) {
                    return new MySharedPhotoContent(in);
                }

                @Override
                public MySharedPhotoContent[] newArray(int size) {
                    return new MySharedPhotoContent[size];
                }
            };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The base class fields go first; the Parcel constructor's super(in) reads them back
        // before the title.
        super.writeToParcel(out, flags);
        out.writeString(this.contentTitle);
        try {
            // Counterpart of the readPhotoListFrom call in the Parcel constructor; it is looked up
            // by name and parameter types and invoked statically with a null receiver.
            final Method serialize = SharePhoto.Builder.class
                    .getDeclaredMethod("writePhotoListTo", Parcel.class, int.class, List.class);
            serialize.setAccessible(true);
            serialize.invoke(null, out, flags, this.photos);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        out.writeString(this.quote);
    }


    public static final class Builder
            extends ShareContent.Builder<MySharedPhotoContent, MySharedPhotoContent.Builder> {
        private String contentTitle;
        private final List<SharePhoto> photos = new ArrayList<SharePhoto>();
        private String quote;

        public Builder setContentTitle(@Nullable String title) {
            this.contentTitle = title;
            return this;
        }

        /**
         * Adds the {@link com.facebook.share.model.SharePhoto} to the content.
         *
         * @param photo The photo.
         * @return The builder.
         */
        public Builder addPhoto(@Nullable SharePhoto photo) {
            // Null photos are skipped; others are rebuilt as a new SharePhoto through a fresh
            // SharePhoto.Builder rather than stored as the caller's object.
            if (photo != null) {
                SharePhoto newPhoto = new SharePhoto.Builder()
                        .readFrom(photo)
                        .build();
                this.photos.add(newPhoto);
            }
            return this;
        }

        public Builder addPhotos(@Nullable List<SharePhoto> photos) {
            if (photos != null) {
                for (SharePhoto photo : photos) {
                    addPhoto(photo);
                }
            }
            return this;
        }

        public Builder setQuote(@Nullable String q) {
            this.quote = q;
            return this;
        }

        @Override
        public MySharedPhotoContent build() {
            return new MySharedPhotoContent(this);
        }

        @Override
        public Builder readFrom(MySharedPhotoContent model) {
            // A null model leaves the builder unchanged; otherwise photos are appended to any
            // already added, while title and quote overwrite the current values.
            return model == null ? this : super.readFrom(model)
                    .addPhotos(model.getPhotos())
                    .setContentTitle(model.getContentTitle())
                    .setQuote(model.getQuote());
        }
    }
}
