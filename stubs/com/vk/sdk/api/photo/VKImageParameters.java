// Stand-in for the VK SDK's VKImageParameters (social sign-in and sharing, not served by Maven
// Central): how an image is encoded for upload.
package com.vk.sdk.api.photo;

public class VKImageParameters {
    public String imageType;
    public float quality;

    public static VKImageParameters jpgImage(float quality) {
        VKImageParameters parameters = new VKImageParameters();
        parameters.imageType = "jpg";
        parameters.quality = quality;
        return parameters;
    }
}
