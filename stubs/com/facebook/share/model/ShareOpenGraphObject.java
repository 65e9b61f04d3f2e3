// Stand-in for the Facebook SDK's ShareOpenGraphObject (social sign-in and sharing, not served by
// Maven Central): the named strings of an Open Graph object.
package com.facebook.share.model;

import android.os.Bundle;

public final class ShareOpenGraphObject {
    private final Bundle values;

    private ShareOpenGraphObject(Builder builder) {
        values = new Bundle(builder.values);
    }

    public String getString(String key) {
        return values.getString(key);
    }

    public static final class Builder {
        private final Bundle values = new Bundle();

        public Builder putString(String key, String value) {
            values.putString(key, value);
            return this;
        }

        public ShareOpenGraphObject build() {
            return new ShareOpenGraphObject(this);
        }
    }
}
