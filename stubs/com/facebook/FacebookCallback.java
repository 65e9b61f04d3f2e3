// Stand-in for the Facebook SDK's FacebookCallback (social sign-in and sharing, not served by Maven
// Central): the outcome of a share.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
