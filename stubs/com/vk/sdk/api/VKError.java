// Stand-in for the VK SDK's VKError (social sign-in and sharing, not served by Maven Central).
package com.vk.sdk.api;

public class VKError {
    public String errorMessage;
}
