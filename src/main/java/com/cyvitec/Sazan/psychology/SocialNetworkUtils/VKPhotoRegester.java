/*
 * Posts a bitmap to the user's VK wall in two chained requests when a view is clicked. A subclass
 * supplies the image through getPhoto, and the wrapped callback supplies the activity and the post
 * text. First the image is uploaded as a JPEG at quality 0.9 through the wall-photo upload
 * request. Only when that upload completes is a wall post sent, with the description as the
 * message and the uploaded photo as its attachment. If the upload fails, VKRequestListenerBase
 * logs the error and no wall post is made.
 */
package com.cyvitec.Sazan.psychology.SocialNetworkUtils;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.cyvitec.Sazan.MainActivity;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;

public abstract class VKPhotoRegester implements View.OnClickListener, BaseSocialNetworInteface {

    BaseSocialNetworInteface callback;

    public VKPhotoRegester(BaseSocialNetworInteface ca)
    {
        callback = ca;
    }

    @Override
    public MainActivity getActivity() {
        return callback.getActivity();
    }

    @Override
    public String getDescription() {
        return callback.getDescription();
    }

    abstract public Bitmap getPhoto();

    @Override
    public void onClick(View v) {
        // With no token the click does nothing at all: there is no request, no log and no prompt.
        VKAccessToken token = getActivity().accessToken();


        if (token != null) {
            Log.d("VK_API", "We have access to VK");
            // Integer.parseInt throws NumberFormatException if userId is not numeric, which ends
            // the click before any upload starts.
            Integer ownerId = Integer.parseInt(token.userId);

            final VKRequest post =  VKApi.uploadWallPhotoRequest(new VKUploadImage(getPhoto(), VKImageParameters.jpgImage((float) 0.9)),0,0);

            post.attempts = 0;
            post.secure = true;

            // The listener is built on VKRequestListenerBase so that upload errors and failed
            // attempts are logged by the shared handlers.
            post.executeWithListener(new VKRequestListenerBase() {
                @Override
                public void onComplete(VKResponse response) {
                    Log.d("VK_API","onComplete" );
                    super.onComplete(response);

                    Log.d("VK_API", "post: " + response.json);
                    // Only the first photo of the returned array is used, and the cast assumes the
                    // upload request parses its result into a VKPhotoArray.
                    VKApiPhoto model = ((VKPhotoArray) response.parsedModel).get(0);
                    // Builds type + owner_id + "_" + id. For example, type "photo", owner 5, id 7
                    // gives "photo5_7".
                    String photoAttachment = String.format("%s%s_%s", model.getType(),model.owner_id, model.id);

                    Log.d("VK_API", "post: " + photoAttachment);
                    // This request exists only inside the upload's completion handler, so the post
                    // always follows a finished upload and never runs alone.
                    final VKRequest post = VKApi.wall().post(VKParameters.from("message",getDescription(), "attachments", photoAttachment ));

                    post.attempts = 0;
                    post.secure = true;
                    post.executeWithListener(new VKRequestListenerBase());
                }
            });
        }
    }
}
