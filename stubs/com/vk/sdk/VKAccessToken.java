// Stand-in for the VK SDK's VKAccessToken (social sign-in, not served by Maven Central). Nobody signs
// in here: the current token is null until a caller sets one with setCurrentToken.
package com.vk.sdk;

public class VKAccessToken {
    private static VKAccessToken sCurrentToken = null;

    public String userId;

    public static VKAccessToken currentToken() {
        return sCurrentToken;
    }

    public static void setCurrentToken(VKAccessToken token) {
        sCurrentToken = token;
    }
}
