// Stand-in for the Facebook SDK's ShareDialog (social sign-in and sharing, not served by Maven
// Central). Nothing is shown or sent: each content handed to show is recorded in `shown`, in order.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {
    public static final List<ShareContent> shown = new ArrayList<>();

    public ShareDialog(Activity activity) {
    }

    public static void show(Activity activity, ShareContent content) {
        shown.add(content);
    }
}
