// Stand-in for the Facebook SDK's ShareOpenGraphAction (social sign-in and sharing, not served by
// Maven Central): an action type with its named objects and photos.
package com.facebook.share.model;

import java.util.HashMap;
import java.util.Map;

public final class ShareOpenGraphAction {
    private final String actionType;
    private final Map<String, Object> values;

    private ShareOpenGraphAction(Builder builder) {
        actionType = builder.actionType;
        values = new HashMap<>(builder.values);
    }

    public String getActionType() {
        return actionType;
    }

    public ShareOpenGraphObject getObject(String key) {
        return (ShareOpenGraphObject) values.get(key);
    }

    public SharePhoto getPhoto(String key) {
        return (SharePhoto) values.get(key);
    }

    public static final class Builder {
        private String actionType;
        private final Map<String, Object> values = new HashMap<>();

        public Builder setActionType(String actionType) {
            this.actionType = actionType;
            return this;
        }

        public Builder putObject(String key, ShareOpenGraphObject object) {
            values.put(key, object);
            return this;
        }

        public Builder putPhoto(String key, SharePhoto photo) {
            values.put(key, photo);
            return this;
        }

        public ShareOpenGraphAction build() {
            return new ShareOpenGraphAction(this);
        }
    }
}
