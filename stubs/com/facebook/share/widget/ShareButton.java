// Stand-in for the Facebook SDK's ShareButton (social sign-in and sharing, not served by Maven
// Central): a button inflated from a layout that, when clicked, hands the content it was given to
// ShareDialog.show. The callback it is given is kept with the callback manager.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareButton extends Button {
    private ShareContent shareContent;

    public ShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareDialog.show((Activity) getContext(), shareContent);
            }
        });
    }

    public void setShareContent(ShareContent shareContent) {
        this.shareContent = shareContent;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.callbacks.add(callback);
    }
}
