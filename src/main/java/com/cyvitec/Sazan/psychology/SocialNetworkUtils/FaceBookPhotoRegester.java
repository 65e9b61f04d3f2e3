/*
 * Turns a bitmap into a Facebook photo share when a view is clicked. A subclass supplies the image
 * through getPhoto. getActivity and getDescription both forward to the wrapped callback, so the
 * callback must be non-null before any click or getActivity throws NullPointerException. On click
 * the bitmap goes into a SharePhoto, that goes into a SharePhotoContent, and the result is handed
 * to the activity's ShareDialog.
 */
package com.cyvitec.Sazan.psychology.SocialNetworkUtils;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.cyvitec.Sazan.MainActivity;

public abstract class FaceBookPhotoRegester implements View.OnClickListener, BaseSocialNetworInteface {

    private static final String TAG = "FaceBookPhotoRegester";
    BaseSocialNetworInteface callback;

    public FaceBookPhotoRegester(BaseSocialNetworInteface ca)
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
        Log.d(TAG,"reg result into Facebook");

        // getPhoto is called fresh on every click, so the subclass can return the current image
        // each time.
        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(getPhoto())
                .build();

        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        Log.d(TAG,"show dialog for content:" +content.toString());
        // The dialog comes from the activity rather than being built here, so it depends on
        // whatever the activity has already set up.
        ShareDialog shareDialog = getActivity().getShareDialog();
        shareDialog.show(getActivity(),content);
    }


}
