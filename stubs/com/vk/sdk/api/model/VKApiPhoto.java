// Stand-in for the VK SDK's VKApiPhoto (social sign-in and sharing, not served by Maven Central): a
// stored photo, named in attachments as <type><owner_id>_<id>.
package com.vk.sdk.api.model;

public class VKApiPhoto {
    public int id;
    public int owner_id;

    public String getType() {
        return "photo";
    }
}
