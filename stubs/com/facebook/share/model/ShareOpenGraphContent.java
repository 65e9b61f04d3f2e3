// Stand-in for the Facebook SDK's ShareOpenGraphContent (social sign-in and sharing, not served by
// Maven Central): an Open Graph action and the name of the property the preview shows.
package com.facebook.share.model;

public final class ShareOpenGraphContent
        extends ShareContent<ShareOpenGraphContent, ShareOpenGraphContent.Builder> {
    private final ShareOpenGraphAction action;
    private final String previewPropertyName;

    private ShareOpenGraphContent(Builder builder) {
        super(builder);
        action = builder.action;
        previewPropertyName = builder.previewPropertyName;
    }

    public ShareOpenGraphAction getAction() {
        return action;
    }

    public String getPreviewPropertyName() {
        return previewPropertyName;
    }

    public static final class Builder extends ShareContent.Builder<ShareOpenGraphContent, Builder> {
        private ShareOpenGraphAction action;
        private String previewPropertyName;

        public Builder setAction(ShareOpenGraphAction action) {
            this.action = action;
            return this;
        }

        public Builder setPreviewPropertyName(String previewPropertyName) {
            this.previewPropertyName = previewPropertyName;
            return this;
        }

        @Override
        public ShareOpenGraphContent build() {
            return new ShareOpenGraphContent(this);
        }
    }
}
