// Stand-in for the VK SDK's VKResponse (social sign-in and sharing, not served by Maven Central):
// the answer's JSON and, where the request has one, the model parsed from it.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    public JSONObject json;
    public Object parsedModel;
}
