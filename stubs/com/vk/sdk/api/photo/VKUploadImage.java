// Stand-in for the VK SDK's VKUploadImage (social sign-in and sharing, not served by Maven Central):
// a bitmap with the parameters it is to be encoded with.
package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

public class VKUploadImage {
    public final Bitmap image;
    public final VKImageParameters parameters;

    public VKUploadImage(Bitmap image, VKImageParameters parameters) {
        this.image = image;
        this.parameters = parameters;
    }
}
