// Stand-in for the VK SDK's wall methods (social sign-in and sharing, not served by Maven Central).
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

public class VKApiWall {
    public VKRequest post(VKParameters parameters) {
        return new VKRequest("wall.post", parameters);
    }
}
