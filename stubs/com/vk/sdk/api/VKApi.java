// Stand-in for the VK SDK's VKApi (social sign-in and sharing, not served by Maven Central): makes
// the requests for uploading a wall photo and for the wall's methods.
package com.vk.sdk.api;

import com.vk.sdk.api.methods.VKApiWall;
import com.vk.sdk.api.photo.VKUploadImage;

public class VKApi {
    public static VKRequest uploadWallPhotoRequest(VKUploadImage image, long userId, int groupId) {
        return new VKRequest(VKRequest.UPLOAD_WALL_PHOTO,
                VKParameters.from("photo", image, "user_id", userId, "group_id", groupId));
    }

    public static VKApiWall wall() {
        return new VKApiWall();
    }
}
