// Stand-in for the Facebook SDK's ShareContent (social sign-in and sharing, not served by Maven
// Central): the base of what a share dialog or button is given. It holds nothing of its own, so its
// parcel part is empty.
package com.facebook.share.model;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class ShareContent<P extends ShareContent, E extends ShareContent.Builder>
        implements Parcelable {

    protected ShareContent(Builder builder) {
    }

    protected ShareContent(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }

    public abstract static class Builder<P extends ShareContent, E extends Builder> {
        public abstract P build();

        @SuppressWarnings("unchecked")
        public E readFrom(P model) {
            return (E) this;
        }
    }
}
