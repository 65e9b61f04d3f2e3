package com.cyvitec.Sazan.plugins;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's full screen video: the video's view goes into videoLayout while nonVideoLayout
 * hides, and back again when the video leaves full screen.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {
    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private View mNonVideoLayout;
    private ViewGroup mVideoLayout;
    private View mLoadingView;

    private View mVideoView = null;
    private CustomViewCallback mVideoViewCallback = null;
    private ToggledFullscreenCallback mToggledFullscreenCallback = null;

    public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, VideoEnabledWebView webView) {
        mNonVideoLayout = nonVideoLayout;
        mVideoLayout = videoLayout;
        mLoadingView = loadingView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        mToggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        mVideoView = view;
        mVideoViewCallback = callback;

        mNonVideoLayout.setVisibility(View.INVISIBLE);
        mVideoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mVideoLayout.setVisibility(View.VISIBLE);

        if (mToggledFullscreenCallback != null)
            mToggledFullscreenCallback.toggledFullscreen(true);
    }

    @Override
    public void onHideCustomView() {
        if (mVideoView == null)
            return;

        mVideoLayout.setVisibility(View.INVISIBLE);
        mVideoLayout.removeView(mVideoView);
        mNonVideoLayout.setVisibility(View.VISIBLE);

        mVideoView = null;
        mVideoViewCallback.onCustomViewHidden();
        mVideoViewCallback = null;

        if (mToggledFullscreenCallback != null)
            mToggledFullscreenCallback.toggledFullscreen(false);
    }

    @Override
    public View getVideoLoadingProgressView() {
        return mLoadingView;
    }

    /**
     * Leaves full screen when a video shows in it.
     * @return true when the back key was used so
     */
    public boolean onBackPressed() {
        if (mVideoView == null)
            return false;
        onHideCustomView();
        return true;
    }
}
