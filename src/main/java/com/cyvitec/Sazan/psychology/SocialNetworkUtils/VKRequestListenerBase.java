/*
 * A VK request listener that logs completions, errors and failed attempts under the "VK_API" tag.
 * VKPhotoRegester subclasses it for the upload step and uses it as it stands for the wall post.
 */
package com.cyvitec.Sazan.psychology.SocialNetworkUtils;

import android.util.Log;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

class VKRequestListenerBase extends VKRequest.VKRequestListener {
    @Override
    public void onComplete(VKResponse response) {
        Log.d("VK_API","onComplete("+response.json+")" );
        super.onComplete(response);
    }

    /**
     * Does not call super, so an error produces only this log line.
     */
    @Override
    public void onError(VKError error) {
        Log.d("VK_API","error: " +error.errorMessage );
    }

    @Override
    public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        Log.d("VK_API", "attemptFailed: " + attemptNumber + " " + totalAttempts);
    }
}
