// Stand-in for the VK SDK's VKRequest (social sign-in and sharing, not served by Maven Central).
// Nothing is sent: each executed request is recorded in `sent`, in order, and answered at once. A
// wall photo upload is answered with one photo of the signed-in user, any other request with its
// number; without a token every request gets an error.
package com.vk.sdk.api;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKPhotoArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class VKRequest {
    public static final String UPLOAD_WALL_PHOTO = "photos.saveWallPhoto";
    public static final List<VKRequest> sent = new ArrayList<>();

    public final String methodName;
    public final VKParameters parameters;
    public int attempts = 1;
    public boolean secure = false;

    public VKRequest(String methodName, VKParameters parameters) {
        this.methodName = methodName;
        this.parameters = parameters;
    }

    public void executeWithListener(VKRequestListener listener) {
        sent.add(this);
        VKAccessToken token = VKAccessToken.currentToken();
        if (token == null) {
            VKError error = new VKError();
            error.errorMessage = "no access token";
            listener.onError(error);
            return;
        }
        VKResponse response = new VKResponse();
        try {
            if (UPLOAD_WALL_PHOTO.equals(methodName)) {
                VKApiPhoto photo = new VKApiPhoto();
                photo.owner_id = Integer.parseInt(token.userId);
                photo.id = sent.size();
                VKPhotoArray photos = new VKPhotoArray();
                photos.add(photo);
                response.parsedModel = photos;
                response.json = new JSONObject().put("response", new JSONArray().put(
                        new JSONObject().put("id", photo.id).put("owner_id", photo.owner_id)));
            } else {
                response.json = new JSONObject().put("response", new JSONObject().put("post_id", sent.size()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onComplete(response);
    }

    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }

        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }
    }
}
