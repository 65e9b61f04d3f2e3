/*
 * Prepares a Facebook ShareButton with content from a subclass. getPhotoContent builds the
 * content, and setShareButton attaches it to the button, enables the button and registers a
 * logging callback. The callback goes on the CallbackManager of the activity returned by the
 * wrapped callback. Activity and description lookups forward to that callback, so it must be
 * non-null before setShareButton runs.
 */
package com.cyvitec.Sazan.psychology.SocialNetworkUtils;

import android.util.Log;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.widget.ShareButton;
import com.cyvitec.Sazan.MainActivity;

public abstract class SetingFaceBookshareButton implements BaseSocialNetworInteface{

    public static final String TAG = "SetingFaceBookshareButton";

    BaseSocialNetworInteface callback;

    public SetingFaceBookshareButton(BaseSocialNetworInteface ca)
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

    public abstract ShareContent getPhotoContent();

    /**
     * Mutates the given button and returns that same instance, so the caller can chain the call or
     * keep using its own reference. getPhotoContent is read once here; later changes to the image
     * are not seen until this method runs again.
     */
    public ShareButton setShareButton(ShareButton shareButton)
    {

        ShareContent shareContent = getPhotoContent();

        shareButton.setShareContent(shareContent);
        shareButton.setClickable(true);
        shareButton.setEnabled(true);
        // Share outcomes only reach these handlers through the activity's CallbackManager, because
        // that is the manager passed to registerCallback. Each outcome (success, cancel, error) is
        // only logged and nothing else reacts to it.
        shareButton.registerCallback(getActivity().getCallbackManager(),new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.d(TAG,String.format("Shared success result: %s: %s" ,result.getPostId(),result.getPostId()));
            }

            @Override
            public void onCancel() {
                Log.d(TAG,"Shared cancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(TAG,"Shared error:" + error.getMessage());
            }
        });
        return shareButton;

    }
}
