// Stand-in for the VK SDK's VKPhotoArray (social sign-in and sharing, not served by Maven Central).
package com.vk.sdk.api.model;

import java.util.ArrayList;

public class VKPhotoArray extends ArrayList<VKApiPhoto> {
}
