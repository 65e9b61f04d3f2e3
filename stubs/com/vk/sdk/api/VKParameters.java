// Stand-in for the VK SDK's VKParameters (social sign-in and sharing, not served by Maven Central):
// the named parameters of a request.
package com.vk.sdk.api;

import java.util.LinkedHashMap;

public class VKParameters extends LinkedHashMap<String, Object> {
    /** Pairs of name and value, e.g. from("message", text, "attachments", photo). */
    public static VKParameters from(Object... args) {
        VKParameters parameters = new VKParameters();
        for (int i = 0; i + 1 < args.length; i += 2) {
            parameters.put(String.valueOf(args[i]), args[i + 1]);
        }
        return parameters;
    }
}
